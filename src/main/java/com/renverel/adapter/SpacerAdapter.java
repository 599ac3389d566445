package com.renverel.adapter;

import javax.microedition.lcdui.Spacer;

/**
 * Adapter for the {@link javax.microedition.lcdui.Spacer}.
 */
public class SpacerAdapter extends ItemAdapter {

    // GAP: filled by the Forms issue
    public SpacerAdapter(Controller controller, Spacer target) {
        super(controller);
    }
}
