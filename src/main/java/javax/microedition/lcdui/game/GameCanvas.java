/*
 * Gives a Canvas an off-screen RGB image: getGraphics draws into it, paint scales it onto the
 * canvas, and flushGraphics repaints through repaint and serviceRepaints. Key callbacks keep game
 * action bits in two sets, keys now down and keys pressed since the last getKeyStates, so a press
 * released before the next poll is still reported once. With suppressKeyEvents, keys that have a
 * game action stop reaching the Canvas key handlers.
 */
package javax.microedition.lcdui.game;

import java.awt.Image;
import java.awt.image.BufferedImage;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * A Canvas with its own off-screen buffer, at the screen's size in device pixels, and polled key
 * states. flushGraphics paints the buffer to the screen.
 */
public abstract class GameCanvas extends Canvas {

    /**
     * Each mask is 1 shifted by a Canvas game action, the same bit keyStateBit builds for a key.
     */
    public static final int UP_PRESSED = 1 << UP;
    public static final int DOWN_PRESSED = 1 << DOWN;
    public static final int LEFT_PRESSED = 1 << LEFT;
    public static final int RIGHT_PRESSED = 1 << RIGHT;
    public static final int FIRE_PRESSED = 1 << FIRE;
    public static final int GAME_A_PRESSED = 1 << GAME_A;
    public static final int GAME_B_PRESSED = 1 << GAME_B;
    public static final int GAME_C_PRESSED = 1 << GAME_C;
    public static final int GAME_D_PRESSED = 1 << GAME_D;

    private boolean suppressKeyEvents;
    private BufferedImage buffer;
    private int keyStates;
    private int latchedKeyStates;

    protected GameCanvas(boolean suppressKeyEvents) {
        this.suppressKeyEvents = suppressKeyEvents;
    }

    /**
     * The backing buffer, made again when the screen's size has changed.
     */
    public synchronized BufferedImage _getBuffer() {
        Image screen = MIDlet._delegate.getImageBuffer();
        // Checked on every call, so a change in the screen image's size gives a buffer of the new
        // size.
        if (buffer == null || buffer.getWidth() != screen.getWidth(null) || buffer.getHeight() != screen.getHeight(null)) {
            BufferedImage old = buffer;
            buffer = new BufferedImage(screen.getWidth(null), screen.getHeight(null), BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics2D g = buffer.createGraphics();
            g.setColor(java.awt.Color.white);
            g.fillRect(0, 0, buffer.getWidth(), buffer.getHeight());
            // Earlier drawing is copied to the top left over a white fill, so it survives a
            // resize; any new area stays white.
            if (old != null) g.drawImage(old, 0, 0, null);
            g.dispose();
        }
        return buffer;
    }

    protected Graphics getGraphics() {
        Graphics g = new Graphics(MIDlet._delegate.configureGraphics(_getBuffer().createGraphics()));
        g._setBackBuffer(buffer);
        return g;
    }

    public void paint(Graphics g) {
        g._g2d.drawImage(_getBuffer(), 0, 0, getWidth(), getHeight(), null);
    }

    public void flushGraphics() {
        repaint();
        serviceRepaints();
    }

    public void flushGraphics(int x, int y, int width, int height) {
        flushGraphics();
    }

    public int getKeyStates() {
        int states = keyStates | latchedKeyStates;
        // Reading clears the latch, so a tap between two polls shows in the first result only.
        latchedKeyStates = 0;
        return states;
    }

    /**
     * The key state bit of the key's game action: none for a key without one, which sets no state
     * and is never suppressed.
     */
    private int keyStateBit(int keyCode) {
        int action = getGameAction(keyCode);
        return action == 0 ? 0 : 1 << action;
    }

    public void _keyPressed(int keyCode) {
        int bit = keyStateBit(keyCode);
        keyStates |= bit;
        latchedKeyStates |= bit;
        if (!suppressKeyEvents || bit == 0) super._keyPressed(keyCode);
    }

    public void _keyRepeated(int keyCode) {
        if (!suppressKeyEvents || keyStateBit(keyCode) == 0) super._keyRepeated(keyCode);
    }

    public void _keyReleased(int keyCode) {
        int bit = keyStateBit(keyCode);
        // Only the live set is cleared; the latched bit waits for getKeyStates.
        keyStates &= ~bit;
        if (!suppressKeyEvents || bit == 0) super._keyReleased(keyCode);
    }
}
