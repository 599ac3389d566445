/*
 * A full-screen text editor whose text, maximum size, constraints and caret live in a TextData.
 * Text edits go through TextData.setString, which throws before storing a result that breaks the
 * size or constraints, and _update follows each change. The char-array forms build a String and
 * reuse the String methods.
 */
package javax.microedition.lcdui;

/**
 * A Screen for entering and editing text, under the constraints of TextField.
 */
public class TextBox extends Screen {

    private TextData data;

    public TextBox(String title, String text, int maxSize, int constraints) {
        data = new TextData(text, maxSize, constraints);
        setTitle(title);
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
        // chars must have room for size() characters, or String.getChars throws
        // IndexOutOfBoundsException.
        text.getChars(0, text.length(), chars, 0);
        return text.length();
    }

    public void setChars(char[] chars, int offset, int length) {
        // A null array becomes a null string, which TextData stores as empty.
        setString(chars == null ? null : new String(chars, offset, length));
    }

    public void insert(String src, int position) {
        data.insert(src, position);
        _update();
    }

    public void insert(char[] chars, int offset, int length, int position) {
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
        int size = data.setMaxSize(maxSize);
        _update();
        return size;
    }

    public int size() {
        // Counts the characters of the current text, not the maximum size.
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
        data.setCaretPosition(position);
    }

    /**
     * Whether text, as the user would leave it, fits the maximum size and the constraints.
     */
    public boolean _validate(String text) {
        return data.validate(text);
    }
}
