package com.renverel.adapter;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;

import javax.microedition.lcdui.Adapter;
import javax.microedition.lcdui.Graphics;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * The Swing component that shows a Displayable or an Item. Subclasses copy the MIDP object's
 * state into their components in didChange.
 */
public abstract class ScreenAdapter extends JPanel implements Adapter {

    protected Controller controller;

    public ScreenAdapter(Controller controller) {
        super(new BorderLayout());
        this.controller = controller;
        setOpaque(false);
        // Focusable so that key events can reach the adapter.
        setFocusable(true);
    }

    public void didChange() {
    }

    /**
     * Public so that KeyController can hand key events of the on-screen keypad to the adapter.
     * Such an event goes on to the component inside that has the focus, a pressed character key
     * also as typed, so that it types into a text field.
     */
    public void processKeyEvent(KeyEvent e) {
        Component focused = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
        // Only events the adapter itself is the source of are passed on, and only to a component
        // inside it that holds the focus. Everything else takes the normal path.
        if (focused == null || focused == this || e.getSource() != this || !SwingUtilities.isDescendingFrom(focused, this)) {
            super.processKeyEvent(e);
            return;
        }
        // A copy with the focused component as its source, so the source test sends it through
        // here only once.
        focused.dispatchEvent(new KeyEvent(focused, e.getID(), e.getWhen(), e.getModifiers(), e.getKeyCode(), e.getKeyChar(), e.getKeyLocation()));
        // Keys without a character, such as the arrows, get no typed event, and neither does
        // Enter.
        if (e.getID() == KeyEvent.KEY_PRESSED && e.getKeyChar() != KeyEvent.CHAR_UNDEFINED && e.getKeyCode() != KeyEvent.VK_ENTER) {
            // AWT requires VK_UNDEFINED as the key code of a KEY_TYPED event and throws otherwise.
            focused.dispatchEvent(new KeyEvent(focused, KeyEvent.KEY_TYPED, e.getWhen(), e.getModifiers(), KeyEvent.VK_UNDEFINED, e.getKeyChar()));
        }
    }

    /**
     * Only a Canvas draws on the player's back buffer.
     */
    public Graphics getOffscreenGraphics() {
        return null;
    }
}
