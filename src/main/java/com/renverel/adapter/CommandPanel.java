package com.renverel.adapter;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

/**
 * The soft buttons under the screen, one for each command of the current Displayable: the
 * commands that go back or away (BACK, CANCEL, EXIT, STOP) on the right pane, the others on the
 * left, each pane in CommandComparator order; a pane with several has a Menu button of them. A
 * button fires the command at the Displayable's listener.
 */
public class CommandPanel extends JPanel {

    Controller controller;
    Displayable displayable;
    boolean useSoftButtons;
    JPanel leftPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 2));
    JPanel rightPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 2, 2));

    public CommandPanel(Controller controller) {
        super(new BorderLayout());
        this.controller = controller;
        leftPanel.setOpaque(false);
        rightPanel.setOpaque(false);
        add(leftPanel, BorderLayout.WEST);
        add(rightPanel, BorderLayout.EAST);
    }

    /**
     * As high as a button even while there are none, so that commands added later do not shrink
     * the screen.
     */
    public Dimension getPreferredSize() {
        Dimension size = super.getPreferredSize();
        // The 4 covers the FlowLayout's 2 pixel gap above and below a button.
        size.height = Math.max(size.height, new JButton("X").getPreferredSize().height + 4);
        return size;
    }

    public void setUseSoftButtons(boolean useSoftButtons) {
        this.useSoftButtons = useSoftButtons;
        updateCommands();
    }

    public void setDisplayable(Displayable displayable) {
        this.displayable = displayable;
    }

    public void clear() {
        displayable = null;
        updateCommands();
    }

    public JPanel getLeftPanel() {
        return leftPanel;
    }

    public JPanel getRightPanel() {
        return rightPanel;
    }

    public void updateCommands() {
        // Rebuilt from scratch on every call.
        leftPanel.removeAll();
        rightPanel.removeAll();
        if (useSoftButtons && displayable != null) {
            Vector commands = displayable._getCommands();
            // Sorted before the split, so each pane keeps priority order. The sort is stable, so
            // equal priorities keep their order.
            Collections.sort(commands, new CommandComparator(false));
            for (int i = 0; i < commands.size(); i++) {
                Command command = (Command) commands.elementAt(i);
                (isNegative(command) ? rightPanel : leftPanel).add(createButton(command, displayable));
            }
            addMenu(leftPanel);
            addMenu(rightPanel);
        }
        revalidate();
        repaint();
    }

    /**
     * Puts the buttons of a pane that has more than one in a menu, which the pane's one button,
     * Menu as on a skin's soft key, opens; so that the screen keeps its width.
     */
    void addMenu(JPanel pane) {
        // A pane with none or one button stays as it is.
        if (pane.getComponentCount() < 2) return;
        final JPopupMenu menu = new JPopupMenu();
        while (pane.getComponentCount() > 0) {
            // Always index 0, because removing shifts the rest down; this keeps the pane's order
            // in the menu.
            JButton button = (JButton) pane.getComponent(0);
            pane.remove(0);
            // The button's first listener is the one createButton added, so the menu item fires
            // the same command.
            menu.add(button.getText()).addActionListener(button.getActionListeners()[0]);
        }
        final JButton menuButton = new JButton("Menu");
        menuButton.setFocusable(false);
        menuButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // A negative y opens the menu above the button, as the panel sits under the
                // screen.
                menu.show(menuButton, 0, -menu.getPreferredSize().height);
            }
        });
        pane.add(menuButton);
    }

    JButton createButton(final Command command, final Displayable displayable) {
        JButton button = new JButton(command.getLabel());
        // Not focusable, so clicking does not take the keys away from the screen above.
        button.setFocusable(false);
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Fires at the Displayable the button was made for, not the current one.
                fireCommand(controller, command, displayable);
            }
        });
        return button;
    }

    /**
     * Calls the listener on a thread of its own, as a phone would, so that a long commandAction
     * does not hold up the window.
     */
    public static void fireCommand(Controller controller, final Command command, final Displayable displayable) {
        final CommandListener listener = displayable == null ? null : displayable._getCommandListener();
        // Without a listener nothing is tracked or fired.
        if (listener == null) return;
        if (controller.getTracker() != null) controller.getTracker().trackCommand(command.getLabel());
        // Each firing gets a new thread, so commands may run at the same time.
        new Thread(new Runnable() {
            public void run() {
                try {
                    listener.commandAction(command, displayable);
                } catch (Throwable t) {
                    System.err.println("Error while performing action: " + command.getLabel());
                    t.printStackTrace();
                }
            }
        }, "CommandAction").start();
    }

    static boolean isNegative(Command command) {
        int type = command.getCommandType();
        return type == Command.BACK || type == Command.CANCEL || type == Command.EXIT || type == Command.STOP;
    }

    /**
     * Orders commands by priority, the lower value first; reversed, the higher first.
     */
    public static class CommandComparator implements Comparator {

        boolean reversed;

        public CommandComparator(boolean reversed) {
            this.reversed = reversed;
        }

        public int compare(Object o1, Object o2) {
            // Priorities 1 and 3 give -2, so 1 comes first.
            int order = ((Command) o1).getPriority() - ((Command) o2).getPriority();
            return reversed ? -order : order;
        }
    }
}
