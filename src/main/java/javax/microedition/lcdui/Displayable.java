package javax.microedition.lcdui;

import java.util.Vector;

import javax.microedition.midlet.MIDlet;

/**
 * An object that can be placed on the display, with a title, a ticker and commands. The player
 * shows it through the adapter that the Delegate makes for it.
 */
public abstract class Displayable {

    private String title;
    private Ticker ticker;
    private Vector commands = new Vector();
    private CommandListener commandListener;
    private volatile Adapter adapter;
    private Class midletClass;

    Displayable() {
        // Ties this object to the MIDlet class the delegate reports when it is made.
        midletClass = MIDlet._delegate.getMIDletClass();
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String s) {
        title = s;
        _update();
    }

    public Ticker getTicker() {
        return ticker;
    }

    public void setTicker(Ticker ticker) {
        this.ticker = ticker;
        _update();
    }

    public boolean isShown() {
        // Asks the delegate rather than Display, whose current never holds an Alert.
        return MIDlet._delegate.getCurrent() == this;
    }

    public void addCommand(Command cmd) {
        if (cmd == null) throw new NullPointerException();
        // Adding the same command twice keeps a single entry.
        if (!commands.contains(cmd)) commands.addElement(cmd);
        _update();
    }

    public void removeCommand(Command cmd) {
        commands.removeElement(cmd);
        _update();
    }

    public void setCommandListener(CommandListener l) {
        commandListener = l;
    }

    public int getWidth() {
        return MIDlet._delegate.getWidth();
    }

    public int getHeight() {
        return MIDlet._delegate.getHeight();
    }

    protected void sizeChanged(int w, int h) {
    }

    public Vector _getCommands() {
        // Returns a copy, so callers such as Alert can edit it without touching this list.
        return (Vector) commands.clone();
    }

    public CommandListener _getCommandListener() {
        return commandListener;
    }

    /**
     * Made once, whichever thread asks first.
     */
    public Adapter _getAdapter() {
        // Double-checked creation. The volatile field makes the finished adapter visible to other
        // threads.
        if (adapter == null) {
            synchronized (this) {
                if (adapter == null) adapter = MIDlet._delegate.createAdapter(this);
            }
        }
        return adapter;
    }

    public Class _getMidletClass() {
        return midletClass;
    }

    /**
     * Refreshes title, ticker, commands and contents when this is the current displayable.
     */
    void _update() {
        if (isShown()) MIDlet._delegate.updateUI();
    }
}
