package javax.microedition.lcdui;

/**
 * A font with a face, a style and a size.
 */
public final class Font {

    // GAP: filled by the Start issue
    public java.awt.Font _getAWTFont() {
        return null;
    }
}
