package javax.microedition.lcdui;

/**
 * A group of selectable elements placed on a Form.
 */
public class ChoiceGroup extends Item implements Choice {

    // GAP: filled by the Forms issue
}
