/*
 * Declares the element and selection operations that List and ChoiceGroup share, with the choice
 * types and text wrap policies as int constants.
 */
package javax.microedition.lcdui;

/**
 * A set of elements to choose from, shared by List and ChoiceGroup.
 */
public interface Choice {

    /**
     * ChoiceGroup accepts only EXCLUSIVE, MULTIPLE and POPUP; ChoiceData treats every type except
     * MULTIPLE as single-selection.
     */
    int EXCLUSIVE = 1;
    int MULTIPLE = 2;
    int IMPLICIT = 3;
    int POPUP = 4;
    /**
     * ChoiceData rejects any fit policy outside 0 to 2.
     */
    int TEXT_WRAP_DEFAULT = 0;
    int TEXT_WRAP_ON = 1;
    int TEXT_WRAP_OFF = 2;

    int size();

    String getString(int elementNum);

    Image getImage(int elementNum);

    int append(String stringPart, Image imagePart);

    void insert(int elementNum, String stringPart, Image imagePart);

    void delete(int elementNum);

    void deleteAll();

    void set(int elementNum, String stringPart, Image imagePart);

    boolean isSelected(int elementNum);

    int getSelectedIndex();

    int getSelectedFlags(boolean[] selectedArray_return);

    void setSelectedIndex(int elementNum, boolean selected);

    void setSelectedFlags(boolean[] selectedArray);

    void setFitPolicy(int fitPolicy);

    int getFitPolicy();

    void setFont(int elementNum, Font font);

    Font getFont(int elementNum);
}
