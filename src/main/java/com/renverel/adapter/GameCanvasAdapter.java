package com.renverel.adapter;

import java.awt.image.BufferedImage;

import javax.microedition.lcdui.game.GameCanvas;

/**
 * Shows a GameCanvas, whose own buffer is the back buffer.
 */
public class GameCanvasAdapter extends CanvasAdapter {

    // GAP: filled by the Start issue
    public GameCanvasAdapter(Controller controller, GameCanvas target, int fpsCap, int fpsLag) {
        super(controller, target, fpsCap, fpsLag);
    }

    public BufferedImage _getBackingBuffer() {
        return null;
    }
}
