package com.renverel.adapter.skin;

import com.renverel.adapter.Controller;

/**
 * A skin made of layers over a backdrop.
 */
public class LayeredSkinnablePanel extends SkinnablePanel {

    // GAP: filled by the Skins issue
    public LayeredSkinnablePanel(Controller controller, String skin) {
        super(controller, skin);
    }
}
