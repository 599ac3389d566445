/*
 * Serves two fixed HTML pages from an in-process HttpServer on a free local port and points
 * HTMLPanel at them, using a Controller whose only property is the MIDlet name. Each test either
 * loads a page with loadURL and reads the panel's plain text once the event dispatch thread has
 * caught up, or calls applyProperties directly to trace placeholder substitution.
 */
package com.renverel.adapter.skin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import javax.swing.event.HyperlinkEvent;
import javax.swing.text.Document;
import javax.swing.text.html.HTMLDocument;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.renverel.adapter.Controller;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Pages served over HTTP get their placeholders filled, their URL as document base and
 * follow their links; missing pages are reported.
 */
public class HTMLPanelTest {

    private HttpServer server;
    private Controller controller;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, and url reads the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/shop/page.html", "<html><body><p>Welcome to $$MIDlet-Name$$</p><a href=\"next.html\">next</a></body></html>");
        serve("/shop/next.html", "<html><body><p>Second page</p></body></html>");
        server.start();
        Properties props = new Properties();
        // The name is not plain ASCII, so the checks also cover how the substituted character
        // comes through.
        props.setProperty("MIDlet-Name", "Caf\u00e9 Racer");
        controller = new Controller();
        controller.init(null, props);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void serve(String path, final String page) {
        server.createContext(path, new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = page.getBytes(StandardCharsets.UTF_8);
                // The length passed is that of the UTF-8 bytes, not the number of characters in
                // the string.
                exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
    }

    private URL url(String path) throws Exception {
        return new URL("http", "127.0.0.1", server.getAddress().getPort(), path);
    }

    private static String text(HTMLPanel panel) throws Exception {
        // An empty task run with invokeAndWait returns only after the events queued before it, so
        // pending document changes are in place before the text is read.
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
            }
        });
        Document document = panel.textPane.getDocument();
        return document.getText(0, document.getLength());
    }

    @Test
    public void loadsThePageWithItsPropertiesAndFollowsItsLinks() throws Exception {
        URL page = url("/shop/page.html");
        final HTMLPanel panel = new HTMLPanel(page, controller, null, true);
        assertTrue(panel.loadURL(page));
        assertTrue(text(panel), text(panel).contains("Welcome to Caf\u00e9 Racer"));
        // The panel shows the substituted text but keeps the HTML as loaded, placeholders
        // included.
        assertTrue(panel.currentLoadedOriginalHTML.contains("$$MIDlet-Name$$"));
        assertEquals(page, ((HTMLDocument) panel.textPane.getDocument()).getBase());

        // Activating the relative link loads the next page in the panel.
        final URL next = new URL(page, "next.html");
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                panel.textPane.fireHyperlinkUpdate(new HyperlinkEvent(panel.textPane, HyperlinkEvent.EventType.ACTIVATED, next, "next.html"));
            }
        });
        // The next page may arrive after the event returns, so this polls for up to 200 waits of
        // 10 ms.
        for (int i = 0; i < 200 && !text(panel).contains("Second page"); i++) Thread.sleep(10);
        assertTrue(text(panel).contains("Second page"));
        assertEquals(next, panel.getURL());
        assertEquals(next, ((HTMLDocument) panel.textPane.getDocument()).getBase());
    }

    @Test
    public void placeholdersComeFromTheGivenPropertiesThenTheMIDlet() {
        Properties given = new Properties();
        given.setProperty("Price", "2.99");
        // Traced: $$MIDlet-Name$$ becomes the controller's name; $$$Price$$ keeps one literal $
        // before $$Price$$, which comes from the given properties; $$Unknown$$ becomes empty; and
        // the trailing "$$ and $$" stays as it is.
        assertEquals("Caf\u00e9 Racer costs $2.99. $$ and $$",
                     HTMLPanel.applyProperties("$$MIDlet-Name$$ costs $$$Price$$.$$Unknown$$ $$ and $$", controller, null, given));
        assertEquals("?id=", HTMLPanel.applyProperties("?id=$$Unknown$$", controller, null, null));
    }

    @Test
    public void aMissingPageIsNotLoaded() throws Exception {
        URL missing = url("/shop/missing.html");
        HTMLPanel panel = new HTMLPanel(missing, controller, null, true);
        // No context serves this path, so the server answers 404; loadURL returns false, no
        // original HTML is kept, and the panel shows a message instead.
        assertFalse(panel.loadURL(missing));
        assertNull(panel.currentLoadedOriginalHTML);
        assertTrue(text(panel).contains("could not be loaded"));
    }
}
