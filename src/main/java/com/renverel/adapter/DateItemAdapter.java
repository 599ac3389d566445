package com.renverel.adapter;

import javax.microedition.lcdui.DateField;

/**
 * Adapter for the {@link javax.microedition.lcdui.DateField}.
 */
public class DateItemAdapter extends ItemAdapter {

    // GAP: filled by the Forms issue
    public DateItemAdapter(Controller controller, DateField target) {
        super(controller);
    }
}
