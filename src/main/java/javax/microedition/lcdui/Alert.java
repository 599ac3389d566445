package javax.microedition.lcdui;

import java.util.Vector;

/**
 * A screen that shows data to the user and waits a while before going on.
 */
public class Alert extends Screen {

    // GAP: filled by the Forms issue
    public static final int FOREVER = -2;
    public static final Command DISMISS_COMMAND = new Command("", Command.OK, 0);

    public Gauge getIndicator() {
        return null;
    }

    public String getString() {
        return null;
    }

    public AlertType getType() {
        return null;
    }

    public Image getImage() {
        return null;
    }

    public int getTimeout() {
        return FOREVER;
    }

    public Vector _getCommands() {
        return new Vector();
    }

    public CommandListener _getCommandListener() {
        return null;
    }
}
