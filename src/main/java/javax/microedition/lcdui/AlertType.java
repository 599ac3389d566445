package javax.microedition.lcdui;

import java.awt.Toolkit;

/**
 * The nature of an Alert. Each type plays the desktop's beep as its sound.
 */
public class AlertType {

    public static final AlertType INFO = new AlertType();
    public static final AlertType WARNING = new AlertType();
    public static final AlertType ERROR = new AlertType();
    public static final AlertType ALARM = new AlertType();
    public static final AlertType CONFIRMATION = new AlertType();

    /**
     * Protected, so only subclasses can make further types. The five constants are told apart by
     * identity.
     */
    protected AlertType() {
    }

    public boolean playSound(Display display) {
        // A null display throws, even though the beep never uses it.
        if (display == null) throw new NullPointerException();
        Toolkit.getDefaultToolkit().beep();
        return true;
    }
}
