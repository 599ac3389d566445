package javax.microedition.lcdui;

/**
 * A Displayable that the application paints itself and that receives low level key events.
 */
public abstract class Canvas extends Displayable {

    // GAP: filled by the Start issue
    public static final int UP = 1;
    public static final int DOWN = 6;
    public static final int LEFT = 2;
    public static final int RIGHT = 5;
    public static final int FIRE = 8;
    public static final int GAME_A = 9;
    public static final int GAME_B = 10;
    public static final int GAME_C = 11;
    public static final int GAME_D = 12;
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

    protected Canvas() {
    }

    protected abstract void paint(Graphics g);

    public int getGameAction(int keyCode) {
        return 0;
    }

    public int getKeyCode(int gameAction) {
        return 0;
    }

    protected void keyPressed(int keyCode) {
    }

    protected void keyRepeated(int keyCode) {
    }

    protected void keyReleased(int keyCode) {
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

    public void _sizeChanged(int w, int h) {
    }
}
