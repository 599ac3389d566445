package com.renverel.adapter.skin;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Adapter;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.border.LineBorder;

import com.renverel.adapter.CanvasAdapter;
import com.renverel.adapter.CommandPanel;
import com.renverel.adapter.Controller;
import com.renverel.adapter.KeyController;

/**
 * Puts the current Displayable's commands on a skin's soft keys, as a phone does: the first
 * command that goes back or away (BACK, CANCEL, EXIT, STOP) on the right soft key, the others on
 * the left one, in priority order. When more than one command is left for the left soft key, it
 * opens a menu over the screen, worked with the arrow keys, the select key and the soft keys. A
 * soft key without a command reaches a Canvas as its key code (-6 left, -7 right).
 */
public class CommandHandler {

    private Controller controller;
    private SkinnablePanel skinnablePanel;
    /**
     * Read on the event thread in updateCommands' task as well as by the soft key calls.
     */
    private volatile Displayable displayable;

    /** The open menu, its list and the commands it offers; null while closed. */
    private JScrollPane menu;
    private JList menuList;
    private List menuCommands;
    private Displayable menuDisplayable;

    public CommandHandler(Controller controller, SkinnablePanel skinnablePanel) {
        this.controller = controller;
        this.skinnablePanel = skinnablePanel;
    }

    /**
     * Sets the Displayable whose commands the soft keys fire; another one closes the menu.
     */
    public void setDisplayable(Displayable displayable) {
        if (displayable != this.displayable) {
            this.displayable = displayable;
            updateCommands();
        }
    }

