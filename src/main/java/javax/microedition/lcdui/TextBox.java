package javax.microedition.lcdui;

/**
 * A Screen for entering and editing text.
 */
public class TextBox extends Screen {

    // GAP: filled by the Forms issue
    public int getConstraints() {
        return TextField.ANY;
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
