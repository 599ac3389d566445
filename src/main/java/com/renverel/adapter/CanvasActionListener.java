package com.renverel.adapter;

import javax.microedition.lcdui.Canvas;

/**
 * Listens to the game actions of a Canvas and may take a key before the Canvas sees it.
 */
public interface CanvasActionListener {

    /**
     * Called for each key no listener took in processAction, with its mapped code.
     */
    void canvasActionInvoked(CanvasActionEvent event);

    /**
     * Returns true when the listener has handled the key and the Canvas must not see it.
     */
    boolean processAction(Canvas canvas, int vk, boolean keyPressed);
}
