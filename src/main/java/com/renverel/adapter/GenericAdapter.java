/*
 * Wraps any AWT component in an item adapter, stretching it over the whole adapter with
 * BorderLayout center, and repaints it on every didChange.
 */
package com.renverel.adapter;

import java.awt.BorderLayout;
import java.awt.Component;

public class GenericAdapter extends ItemAdapter {

    Component component;

    public GenericAdapter(Controller controller, Component component) {
        super(controller);

        this.component = component;

        this.setLayout( new BorderLayout() );
        this.add(this.component, BorderLayout.CENTER);

        didChange();
    }

    public void didChange() {
        component.repaint();
    }
}
