/*
 * Holds the single Display, returned for any MIDlet, which remembers the current non-Alert
 * displayable and forwards screen changes and device queries to MIDlet._delegate. An Alert is
 * passed on but never becomes current; the delegate can report its own choice back through
 * _setCurrentDisplayable.
 */
package javax.microedition.lcdui;

import javax.microedition.midlet.MIDlet;

/**
 * The manager of the display and input of the running MIDlet; the player runs one MIDlet at a
 * time, so there is one Display.
 */
public class Display {

    public static final int LIST_ELEMENT = 1;
    public static final int CHOICE_GROUP_ELEMENT = 2;
    public static final int ALERT = 3;

    /**
     * Made when the class loads; getDisplay ignores its argument.
     */
    private static final Display display = new Display();

    private Displayable current;

    private Display() {
    }

    public static Display getDisplay(MIDlet m) {
        return display;
    }

    public Displayable getCurrent() {
        return current;
    }

    public void setCurrent(Displayable nextDisplayable) {
        // An Alert is shown, but current stays at the previous displayable.
        if (!(nextDisplayable instanceof Alert)) current = nextDisplayable;
        MIDlet._delegate.setCurrent(nextDisplayable);
    }

    public void setCurrent(Alert alert, Displayable nextDisplayable) {
        // Each bad argument throws NullPointerException, even an Alert given as the next screen.
        if (alert == null || nextDisplayable == null || nextDisplayable instanceof Alert) {
            throw new NullPointerException();
        }
        // Set to the screen that follows the alert before the delegate shows the alert.
        current = nextDisplayable;
        MIDlet._delegate.setCurrent(alert, nextDisplayable);
    }

    public void _setCurrentDisplayable(Displayable d) {
        current = d;
    }

    public void callSerially(Runnable r) {
        MIDlet._delegate.callSerially(r);
    }

    public int numColors() {
        return MIDlet._delegate.numColors();
    }

    public boolean isColor() {
        // Always true, whatever numColors returns.
        return true;
    }

    public boolean vibrate(int duration) {
        return MIDlet._delegate.vibrate(duration);
    }

    public boolean flashBacklight(int duration) {
        return MIDlet._delegate.flashBacklight(duration);
    }

    public int getBestImageWidth(int imageType) {
        return MIDlet._delegate.getBestImageWidth(imageType);
    }

    public int getBestImageHeight(int imageType) {
        return MIDlet._delegate.getBestImageHeight(imageType);
    }
}
