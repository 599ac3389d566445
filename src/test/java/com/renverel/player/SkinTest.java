/*
 * Runs RecordingMIDlet inside a skinned player and checks how the skin reaches the MIDlet, using a
 * skin that TestSkin writes once per class. Tests press painted keys by sending mouse events at
 * the points TestSkin.at gives for skin colours. They then read RecordingMIDlet.last.events,
 * pixels painted into offscreen images, the cursor, overlays and the command menu. Local
 * HttpServer instances on free ports stand in for a purchase page and a slowly served suite, and
 * an applet subclass checks hosting outside a frame.
 */
package com.renverel.player;

import static com.renverel.player.PlayerFixture.controller;
import static com.renverel.player.PlayerFixture.start;
import static com.renverel.player.PlayerFixture.stop;
import static com.renverel.player.PlayerFixture.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.swing.JEditorPane;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

import com.renverel.adapter.skin.LayeredSkinnablePanel;
import com.renverel.adapter.skin.SkinController;
import com.renverel.adapter.skin.SkinnablePanel;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class SkinTest {

    /**
     * Path of the skin written by TestSkin, used as the mpp.player.skin value and in JAD entries.
     */
    static String skin;

    @BeforeClass
    public static void writeSkin() throws Exception {
        skin = TestSkin.write();
    }

    /** Starts RecordingMIDlet skinned, with these JAD entries. */
    static PowerPlayerApp startSkinned(String... jad) throws Exception {
        // The property is cleared in finally so tests that start without a skin, here or in other
        // classes, get the plain player.
        System.setProperty("mpp.player.skin", skin);
        try {
            return start(RecordingMIDlet.class, jad);
        } finally {
            System.clearProperty("mpp.player.skin");
        }
    }

    static SkinnablePanel panel(PowerPlayerApp app) {
        return (SkinnablePanel) controller(app).getPowerPanel();
    }

    /**
     * Dispatches one left-button mouse event of type id on the event thread and returns once it
     * has been handled.
     */
    static void mouse(final SkinnablePanel panel, final int id, final Point at) throws Exception {
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                panel.dispatchEvent(new MouseEvent(panel, id, System.currentTimeMillis(), 0, at.x, at.y, 1, false, MouseEvent.BUTTON1));
            }
        });
    }

    /**
     * Press, then release, at the point TestSkin.at gives for that skin colour.
     */
    static void click(SkinnablePanel panel, Color control) throws Exception {
        mouse(panel, MouseEvent.MOUSE_PRESSED, TestSkin.at(control));
        mouse(panel, MouseEvent.MOUSE_RELEASED, TestSkin.at(control));
    }

    /**
     * Matches against the text of the whole list, so event may be any substring of it.
     */
    static void waitForEvent(final String event) throws Exception {
        waitUntil(new Callable() {
            public Object call() {
                return Boolean.valueOf(RecordingMIDlet.last.events.toString().contains(event));
            }
        });
    }

    /**
     * Paints the panel into an image of its size on the event thread, so pixels can be read
     * without a visible window.
     */
    static BufferedImage paint(final SkinnablePanel panel) throws Exception {
        final BufferedImage image = new BufferedImage(panel.getWidth(), panel.getHeight(), BufferedImage.TYPE_INT_RGB);
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                panel.paint(image.getGraphics());
            }
        });
        return image;
    }

    /**
     * Clicks the first JButton under the panel whose text is button; such a button must exist.
     */
    static void click(final String button, final PowerPlayerApp app) throws Exception {
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                ((javax.swing.JButton) PlayerFixture.find(panel(app), javax.swing.JButton.class, button)).doClick();
            }
        });
    }

    @Test
    public void theScreenIsInTheScreenArea() throws Exception {
        PowerPlayerApp app = startSkinned();
        // The content panel's origin, converted into the skinned panel's coordinates, must be the
        // screen rectangle's corner.
        Point at = SwingUtilities.convertPoint(controller(app).getContentPanel(), 0, 0, panel(app));
        assertEquals(TestSkin.SCREEN.getLocation(), at);
        assertEquals(TestSkin.SCREEN.getSize(), controller(app).getContentPanel().getSize());
        stop(app);
    }

    @Test
    public void paintedKeysReachTheCanvas() throws Exception {
        PowerPlayerApp app = startSkinned();
        click(panel(app), SkinController.ARROW_RIGHT);
        click(panel(app), SkinController.NUMPAD_2);
        // The numbers are key code and game action: right gives game action 5 (Canvas.RIGHT), and
        // the 2 key gives code 50 (Canvas.KEY_NUM2) with game action 1 (Canvas.UP).
        assertTrue(RecordingMIDlet.last.events.contains("pressed 39 5"));
        assertTrue(RecordingMIDlet.last.events.contains("released 39"));
        assertTrue(RecordingMIDlet.last.events.toString(), RecordingMIDlet.last.events.contains("pressed 50 1"));
        stop(app);
    }

    @Test
    public void softKeysFireTheCommands() throws Exception {
        PowerPlayerApp app = startSkinned();
        // The first soft key fires Go and the second Exit; Exit makes RecordingMIDlet call
        // notifyDestroyed.
        click(panel(app), SkinController.SOFTKEY_1);
        waitForEvent("command Go");
        click(panel(app), SkinController.SOFTKEY_2);
        waitForEvent("command Exit");
        stop(app);
    }

    @Test
    public void moreCommandsThanFitOpenAMenu() throws Exception {
        PowerPlayerApp app = startSkinned();
        // A third command is one more than the two soft keys hold, so the first soft key now opens
        // a menu instead of firing Go.
        RecordingMIDlet.last.canvas.addCommand(new Command("Help", Command.SCREEN, 2));
        click(panel(app), SkinController.SOFTKEY_1);
        assertTrue(panel(app).getSkinController().getCommandHandler().isMenuVisible());
        click(panel(app), SkinController.ARROW_DOWN);
        click(panel(app), SkinController.ARROW_ENTER);
        waitForEvent("command Help");
        assertFalse(panel(app).getSkinController().getCommandHandler().isMenuVisible());
        // Go must not have fired, which shows that the first soft key only opened the menu.
        assertFalse(RecordingMIDlet.last.events.toString().contains("command Go"));
        stop(app);
    }

    @Test
    public void hoveringAButtonLightsIt() throws Exception {
        PowerPlayerApp app = startSkinned();
        Point at = TestSkin.at(SkinController.NUMPAD_2);
        int before = paint(panel(app)).getRGB(at.x, at.y);
        mouse(panel(app), MouseEvent.MOUSE_MOVED, at);
        // Hovering must change the key's colour and show the hand cursor.
        assertNotEquals(before, paint(panel(app)).getRGB(at.x, at.y));
        assertEquals(Cursor.HAND_CURSOR, panel(app).getCursor().getType());
        stop(app);
    }

    @Test
    public void aHyperlinkOpensTheBrowser() throws Exception {
        PowerPlayerApp app = startSkinned();
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The link's failure to open a browser is reported on System.err, so the stream is
        // captured here and restored in finally.
        System.setErr(new PrintStream(out, true));
        try {
            click(panel(app), TestSkin.LINK);
        } finally {
            System.setErr(err);
        }
        assertTrue(out.toString(), out.toString().contains("No browser to open " + TestSkin.URL));
        stop(app);
    }

    @Test
    public void aLayeredSkinPaintsItsBackdrop() throws Exception {
        // Asks for the layered skin type for this skin path; cleared in finally so other tests get
        // the default type.
        System.setProperty("mpp.skin.type." + skin, "layers");
        try {
            PowerPlayerApp app = startSkinned();
            assertTrue(panel(app) instanceof LayeredSkinnablePanel);
            BufferedImage image = paint(panel(app));
            // Pixel (2, 2) must show the backdrop colour and (55, 55) the display colour that
            // TestSkin uses.
            assertEquals(TestSkin.BACKDROP.getRGB(), image.getRGB(2, 2));
            assertEquals(TestSkin.DISPLAY.getRGB(), image.getRGB(55, 55));
            stop(app);
            // chosen by the JAD, the skin shows the JAD's backdrop at once
            TestSkin.image(new java.io.File(skin), "jad.png", 300, 400, Color.RED, java.util.Collections.EMPTY_MAP);
            // Here the skin comes only from the MPP-Skin entry, with no system property, and the
            // backdrop layer comes from an image written into the skin's directory.
            app = start(RecordingMIDlet.class, "MIDlet-Name", "Layered", "MPP-Skin", skin, "MPP-Skin-Layer-Backdrop", "jad.png");
            assertEquals(Color.RED.getRGB(), paint(panel(app)).getRGB(2, 2));
            stop(app);
        } finally {
            System.clearProperty("mpp.skin.type." + skin);
        }
    }

    @Test
    public void customKeyColoursActAsSoftKeysAndKeyCodes() throws Exception {
        PowerPlayerApp app = startSkinned();
        click(panel(app), TestSkin.CUSTOM_LEFT_SOFTKEY);
        waitForEvent("command Go");
        // CUSTOM_52 must send key code 52, just as a key drawn in a standard colour sends its
        // code.
        click(panel(app), TestSkin.CUSTOM_52);
        assertTrue(RecordingMIDlet.last.events.toString(), RecordingMIDlet.last.events.toString().contains("pressed 52"));
        stop(app);
    }

    @Test
    public void theBuyButtonOpensThePurchaseViewerWhoseFormSubmits() throws Exception {
        // Query string of each request the server receives, in order, or "null" for a request
        // without one; a Vector because the server adds from its own thread while the test polls.
        final java.util.List queries = new java.util.Vector();
        // Port 0 lets the system pick a free port, which getAddress() then reports.
        com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                queries.add(String.valueOf(exchange.getRequestURI().getQuery()));
                // The form's action carries its own query, its hidden field holds the
                // $$MIDlet-Name$$ placeholder, and p2 is preselected.
                byte[] page = ("<html><body><form action=\"/buy?x=1\"><input type=\"hidden\" name=\"m\" value=\"$$MIDlet-Name$$\">"
                               + "<select name=\"plan\"><option value=\"p1\">One month</option>"
                               + "<option value=\"p2\" selected>One year</option></select><input type=\"submit\" value=\"Order\"></form>"
                               + "</body></html>").getBytes("UTF-8");
                exchange.getResponseHeaders().add("Content-Type", "text/html");
                exchange.sendResponseHeaders(200, page.length);
                exchange.getResponseBody().write(page);
                exchange.close();
            }
        });
        server.start();
        try {
            // MPP-Purchase-URL points the buy link at this server.
            final PowerPlayerApp app = startSkinned("MPP-Purchase-URL", "http://127.0.0.1:" + server.getAddress().getPort() + "/shop");
            click(panel(app), SkinController.BUY_LINK);
            assertTrue(panel(app).isOverlayDisplayed());
            // The page loads asynchronously, so the test waits for its Order button to appear.
            waitUntil(new Callable() {
                public Object call() {
                    return Boolean.valueOf(PlayerFixture.find(panel(app), javax.swing.JButton.class, "Order") != null);
                }
            });
            click("Order", app);
            waitUntil(new Callable() {
                public Object call() {
                    // The expected query shows that the action's x=1 was kept, the placeholder was
                    // replaced by the MIDlet's name, and the preselected plan was sent.
                    return Boolean.valueOf(queries.contains("x=1&m=RecordingMIDlet&plan=p2"));
                }
            });
            click("Close", app);
            waitUntil(new Callable() {
                public Object call() {
                    return Boolean.valueOf(!panel(app).isOverlayDisplayed());
                }
            });
            stop(app);
        } finally {
            // The server is stopped even if an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void theSkinsPageAreaShowsItsPageWithTheMIDletsName() throws Exception {
        // a font of too few parts and a partner's page the partner lacks are passed over
        final PowerPlayerApp app = startSkinned(SkinController.MPP_SKIN_FONT, "Dialog,12",
                                                SkinController.MPP_SKIN_HTML_PAGE + "2", SkinController.COBRAND_PARTNER_ID + "-Page");
        // find with a null text picks the first JEditorPane; the wait ends once its text holds the
        // welcome line with the MIDlet's name.
        waitUntil(new Callable() {
            public Object call() {
                Component page = PlayerFixture.find(panel(app), JEditorPane.class, null);
                return Boolean.valueOf(page != null && PlayerFixture.textOf(page).contains("Welcome to RecordingMIDlet"));
            }
        });
        stop(app);
    }

    @Test
    public void theKeysSparkleWhileASlowSuiteLoads() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws java.io.IOException {
                try {
                    // The delay keeps the suite loading long enough for the test to see the keys
                    // change colour.
                    Thread.sleep(1500);
                } catch (InterruptedException e) {
                }
                byte[] suite = java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("target/examples/Demo.jar"));
                exchange.sendResponseHeaders(200, suite.length);
                exchange.getResponseBody().write(suite);
                exchange.close();
            }
        });
        server.start();
        System.setProperty("mpp.player.skin", skin);
        // The player reads the skin property while it is constructed, so the property is cleared
        // right after.
        final PowerPlayerApp app = new PowerPlayerApp();
        System.clearProperty("mpp.player.skin");
        final Point key = TestSkin.at(SkinController.NUMPAD_2);
        // The key's colour before loading starts, compared below with its colour during loading.
        final int unlit = paint(panel(app)).getRGB(key.x, key.y);
        // File > Open URL, on the event thread
        final ActionEvent open = new ActionEvent("http://127.0.0.1:" + server.getAddress().getPort() + "/Demo.jar", 0, null);
        // invokeLater queues the menu action without waiting for it, so the test thread goes on to
        // poll the key's colour.
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                ChromeTest.menuItem(app, "Open URL...").getAction().actionPerformed(open);
            }
        });
        waitUntil(new Callable() {
            public Object call() throws Exception {
                return Boolean.valueOf(paint(panel(app)).getRGB(key.x, key.y) != unlit);
            }
        });
        // The suite must still finish loading and show its canvas.
        PlayerFixture.waitFor(app, "example canvas");
        stop(app);
        server.stop(0);
    }

    /** An applet that hosts the player with the test skin. */
    static class SkinnedApplet extends javax.swing.JApplet implements com.renverel.adapter.MppPlayer {
        /**
         * Answers only the skin property, with the test skin's path; any other key gives null.
         */
        public String getPlayerProperty(String key) {
            return "mpp.player.skin".equals(key) ? skin : null;
        }
    }

    @Test
    public void thePlayerRunsInsideAnApplet() throws Exception {
        SkinnedApplet applet = new SkinnedApplet();
        com.renverel.adapter.Controller controller = new com.renverel.adapter.Controller(applet);
        controller.setApplet(applet);
        // With the skin, the applet's first content component must be a SkinnablePanel whose
        // default screen width is the skin's screen width.
        assertTrue(applet.getContentPane().getComponent(0) instanceof SkinnablePanel);
        assertEquals(TestSkin.SCREEN.width, ((SkinnablePanel) applet.getContentPane().getComponent(0)).getDefaultScreenWidth());
        controller.resetToDefaultState();
    }
}
