package javax.microedition.lcdui;

/**
 * Something that can be appended to a Form.
 */
public abstract class Item {

    // GAP: filled by the Forms issue
    public void notifyStateChanged() {
    }
}
