package javax.microedition.lcdui;

/**
 * An Item that the application paints and gives its own interaction.
 */
public abstract class CustomItem extends Item {

    // GAP: filled by the Forms issue
}
