/*
 * A Swing action, labelled with its size, that passes a fixed width and height to the window
 * controller's setPreferredSize each time it fires.
 */
package com.renverel.player;

import java.awt.Dimension;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import com.renverel.adapter.WindowController;

/**
 * Resizes the MIDlet screen to one resolution.
 */
public class ScreenResolutionAction extends AbstractAction {

    private WindowController player;
    private Dimension dimension;

    public ScreenResolutionAction(WindowController player, int width, int height) {
        // The label is the action's name; e.g. 320 and 240 give "320 x 240".
        super(width + " x " + height);
        this.player = player;
        this.dimension = new Dimension(width, height);
    }

    public Dimension getDimension() {
        return dimension;
    }

    public void actionPerformed(ActionEvent e) {
        player.setPreferredSize(dimension.width, dimension.height);
    }
}
