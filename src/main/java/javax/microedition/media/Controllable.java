package javax.microedition.media;

/**
 * An object that hands out Controls by name.
 */
public interface Controllable {

    Control[] getControls();

    /**
     * Returns the control named by controlType.
     */
    Control getControl(String controlType);
}
