/*
 * Holds a command's labels, type and priority, none of which change after construction. The
 * constructor requires a non-null short label and a type from SCREEN to ITEM (1 to 8).
 */
package javax.microedition.lcdui;

/**
 * The semantic information of an action: labels, type and priority.
 */
public class Command {

    public static final int SCREEN = 1;
    public static final int BACK = 2;
    public static final int CANCEL = 3;
    public static final int OK = 4;
    public static final int HELP = 5;
    public static final int STOP = 6;
    public static final int EXIT = 7;
    public static final int ITEM = 8;

    private String label;
    private String longLabel;
    private int commandType;
    private int priority;

    public Command(String label, int commandType, int priority) {
        // No long label, so getLongLabel returns null.
        this(label, null, commandType, priority);
    }

    public Command(String shortLabel, String longLabel, int commandType, int priority) {
        if (shortLabel == null) throw new NullPointerException();
        if (commandType < SCREEN || commandType > ITEM) throw new IllegalArgumentException();
        this.label = shortLabel;
        this.longLabel = longLabel;
        this.commandType = commandType;
        // Priority is not checked; any int is kept.
        this.priority = priority;
    }

    public String getLabel() {
        return label;
    }

    public String getLongLabel() {
        return longLabel;
    }

    public int getCommandType() {
        return commandType;
    }

    public int getPriority() {
        return priority;
    }
}
