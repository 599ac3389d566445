package javax.microedition.lcdui;

/**
 * Receives the commands a user invokes on a Displayable.
 */
public interface CommandListener {

    /**
     * Receives the chosen command and the displayable it was invoked on.
     */
    void commandAction(Command c, Displayable d);
}
