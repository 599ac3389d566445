/*
 * Maps desktop and keypad key codes to MIDP game actions through one table, and forwards the
 * player's calls, the public underscore methods, to the protected paint, key and notification
 * hooks the application overrides. Repaints of any size repaint the whole adapter component, so
 * the adapter has to be a JComponent or the cast fails. Changing full-screen mode refreshes the UI
 * only while this canvas is shown.
 */
package javax.microedition.lcdui;

import java.awt.event.KeyEvent;

import javax.microedition.midlet.MIDlet;
import javax.swing.JComponent;

/**
 * A Displayable that the application paints itself and that receives low level key events. Its
 * adapter paints it on the player's back buffer; keys come as AWT key codes, or as the codes
 * that MPP-Keypad-Mapping gives.
 */
public abstract class Canvas extends Displayable {

    /**
     * Game action values are also the keys in column 0 of GAME_ACTIONS.
     */
    public static final int UP = 1;
    public static final int DOWN = 6;
    public static final int LEFT = 2;
    public static final int RIGHT = 5;
    public static final int FIRE = 8;
    public static final int GAME_A = 9;
    public static final int GAME_B = 10;
    public static final int GAME_C = 11;
    public static final int GAME_D = 12;
    /**
     * Number key codes are the character codes of '0' to '9'; KEY_STAR and KEY_POUND are those of
     * '*' and '#'.
     */
    public static final int KEY_NUM0 = 48;
    public static final int KEY_NUM1 = 49;
    public static final int KEY_NUM2 = 50;
    public static final int KEY_NUM3 = 51;
    public static final int KEY_NUM4 = 52;
    public static final int KEY_NUM5 = 53;
    public static final int KEY_NUM6 = 54;
    public static final int KEY_NUM7 = 55;
    public static final int KEY_NUM8 = 56;
    public static final int KEY_NUM9 = 57;
    public static final int KEY_STAR = 42;
    public static final int KEY_POUND = 35;

    /** Key codes of the desktop keys and of the mapped keypads. */
    private static final int[][] GAME_ACTIONS = {
        {UP, KeyEvent.VK_UP, KEY_NUM2, -1, UP},
        {DOWN, KeyEvent.VK_DOWN, KEY_NUM8, -2, DOWN},
        {LEFT, KeyEvent.VK_LEFT, KEY_NUM4, -3, LEFT},
        {RIGHT, KeyEvent.VK_RIGHT, KEY_NUM6, -4, RIGHT},
        {FIRE, KeyEvent.VK_ENTER, KEY_NUM5, -5, 20},
        {GAME_A, KeyEvent.VK_CONTROL, KEY_NUM1},
        {GAME_B, KeyEvent.VK_ALT, KEY_NUM3},
        {GAME_C, KeyEvent.VK_SHIFT, KEY_NUM7},
        {GAME_D, KeyEvent.VK_TAB, KEY_NUM9}};

    /**
     * Read by the player through _isFullScreenMode.
     */
    private boolean fullScreenMode;

    protected Canvas() {
    }

    protected abstract void paint(Graphics g);

    public int getGameAction(int keyCode) {
        return gameActionOf(keyCode);
    }

    /**
     * Scans every row from column 1, so a code found in any column (desktop key, digit or keypad
     * code) gives that row's action from column 0; e.g. KEY_NUM8 (56) sits in the DOWN row and
     * gives 6. Rows are checked in order, so the first match wins, and an unknown code gives 0.
     */
    static int gameActionOf(int keyCode) {
        for (int i = 0; i < GAME_ACTIONS.length; i++) {
            for (int j = 1; j < GAME_ACTIONS[i].length; j++) {
                if (GAME_ACTIONS[i][j] == keyCode) return GAME_ACTIONS[i][0];
            }
        }
        return 0;
    }

    /**
     * Returns column 1 of the matching row, the desktop AWT key; e.g. FIRE (8) gives VK_ENTER. The
     * keypad codes of a row are never returned.
     */
    public int getKeyCode(int gameAction) {
        for (int i = 0; i < GAME_ACTIONS.length; i++) {
            if (GAME_ACTIONS[i][0] == gameAction) return GAME_ACTIONS[i][1];
        }
        throw new IllegalArgumentException("no game action " + gameAction);
    }

    /**
     * Digits, star and pound are named by their own character; e.g. 53 gives "5". Any other code
     * is named by the delegate.
     */
    public String getKeyName(int keyCode) {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9 || keyCode == KEY_STAR || keyCode == KEY_POUND) {
            return String.valueOf((char) keyCode);
        }
        return MIDlet._delegate.getKeyName(keyCode);
    }

    public boolean isDoubleBuffered() {
        return true;
    }

    public boolean hasPointerEvents() {
        return false;
    }

    public boolean hasPointerMotionEvents() {
        return false;
    }

    public boolean hasRepeatEvents() {
        return true;
    }

    /**
     * Stores the mode and, when this canvas is shown, has the delegate refresh the UI so the
     * change takes effect.
     */
    public void setFullScreenMode(boolean mode) {
        fullScreenMode = mode;
        _update();
    }

    public boolean _isFullScreenMode() {
        return fullScreenMode;
    }

    protected void keyPressed(int keyCode) {
    }

    protected void keyRepeated(int keyCode) {
    }

    protected void keyReleased(int keyCode) {
    }

    protected void showNotify() {
    }

    protected void hideNotify() {
    }

    /**
     * Asks Swing to repaint the adapter component; the call returns before the painting happens.
     */
    public final void repaint() {
        ((JComponent) _getAdapter()).repaint();
    }

    /**
     * The region is ignored; the whole canvas is repainted.
     */
    public final void repaint(int x, int y, int width, int height) {
        repaint();
    }

    /**
     * Does nothing unless this canvas is the delegate's current displayable.
     */
    public final void serviceRepaints() {
        if (isShown()) MIDlet._delegate.serviceRepaints();
    }

    /**
     * The underscore methods only forward to the protected hooks, so player code outside the
     * package can call them.
     */
    public void _paint(Graphics g) {
        paint(g);
    }

    public void _keyPressed(int keyCode) {
        keyPressed(keyCode);
    }

    public void _keyRepeated(int keyCode) {
        keyRepeated(keyCode);
    }

    public void _keyReleased(int keyCode) {
        keyReleased(keyCode);
    }

    public void _showNotify() {
        showNotify();
    }

    public void _hideNotify() {
        hideNotify();
    }

    /**
     * Runs the application's sizeChanged hook first, then repaints so the next paint sees the new
     * size.
     */
    public void _sizeChanged(int w, int h) {
        sizeChanged(w, h);
        repaint();
    }
}
