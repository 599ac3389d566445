package javax.microedition.lcdui.game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A Canvas with its own off-screen buffer and polled key states.
 */
public abstract class GameCanvas extends Canvas {

    // GAP: filled by the Start issue
    protected GameCanvas(boolean suppressKeyEvents) {
    }

    public void paint(Graphics g) {
    }
}
