/*
 * Wraps a ChoiceData of the given type and forwards each Choice call to it. Every call that
 * changes elements, selection, fit policy or fonts then calls _update so the item can be shown
 * again; reads do not call it.
 */
package javax.microedition.lcdui;

/**
 * A group of selectable elements placed on a Form: EXCLUSIVE, MULTIPLE or POPUP.
 */
public class ChoiceGroup extends Item implements Choice {

    private ChoiceData data;

    public ChoiceGroup(String label, int choiceType) {
        // Starts with no elements and no images.
        this(label, choiceType, new String[0], null);
    }

    public ChoiceGroup(String label, int choiceType, String[] stringElements, Image[] imageElements) {
        super(label);
        // IMPLICIT is rejected here.
        if (choiceType != EXCLUSIVE && choiceType != MULTIPLE && choiceType != POPUP) throw new IllegalArgumentException();
        data = new ChoiceData(choiceType, stringElements, imageElements);
    }

    public int _getChoiceType() {
        return data.getType();
    }

    public int size() {
        return data.size();
    }

    public String getString(int elementNum) {
        return data.getString(elementNum);
    }

    public Image getImage(int elementNum) {
        return data.getImage(elementNum);
    }

    public int append(String stringPart, Image imagePart) {
        // Returns the old size, the index of the new element; e.g. appending to 3 elements returns
        // 3.
        insert(size(), stringPart, imagePart);
        return size() - 1;
    }

    public void insert(int elementNum, String stringPart, Image imagePart) {
        data.insert(elementNum, stringPart, imagePart);
        _update();
    }

    public void delete(int elementNum) {
        data.delete(elementNum);
        _update();
    }

    public void deleteAll() {
        data.deleteAll();
        _update();
    }

    public void set(int elementNum, String stringPart, Image imagePart) {
        data.set(elementNum, stringPart, imagePart);
        _update();
    }

    public boolean isSelected(int elementNum) {
        return data.isSelected(elementNum);
    }

    public int getSelectedIndex() {
        return data.getSelectedIndex();
    }

    public int getSelectedFlags(boolean[] selectedArray_return) {
        return data.getSelectedFlags(selectedArray_return);
    }

    public void setSelectedIndex(int elementNum, boolean selected) {
        // Unselecting in an EXCLUSIVE or POPUP group is ignored by ChoiceData, but _update still
        // runs.
        data.setSelectedIndex(elementNum, selected);
        _update();
    }

    public void setSelectedFlags(boolean[] selectedArray) {
        data.setSelectedFlags(selectedArray);
        _update();
    }

    public void setFitPolicy(int fitPolicy) {
        data.setFitPolicy(fitPolicy);
        _update();
    }

    public int getFitPolicy() {
        return data.getFitPolicy();
    }

    public void setFont(int elementNum, Font font) {
        data.setFont(elementNum, font);
        _update();
    }

    public Font getFont(int elementNum) {
        return data.getFont(elementNum);
    }
}
