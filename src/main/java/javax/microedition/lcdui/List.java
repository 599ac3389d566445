/*
 * Implements a Choice screen by keeping elements, selection, fonts and fit policy in a ChoiceData
 * made from the list type, and calling _update after each change to it. An IMPLICIT list also
 * keeps a select command: _fireSelectCommand passes it to the command listener, and _getCommands
 * drops the shared default SELECT_COMMAND from the listed commands.
 */
package javax.microedition.lcdui;

/**
 * A Screen with a list of choices. An IMPLICIT list fires its select command at the listener when an element is chosen.
 */
public class List extends Screen implements Choice {

    /**
     * One default select command with an empty label, shared by every List and taken out again by
     * _getCommands.
     */
    public static final Command SELECT_COMMAND = new Command("", Command.SCREEN, 0);

    private ChoiceData data;
    private Command selectCommand = SELECT_COMMAND;

    public List(String title, int listType) {
        this(title, listType, new String[0], null);
    }

    public List(String title, int listType, String[] stringElements, Image[] imageElements) {
        // Any type value but the three list kinds throws IllegalArgumentException before
        // ChoiceData is built.
        if (listType != IMPLICIT && listType != EXCLUSIVE && listType != MULTIPLE) throw new IllegalArgumentException();
        data = new ChoiceData(listType, stringElements, imageElements);
        setTitle(title);
    }

    public void setSelectCommand(Command command) {
        // Only IMPLICIT lists take a select command; for the others the call changes nothing.
        if (_getChoiceType() != IMPLICIT) return;
        // A null command is not added but still clears selectCommand, so _fireSelectCommand
        // afterwards fires nothing.
        if (command != null) addCommand(command);
        selectCommand = command;
    }

    /**
     * Fires the select command of an IMPLICIT list at its listener.
     */
    public void _fireSelectCommand() {
        CommandListener listener = _getCommandListener();
        // All three must hold: without a listener, or after setSelectCommand(null), choosing an
        // element fires nothing.
        if (_getChoiceType() == IMPLICIT && selectCommand != null && listener != null) listener.commandAction(selectCommand, this);
    }

    /**
     * The select command is not shown as a soft button.
     */
    public java.util.Vector _getCommands() {
        java.util.Vector commands = super._getCommands();
        commands.removeElement(SELECT_COMMAND);
        return commands;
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
        // Inserting at size() appends, so the index is the new size minus one: a list of 3 gets
        // the element at index 3 and returns 3.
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
        data.setSelectedIndex(elementNum, selected);
        _update();
    }

    public void setSelectedFlags(boolean[] selectedArray) {
        data.setSelectedFlags(selectedArray);
        _update();
    }

    public void setFitPolicy(int fitPolicy) {
        data.setFitPolicy(fitPolicy);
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
