package javax.microedition.lcdui;

import java.awt.EventQueue;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

/**
 * Something that can be appended to a Form: a label, a layout and commands. The player shows it
 * through the adapter that the Delegate makes for it, inside the Form's adapter.
 */
public abstract class Item {

    public static final int LAYOUT_DEFAULT = 0;
    public static final int LAYOUT_LEFT = 1;
    public static final int LAYOUT_RIGHT = 2;
    public static final int LAYOUT_CENTER = 3;
    public static final int LAYOUT_TOP = 0x10;
    public static final int LAYOUT_BOTTOM = 0x20;
    public static final int LAYOUT_VCENTER = 0x30;
    public static final int LAYOUT_NEWLINE_BEFORE = 0x100;
    public static final int LAYOUT_NEWLINE_AFTER = 0x200;
    public static final int LAYOUT_SHRINK = 0x400;
    public static final int LAYOUT_EXPAND = 0x800;
    public static final int LAYOUT_VSHRINK = 0x1000;
    public static final int LAYOUT_VEXPAND = 0x2000;
    public static final int LAYOUT_2 = 0x4000;
    public static final int PLAIN = 0;
    public static final int HYPERLINK = 1;
    public static final int BUTTON = 2;

    private String label;
    private int layout;
    private Vector commands = new Vector();
    private ItemCommandListener itemCommandListener;
    private Command defaultCommand;
    private int preferredWidth = -1;
    private int preferredHeight = -1;
    private volatile Adapter adapter;
    /**
     * The owning Form, set and cleared only by Form; null while the item is free.
     */
    Form form;

    Item(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
        _update();
    }

    public int getLayout() {
        return layout;
    }

    public void setLayout(int layout) {
        this.layout = layout;
        _update();
    }

    public void addCommand(Command cmd) {
        if (cmd == null) throw new NullPointerException();
        // A command is listed once; _update runs either way.
        if (!commands.contains(cmd)) commands.addElement(cmd);
        _update();
    }

    public void removeCommand(Command cmd) {
        commands.removeElement(cmd);
        // Removing the default command also clears the default.
        if (cmd == defaultCommand) defaultCommand = null;
        _update();
    }

    public void setItemCommandListener(ItemCommandListener l) {
        itemCommandListener = l;
    }

    public void setDefaultCommand(Command cmd) {
        defaultCommand = cmd;
        // A default command is also in the command list. null clears the default but leaves the
        // old command listed.
        if (cmd != null) addCommand(cmd);
    }

    public int getPreferredWidth() {
        return preferredWidth;
    }

    public int getPreferredHeight() {
        return preferredHeight;
    }

    public void setPreferredSize(int width, int height) {
        preferredWidth = width;
        preferredHeight = height;
        _update();
    }

    public int getMinimumWidth() {
        return 0;
    }

    public int getMinimumHeight() {
        return 0;
    }

    /**
     * Tells the ItemStateListener of the Form that holds this item.
     */
    public void notifyStateChanged() {
        // Read once, so a concurrent delete cannot null it between the check and the call.
        Form f = form;
        if (f != null && f._getItemStateListener() != null) f._getItemStateListener().itemStateChanged(this);
    }

    public Vector _getCommands() {
        // A copy, so callers can iterate while the MIDlet changes the commands.
        return (Vector) commands.clone();
    }

    public ItemCommandListener _getItemCommandListener() {
        return itemCommandListener;
    }

    public Command _getDefaultCommand() {
        return defaultCommand;
    }

    /**
     * Made once, whichever thread asks first.
     */
    public Adapter _getAdapter() {
        // Double-checked locking; adapter is volatile so other threads see a fully made adapter.
        if (adapter == null) {
            synchronized (this) {
                if (adapter == null) adapter = MIDlet._delegate.createAdapter(this);
            }
        }
        return adapter;
    }

    /**
     * Shows a change made by the MIDlet when its Form is on the screen; an item in no Form, such
     * as an Alert's indicator, in its adapter.
     */
    void _update() {
        // A Form refreshes as a whole. A free item without an adapter has nothing to refresh.
        if (form != null) form._update();
        else if (adapter != null) EventQueue.invokeLater(new Runnable() {
            public void run() {
                adapter.didChange();
            }
        });
    }
}
