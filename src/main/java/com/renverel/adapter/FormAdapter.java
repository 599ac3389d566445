/*
 * Turns a Form into Swing rows and keeps them in step with it. didChange builds a signature from
 * the UI scale and from each item's identity, label and commands. It rebuilds the column only when
 * that signature differs, then always asks each item's adapter to refresh itself. Key events reach
 * the registered canvas action listeners as Canvas actions first, and up and down presses are then
 * used to move the focus between the shown items instead of going to the default key handling.
 * Item commands run their listener on a separate thread.
 */
package com.renverel.adapter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;

/**
 * Shows a Form: a scrolling column with a row for each item, its label above its adapter and its
 * commands as buttons below. The up and down keys move the focus from item to item. Canvas
 * action listeners see each key.
 */
public class FormAdapter extends ScreenAdapter {

    Form target;
    Column column = new Column();
    JScrollPane scrollPane = new JScrollPane(column);
    /**
     * The items as last laid out; moveFocus walks this, not the Form, so it matches the rows on
     * screen.
     */
    Vector shownItems = new Vector();
    /**
     * Null at first, so the first didChange always builds the rows.
     */
    String shownLayout;
    /**
     * processKeyEvent iterates over a copy of this list, so a listener may add or remove listeners
     * while an event is being delivered.
     */
    List canvasActionListeners = new LinkedList();

    public FormAdapter(Controller controller, Form target) {
        super(controller);
        this.target = target;
        setOpaque(true);
        setBackground(Color.white);
        column.setLayout(new BoxLayout(column, BoxLayout.Y_AXIS));
        column.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        column.setOpaque(false);
        scrollPane.setBorder(null);
        scrollPane.setOpaque(false);
        scrollPane.getViewport().setOpaque(false);
        // No sideways scrolling: Column tracks the viewport's width, so rows wrap to it instead.
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        add(scrollPane, BorderLayout.CENTER);
        didChange();
    }

    public void addCanvasActionListener(CanvasActionListener l) {
        // A listener already present is not added again, so it is never called twice for one
        // event.
        if (!canvasActionListeners.contains(l)) canvasActionListeners.add(l);
    }

    public void removeCanvasActionListener(CanvasActionListener l) {
        canvasActionListeners.remove(l);
    }

    /**
     * Lays the rows out again only when the items, their labels or their commands have changed,
     * so that the focused component stays; then brings each item's adapter up to date.
     */
    public void didChange() {
        Vector items = new Vector();
        // The scale leads the signature so a scale change rebuilds the labels' fonts; for scale
        // 1.0 and one item labelled Name with no commands it reads 1.0|, the identity hash, then
        // Name[].
        StringBuffer layout = new StringBuffer().append(controller.getUIItemScale());
        for (int i = 0; i < target.size(); i++) {
            Item item = target.get(i);
            items.addElement(item);
            layout.append('|').append(System.identityHashCode(item)).append(item.getLabel()).append(item._getCommands());
        }
        if (!layout.toString().equals(shownLayout)) {
            // Bold label font scaled from this panel's font, for example a 12-point font at scale
            // 1.5 gives 18 points.
            Font labelFont = getFont().deriveFont(Font.BOLD, (float) (getFont().getSize2D() * controller.getUIItemScale()));
            column.removeAll();
            for (int i = 0; i < items.size(); i++) column.add(createRow((Item) items.elementAt(i), labelFont));
            // The glue takes the spare height, so short forms keep their rows at the top.
            column.add(Box.createVerticalGlue());
            shownItems = items;
            shownLayout = layout.toString();
        }
        // Runs even when nothing was rebuilt; every item's adapter must be a ScreenAdapter, or
        // this cast throws ClassCastException.
        for (int i = 0; i < items.size(); i++) ((ScreenAdapter) ((Item) items.elementAt(i))._getAdapter()).didChange();
        revalidate();
        repaint();
    }

