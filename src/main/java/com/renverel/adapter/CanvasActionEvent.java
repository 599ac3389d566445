package com.renverel.adapter;

/**
 * A game action on a Canvas: which action, and whether it was pressed (type 1) or released (type 0).
 */
public class CanvasActionEvent {

    /**
     * The action is the game action, or the key code for digits and keys that have none.
     */
    public static final int RELEASED = 0;
    public static final int PRESSED = 1;

    private int action;
    private int type;

    public CanvasActionEvent(int action, int type) {
        this.action = action;
        this.type = type;
    }

    public int getAction() {
        return action;
    }

    public int getType() {
        return type;
    }
}
