/*
 * Sizes blank space to the Spacer's minimum width and height times the controller's UI scale, set
 * as both preferred and minimum size, and recomputed on each didChange.
 */
package com.renverel.adapter;

import java.awt.Dimension;

import javax.microedition.lcdui.Spacer;

/**
 * Adapter for the {@link javax.microedition.lcdui.Spacer}: blank space of its minimum size.
 */
public class SpacerAdapter extends ItemAdapter {

    Spacer target;

    public SpacerAdapter(Controller controller, Spacer target) {
        super(controller);
        this.target = target;
        setFocusable(false);
        didChange();
    }

    public void didChange() {
        double scale = controller.getUIItemScale();
        // The cast truncates: a minimum of 7 at scale 1.5 gives 10.5 and so 10.
        Dimension size = new Dimension((int) (target.getMinimumWidth() * scale), (int) (target.getMinimumHeight() * scale));
        setPreferredSize(size);
        setMinimumSize(size);
        revalidate();
    }
}
