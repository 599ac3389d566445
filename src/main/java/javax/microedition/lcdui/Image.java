package javax.microedition.lcdui;

/**
 * Holds graphical image data, immutable or mutable.
 */
public class Image {

    // GAP: filled by the Start issue
    public java.awt.Image awtImage;

    public int getWidth() {
        return 0;
    }

    public int getHeight() {
        return 0;
    }

    public java.awt.Image _getAWTImage() {
        return awtImage;
    }

    public static Image createRGBImage(int[] rgb, int width, int height, boolean processAlpha) {
        return null;
    }

    public static Image createImage(byte[] imageData, int imageOffset, int imageLength) {
        return null;
    }

    public static Image _createMutableRGBImage(int[] rgb, int width, int height, boolean processAlpha) {
        return null;
    }
}
