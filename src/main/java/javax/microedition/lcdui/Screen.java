package javax.microedition.lcdui;

/**
 * A Displayable made of the player's own user interface components.
 */
public abstract class Screen extends Displayable {

    /**
     * Package-private, so only classes in this package can extend Screen.
     */
    Screen() {
    }
}
