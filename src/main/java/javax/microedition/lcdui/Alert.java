package javax.microedition.lcdui;

import java.util.Vector;

/**
 * A screen that shows text, an image and maybe a gauge, and waits a while or until the user
 * chooses one of its commands. Without commands of its own it offers DISMISS_COMMAND; with two
 * or more it stays until one is chosen.
 */
public class Alert extends Screen {

    public static final int FOREVER = -2;
    public static final Command DISMISS_COMMAND = new Command("Done", Command.OK, 0);

    private static final int DEFAULT_TIMEOUT = 2000;

    private String string;
    private Image image;
    private AlertType type;
    private Gauge indicator;
    private int timeout = DEFAULT_TIMEOUT;

    public Alert(String title) {
        this(title, null, null, null);
    }

    public Alert(String title, String alertText, Image alertImage, AlertType alertType) {
        setTitle(title);
        string = alertText;
        image = alertImage;
        type = alertType;
    }

    public int getDefaultTimeout() {
        return DEFAULT_TIMEOUT;
    }

    public int getTimeout() {
        // Two or more commands make the alert wait for a choice whatever timeout was set. Because
        // of the DISMISS_COMMAND padding, the list size is at least one.
        return _getCommands().size() > 1 ? FOREVER : timeout;
    }

    public void setTimeout(int time) {
        // Only positive times or FOREVER are accepted. Zero and every other negative value throw.
        if (time <= 0 && time != FOREVER) throw new IllegalArgumentException("bad timeout: " + time);
        timeout = time;
    }

    public AlertType getType() {
        return type;
    }

    public void setType(AlertType type) {
        this.type = type;
    }

    public String getString() {
        return string;
    }

    public void setString(String str) {
        string = str;
    }

    public Image getImage() {
        return image;
    }

    public void setImage(Image img) {
        image = img;
    }

    public Gauge getIndicator() {
        return indicator;
    }

    /**
     * The indicator must be a non-interactive gauge that is in no Form and has no label.
     */
    public void setIndicator(Gauge indicator) {
        // Besides the rules above, the gauge's layout must be LAYOUT_DEFAULT.
        if (indicator != null && (indicator.isInteractive() || indicator.form != null || indicator.getLabel() != null
            || indicator.getLayout() != Item.LAYOUT_DEFAULT)) {
            throw new IllegalArgumentException("not a valid indicator");
        }
        this.indicator = indicator;
    }

    public void removeCommand(Command cmd) {
        // Removing DISMISS_COMMAND is ignored.
        if (cmd != DISMISS_COMMAND) super.removeCommand(cmd);
    }

    public Vector _getCommands() {
        Vector commands = super._getCommands();
        // DISMISS_COMMAND is stripped even if the application added it. It is added back only when
        // no other command is left, so it never appears beside other commands.
        commands.removeElement(DISMISS_COMMAND);
        if (commands.isEmpty()) commands.addElement(DISMISS_COMMAND);
        return commands;
    }
}
