/*
 * Implements MIDP drawing on a Graphics2D while keeping its own copy of translation, clip, colour,
 * font and stroke style. translate both adds to the stored offsets and translates the Graphics2D,
 * so drawing calls pass MIDP coordinates straight through. The clip is stored untranslated and is
 * reapplied on top of the initial clip by applyClip. Text and images are placed by anchor: checks
 * reject invalid combinations, and alignX and alignY shift the point. drawRegion turns the eight
 * transforms into affine matrices, and copyArea reads the back buffer set through _setBackBuffer,
 * sized by the Graphics2D's x scale.
 */
package javax.microedition.lcdui;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

/**
 * Two-dimensional drawing on the screen or an image. It keeps the MIDP state (colour, font,
 * stroke, translation, clip) on top of a Graphics2D whose transform maps MIDP coordinates to
 * device pixels.
 */
public class Graphics {

    public static final int HCENTER = 1;
    public static final int VCENTER = 2;
    public static final int LEFT = 4;
    public static final int RIGHT = 8;
    public static final int TOP = 16;
    public static final int BOTTOM = 32;
    public static final int BASELINE = 64;
    public static final int SOLID = 0;
    public static final int DOTTED = 1;

    // The matrix (m00, m10, m01, m11) of each Sprite transform, indexed by its value.
    private static final int[][] TRANSFORMS = {
        {1, 0, 0, 1}, {1, 0, 0, -1}, {-1, 0, 0, 1}, {-1, 0, 0, -1},
        {0, 1, 1, 0}, {0, 1, -1, 0}, {0, -1, 1, 0}, {0, -1, -1, 0}};

    /**
     * Public because Image.createImage sets its composite and disposes of it directly.
     */
    public Graphics2D _g2d;
    /**
     * The image this Graphics draws into, when one is set; drawRegion refuses it as a source and
     * copyArea reads from it.
     */
    private BufferedImage backBuffer;
    private Component component;
    /**
     * Only the x scale is read; copyArea applies it to both axes.
     */
    private final double scale;
    /**
     * applyClip starts from this clip each time, so a new clip can never extend past it.
     */
    private final Shape initialClip;
    /**
     * The clip at construction in MIDP coordinates, or a Short.MAX_VALUE square when there was
     * none; setClip intersects with it.
     */
    private final Rectangle bounds;
    private final Stroke solid;
    private final Stroke dotted;
    /**
     * Kept in untranslated coordinates; the getClip methods subtract the current translation.
     */
    private Rectangle clip;
    private int translateX;
    private int translateY;
    /**
     * The raw value passed to setColor, possibly with a high byte; the getters mask that byte off.
     */
    private int color;
    private int strokeStyle = SOLID;
    private Font font;

    public Graphics(Graphics2D g2d) {
        this._g2d = g2d;
        scale = g2d.getTransform().getScaleX();
        initialClip = g2d.getClip();
        Rectangle r = g2d.getClipBounds();
        // getClipBounds is in the transform's user space, so bounds is in MIDP pixels, not device
        // pixels.
        bounds = r != null ? r : new Rectangle(0, 0, Short.MAX_VALUE, Short.MAX_VALUE);
        clip = new Rectangle(bounds);
        solid = g2d.getStroke();
        // The dotted stroke copies the solid stroke's width when that is a BasicStroke, otherwise
        // it uses 1.
        float width = solid instanceof BasicStroke ? ((BasicStroke) solid).getLineWidth() : 1;
        // Dashes of one MIDP pixel; the Graphics2D transform scales them like the line width.
        dotted = new BasicStroke(width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10,
                new float[] {1, 1}, 0);
        // This matches the field color, which starts at 0, so getColor reports black.
        g2d.setColor(Color.BLACK);
    }

    public void _setBackBuffer(BufferedImage backBuffer) {
        this.backBuffer = backBuffer;
    }

    public void _setComponent(Component component) {
        this.component = component;
    }

    public java.awt.Image _getBackBuffer() {
        return backBuffer;
    }

    public double _getScale() {
        return scale;
    }

    public void translate(int x, int y) {
        // Offsets accumulate: translate(10, 5) followed by translate(-3, 0) gives 7 and 5.
        translateX += x;
        translateY += y;
        _g2d.translate(x, y);
    }

