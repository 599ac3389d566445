/*
 * Keeps four parallel Vectors of strings, images, fonts and selection flags that every insert and
 * delete changes at the same index, so element i is entry i of each. For single-selection types
 * the first element added takes the selection, deleting the selected element hands it to a
 * neighbour, and selecting one element clears the others. ChoiceGroup forwards to this class and
 * adds the UI refresh.
 */
package javax.microedition.lcdui;

import java.util.Vector;

/**
 * The elements of a List or ChoiceGroup and their selection. A MULTIPLE choice selects each
 * element on its own; the other types keep exactly one element selected while there are any.
 */
class ChoiceData {

    /**
     * Fixed at construction; decides whether selection is per element.
     */
    private int type;
    private Vector strings = new Vector();
    private Vector images = new Vector();
    private Vector fonts = new Vector();
    /**
     * One Boolean per element, at the same index as its string.
     */
    private Vector selected = new Vector();
    /**
     * Starts at TEXT_WRAP_DEFAULT (0).
     */
    private int fitPolicy;

    ChoiceData(int type, String[] stringElements, Image[] imageElements) {
        this.type = type;
        // Images may be null; otherwise they must match the strings in length.
        if (stringElements == null) throw new NullPointerException();
        if (imageElements != null && imageElements.length != stringElements.length) throw new IllegalArgumentException();
        for (int i = 0; i < stringElements.length; i++) {
            // Each element goes through insert, so a null string throws and the first element
            // becomes selected for single-selection types.
            insert(i, stringElements[i], imageElements == null ? null : imageElements[i]);
        }
    }

    int getType() {
        return type;
    }

    int size() {
        return strings.size();
    }

    String getString(int elementNum) {
        return (String) strings.elementAt(elementNum);
    }

    Image getImage(int elementNum) {
        return (Image) images.elementAt(elementNum);
    }

    void insert(int elementNum, String stringPart, Image imagePart) {
        if (stringPart == null) throw new NullPointerException();
        // elementNum may equal size(), which appends.
        if (elementNum < 0 || elementNum > size()) throw new IndexOutOfBoundsException();
        strings.insertElementAt(stringPart, elementNum);
        images.insertElementAt(imagePart, elementNum);
        fonts.insertElementAt(Font.getDefaultFont(), elementNum);
        // size() already counts the new string here, so it is 1 only for the first element of an
        // empty choice; e.g. a new EXCLUSIVE choice of {"a","b"} selects "a" only. Later inserts
        // never take the selection.
        selected.insertElementAt(Boolean.valueOf(type != Choice.MULTIPLE && size() == 1), elementNum);
    }

    void delete(int elementNum) {
        // Read before removal, so an index out of range throws before any Vector changes.
        boolean wasSelected = isSelected(elementNum);
        strings.removeElementAt(elementNum);
        images.removeElementAt(elementNum);
        fonts.removeElementAt(elementNum);
        selected.removeElementAt(elementNum);
        if (wasSelected && type != Choice.MULTIPLE && size() > 0) {
            // Selection moves to the element that took the deleted one's place, or to the new last
            // one; e.g. deleting selected index 2 of 3 selects index 1.
            setSelectedIndex(Math.min(elementNum, size() - 1), true);
        }
    }

    /**
     * The flags are cleared too, so the next first insert is selected again.
     */
    void deleteAll() {
        strings.removeAllElements();
        images.removeAllElements();
        fonts.removeAllElements();
        selected.removeAllElements();
    }

    /**
     * The element keeps its font and selection.
     */
    void set(int elementNum, String stringPart, Image imagePart) {
        if (stringPart == null) throw new NullPointerException();
        strings.setElementAt(stringPart, elementNum);
        images.setElementAt(imagePart, elementNum);
    }

    boolean isSelected(int elementNum) {
        return ((Boolean) selected.elementAt(elementNum)).booleanValue();
    }

    int getSelectedIndex() {
        if (type == Choice.MULTIPLE) return -1;
        // Gives -1 when the choice is empty, since no flag is TRUE.
        return selected.indexOf(Boolean.TRUE);
    }

    int getSelectedFlags(boolean[] flags) {
        // The array may be longer than the choice; extra slots are set false. Returns how many
        // elements are selected.
        if (flags.length < size()) throw new IllegalArgumentException();
        int count = 0;
        for (int i = 0; i < flags.length; i++) {
            flags[i] = i < size() && isSelected(i);
            if (flags[i]) count++;
        }
        return count;
    }

    /**
     * Unselecting an element of a choice that is not MULTIPLE is ignored.
     */
    void setSelectedIndex(int elementNum, boolean select) {
        if (elementNum < 0 || elementNum >= size()) throw new IndexOutOfBoundsException();
        if (type == Choice.MULTIPLE) {
            selected.setElementAt(Boolean.valueOf(select), elementNum);
        } else if (select) {
            // Clears every other flag, so exactly one element stays selected.
            for (int i = 0; i < size(); i++) selected.setElementAt(Boolean.valueOf(i == elementNum), i);
        }
    }

    void setSelectedFlags(boolean[] flags) {
        if (flags.length < size()) throw new IllegalArgumentException();
        if (type == Choice.MULTIPLE) {
            for (int i = 0; i < size(); i++) selected.setElementAt(Boolean.valueOf(flags[i]), i);
        } else if (size() > 0) {
            // Selects the first true flag, or element 0 if none is true; e.g. {false,true,true}
            // selects index 1 only.
            int first = 0;
            while (first < size() && !flags[first]) first++;
            setSelectedIndex(first < size() ? first : 0, true);
        }
    }

    int getFitPolicy() {
        return fitPolicy;
    }

    void setFitPolicy(int fitPolicy) {
        if (fitPolicy < Choice.TEXT_WRAP_DEFAULT || fitPolicy > Choice.TEXT_WRAP_OFF) throw new IllegalArgumentException();
        this.fitPolicy = fitPolicy;
    }

    Font getFont(int elementNum) {
        return (Font) fonts.elementAt(elementNum);
    }

    void setFont(int elementNum, Font font) {
        // Null stores the default font instead of null.
        fonts.setElementAt(font == null ? Font.getDefaultFont() : font, elementNum);
    }
}
