package com.renverel.adapter.skin;

import java.awt.Color;

/**
 * Puts the current Displayable's commands on a skin's soft keys, with a menu when more than fit.
 */
public class CommandHandler {

    // GAP: filled by the Skins issue
    public boolean isMenuVisible() {
        return false;
    }

    public void handleAction(Color color) {
    }

    public void dismissMenu() {
    }

    public void fireLeftCommand(boolean pressed) {
    }

    public void fireRightCommand(boolean pressed) {
    }
}