    public int getTranslateX() {
        return translateX;
    }

    public int getTranslateY() {
        return translateY;
    }

    public int getColor() {
        return color & 0xffffff;
    }

    /**
     * Sets the colour 0xRRGGBB. A non-zero high byte is taken as alpha, for the Nokia ARGB
     * colours DirectGraphics passes through here; zero means opaque as MIDP wants.
     */
    public void setColor(int rgb) {
        color = rgb;
        // 0x80FF0000 gives red at alpha 0x80, while 0x00FF0000 gives opaque red.
        _g2d.setColor(new Color(rgb, (rgb >>> 24) != 0));
    }

    public void setColor(int red, int green, int blue) {
        // Any component above 255 or below 0 leaves bits above the low eight: for example, 256 >>>
        // 8 is 1 and -1 >>> 8 is non-zero.
        if ((red | green | blue) >>> 8 != 0) {
            throw new IllegalArgumentException("colour component out of range");
        }
        setColor((red << 16) | (green << 8) | blue);
    }

    public int getRedComponent() {
        return (color >> 16) & 0xff;
    }

    public int getGreenComponent() {
        return (color >> 8) & 0xff;
    }

    public int getBlueComponent() {
        return color & 0xff;
    }

    public void setGrayScale(int value) {
        setColor(value, value, value);
    }

    /** The brightness of the colour; exactly the grey set by setGrayScale. */
    public int getGrayScale() {
        // The integer weights divided by 1000 give the brightness: pure red (255, 0, 0) yields
        // 76245 / 1000 = 76.
        return (getRedComponent() * 299 + getGreenComponent() * 587 + getBlueComponent() * 114) / 1000;
    }

    /** The colour the display shows for color: this display has 24-bit colour. */
    public int getDisplayColor(int color) {
        return color & 0xffffff;
    }

    public void setFont(Font font) {
        this.font = font;
    }

    public Font getFont() {
        if (font == null) {
            // The font is resolved lazily, so a Graphics that never draws text never touches the
            // delegate.
            font = Font.getDefaultFont();
        }
        return font;
    }

    public void setStrokeStyle(int style) {
        if (style != SOLID && style != DOTTED) {
            throw new IllegalArgumentException("stroke style " + style);
        }
        strokeStyle = style;
        // The AWT stroke is switched as well, so later lines use the new style.
        _g2d.setStroke(style == DOTTED ? dotted : solid);
    }

    public int getStrokeStyle() {
        return strokeStyle;
    }

    public int getClipX() {
        // With clip.x at 20 and translateX at 5, the result is 15.
        return clip.x - translateX;
    }

    public int getClipY() {
        return clip.y - translateY;
    }

    public int getClipWidth() {
        return clip.width;
    }

    public int getClipHeight() {
        return clip.height;
    }

    public void clipRect(int x, int y, int width, int height) {
        // The new clip is intersected with the current one, so it can only shrink; setClip below
        // replaces it, limited only by bounds.
        applyClip(clip.intersection(new Rectangle(x + translateX, y + translateY, width, height)));
    }

    public void setClip(int x, int y, int width, int height) {
        applyClip(bounds.intersection(new Rectangle(x + translateX, y + translateY, width, height)));
    }

    // r is untranslated and inside bounds; the Graphics2D gets it together with its initial clip.
    private void applyClip(Rectangle r) {
        // Disjoint rectangles intersect with a negative size; clamping to zero gives an empty
        // clip.
        r.width = Math.max(r.width, 0);
        r.height = Math.max(r.height, 0);
        clip = r;
        // The translation is undone so that the untranslated r lands in the right place, then it
        // is restored; swapping the order would shift the clip by the translation.
        _g2d.translate(-translateX, -translateY);
        // Resetting to the initial clip first lets a larger clip replace a smaller one.
        _g2d.setClip(initialClip);
        _g2d.clip(r);
        _g2d.translate(translateX, translateY);
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        _g2d.drawLine(x1, y1, x2, y2);
    }

    public void fillRect(int x, int y, int width, int height) {
        _g2d.fillRect(x, y, width, height);
    }

    /** Covers width + 1 by height + 1 pixels. */
    public void drawRect(int x, int y, int width, int height) {
        _g2d.drawRect(x, y, width, height);
    }