    /**
     * Closes the menu once it no longer matches the Displayable's commands.
     */
    public void updateCommands() {
        // The check runs later on the event thread, against whichever Displayable is current by
        // then.
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                // List.equals compares element by element, so the menu stays open only while the
                // same commands stay in the same order.
                if (isMenuVisible() && (menuDisplayable != displayable || !getLeftCommands().equals(menuCommands))) {
                    dismissMenu();
                }
            }
        });
    }

    public boolean isMenuVisible() {
        return menu != null;
    }

    /**
     * Works the open menu: ARROW_UP and ARROW_DOWN move the selection, ARROW_ENTER and SOFTKEY_1
     * fire the selected command, SOFTKEY_2 closes the menu.
     */
    public void handleAction(Color color) {
        if (!isMenuVisible()) {
            return;
        }
        int index = menuList.getSelectedIndex();
        if (SkinController.ARROW_UP.equals(color) || SkinController.ARROW_DOWN.equals(color)) {
            int size = menuCommands.size();
            // Wraps around: up from 0 in a menu of 4 gives (0 + 3) % 4 = 3, the last entry.
            index = (index + (SkinController.ARROW_UP.equals(color) ? size - 1 : 1)) % size;
            menuList.setSelectedIndex(index);
            menuList.ensureIndexIsVisible(index);
        } else if (SkinController.ARROW_ENTER.equals(color) || SkinController.SOFTKEY_1.equals(color)) {
            Command command = (Command)menuCommands.get(index);
            // Taken before dismissMenu clears menuDisplayable.
            Displayable target = menuDisplayable;
            dismissMenu();
            CommandPanel.fireCommand(controller, command, target);
        } else if (SkinController.SOFTKEY_2.equals(color)) {
            dismissMenu();
        }
    }

    public void dismissMenu() {
        if (menu != null) {
            Rectangle bounds = menu.getBounds();
            skinnablePanel.remove(menu);
            skinnablePanel.repaint(bounds);
            menu = null;
            menuList = null;
            menuCommands = null;
            menuDisplayable = null;
        }
    }

    /**
     * The left soft key: fires its command, or opens the menu when it has several.
     * 
     * @param pressed kept for SkinController, which calls this once per press with false
     */
    public void fireLeftCommand(boolean pressed) {
        if (isMenuVisible()) {
            // With the menu open, the left soft key fires the selected command.
            handleAction(SkinController.SOFTKEY_1);
            return;
        }
        List commands = getLeftCommands();
        if (commands.size() == 1) {
            CommandPanel.fireCommand(controller, (Command)commands.get(0), displayable);
        } else if (commands.size() > 1) {
            showMenu(commands);
        } else {
            // With no command for it, the key goes to a Canvas as a raw key code.
            sendSoftKey(-6);
        }
    }

    /**
     * The right soft key: closes the menu, else fires its command.
     * 
     * @param pressed kept for SkinController, which calls this once per press with false
     */
    public void fireRightCommand(boolean pressed) {
        Command command = getRightCommand();
        // With the menu open, the right key only closes it and fires nothing.
        if (isMenuVisible()) {
            dismissMenu();
        } else if (command != null) {
            CommandPanel.fireCommand(controller, command, displayable);
        } else {
            sendSoftKey(-7);
        }
    }

    /**
     * The Displayable's commands in priority order.
     */
    private List getCommands() {
        Displayable current = displayable;
        if (current == null) {
            return new Vector();
        }
        Vector commands = current._getCommands();
        Collections.sort(commands, new CommandPanel.CommandComparator(false));
        return commands;
    }

    private Command getRightCommand() {
        List commands = getCommands();
        for (int i = 0; i < commands.size(); i++) {
            int type = ((Command)commands.get(i)).getCommandType();
            // The first such command in priority order wins, so the right soft key carries at most
            // one command.
            if (type == Command.BACK || type == Command.CANCEL || type == Command.EXIT || type == Command.STOP) {
                return (Command)commands.get(i);
            }
        }
        return null;
    }

    private List getLeftCommands() {
        List commands = getCommands();
        // With no right command this removes nothing.
        commands.remove(getRightCommand());
        return commands;
    }

    /**
     * Opens the menu at the bottom left of the screen, the first command selected. A click on a
     * command fires it too.
     */
    private void showMenu(List commands) {
        Vector labels = new Vector();
        for (int i = 0; i < commands.size(); i++) {
            labels.add(((Command)commands.get(i)).getLabel());
        }
        menuCommands = commands;
        menuDisplayable = displayable;
        menuList = new JList(labels);
        menuList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Something is always selected, so the select key fires at once.
        menuList.setSelectedIndex(0);
        // Every row is asked for; the height is then capped to the screen, and the scroll pane
        // scrolls what does not fit.
        menuList.setVisibleRowCount(commands.size());
        menuList.setFocusable(false);
        menuList.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                int index = menuList.locationToIndex(e.getPoint());
                if (index >= 0) {
                    menuList.setSelectedIndex(index);
                    handleAction(SkinController.ARROW_ENTER);
                }
            }
        });
        menu = new JScrollPane(menuList, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        menu.setBorder(new LineBorder(Color.BLACK));
        Rectangle screen = skinnablePanel.getScreenArea();
        Dimension size = menu.getPreferredSize();
        // Widened by 16 pixels, but never wider than the screen area.
        size.width = Math.min(size.width + 16, screen.width);
        size.height = Math.min(size.height, screen.height);
        menu.setBounds(screen.x, screen.y + screen.height - size.height, size.width, size.height);
        // Index 0 puts the menu above the panel's other children.
        skinnablePanel.add(menu, 0);
        // Lays out the list inside the scroll pane, since its bounds were set directly.
        menu.validate();
        skinnablePanel.repaint(menu.getBounds());
    }

    /**
     * Presses and releases a soft key on the current Canvas, if one is shown.
     */
    private void sendSoftKey(int keyCode) {
        Displayable current = controller.getCurrent();
        Adapter adapter = current == null ? null : current._getAdapter();
        // Only a Canvas gets the key; any other Displayable ignores it.
        if (adapter instanceof CanvasAdapter) {
            Canvas canvas = ((CanvasAdapter)adapter)._getTarget();
            // The code goes through the keypad mapping before it reaches the Canvas.
            int code = KeyController.applyKeypadMapping(keyCode, controller);
            canvas._keyPressed(code);
            canvas._keyReleased(code);
        }
    }
}
