package com.renverel.adapter;

import javax.microedition.lcdui.ChoiceGroup;

/**
 * Adapter for the {@link javax.microedition.lcdui.ChoiceGroup}.
 */
public class ChoiceGroupAdapter extends ItemAdapter {

    // GAP: filled by the Forms issue
    public ChoiceGroupAdapter(Controller controller, ChoiceGroup target) {
        super(controller);
    }
}
