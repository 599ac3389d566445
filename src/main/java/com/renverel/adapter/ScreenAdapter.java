package com.renverel.adapter;

import java.awt.event.KeyEvent;

import javax.microedition.lcdui.Adapter;
import javax.microedition.lcdui.Graphics;
import javax.swing.JPanel;

/**
 * The Swing component that shows a Displayable or an Item.
 */
public abstract class ScreenAdapter extends JPanel implements Adapter {

    // GAP: filled by the Start issue
    protected Controller controller;

    public ScreenAdapter(Controller controller) {
        this.controller = controller;
    }

    public void didChange() {
    }

    public void processKeyEvent(KeyEvent e) {
        super.processKeyEvent(e);
    }

    public Graphics getOffscreenGraphics() {
        return null;
    }
}
