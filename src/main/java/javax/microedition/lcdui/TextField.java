/*
 * Item form of the same text editing as TextBox: each call is forwarded to a TextData, and the
 * mutators then call _update. It also defines the constraint values, where the low 16 bits under
 * CONSTRAINT_MASK pick one input kind, ANY to DECIMAL, and the higher bits are flags ORed on top.
 */
package javax.microedition.lcdui;

/**
 * An editable text Item; the user's edits reach the Form's ItemStateListener.
 */
public class TextField extends Item {

    public static final int ANY = 0;
    public static final int EMAILADDR = 1;
    public static final int NUMERIC = 2;
    public static final int PHONENUMBER = 3;
    public static final int URL = 4;
    public static final int DECIMAL = 5;
    /**
     * Flags sit above CONSTRAINT_MASK, so NUMERIC | PASSWORD is 0x10002 and still masks back to
     * NUMERIC, 2.
     */
    public static final int PASSWORD = 0x10000;
    public static final int UNEDITABLE = 0x20000;
    public static final int SENSITIVE = 0x40000;
    public static final int NON_PREDICTIVE = 0x80000;
    public static final int INITIAL_CAPS_WORD = 0x100000;
    public static final int INITIAL_CAPS_SENTENCE = 0x200000;
    public static final int CONSTRAINT_MASK = 0xFFFF;

    private TextData data;

    public TextField(String label, String text, int maxSize, int constraints) {
        super(label);
        data = new TextData(text, maxSize, constraints);
    }

    public String getString() {
        return data.getString();
    }

    public void setString(String text) {
        data.setString(text);
        _update();
    }

    public int getChars(char[] chars) {
        String text = data.getString();
        text.getChars(0, text.length(), chars, 0);
        return text.length();
    }

    public void setChars(char[] chars, int offset, int length) {
        setString(chars == null ? null : new String(chars, offset, length));
    }

    public void insert(String src, int position) {
        data.insert(src, position);
        _update();
    }

    public void insert(char[] chars, int offset, int length, int position) {
        // A bad offset or length makes the String constructor throw before the text is touched.
        insert(new String(chars, offset, length), position);
    }

    public void delete(int offset, int length) {
        data.delete(offset, length);
        _update();
    }

    public int getMaxSize() {
        return data.getMaxSize();
    }

    public int setMaxSize(int maxSize) {
        // Text longer than the new size is cut: ten characters with setMaxSize(4) keep the first
        // four, and 4 is returned.
        int size = data.setMaxSize(maxSize);
        _update();
        return size;
    }

    public int size() {
        return data.getString().length();
    }

    public int getCaretPosition() {
        return data.getCaretPosition();
    }

    public void setConstraints(int constraints) {
        data.setConstraints(constraints);
        _update();
    }

    public int getConstraints() {
        return data.getConstraints();
    }

    public void setInitialInputMode(String characterSubset) {
    }

    public void _setCaretPosition(int position) {
        // Any position is stored as given; the next change through setString puts the caret at the
        // end again.
        data.setCaretPosition(position);
    }

    /**
     * Whether text, as the user would leave it, fits the maximum size and the constraints.
     */
    public boolean _validate(String text) {
        return data.validate(text);
    }
}
