package javax.microedition.lcdui;

/**
 * Text that runs across the top of a Displayable.
 */
public class Ticker {

    private String str;

    public Ticker(String str) {
        setString(str);
    }

    public void setString(String str) {
        // Null throws; every accepted change asks the player to redraw the UI.
        if (str == null) throw new NullPointerException();
        this.str = str;
        javax.microedition.midlet.MIDlet._delegate.updateUI();
    }

    public String getString() {
        return str;
    }
}
