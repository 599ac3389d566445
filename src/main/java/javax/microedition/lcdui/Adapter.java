package javax.microedition.lcdui;

/**
 * The player's view of a Displayable or Item: the Swing component that shows it.
 */
public interface Adapter {

    /**
     * Graphics for drawing off screen rather than on the visible component.
     */
    Graphics getOffscreenGraphics();

    /** Shows the MIDP object's state; on the event thread. */
    void didChange();
}
