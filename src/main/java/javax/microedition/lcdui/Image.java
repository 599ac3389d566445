/*
 * Creates MIDP images backed by BufferedImages. Blank and pixel-array images come from the
 * delegate, decoded data is redrawn into an ARGB image, and transformed copies are drawn through
 * Graphics.drawRegion. The mutable flag decides whether getGraphics is allowed and whether
 * createImage(Image) must copy. Resource and stream loading read all bytes, then decode, turning
 * IllegalArgumentException into IOException. checkArray guards pixel-array regions both for
 * creation and for getRGB.
 */
package javax.microedition.lcdui;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.midlet.MIDlet;
import javax.swing.ImageIcon;

/**
 * Holds graphical image data, immutable or mutable. The pixels are kept in a BufferedImage, one
 * pixel per MIDP pixel; the player makes those of blank and RGB images.
 */
public class Image {

    /**
     * Public so Graphics can read and compare it directly.
     */
    public java.awt.Image awtImage;
    private final boolean mutable;

    private Image(BufferedImage image, boolean mutable) {
        this.awtImage = image;
        this.mutable = mutable;
    }

    /** A mutable image, filled with opaque white. */
    public static Image createImage(int width, int height) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("size " + width + "x" + height);
        }
        // The delegate's image is cast to BufferedImage, then painted white.
        BufferedImage image = (BufferedImage) MIDlet._delegate.createImage(width, height);
        Graphics2D g = image.createGraphics();
        g.setColor(java.awt.Color.WHITE);
        g.fillRect(0, 0, width, height);
        g.dispose();
        return new Image(image, true);
    }

    public static Image createImage(String name) throws IOException {
        if (name == null) {
            throw new NullPointerException();
        }
        // Resource lookup goes through the delegate; a missing resource surfaces as IOException.
        InputStream in = MIDlet._delegate.getResourceAsStream(name);
        if (in == null) {
            throw new IOException("resource not found: " + name);
        }
        try {
            return createImage(in);
        } finally {
            // The stream is closed even when decoding fails.
            in.close();
        }
    }

    public static Image createImage(InputStream stream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Reads until read returns 0 or -1; the caller's stream is left open.
        for (int n; (n = stream.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        byte[] data = out.toByteArray();
        try {
            return createImage(data, 0, data.length);
        } catch (IllegalArgumentException e) {
            // Decoding failures are reported as IOException, as this overload declares.
            throw new IOException(e.getMessage());
        }
    }

    public static Image createImage(byte[] imageData, int imageOffset, int imageLength) {
        // With offset 5 and length 10 on 12 bytes, 15 > 12 and it throws.
        if (imageOffset < 0 || imageLength < 0 || imageOffset + imageLength > imageData.length) {
            throw new ArrayIndexOutOfBoundsException();
        }
        java.awt.Image decoded = MIDlet._delegate.createImage(imageData, imageOffset, imageLength);
        if (decoded == null) {
            throw new IllegalArgumentException("image data cannot be decoded");
        }
        // A PNG comes back as an asynchronous toolkit image: ImageIcon waits for it to load.
        decoded = new ImageIcon(decoded).getImage();
        int width = decoded.getWidth(null);
        int height = decoded.getHeight(null);
        // A non-positive size means decoding failed.
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("image data cannot be decoded");
        }
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        // Src copies transparent pixels as they are instead of blending them.
        g.setComposite(AlphaComposite.Src);
        g.drawImage(decoded, 0, 0, null);
        g.dispose();
        return new Image(image, false);
    }

    /** An immutable image with the pixels of source; an immutable source is returned itself. */
    public static Image createImage(Image source) {
        if (!source.mutable) {
            // An immutable image never changes, so sharing it is equivalent to copying.
            return source;
        }
        return createImage(source, 0, 0, source.getWidth(), source.getHeight(), 0);
    }

    public static Image createImage(Image image, int x, int y, int width, int height, int transform) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("size " + width + "x" + height);
        }
        // Transforms 4 to 7 turn the region by 90 or 270 degrees and swap width and height.
        boolean swap = transform >= 4;
        // For width 10, height 4 and transform 5, the result is 4 wide and 10 tall.
        BufferedImage result = new BufferedImage(swap ? height : width, swap ? width : height,
                BufferedImage.TYPE_INT_ARGB);
        // A temporary mutable wrapper makes getGraphics allowed; the same pixels are then returned
        // as an immutable image.
        Graphics g = new Image(result, true).getGraphics();
        // Src keeps the source alpha in the copy.
        g._g2d.setComposite(AlphaComposite.Src);
        // drawRegion validates the region and transform, so bad arguments throw
        // IllegalArgumentException from there.
        g.drawRegion(image, x, y, width, height, transform, 0, 0, Graphics.TOP | Graphics.LEFT);
        g._g2d.dispose();
        return new Image(result, false);
    }

    public static Image createRGBImage(int[] rgb, int width, int height, boolean processAlpha) {
        // Scanlength equals width, so the rows in rgb are packed with no gaps.
        return new Image(toImage(rgb, 0, width, width, height, processAlpha), false);
    }

    /** A mutable image holding the given pixels, for com.nokia.mid.ui.DirectUtils. */
    public static Image _createMutableRGBImage(int[] rgb, int width, int height, boolean processAlpha) {
        return new Image(toImage(rgb, 0, width, width, height, processAlpha), true);
    }

    /** Copies pixels into a new image of the player's; without processAlpha every pixel is opaque. */
    static BufferedImage toImage(int[] rgb, int offset, int scanlength, int width, int height,
            boolean processAlpha) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("size " + width + "x" + height);
        }
        // The array is checked before the delegate sees it.
        checkArray(rgb, offset, scanlength, width, height);
        return MIDlet._delegate.createImage(rgb, offset, scanlength, width, height, processAlpha);
    }

    /** Throws ArrayIndexOutOfBoundsException when a pixel of the region lies outside data. */
    static void checkArray(int[] data, int offset, int scanlength, int width, int height) {
        // lastRow is the start of the last row; with a negative scanlength it lies below offset.
        // For offset 0, scanlength 10, width 10 and height 3, it is 20 and needs a length of 30;
        // for offset 20 and scanlength -10, it is 0.
        int lastRow = offset + (height - 1) * scanlength;
        if (Math.min(offset, lastRow) < 0 || Math.max(offset, lastRow) + width > data.length) {
            throw new ArrayIndexOutOfBoundsException();
        }
    }

    /** A new Graphics for drawing on this image, unscaled and clipped to the image. */
    public Graphics getGraphics() {
        if (!mutable) {
            throw new IllegalStateException("image is immutable");
        }
        BufferedImage image = (BufferedImage) awtImage;
        Graphics2D g2d = image.createGraphics();
        // Clipping to the image makes the new Graphics' bounds equal to the image size.
        g2d.setClip(0, 0, image.getWidth(), image.getHeight());
        Graphics g = new Graphics(g2d);
        // With the back buffer set, copyArea works and drawRegion refuses this image as its own
        // source.
        g._setBackBuffer(image);
        return g;
    }

    public boolean isMutable() {
        return mutable;
    }

    public int getWidth() {
        return awtImage.getWidth(null);
    }

    public int getHeight() {
        return awtImage.getHeight(null);
    }

    public void getRGB(int[] rgbData, int offset, int scanlength, int x, int y, int width, int height) {
        // An empty region returns before any argument is checked.
        if (width <= 0 || height <= 0) {
            return;
        }
        if (x < 0 || y < 0 || x + width > getWidth() || y + height > getHeight()
                || Math.abs(scanlength) < width) {
            throw new IllegalArgumentException("region outside the image");
        }
        checkArray(rgbData, offset, scanlength, width, height);
        ((BufferedImage) awtImage).getRGB(x, y, width, height, rgbData, offset, scanlength);
    }

    public java.awt.Image _getAWTImage() {
        return awtImage;
    }
}
