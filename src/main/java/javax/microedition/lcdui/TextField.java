package javax.microedition.lcdui;

/**
 * An editable text Item.
 */
public class TextField extends Item {

    // GAP: filled by the Forms issue
    public static final int ANY = 0;
    public static final int EMAILADDR = 1;
    public static final int NUMERIC = 2;
    public static final int PHONENUMBER = 3;
    public static final int URL = 4;
    public static final int DECIMAL = 5;
    public static final int CONSTRAINT_MASK = 0xFFFF;
    public static final int PASSWORD = 0x10000;
    public static final int UNEDITABLE = 0x20000;

    public int getConstraints() {
        return ANY;
    }

    public String getString() {
        return "";
    }

    public void setString(String text) {
    }

    public void _setCaretPosition(int position) {
    }

    public boolean _validate(String text) {
        return true;
    }
}
