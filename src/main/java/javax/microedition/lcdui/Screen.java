package javax.microedition.lcdui;

/**
 * A Displayable made of the platform's own user interface components.
 */
public abstract class Screen extends Displayable {
}
