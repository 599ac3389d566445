package com.renverel.adapter;

import javax.microedition.lcdui.Canvas;

/**
 * Shows a Canvas and hands it the keys.
 */
public class CanvasAdapter extends ScreenAdapter {

    // GAP: filled by the Start issue
    Canvas target;

    public CanvasAdapter(Controller controller, Canvas target, int fpsCap, int fpsLag) {
        super(controller);
        this.target = target;
    }

    public Canvas _getTarget() {
        return target;
    }

    public void _clearTarget() {
        target = null;
    }

    public void cleanCanvas() {
    }

    public void addCanvasActionListener(CanvasActionListener l) {
    }

    public void removeCanvasActionListener(CanvasActionListener l) {
    }
}
