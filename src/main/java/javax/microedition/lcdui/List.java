package javax.microedition.lcdui;

/**
 * A Screen with a list of choices.
 */
public class List extends Screen implements Choice {

    // GAP: filled by the Forms issue
    public int _getChoiceType() {
        return IMPLICIT;
    }

    public void _fireSelectCommand() {
    }

    public int size() {
        return 0;
    }

    public String getString(int elementNum) {
        return null;
    }

    public boolean isSelected(int elementNum) {
        return false;
    }

    public void setSelectedIndex(int elementNum, boolean selected) {
    }

    public Image getImage(int elementNum) {
        return null;
    }

    public Font getFont(int elementNum) {
        return null;
    }
}
