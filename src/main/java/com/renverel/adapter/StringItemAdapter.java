package com.renverel.adapter;

import javax.microedition.lcdui.StringItem;

/**
 * Adapter for the {@link javax.microedition.lcdui.StringItem}.
 */
public class StringItemAdapter extends ItemAdapter {

    // GAP: filled by the Forms issue
    public StringItemAdapter(Controller controller, StringItem target) {
        super(controller);
    }

    public StringItemAdapter(Controller controller, String text) {
        super(controller);
    }
}