    JPanel createRow(final Item item, Font labelFont) {
        JPanel row = new JPanel(new BorderLayout());
        row.setOpaque(false);
        row.setBorder(BorderFactory.createEmptyBorder(2, 0, 2, 0));
        row.setAlignmentX(LEFT_ALIGNMENT);
        // A null or empty label adds no label component, though the label still goes into the
        // signature.
        if (item.getLabel() != null && item.getLabel().length() > 0) {
            JLabel label = new JLabel(item.getLabel());
            label.setFont(labelFont);
            row.add(label, BorderLayout.NORTH);
        }
        // The adapter itself becomes the row's centre, so each item appears in exactly one row.
        row.add((Component) item._getAdapter(), BorderLayout.CENTER);
        Vector commands = item._getCommands();
        if (!commands.isEmpty()) {
            JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 0));
            buttons.setOpaque(false);
            for (int i = 0; i < commands.size(); i++) {
                final Command command = (Command) commands.elementAt(i);
                JButton button = new JButton(command.getLabel());
                button.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        fireItemCommand(controller, item, command);
                    }
                });
                buttons.add(button);
            }
            row.add(buttons, BorderLayout.SOUTH);
        }
        return row;
    }

    /**
     * Calls the item's listener on a thread of its own, as the soft buttons do.
     */
    static void fireItemCommand(Controller controller, final Item item, final Command command) {
        final ItemCommandListener listener = item._getItemCommandListener();
        // An item with no listener does nothing, and its command is not tracked either.
        if (listener == null) return;
        if (controller.getTracker() != null) controller.getTracker().trackCommand(command.getLabel());
        // A separate thread keeps a slow listener from holding up the Swing event thread; anything
        // it throws is only logged.
        new Thread(new Runnable() {
            public void run() {
                try {
                    listener.commandAction(command, item);
                } catch (Throwable t) {
                    System.err.println("Error while performing item action: " + command.getLabel());
                    t.printStackTrace();
                }
            }
        }, "ItemCommandAction").start();
    }

    public void processKeyEvent(KeyEvent e) {
        // Typed events carry no key code, so only presses and releases become canvas actions.
        if (e.getID() != KeyEvent.KEY_TYPED) {
            char c = e.getKeyChar();
            // Digits, star and hash pass their own character as the action; the arrow and Enter
            // keys then replace it, and any other key leaves 0.
            int action = Character.isDigit(c) || c == '*' || c == '#' ? c : 0;
            switch (e.getKeyCode()) {
                case KeyEvent.VK_UP: action = Canvas.UP; break;
                case KeyEvent.VK_DOWN: action = Canvas.DOWN; break;
                case KeyEvent.VK_LEFT: action = Canvas.LEFT; break;
                case KeyEvent.VK_RIGHT: action = Canvas.RIGHT; break;
                case KeyEvent.VK_ENTER: action = Canvas.FIRE; break;
            }
            CanvasActionEvent event = new CanvasActionEvent(action, e.getID() == KeyEvent.KEY_PRESSED ? CanvasActionEvent.PRESSED : CanvasActionEvent.RELEASED);
            // The action != 0 condition means keys with no action reach no listener.
            for (Iterator i = new LinkedList(canvasActionListeners).iterator(); action != 0 && i.hasNext();) {
                ((CanvasActionListener) i.next()).canvasActionInvoked(event);
            }
        }
        // Up and down presses return here, so they never reach the default handling; their
        // releases still do.
        if (e.getID() == KeyEvent.KEY_PRESSED && (e.getKeyCode() == KeyEvent.VK_DOWN || e.getKeyCode() == KeyEvent.VK_UP)) {
            moveFocus(e.getKeyCode() == KeyEvent.VK_DOWN ? 1 : -1);
            return;
        }
        super.processKeyEvent(e);
    }

    /**
     * Moves the focus to the next (1) or previous (-1) item that takes it.
     */
    void moveFocus(int direction) {
        Component focused = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
        int current = -1;
        for (int i = 0; i < shownItems.size(); i++) {
            // The last matching item wins; with focus outside every item current stays -1, so down
            // starts at item 0 and up finds nothing.
            if (focused != null && SwingUtilities.isDescendingFrom(focused, (Component) ((Item) shownItems.elementAt(i))._getAdapter())) current = i;
        }
        // Items with nothing focusable are skipped, and the search stops at either end without
        // wrapping round.
        for (int i = current + direction; i >= 0 && i < shownItems.size(); i += direction) {
            Component adapter = (Component) ((Item) shownItems.elementAt(i))._getAdapter();
            Component focusable = firstFocusable(adapter);
            if (focusable != null) {
                focusable.requestFocusInWindow();
                ((JComponent) adapter).scrollRectToVisible(new java.awt.Rectangle(adapter.getSize()));
                return;
            }
        }
    }

    /**
     * The first component inside c that takes the focus, else c itself when it does.
     */
    static Component firstFocusable(Component c) {
        // Depth first, so a focusable child is chosen before its container.
        if (c instanceof java.awt.Container) {
            java.awt.Container container = (java.awt.Container) c;
            for (int i = 0; i < container.getComponentCount(); i++) {
                Component found = firstFocusable(container.getComponent(i));
                if (found != null) return found;
            }
        }
        // Labels are never chosen, even when they report themselves focusable.
        return c.isFocusable() && c.isVisible() && !(c instanceof JLabel) ? c : null;
    }

    /**
     * A column that follows the viewport's width, so that its rows wrap instead of scrolling
     * sideways.
     */
    class Column extends JPanel implements Scrollable {

        public java.awt.Dimension getPreferredScrollableViewportSize() {
            return getPreferredSize();
        }

        public int getScrollableUnitIncrement(java.awt.Rectangle visible, int orientation, int direction) {
            // Each arrow step scrolls 16 pixels, and a block scroll moves one visible height.
            return 16;
        }

        public int getScrollableBlockIncrement(java.awt.Rectangle visible, int orientation, int direction) {
            return visible.height;
        }

        public boolean getScrollableTracksViewportWidth() {
            return true;
        }

        public boolean getScrollableTracksViewportHeight() {
            // The column keeps its own height, so a tall form scrolls vertically.
            return false;
        }
    }
}
