/*
 * A label-less, command-less Item that only stores a minimum width and height; the constructor
 * goes through setMinimumSize, so both paths check the values the same way.
 */
package javax.microedition.lcdui;

/**
 * A blank Item of a given minimum size.
 */
public class Spacer extends Item {

    private int minWidth;
    private int minHeight;

    public Spacer(int minWidth, int minHeight) {
        super(null);
        setMinimumSize(minWidth, minHeight);
    }

    public void setMinimumSize(int minWidth, int minHeight) {
        // Zero is allowed; a negative width or height throws before either field changes.
        if (minWidth < 0 || minHeight < 0) throw new IllegalArgumentException();
        this.minWidth = minWidth;
        this.minHeight = minHeight;
        _update();
    }

    public int getMinimumWidth() {
        return minWidth;
    }

    public int getMinimumHeight() {
        return minHeight;
    }

    public void setLabel(String label) {
        throw new IllegalStateException("a Spacer has no label");
    }

    public void addCommand(Command cmd) {
        throw new IllegalStateException("a Spacer has no commands");
    }
}
