package javax.microedition.lcdui;

/**
 * The nature of an Alert; each type may play its own sound.
 */
public class AlertType {

    public static final AlertType INFO = new AlertType();
    public static final AlertType WARNING = new AlertType();
    public static final AlertType ERROR = new AlertType();
    public static final AlertType ALARM = new AlertType();
    public static final AlertType CONFIRMATION = new AlertType();

    protected AlertType() {
    }

    public boolean playSound(Display display) {
        // GAP: sound comes with the Forms issue
        return false;
    }
}
