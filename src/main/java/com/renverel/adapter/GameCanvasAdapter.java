package com.renverel.adapter;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Shows a GameCanvas. Its own buffer is the back buffer while it is current, so it is painted
 * straight onto the screen through the canvas's paint, which draws that buffer unless the MIDlet
 * paints for itself.
 */
public class GameCanvasAdapter extends CanvasAdapter {

    public GameCanvasAdapter(Controller controller, GameCanvas target, int fpsCap, int fpsLag) {
        super(controller, target, fpsCap, fpsLag);
    }

    public BufferedImage _getBackingBuffer() {
        // null while there is no target.
        return target == null ? null : ((GameCanvas) target)._getBuffer();
    }

    protected void paintComponent(java.awt.Graphics g) {
        GameCanvas canvas = (GameCanvas) target;
        // Nothing to paint at zero size.
        if (canvas == null || getWidth() <= 0 || getHeight() <= 0) return;
        try {
            // A copy of g, so the settings configureGraphics makes stay out of Swing's own
            // graphics.
            canvas._paint(new Graphics(controller.configureGraphics((Graphics2D) g.create())));
        } catch (Throwable t) {
            System.err.println("Error while painting game canvas: " + t);
            t.printStackTrace();
        }
    }
}
