/*
 * Tests lcdui drawing: clipping and translation of fills, line thickness on the scaled player
 * screen, anchoring of text and regions, blending in drawRGB, PNG alpha, failing image creation
 * and font widths. Most tests draw into a fresh mutable Image and read pixels back one at a time
 * with pixel(). The BeforeClass method gives MIDlet a Controller delegate whose system font is the
 * look and feel's label font; the test that starts a whole player sets it again when done.
 */
package javax.microedition.lcdui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;
import javax.swing.UIManager;

import org.junit.BeforeClass;
import org.junit.Test;

import com.renverel.adapter.Controller;
import com.renverel.player.PlayerFixture;
import com.renverel.player.PowerPlayerApp;
import com.renverel.player.RecordingMIDlet;

public class GraphicsTest {

    /**
     * Full ARGB values as getRGB returns them; an unpainted mutable image reads as WHITE.
     */
    static final int WHITE = 0xffffffff;
    static final int RED = 0xffff0000;
    static final int GREEN = 0xff00ff00;
    static final int BLUE = 0xff0000ff;

    @BeforeClass
    public static void setUpDelegate() {
        // Without init() the Controller has no preferences, which its system font reads; without
        // MPP-Font-Proportional it is the look and feel's label font
        MIDlet._delegate = new Controller() {
            public java.awt.Font getSystemFont() {
                return UIManager.getFont("Label.font");
            }
        };
    }

    static int pixel(Image image, int x, int y) {
        int[] p = new int[1];
        image.getRGB(p, 0, 1, x, y, 1, 1);
        return p[0];
    }

    @Test
    public void fillRectIsTranslatedAndClipped() {
        Image image = Image.createImage(20, 20);
        Graphics g = image.getGraphics();
        // Translated by 5, 5, the clip 0, 0, 5, 5 covers image pixels 5 to 9, so the oversized
        // fill paints only that square: (5,5) and (9,9) red, (4,4) and (10,10) white.
        g.translate(5, 5);
        g.setClip(0, 0, 5, 5);
        g.setColor(0xff0000);
        g.fillRect(-5, -5, 20, 20);
        assertEquals(RED, pixel(image, 5, 5));
        assertEquals(RED, pixel(image, 9, 9));
        assertEquals(WHITE, pixel(image, 4, 4));
        assertEquals(WHITE, pixel(image, 10, 10));
        // clipRect narrows the clip; setClip cannot widen it beyond the image
        g.clipRect(2, 2, 10, 10);
        g.setColor(0x0000ff);
        g.fillRect(0, 0, 20, 20);
        assertEquals(RED, pixel(image, 6, 6));
        assertEquals(BLUE, pixel(image, 7, 7));
        g.setClip(-100, -100, 1000, 1000);
        // The image spans translated -5 to 14, so the clip is cut to x -5, width 20.
        assertEquals(-5, g.getClipX());
        assertEquals(20, g.getClipWidth());
        // drawRect covers width + 1 pixels
        g.setColor(0x00ff00);
        // Translated, the rectangle starts at image (0,0) and its right side lies on column 0 + 3
        // = 3.
        g.drawRect(-5, -5, 3, 3);
        assertEquals(GREEN, pixel(image, 3, 0));
        assertEquals(WHITE, pixel(image, 4, 0));
    }

    @Test
    public void aLineIsOnePixelThickTimesTheScale() throws Exception {
        PowerPlayerApp app = PlayerFixture.start(RecordingMIDlet.class);
        Graphics g = PlayerFixture.controller(app).getMIDPGraphics();
        g.setColor(0);
        g.drawLine(10, 20, 30, 20);
        BufferedImage screen = (BufferedImage) PlayerFixture.controller(app).getImageBuffer();
        // the ink of two device rows, which antialiasing may spread over three
        int ink = 0;
        // Sums how far the green channel falls below 0xff down column 40 over 80 device rows; a
        // fully black row adds 0xff.
        for (int y = 0; y < 80; y++) ink += 0xff - (screen.getRGB(40, y) >> 8 & 0xff);
        assertEquals(2 * 0xff, ink, 4);
        PlayerFixture.stop(app);
        // Restores the delegate for the tests that run after.
        setUpDelegate();
    }

