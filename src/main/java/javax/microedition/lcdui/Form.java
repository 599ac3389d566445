package javax.microedition.lcdui;

/**
 * A Screen that holds a list of Items.
 */
public class Form extends Screen {

    // GAP: filled by the Forms issue
}
