package com.renverel.adapter;

import java.awt.BorderLayout;
import java.awt.event.KeyEvent;

import javax.microedition.lcdui.Adapter;
import javax.microedition.lcdui.Graphics;
import javax.swing.JPanel;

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
        setFocusable(true);
    }

    public void didChange() {
    }

    /**
     * Public so that KeyController can hand key events of the on-screen keypad to the adapter.
     */
    public void processKeyEvent(KeyEvent e) {
        super.processKeyEvent(e);
    }

    /**
     * Only a Canvas draws on the player's back buffer.
     */
    public Graphics getOffscreenGraphics() {
        return null;
    }
}
