package javax.microedition.lcdui;

/**
 * Receives the commands a user invokes on an Item.
 */
public interface ItemCommandListener {

    /**
     * Called with the command the user chose and its Item.
     */
    void commandAction(Command c, Item item);
}
