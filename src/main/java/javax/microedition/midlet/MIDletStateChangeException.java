package javax.microedition.midlet;

/**
 * Thrown by a MIDlet that does not want to change its state.
 */
public class MIDletStateChangeException extends Exception {

    /**
     * Carries no reason message.
     */
    public MIDletStateChangeException() {
    }

    public MIDletStateChangeException(String s) {
        super(s);
    }
}
