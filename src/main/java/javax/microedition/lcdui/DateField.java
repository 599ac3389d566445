package javax.microedition.lcdui;

/**
 * An editable date and/or time Item.
 */
public class DateField extends Item {

    // GAP: filled by the Forms issue
}
