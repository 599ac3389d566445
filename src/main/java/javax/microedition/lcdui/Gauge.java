package javax.microedition.lcdui;

/**
 * A bar graph of a value, interactive or not.
 */
public class Gauge extends Item {

    // GAP: filled by the Forms issue
    public static final int INDEFINITE = -1;
    public static final int CONTINUOUS_IDLE = 0;
    public static final int INCREMENTAL_IDLE = 1;
    public static final int CONTINUOUS_RUNNING = 2;
    public static final int INCREMENTAL_UPDATING = 3;

    public boolean isInteractive() {
        return false;
    }

    public int getMaxValue() {
        return 0;
    }

    public int getValue() {
        return 0;
    }

    public void setValue(int value) {
    }
}
