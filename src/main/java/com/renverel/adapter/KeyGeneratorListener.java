package com.renverel.adapter;

import java.awt.Component;
import java.awt.event.KeyListener;

/**
 * Specifies an interface to process key events from a given source/generator
 */
public interface KeyGeneratorListener extends KeyListener, CanvasActionListener {
    
    /**
     * Returns the component this listener is attached to, or null when none; used for detaching.
     */
    public Component getCurrentKeyGenerator();

    public void setCurrentKeyGenerator(Component currentKeyGenerator);
}