    public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        _g2d.drawRoundRect(x, y, width, height, arcWidth, arcHeight);
    }

    public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        _g2d.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
    }

    public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        _g2d.drawArc(x, y, width, height, startAngle, arcAngle);
    }

    public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        _g2d.fillArc(x, y, width, height, startAngle, arcAngle);
    }

    public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        // A filled three-point polygon draws the triangle.
        _g2d.fillPolygon(new int[] {x1, x2, x3}, new int[] {y1, y2, y3}, 3);
    }

    public void drawString(String str, int x, int y, int anchor) {
        if (str == null) {
            throw new NullPointerException();
        }
        if (anchor == 0) {
            // Anchor 0 is treated as TOP | LEFT.
            anchor = TOP | LEFT;
        }
        // For anchor TOP | BASELINE (80), vertical is 80, which matches none of the three values
        // and is rejected.
        int vertical = anchor & (TOP | BASELINE | BOTTOM);
        if (!isOneOf(vertical, TOP, BASELINE, BOTTOM) || !isOneOf(anchor & (LEFT | HCENTER | RIGHT), LEFT, HCENTER, RIGHT)
                || (anchor & VCENTER) != 0 || (anchor & ~127) != 0) {
            throw new IllegalArgumentException("anchor " + anchor);
        }
        Font f = getFont();
        int width = f.stringWidth(str);
        // With ascent 12, height 16 and y = 100, TOP gives a baseline of 112 and BOTTOM gives 100
        // - 16 + 12 = 96.
        int baseline = vertical == BASELINE ? y
                : vertical == TOP ? y + f.getBaselinePosition()
                : y - f.getHeight() + f.getBaselinePosition();
        x = alignX(x, width, anchor);
        _g2d.setFont(f._getAWTFont());
        _g2d.drawString(str, x, baseline);
        if (f.isUnderlined()) {
            // A one-pixel line one pixel below the baseline, the full width of the string.
            _g2d.fillRect(x, baseline + 1, width, 1);
        }
    }

    public void drawSubstring(String str, int offset, int len, int x, int y, int anchor) {
        // substring takes an end index, so bad offset or len values throw from it.
        drawString(str.substring(offset, offset + len), x, y, anchor);
    }

    public void drawChar(char character, int x, int y, int anchor) {
        drawString(String.valueOf(character), x, y, anchor);
    }

    public void drawChars(char[] data, int offset, int length, int x, int y, int anchor) {
        if (offset < 0 || length < 0 || offset + length > data.length) {
            throw new ArrayIndexOutOfBoundsException();
        }
        drawString(new String(data, offset, length), x, y, anchor);
    }

    public void drawImage(Image img, int x, int y, int anchor) {
        // The whole image is drawn with transform 0.
        drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), 0, x, y, anchor);
    }

    public void drawRegion(Image src, int x_src, int y_src, int width, int height, int transform,
            int x_dest, int y_dest, int anchor) {
        // Refuses when the source image is this Graphics' own back buffer.
        if (src.awtImage == backBuffer) {
            throw new IllegalArgumentException("source is the destination");
        }
        if (x_src < 0 || y_src < 0 || width < 0 || height < 0
                || x_src + width > src.getWidth() || y_src + height > src.getHeight()) {
            throw new IllegalArgumentException("region outside the image");
        }
        if (transform < 0 || transform > 7) {
            throw new IllegalArgumentException("transform " + transform);
        }
        checkImageAnchor(anchor);
        // An empty region is validated and then draws nothing.
        if (width == 0 || height == 0) {
            return;
        }
        // Transforms 4 to 7 swap axes, so the anchor is applied to the size after transformation.
        boolean swap = transform >= 4;
        int x = alignX(x_dest, swap ? height : width, anchor);
        int y = alignY(y_dest, swap ? width : height, anchor);
        // For transform 2, m is {-1, 0, 0, 1} and x' = -px + x + width, so source column 0 lands
        // at x + width and column width at x. For transform 5, x' = -py + x + height and y' = px +
        // y.
        int[] m = TRANSFORMS[transform];
        // The translation moves the transformed region back to (0, 0) before placing it.
        AffineTransform at = new AffineTransform(m[0], m[1], m[2], m[3],
                x + (m[0] < 0 ? width : 0) + (m[2] < 0 ? height : 0),
                y + (m[1] < 0 ? width : 0) + (m[3] < 0 ? height : 0));
        BufferedImage image = (BufferedImage) src.awtImage;
        // Only the region is drawn; the cast assumes the source holds a BufferedImage.
        _g2d.drawImage(image.getSubimage(x_src, y_src, width, height), at, null);
    }

    public void drawRGB(int[] rgbData, int offset, int scanlength, int x, int y, int width, int height,
            boolean processAlpha) {
        if (rgbData == null) {
            throw new NullPointerException();
        }
        // A zero or negative size draws nothing instead of letting Image.toImage throw.
        if (width > 0 && height > 0) {
            // The pixels are placed at x, y with no anchor applied.
            _g2d.drawImage(Image.toImage(rgbData, offset, scanlength, width, height, processAlpha), x, y, null);
        }
    }

    /** Copies an area of the back buffer, which holds scale x scale device pixels per MIDP pixel. */
    public void copyArea(int x_src, int y_src, int width, int height, int x_dest, int y_dest, int anchor) {
        // The anchor is checked before the back buffer is required.
        checkImageAnchor(anchor);
        if (backBuffer == null) {
            throw new IllegalStateException("no back buffer");
        }
        // The source is moved into untranslated coordinates so it can be compared with the back
        // buffer.
        x_src += translateX;
        y_src += translateY;
        // The limits are in device pixels: with scale 2 and a back buffer 480 pixels wide, x_src +
        // width may be at most 240.
        if (x_src < 0 || y_src < 0 || width < 0 || height < 0
                || (x_src + width) * scale > backBuffer.getWidth() || (y_src + height) * scale > backBuffer.getHeight()) {
            throw new IllegalArgumentException("area outside the destination");
        }
        if (width == 0 || height == 0) {
            return;
        }
        // A copy, so that overlapping source and destination areas do not interfere.
        BufferedImage area = new BufferedImage((int) (width * scale), (int) (height * scale), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = area.createGraphics();
        // Src copies the pixels, alpha included, without blending.
        g.setComposite(AlphaComposite.Src);
        // Offsetting the back buffer puts the corner of the source area at (0, 0) of the copy.
        g.drawImage(backBuffer, (int) (-x_src * scale), (int) (-y_src * scale), null);
        g.dispose();
        Composite composite = _g2d.getComposite();
        // Src makes the copied area replace the destination pixels rather than blend with them.
        _g2d.setComposite(AlphaComposite.Src);
        // The copy is drawn at width by height MIDP pixels, which the Graphics2D transform scales
        // back to device size; the destination goes through the current translation.
        _g2d.drawImage(area, alignX(x_dest, width, anchor), alignY(y_dest, height, anchor), width, height, null);
        // The caller's composite is restored.
        _g2d.setComposite(composite);
    }

    private static boolean isOneOf(int value, int a, int b, int c) {
        return value == a || value == b || value == c;
    }

    private static void checkImageAnchor(int anchor) {
        // Anchor 0 passes, and alignX and alignY then leave the point unchanged, the same as TOP |
        // LEFT.
        if (anchor == 0) {
            return;
        }
        // Images allow VCENTER but not BASELINE; ~63 rejects the BASELINE bit.
        if (!isOneOf(anchor & (TOP | VCENTER | BOTTOM), TOP, VCENTER, BOTTOM)
                || !isOneOf(anchor & (LEFT | HCENTER | RIGHT), LEFT, HCENTER, RIGHT)
                || (anchor & ~63) != 0) {
            throw new IllegalArgumentException("anchor " + anchor);
        }
    }

    private static int alignX(int x, int width, int anchor) {
        // RIGHT is tested first: with x = 100 and width 30, RIGHT gives 70 and HCENTER gives 85;
        // an odd width of 31 centres at 100 - 15.
        return (anchor & RIGHT) != 0 ? x - width : (anchor & HCENTER) != 0 ? x - width / 2 : x;
    }

    private static int alignY(int y, int height, int anchor) {
        return (anchor & BOTTOM) != 0 ? y - height : (anchor & VCENTER) != 0 ? y - height / 2 : y;
    }
}
