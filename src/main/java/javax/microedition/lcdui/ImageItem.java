package javax.microedition.lcdui;

/**
 * An Item that shows an Image.
 */
public class ImageItem extends Item {

    // GAP: filled by the Forms issue
    public Image getImage() {
        return null;
    }
}
