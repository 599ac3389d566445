/*
 * Holds the text state behind TextField and TextBox. Each text change ends in setString, which
 * maps null to the empty string, throws if validate rejects the result, and moves the caret past
 * the last character; insert and delete only build the new string. setConstraints and setMaxSize
 * adjust the stored text directly, clearing or cutting it.
 */
package javax.microedition.lcdui;

/**
 * The text of a TextField or TextBox, kept to its maximum size and input constraints.
 */
class TextData {

    private String text = "";
    private int maxSize;
    private int constraints;
    private int caretPosition;

    TextData(String text, int maxSize, int constraints) {
        if (maxSize <= 0) throw new IllegalArgumentException("maxSize must be positive: " + maxSize);
        this.maxSize = maxSize;
        // Constraints are set while the text is still empty, so the initial text is then checked
        // against them.
        setConstraints(constraints);
        setString(text);
    }

    /**
     * Whether text fits the constraints: NUMERIC takes an optional minus and digits, DECIMAL also
     * one point, PHONENUMBER digits and + * # ( ) - space; ANY, EMAILADDR and URL take anything.
     */
    static boolean isValid(String text, int constraints) {
        switch (constraints & TextField.CONSTRAINT_MASK) {
            case TextField.NUMERIC:
                // matches must cover the whole text: "-12" passes NUMERIC but "1-2" does not.
                return text.matches("-?[0-9]*");
            case TextField.DECIMAL:
                return text.matches("-?[0-9]*\\.?[0-9]*");
            case TextField.PHONENUMBER:
                return text.matches("[0-9+*#() -]*");
            default:
                return true;
        }
    }

    boolean validate(String text) {
        return text != null && text.length() <= maxSize && isValid(text, constraints);
    }

    String getString() {
        return text;
    }

    void setString(String text) {
        if (text == null) text = "";
        if (!validate(text)) throw new IllegalArgumentException("text does not fit the constraints: " + text);
        this.text = text;
        caretPosition = text.length();
    }

    void insert(String src, int position) {
        // Out-of-range positions are clamped, so insert("x", 99) on "ab" gives "abx".
        position = Math.max(0, Math.min(position, text.length()));
        setString(text.substring(0, position) + src + text.substring(position));
    }

    void delete(int offset, int length) {
        // Here a bad range throws instead: delete(1, 5) on "abc" fails since 6 > 3.
        if (offset < 0 || length < 0 || offset + length > text.length()) throw new StringIndexOutOfBoundsException();
        setString(text.substring(0, offset) + text.substring(offset + length));
    }

    int getMaxSize() {
        return maxSize;
    }

    int setMaxSize(int maxSize) {
        // Zero or less, or a remaining prefix that breaks the constraints, throws before anything
        // changes.
        if (maxSize <= 0 || !isValid(text.substring(0, Math.min(maxSize, text.length())), constraints)) {
            throw new IllegalArgumentException("bad maxSize: " + maxSize);
        }
        this.maxSize = maxSize;
        // This cut skips setString, so the caret keeps its old value.
        if (text.length() > maxSize) text = text.substring(0, maxSize);
        return maxSize;
    }

    int getConstraints() {
        return constraints;
    }

    void setConstraints(int constraints) {
        if ((constraints & TextField.CONSTRAINT_MASK) > TextField.DECIMAL) throw new IllegalArgumentException("bad constraints: " + constraints);
        this.constraints = constraints;
        // Text that breaks the new kind is cleared rather than rejected.
        if (!isValid(text, constraints)) text = "";
    }

    int getCaretPosition() {
        return caretPosition;
    }

    void setCaretPosition(int position) {
        caretPosition = position;
    }
}
