package javax.microedition.lcdui;

/**
 * A blank Item of a given minimum size.
 */
public class Spacer extends Item {

    // GAP: filled by the Forms issue
}
