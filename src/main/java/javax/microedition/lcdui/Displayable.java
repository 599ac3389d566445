package javax.microedition.lcdui;

import javax.microedition.midlet.MIDlet;

/**
 * An object that can be placed on the display, with a title, a ticker and commands.
 */
public abstract class Displayable {

    // GAP: filled by the Start issue
    Adapter adapter;

    public String getTitle() {
        return null;
    }

    public Ticker getTicker() {
        return null;
    }

    public void addCommand(Command cmd) {
    }

    public void setCommandListener(CommandListener l) {
    }

    public Adapter _getAdapter() {
        if (adapter == null) adapter = MIDlet._delegate.createAdapter(this);
        return adapter;
    }

    public Class _getMidletClass() {
        return null;
    }
}
