package javax.microedition.lcdui;

import javax.microedition.midlet.MIDlet;

/**
 * The manager of the display and input of a MIDlet.
 */
public class Display {

    // GAP: filled by the Start issue
    public static Display getDisplay(MIDlet m) {
        return new Display();
    }

    public void setCurrent(Displayable nextDisplayable) {
    }

    public void _setCurrentDisplayable(Displayable d) {
    }
}
