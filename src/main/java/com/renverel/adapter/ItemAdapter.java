package com.renverel.adapter;

/**
 * Abstract base class for all Item adapters.<P>
 */
public abstract class ItemAdapter extends ScreenAdapter {

    public ItemAdapter(Controller controller) {

        // Item adapters share the ScreenAdapter key and controller handling.
        super(controller);
    }
}
