package com.renverel.adapter;

import javax.microedition.lcdui.Form;

/**
 * Shows a Form: its items' adapters in a scrolling column.
 */
public class FormAdapter extends ScreenAdapter {

    // GAP: filled by the Forms issue
    public FormAdapter(Controller controller, Form target) {
        super(controller);
    }

    public void addCanvasActionListener(CanvasActionListener l) {
    }

    public void removeCanvasActionListener(CanvasActionListener l) {
    }
}
