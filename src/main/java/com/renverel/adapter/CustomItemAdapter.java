package com.renverel.adapter;

import javax.microedition.lcdui.CustomItem;

/**
 * Adapter for the {@link javax.microedition.lcdui.CustomItem}.
 */
public class CustomItemAdapter extends ItemAdapter {

    // GAP: filled by the Forms issue
    public CustomItemAdapter(Controller controller, CustomItem target) {
        super(controller);
    }
}
