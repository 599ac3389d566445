package com.renverel.player;

import static com.renverel.player.PlayerFixture.controller;
import static com.renverel.player.PlayerFixture.find;
import static com.renverel.player.PlayerFixture.start;
import static com.renverel.player.PlayerFixture.stop;
import static com.renverel.player.PlayerFixture.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.zip.GZIPInputStream;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.Test;

import com.renverel.adapter.Controller;
import com.renverel.adapter.ScreenAdapter;
import com.renverel.adapter.Tracker;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Runs with the JNLP API on the class path (a surefire execution of its own), as under web start;
 * the pings, the tracker and the bookmark go to a server on this machine.
 */
public class WebStartTest {

    /**
     * A Vector, because the server's handler thread adds entries while the test thread reads them
     * through toString; each entry is "URI agent\nbody".
     */
    final List requests = new Vector();

    /**
     * Reads to the end of the stream in 4096-byte chunks and decodes the whole as UTF-8; it leaves
     * the stream open.
     */
    static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1;) out.write(buffer, 0, n);
        return out.toString("UTF-8");
    }

    /**
     * The check searches the joined text of all recorded requests, so the text may span the URI,
     * the agent and the body lines of one request; it returns true whenever waitUntil returns.
     */
    boolean received(final String text) throws Exception {
        waitUntil(new Callable() {
            public Object call() {
                return Boolean.valueOf(requests.toString().contains(text));
            }
        });
        return true;
    }

    @Test
    public void pingsTrackerBookmarkAndCoBranding() throws Exception {
        // Host and port match the ping URL and download URL given below; a backlog of 0 asks for
        // the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) {
                try {
                    // Only POST bodies are read, and they must be gzip data; any other method
                    // records an empty body.
                    String body = exchange.getRequestMethod().equals("POST") ? read(new GZIPInputStream(exchange.getRequestBody())) : "";
                    requests.add(exchange.getRequestURI() + " " + exchange.getRequestHeaders().getFirst("User-Agent") + "\n" + body);
                    // A length of -1 sends the 200 with no response body.
                    exchange.sendResponseHeaders(200, -1);
                } catch (Exception e) {
                    // A failure, such as a POST body that is not gzip, is kept as a recorded entry
                    // so it shows in the requests rather than dying on the server thread.
                    requests.add(e.toString());
                }
                exchange.close();
            }
        });
        server.start();
        // Both properties are set before the player starts and cleared in the finally block.
        System.setProperty("mpp.webstart.url", "http://127.0.0.1:8080/ping");
        System.setProperty("mpp.origin", "example");
        try {
            assertTrue(Controller.isWebStarted());
            final PowerPlayerApp app = start(RecordingMIDlet.class, "MIDlet-Name", "Web", "MIDlet-Version", "1.0",
                                             "MPP-Tracker-ID", "T1", "MPP-Download-URL", "http://127.0.0.1:8080/Web.jad");
            // The trailing space makes "1.0" end the path, since the User-Agent follows it.
            received("/ping/open/Web/1.0 ");
            received("/bookmark?client=");
            // the affiliate file sizes the screen and centres the framed screen at 450, 330 of the
            // backdrop (900 x 700), which the window centres
            assertEquals(352, controller(app).getContentPanel().getPreferredSize().width);
            Container pane = app.frame.getContentPane();
            Rectangle framed = SwingUtilities.convertRectangle(controller(app).getPlayerPanel(), controller(app).getPlayerPanel().mattePanel.getBounds(), pane);
            // (pane width - 900) / 2 is where the centred 900-wide backdrop starts in the pane, so
            // subtracting it gives the framed screen's centre in backdrop coordinates, within 2
            // pixels.
            assertEquals(450, framed.getCenterX() - (pane.getWidth() - 900) / 2, 2);
            assertEquals(330, framed.getCenterY() - (pane.getHeight() - 700) / 2, 2);
            assertTrue(find(controller(app).getSidebarPanel(), JButton.class, "Buy This Game").isVisible());

            // invokeAndWait runs the key press and the click on the event thread and waits for
            // them, so both are done before the player is stopped.
            EventQueue.invokeAndWait(new Runnable() {
                public void run() {
                    ScreenAdapter adapter = (ScreenAdapter) controller(app).getCurrent()._getAdapter();
                    // VK_RIGHT is key code 39, the number the " right key 39" check expects.
                    adapter.processKeyEvent(new KeyEvent(adapter, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_RIGHT, KeyEvent.CHAR_UNDEFINED));
                    ((JButton) find(controller(app).getCommandPanel(), JButton.class, "Go")).doClick();
                }
            });
            RecordingMIDlet.last.platformRequest("mpp://tracker/level1");
            stop(app);
            received("/ping/stop/Web/1.0/timePlayed=");
            assertTrue(requests.toString().contains("mpowerplayer/1.0/" + Long.toHexString(ClientID.getClientID().longValue())));
            received("/tracker/T1/");
            // The body lines expected in order: 1, the tracker ID T1 and the MIDlet name Web.
            received("\n1\nT1\nWeb\n");
            received(" right key 39\n");
            received(" command Go\n");
            received(" level1\n");
            // events of a tracker started again do not join the entries being sent
            Tracker tracker = new Tracker("T2", "Web", 1);
            tracker.start();
            tracker.trackEvent("before");
            tracker.stop();
            tracker.start();
            tracker.trackEvent("after");
            received(" before\n");
            // Checked once " before" has arrived, as the stopped tracker's entries were sent.
            assertFalse(requests.toString().contains(" after\n"));
        } finally {
            server.stop(0);
            System.clearProperty("mpp.webstart.url");
            System.clearProperty("mpp.origin");
        }
    }
}
