package javax.microedition.lcdui;

/**
 * A set of elements to choose from, shared by List and ChoiceGroup.
 */
public interface Choice {

    // GAP: element methods come with the Forms issue
    int EXCLUSIVE = 1;
    int MULTIPLE = 2;
    int IMPLICIT = 3;
    int POPUP = 4;
}