    @Test
    public void rightBottomStringEndsAtXAboveY() {
        Image image = Image.createImage(100, 60);
        Graphics g = image.getGraphics();
        g.drawString("WgW", 80, 40, Graphics.RIGHT | Graphics.BOTTOM);
        int width = g.getFont().stringWidth("WgW");
        int minX = 100, maxX = -1, minY = 60, maxY = -1;
        // Finds the bounding box of every non-white pixel.
        for (int y = 0; y < 60; y++) {
            for (int x = 0; x < 100; x++) {
                if (pixel(image, x, y) != WHITE) {
                    minX = Math.min(minX, x);
                    maxX = Math.max(maxX, x);
                    minY = Math.min(minY, y);
                    maxY = Math.max(maxY, y);
                }
            }
        }
        // The ink must end left of x 80 and above y 40, within 4 and 6 pixels of them, and stay
        // within the string's width and font height.
        assertTrue("right edge " + maxX, maxX < 80 && maxX >= 80 - 4);
        assertTrue("left edge " + minX, minX >= 80 - width - 1);
        assertTrue("bottom " + maxY, maxY < 40 && maxY >= 40 - 6);
        assertTrue("top " + minY, minY >= 40 - g.getFont().getHeight());
    }

    @Test
    public void drawRegionRotatesAndAnchorsTheTransformedRegion() {
        // Source rows are RED BLUE BLUE and BLUE BLUE GREEN.
        int[] rgb = {RED, BLUE, BLUE, BLUE, BLUE, GREEN};
        Image source = Image.createRGBImage(rgb, 3, 2, false);
        Image image = Image.createImage(20, 20);
        // Turned clockwise the 3x2 region is 2x3, so its top-left corner lands on (8, 7)
        image.getGraphics().drawRegion(source, 0, 0, 3, 2, Sprite.TRANS_ROT90, 10, 10,
                Graphics.RIGHT | Graphics.BOTTOM);
        // Turned clockwise, red moves from the top-left to the top-right (9,7) and green from the
        // bottom-right to the bottom-left (8,9); column 10 is past the right anchor.
        assertEquals(RED, pixel(image, 9, 7));
        assertEquals(GREEN, pixel(image, 8, 9));
        assertEquals(WHITE, pixel(image, 10, 7));
        // Mirrored, then turned: the top-left pixel goes to the bottom-right corner
        Image turned = Image.createImage(source, 0, 0, 3, 2, Sprite.TRANS_MIRROR_ROT90);
        // The 3x2 region comes out 2 wide and 3 tall.
        assertEquals(2, turned.getWidth());
        assertEquals(RED, pixel(turned, 1, 2));
        assertEquals(GREEN, pixel(turned, 0, 0));
    }

    @Test
    public void drawRGBBlendsOnlyWithProcessAlpha() {
        Image image = Image.createImage(4, 1);
        int[] rgb = {0, 0x80ff0000, 0x80ff0000};
        // Offset 1 draws 0x80ff0000 at (0,0) blended with the white beneath; offset 2 draws the
        // same value at (1,0) opaque, because processAlpha is false; (2,0) is left white.
        image.getGraphics().drawRGB(rgb, 1, 1, 0, 0, 1, 1, true);
        image.getGraphics().drawRGB(rgb, 2, 1, 1, 0, 1, 1, false);
        int blended = pixel(image, 0, 0);
        // The top 16 bits are alpha and red, both 0xff; half-alpha red over white leaves blue near
        // 0x7f.
        assertEquals(0xffff, blended >>> 16);
        assertTrue(Integer.toHexString(blended), Math.abs((blended & 0xff) - 0x7f) <= 2);
        assertEquals(RED, pixel(image, 1, 0));
        assertEquals(WHITE, pixel(image, 2, 0));
    }

    @Test
    public void pngKeepsItsAlpha() throws Exception {
        // A new TYPE_INT_ARGB image is fully transparent, which the alpha check at (0,0) relies
        // on.
        BufferedImage png = new BufferedImage(4, 3, BufferedImage.TYPE_INT_ARGB);
        png.setRGB(1, 1, 0x8000ff00);
        png.setRGB(2, 1, RED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(png, "png", out);
        byte[] data = out.toByteArray();
        Image image = Image.createImage(data, 0, data.length);
        assertEquals(0x8000ff00, pixel(image, 1, 1));
        assertEquals(RED, pixel(image, 2, 1));
        assertEquals(0, pixel(image, 0, 0) >>> 24);
    }

    @Test(expected = IllegalArgumentException.class)
    public void bytesThatAreNoImageThrow() {
        byte[] data = "no image at all".getBytes();
        Image.createImage(data, 0, data.length);
    }

    @Test(expected = IllegalStateException.class)
    public void immutableImageHasNoGraphics() {
        // The copy of a mutable image is immutable.
        Image.createImage(Image.createImage(2, 2)).getGraphics();
    }

    @Test
    public void boldTextIsWiderThanPlain() {
        Font plain = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        Font bold = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        assertTrue(plain.stringWidth("Hello world") > 0 && plain.getHeight() > 0);
        assertTrue(bold.stringWidth("Hello world") > plain.stringWidth("Hello world"));
    }
}
