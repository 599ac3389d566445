package javax.microedition.lcdui;

/**
 * Told when the user changes an interactive Item of a Form.
 */
public interface ItemStateListener {

    /**
     * Called with the Item whose value the user changed.
     */
    void itemStateChanged(Item item);
}
