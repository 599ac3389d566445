package javax.microedition.lcdui;

/**
 * A bar graph of a value from 0 to a maximum, interactive or not. A non-interactive gauge may be
 * INDEFINITE, its value then one of the idle, running and updating states.
 */
public class Gauge extends Item {

    public static final int INDEFINITE = -1;
    public static final int CONTINUOUS_IDLE = 0;
    public static final int INCREMENTAL_IDLE = 1;
    public static final int CONTINUOUS_RUNNING = 2;
    public static final int INCREMENTAL_UPDATING = 3;

    private boolean interactive;
    private int maxValue;
    private int value;

    public Gauge(String label, boolean interactive, int maxValue, int initialValue) {
        super(label);
        this.interactive = interactive;
        // interactive must be set before this, as setMaxValue checks it. setMaxValue re-applies
        // the default value 0, then the initial value replaces it.
        setMaxValue(maxValue);
        setValue(initialValue);
    }

    public boolean isInteractive() {
        return interactive;
    }

    public int getMaxValue() {
        return maxValue;
    }

    public void setMaxValue(int maxValue) {
        // INDEFINITE is allowed only for a non-interactive gauge; otherwise the maximum must be
        // positive.
        if (maxValue == INDEFINITE ? interactive : maxValue <= 0) throw new IllegalArgumentException("bad maximum: " + maxValue);
        this.maxValue = maxValue;
        // Re-applies the current value to the new maximum, e.g. 80 becomes 50 when the maximum
        // drops to 50. Switching to INDEFINITE throws unless the value is 0 to 3.
        setValue(value);
    }

    public int getValue() {
        return value;
    }

    /**
     * A definite gauge keeps the value within 0 and the maximum; an indefinite one takes only its
     * four states.
     */
    public void setValue(int value) {
        if (maxValue == INDEFINITE) {
            if (value < CONTINUOUS_IDLE || value > INCREMENTAL_UPDATING) throw new IllegalArgumentException("bad state: " + value);
        } else {
            // Example with maximum 100: -5 becomes 0 and 120 becomes 100.
            value = Math.max(0, Math.min(value, maxValue));
        }
        this.value = value;
        _update();
    }
}
