/*
 * Maps MIDP font requests to AWT fonts supplied by MIDlet._delegate and measures text with
 * FontMetrics taken from a shared 1x1 image. getFont(face, style, size) validates its arguments,
 * builds an integer key and creates a Font through createAWTFont only on a cache miss.
 * getDefaultFont lazily builds a separate instance from the delegate's default font. Every width,
 * height and baseline query is answered by the FontMetrics stored when the Font was built.
 */
package javax.microedition.lcdui;

import java.awt.FontMetrics;
import java.awt.image.BufferedImage;
import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

/**
 * A font with a face, a style and a size. Fonts are cached per combination and map to the AWT
 * fonts the delegate provides; metrics are in MIDP (logical) pixels.
 */
public final class Font {

    public static final int FACE_SYSTEM = 0;
    public static final int FACE_MONOSPACE = 32;
    public static final int FACE_PROPORTIONAL = 64;
    public static final int STYLE_PLAIN = 0;
    public static final int STYLE_BOLD = 1;
    public static final int STYLE_ITALIC = 2;
    public static final int STYLE_UNDERLINED = 4;
    public static final int SIZE_SMALL = 8;
    public static final int SIZE_MEDIUM = 0;
    public static final int SIZE_LARGE = 16;
    public static final int FONT_STATIC_TEXT = 0;
    public static final int FONT_INPUT_TEXT = 1;

    // Face, style and size use distinct bits, so face | style | size is a unique key.
    private static final Hashtable fonts = new Hashtable();
    /**
     * A scratch Graphics2D used only to obtain FontMetrics; the constructor locks it so fonts
     * built on different threads do not query it at once.
     */
    private static final java.awt.Graphics2D measure =
            new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
    /**
     * Kept apart from the cache, so getFont(FACE_SYSTEM, STYLE_PLAIN, SIZE_MEDIUM) returns a
     * different object, built from the delegate's system font rather than its default font.
     */
    private static Font defaultFont;

    private final int face;
    private final int style;
    private final int size;
    private final java.awt.Font awtFont;
    /**
     * Computed once in the constructor; all measuring methods read it.
     */
    private final FontMetrics metrics;

    private Font(int face, int style, int size, java.awt.Font awtFont) {
        this.face = face;
        this.style = style;
        this.size = size;
        this.awtFont = awtFont;
        synchronized (measure) {
            metrics = measure.getFontMetrics(awtFont);
        }
    }

    /** System, plain, medium, drawn with the delegate's default font. */
    public static synchronized Font getDefaultFont() {
        // The method is synchronized, so only one default instance is ever created.
        if (defaultFont == null) {
            defaultFont = new Font(FACE_SYSTEM, STYLE_PLAIN, SIZE_MEDIUM, MIDlet._delegate.getDefaultFont());
        }
        return defaultFont;
    }

    public static Font getFont(int fontSpecifier) {
        // Both specifiers give the same default font; any other value is rejected.
        if (fontSpecifier != FONT_STATIC_TEXT && fontSpecifier != FONT_INPUT_TEXT) {
            throw new IllegalArgumentException("fontSpecifier " + fontSpecifier);
        }
        return getDefaultFont();
    }

    public static synchronized Font getFont(int face, int style, int size) {
        // Style may be any combination of the three bits, including none: style 3 (bold and
        // italic) passes, while style 8 fails because 8 & ~7 is non-zero.
        if ((face != FACE_SYSTEM && face != FACE_MONOSPACE && face != FACE_PROPORTIONAL)
                || (style & ~(STYLE_BOLD | STYLE_ITALIC | STYLE_UNDERLINED)) != 0
                || (size != SIZE_SMALL && size != SIZE_MEDIUM && size != SIZE_LARGE)) {
            throw new IllegalArgumentException("face " + face + ", style " + style + ", size " + size);
        }
        // For example, FACE_PROPORTIONAL | STYLE_BOLD | SIZE_LARGE gives 64 | 1 | 16 = 81. Lookup
        // and insertion run under the class lock, so two threads asking for the same combination
        // receive the same object.
        Integer key = Integer.valueOf(face | style | size);
        Font font = (Font) fonts.get(key);
        if (font == null) {
            font = new Font(face, style, size, createAWTFont(face, style, size));
            fonts.put(key, font);
        }
        return font;
    }

    private static java.awt.Font createAWTFont(int face, int style, int size) {
        javax.microedition.midlet.Delegate d = MIDlet._delegate;
        // After validation, any face that is neither monospace nor proportional is FACE_SYSTEM.
        java.awt.Font f = face == FACE_MONOSPACE ? d.getMonospacedFont()
                : face == FACE_PROPORTIONAL ? d.getProportionalFont() : d.getSystemFont();
        // The size is adjusted first, so the style variant is derived from the resized font.
        if (size == SIZE_LARGE) {
            f = d.getLargerFont(f);
        } else if (size == SIZE_SMALL) {
            f = d.getSmallerFont(f);
        }
        boolean bold = (style & STYLE_BOLD) != 0;
        boolean italic = (style & STYLE_ITALIC) != 0;
        // Underline is not part of the AWT font; Graphics.drawString draws it as a separate line.
        if (bold && italic) {
            f = d.getBoldItalicFont(f);
        } else if (bold) {
            f = d.getBoldFont(f);
        } else if (italic) {
            f = d.getItalicFont(f);
        } else {
            // Deriving PLAIN clears any bold or italic the delegate's base font may carry.
            f = f.deriveFont(java.awt.Font.PLAIN);
        }
        return f;
    }

    public int getFace() {
        return face;
    }

    public int getStyle() {
        return style;
    }

    public int getSize() {
        return size;
    }

    public boolean isPlain() {
        return style == STYLE_PLAIN;
    }

    public boolean isBold() {
        return (style & STYLE_BOLD) != 0;
    }

    public boolean isItalic() {
        return (style & STYLE_ITALIC) != 0;
    }

    public boolean isUnderlined() {
        return (style & STYLE_UNDERLINED) != 0;
    }

    /** Line height including the leading. */
    public int getHeight() {
        return metrics.getHeight();
    }

    /** Distance from the top of the text to its baseline. */
    public int getBaselinePosition() {
        return metrics.getAscent();
    }

    public int charWidth(char ch) {
        return metrics.charWidth(ch);
    }

    public int charsWidth(char[] ch, int offset, int length) {
        // The bounds check runs before the metrics are used: offset 2 with length 3 on a 4-element
        // array gives 5 > 4 and throws.
        if (offset < 0 || length < 0 || offset + length > ch.length) {
            throw new ArrayIndexOutOfBoundsException();
        }
        return metrics.charsWidth(ch, offset, length);
    }

    public int stringWidth(String str) {
        return metrics.stringWidth(str);
    }

    public int substringWidth(String str, int offset, int len) {
        // substring takes an end index, hence offset + len; out-of-range values throw from
        // substring.
        return metrics.stringWidth(str.substring(offset, offset + len));
    }

    /**
     * This is the font Graphics.drawString sets on its Graphics2D.
     */
    public java.awt.Font _getAWTFont() {
        return awtFont;
    }
}
