package javax.microedition.lcdui;

/**
 * An Item that shows a label and text.
 */
public class StringItem extends Item {

    // GAP: filled by the Forms issue
}
