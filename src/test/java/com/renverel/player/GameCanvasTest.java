/*
 * Tests of GameCanvas in the player: drawing into the canvas's own buffer that flushGraphics puts
 * on screen, latched key states, and switching to a plain Canvas and back. They also cover keys
 * with no game action and the Nokia DirectGraphics extension. GameMIDlet creates a TestCanvas and
 * makes it current. Tests draw through that canvas, then render its ScreenAdapter into an image
 * with paint to read pixels.
 */
package com.renverel.player;

import static com.renverel.player.PlayerFixture.controller;
import static com.renverel.player.PlayerFixture.showing;
import static com.renverel.player.PlayerFixture.start;
import static com.renverel.player.PlayerFixture.stop;
import static org.junit.Assert.assertEquals;

import java.awt.EventQueue;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.renverel.adapter.ScreenAdapter;

public class GameCanvasTest {

    /**
     * Passes true to GameCanvas to suppress key events for game keys, and records the last key
     * code keyPressed still receives.
     */
    static class TestCanvas extends GameCanvas {

        int pressed;

        TestCanvas() {
            super(true);
        }

        /**
         * Exposes the protected getGraphics so tests can draw into the off-screen buffer.
         */
        Graphics graphics() {
            return getGraphics();
        }

        protected void keyPressed(int keyCode) {
            pressed = keyCode;
        }
    }

    public static class GameMIDlet extends MIDlet {

        /**
         * Static so tests can reach the canvas made in startApp.
         */
        static TestCanvas canvas;

        protected void startApp() {
            canvas = new TestCanvas();
            Display.getDisplay(this).setCurrent(canvas);
        }

        protected void pauseApp() {
        }

        protected void destroyApp(boolean unconditional) {
        }
    }

    /**
     * Paints the adapter into a new RGB image of the adapter's size on the event thread and waits,
     * so the pixels can be read once it returns.
     */
    static BufferedImage paint(ScreenAdapter adapter) throws Exception {
        final BufferedImage image = new BufferedImage(adapter.getWidth(), adapter.getHeight(), BufferedImage.TYPE_INT_RGB);
        final ScreenAdapter a = adapter;
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                a.paint(image.getGraphics());
            }
        });
        return image;
    }

    @Test
    public void flushGraphicsShowsTheOwnBufferAndKeyStatesAreLatched() throws Exception {
        PowerPlayerApp app = start(GameMIDlet.class);
        TestCanvas canvas = GameMIDlet.canvas;
        Graphics g = canvas.graphics();
        g.setColor(0xff0000);
        // The square spans 10 to 30 in canvas coordinates; the checks read the painted adapter
        // image, expecting red at 40,40 and white at 70,70.
        g.fillRect(10, 10, 20, 20);
        canvas.flushGraphics();
        BufferedImage screen = paint((ScreenAdapter) canvas._getAdapter());
        assertEquals(0xff0000, screen.getRGB(40, 40) & 0xffffff);
        assertEquals(0xffffff, screen.getRGB(70, 70) & 0xffffff);

        ScreenAdapter adapter = (ScreenAdapter) canvas._getAdapter();
        // Press and release both happen before the first read, yet getKeyStates returns
        // LEFT_PRESSED once and then 0, because a press stays latched until it is read.
        adapter.processKeyEvent(new KeyEvent(adapter, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_LEFT, KeyEvent.CHAR_UNDEFINED));
        adapter.processKeyEvent(new KeyEvent(adapter, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_LEFT, KeyEvent.CHAR_UNDEFINED));
        assertEquals(GameCanvas.LEFT_PRESSED, canvas.getKeyStates());
        assertEquals(0, canvas.getKeyStates());
        stop(app);
    }

    @Test(timeout = 20000)
    public void flushGraphicsInShowNotifyFromTheMIDletsThreadDoesNotHang() throws Exception {
        PowerPlayerApp app = start(GameMIDlet.class);
        GameCanvas flushing = new TestCanvas() {
            protected void showNotify() {
                flushGraphics();
            }
        };
        Display.getDisplay(controller(app).getMIDlet()).setCurrent(flushing);
        showing(app, flushing);
        stop(app);
    }

    @Test
    public void aGameCanvasKeepsItsOwnBufferAfterAPlainCanvas() throws Exception {
        PowerPlayerApp app = start(GameMIDlet.class);
        TestCanvas canvas = GameMIDlet.canvas;
        Graphics g = canvas.graphics();
        // The whole buffer is filled green and flushed before a plain yellow Canvas takes the
        // screen.
        g.setColor(0x00ff00);
        g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
        canvas.flushGraphics();
        Canvas plain = new Canvas() {
            protected void paint(Graphics g) {
                g.setColor(0xffff00);
                g.fillRect(0, 0, getWidth(), getHeight());
            }
        };
        Display display = Display.getDisplay(controller(app).getMIDlet());
        display.setCurrent(plain);
        showing(app, plain);
        // Paints the plain canvas once so its yellow is drawn.
        paint((ScreenAdapter) plain._getAdapter());
        display.setCurrent(canvas);
        showing(app, canvas);
        // Flushing again after returning must show green, so the plain canvas's drawing did not
        // replace the GameCanvas buffer.
        canvas.flushGraphics();
        assertEquals(0x00ff00, paint((ScreenAdapter) canvas._getAdapter()).getRGB(40, 40) & 0xffffff);
        stop(app);
    }

    @Test
    public void aKeyWithoutAGameActionIsNotSuppressedAndSetsNoState() throws Exception {
        PowerPlayerApp app = start(GameMIDlet.class);
        // A has no game action: keyPressed still receives it, and no key state bit is set.
        StartTest.press(controller(app), KeyEvent.VK_A, 'a');
        assertEquals(KeyEvent.VK_A, GameMIDlet.canvas.pressed);
        assertEquals(0, GameMIDlet.canvas.getKeyStates());
        stop(app);
    }

    @Test
    public void directGraphicsDrawsAndReadsTheScreen() throws Exception {
        PowerPlayerApp app = start(RecordingMIDlet.class);
        // Draws straight into the controller's MIDP graphics, not into a canvas.
        Graphics g = controller(app).getMIDPGraphics();
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        // The current colour is half-alpha red; the triangle is given its own opaque blue.
        dg.setARGBColor(0x80ff0000);
        dg.fillTriangle(0, 0, 40, 0, 0, 40, 0xff0000ff);
        // the triangle's colour leaves the current colour and its alpha as they were
        assertEquals(0x80, dg.getAlphaComponent());
        int[] pixels = new int[2];
        // Reads two pixels in ARGB format starting at 5,5, inside the triangle; the first must be
        // blue.
        dg.getPixels(pixels, 0, 2, 5, 5, 2, 1, DirectGraphics.TYPE_INT_8888_ARGB);
        assertEquals(0x0000ff, pixels[0] & 0xffffff);
        stop(app);
    }
}
