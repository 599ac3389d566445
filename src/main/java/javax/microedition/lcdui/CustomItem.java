/*
 * Gives applications a base for items they draw themselves: the player sizes the item through the
 * content size methods, paints it and passes input through the public underscore methods, each of
 * which only calls the matching protected hook. Every input mode is reported as supported,
 * traversal is declined by default, and repaints always cover the whole adapter component.
 */
package javax.microedition.lcdui;

import javax.swing.JComponent;

/**
 * An Item that the application paints, with its own key and pointer handling. The player calls
 * the protected methods through the public ones that start with an underscore.
 */
public abstract class CustomItem extends Item {

    /**
     * Bit flags, combined with | as getInteractionModes does.
     */
    protected static final int TRAVERSE_HORIZONTAL = 1;
    protected static final int TRAVERSE_VERTICAL = 2;
    protected static final int KEY_PRESS = 4;
    protected static final int KEY_RELEASE = 8;
    protected static final int KEY_REPEAT = 0x10;
    protected static final int POINTER_PRESS = 0x20;
    protected static final int POINTER_RELEASE = 0x40;
    protected static final int POINTER_DRAG = 0x80;
    protected static final int NONE = 0;

    protected CustomItem(String label) {
        super(label);
    }

    protected abstract int getMinContentWidth();

    protected abstract int getMinContentHeight();

    protected abstract int getPrefContentWidth(int height);

    protected abstract int getPrefContentHeight(int width);

    protected abstract void paint(Graphics g, int w, int h);

    /**
     * Uses the same key table as Canvas, so the same keys give the same actions.
     */
    public int getGameAction(int keyCode) {
        return Canvas.gameActionOf(keyCode);
    }

    protected final int getInteractionModes() {
        // The six input flags add up to 0xFC (252); the traversal bits 1 and 2 are not set.
        return KEY_PRESS | KEY_RELEASE | KEY_REPEAT | POINTER_PRESS | POINTER_RELEASE | POINTER_DRAG;
    }

    /**
     * The cast requires the adapter to be a JComponent.
     */
    protected final void repaint() {
        ((JComponent) _getAdapter()).repaint();
    }

    /**
     * The region is ignored; the whole item is repainted.
     */
    protected final void repaint(int x, int y, int w, int h) {
        repaint();
    }

    protected final void invalidate() {
        _update();
    }

    /**
     * Returning false means the item does no traversal inside itself.
     */
    protected boolean traverse(int dir, int viewportWidth, int viewportHeight, int[] visRect_inout) {
        return false;
    }

    protected void traverseOut() {
    }

    protected void sizeChanged(int w, int h) {
    }

    protected void keyPressed(int keyCode) {
    }

    protected void keyReleased(int keyCode) {
    }

    protected void keyRepeated(int keyCode) {
    }

    protected void pointerPressed(int x, int y) {
    }

    protected void pointerReleased(int x, int y) {
    }

    protected void pointerDragged(int x, int y) {
    }

    protected void showNotify() {
    }

    protected void hideNotify() {
    }

    /**
     * The player passes the content width and height to paint in.
     */
    public void _paint(Graphics g, int w, int h) {
        paint(g, w, h);
    }

    public int _getMinContentWidth() {
        return getMinContentWidth();
    }

    public int _getMinContentHeight() {
        return getMinContentHeight();
    }

    public int _getPrefContentWidth(int height) {
        return getPrefContentWidth(height);
    }

    public int _getPrefContentHeight(int width) {
        return getPrefContentHeight(width);
    }

    public void _keyPressed(int keyCode) {
        keyPressed(keyCode);
    }

    public void _keyReleased(int keyCode) {
        keyReleased(keyCode);
    }

    public void _keyRepeated(int keyCode) {
        keyRepeated(keyCode);
    }

    public void _pointerPressed(int x, int y) {
        pointerPressed(x, y);
    }

    public void _pointerReleased(int x, int y) {
        pointerReleased(x, y);
    }

    public void _pointerDragged(int x, int y) {
        pointerDragged(x, y);
    }

    public void _showNotify() {
        showNotify();
    }

    public void _hideNotify() {
        hideNotify();
    }
}
