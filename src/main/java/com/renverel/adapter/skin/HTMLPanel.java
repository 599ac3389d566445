package com.renverel.adapter.skin;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.Properties;

import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.FormSubmitEvent;
import javax.swing.text.html.HTMLDocument;

import com.renverel.adapter.Controller;

/**
 * Shows an HTML page inside a skin. Pages are fetched in the background and their $$Key$$
 * placeholders are replaced with MIDlet and skin properties. Links to web and file pages load
 * in the panel; the links a skin understands (catalog, method, application, internal and other
 * external links) go to its SkinController.
 */
public class HTMLPanel extends JPanel
{
    /** Milliseconds between the steps of a fade-in. */
    private static final int FADE_STEP = 40;

    /** Pane showing the page. */
    protected JEditorPane textPane;

    /** URL of the page shown or being loaded. */
    protected volatile URL url;

    /** Text of the loaded page before applyProperties; null when none is loaded. */
    protected String currentLoadedOriginalHTML;

    private Controller controller;
    private SkinController skinController;

    /** Opacity of the page while it fades in. */
    private float alpha = 1.0f;
    private Timer fadeTimer;

    /** Guards the page waiting for the loader thread. */
    private final Object loaderLock = new Object();
    private URL pendingURL;
    private boolean loaderRunning;

    /**
     * Makes the panel; the page is loaded by {@link #setURL(URL)} or {@link #loadContent(URL)}.
     * @param url the page
     * @param controller the player, whose MIDlet properties fill the placeholders
     * @param skinController the skin handling special links, or null
     * @param opaque whether the panel and page paint their background
     */
    public HTMLPanel(URL url, Controller controller, SkinController skinController, boolean opaque)
    {
        super(new BorderLayout());
        this.url = url;
        this.controller = controller;
        this.skinController = skinController;

        textPane = new JEditorPane()
        {
            // While it fades in, the page paints translucently over its parent.
            public boolean isOpaque()
            {
                // While the fade runs, the pane reports itself transparent. Swing then paints the
                // parent first and the translucent page blends over it.
                return alpha >= 1.0f && super.isOpaque();
            }

            public void paint(Graphics g)
            {
                if(alpha >= 1.0f)
                {
                    super.paint(g);
                    return;
                }
                // Work on a copy so the composite does not leak into the caller's Graphics. The
                // copy is disposed below.
                Graphics2D g2 = (Graphics2D)g.create();
                g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
                // isOpaque is false during the fade, so the UI does not fill the background. It is
                // filled here with the same translucency so it fades in with the text.
                if(super.isOpaque())
                {
                    g2.setColor(getBackground());
                    g2.fillRect(0, 0, getWidth(), getHeight());
                }
                super.paint(g2);
                g2.dispose();
            }
        };
        textPane.setEditable(false);
        textPane.setOpaque(opaque);
        // The pane's font, set in adjustFont, then applies to HTML text that names no font of its
        // own.
        textPane.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
        // This first kit's base is the constructor URL. showPage installs a new kit for every page
        // it shows.
        textPane.setEditorKit(createCustomHTMLEditorKit(this, controller, url));
        adjustFont();
        textPane.addHyperlinkListener(new HyperlinkListener()
        {
            public void hyperlinkUpdate(HyperlinkEvent event)
            {
                if(event.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
                {
                    followLink(event);
                }
            }
        });
        setOpaque(opaque);
        add(textPane, BorderLayout.CENTER);
    }

    /**
     * Replaces each $$Key$$ in the text with the value of Key, looked up in the given properties,
     * then the MIDlet's properties, then the skin's; an unknown key becomes empty. Dollar signs that
     * do not enclose a key (no closing "$$", or blanks in between) are kept.
     * @param properties properties looked up first, or null
     */
    public static String applyProperties(String text, Controller controller, SkinController skinController, Properties properties)
    {
        // Returns null for null text. Text without "$$" comes back unchanged.
        if(text == null || text.indexOf("$$") < 0)
        {
            return text;
        }
        // Fallback order for the MIDlet's properties: the running app's, then the pre-init ones,
        // then the demo handler's.
        Properties midletProperties = null;
        if(controller != null)
        {
            midletProperties = controller.getAppProperties();
            if(midletProperties == null)
            {
                // before init, the properties the start hands to preInit
                midletProperties = controller.getPreInitProperties();
            }
            if(midletProperties == null && controller.getDemoHandler() != null)
            {
                midletProperties = controller.getDemoHandler().getAppProperties();
            }
        }
        // Sources in lookup order. Null entries are skipped.
        Properties[] sources = {properties, midletProperties,
                                skinController == null ? null : skinController.getMidletSkinProperties(),
                                skinController == null ? null : skinController.getSkinProperties()};

        StringBuffer result = new StringBuffer();
        int start = 0;
        int open;
        while((open = text.indexOf("$$", start)) >= 0)
        {
            int close = text.indexOf("$$", open + 2);
            if(close < 0)
            {
                // An unclosed "$$" and everything after it are copied unchanged at the end.
                break;
            }
            String key = text.substring(open + 2, close);
            // Example: in "$$a b$$" the blank means no key, so both dollar signs and the text stay
            // as they are.
            if(key.length() == 0 || key.matches(".*[\\s<>\"'$].*"))
            {
                // Not a placeholder; keep the first '$' and look again after it ("$$$Price$$").
                result.append(text, start, open + 1);
                start = open + 1;
                continue;
            }
            result.append(text, start, open);
            String value = null;
            // The first source that has the key wins. A key set to "" in an earlier source hides
            // values in later ones.
            for(int i = 0; value == null && i < sources.length; i++)
            {
                if(sources[i] != null)
                {
                    value = sources[i].getProperty(key);
                }
            }
            // An unknown key is dropped, so "$$Missing$$" becomes "".
            if(value != null)
            {
                result.append(value);
            }
            start = close + 2;
        }
        result.append(text.substring(start));
        return result.toString();
    }

    public URL getURL()
    {
        return url;
    }

    /**
     * Shows the page at the given URL. Pages load one at a time on a background thread; a
     * request made while another page loads replaces any request still waiting.
     */
    public void setURL(URL url)
    {
        // url is set before the load is queued. A page still loading then sees it is no longer
        // current and is not shown.
        this.url = url;
        synchronized(loaderLock)
        {
            // Only the newest request waits. Requests made between two loads replace each other,
            // and only the last one is fetched.
            pendingURL = url;
            if(loaderRunning)
            {
                return;
            }
            // The flag is set and cleared only under loaderLock, and the loop clears it only when
            // nothing is pending. A request therefore either reaches the running loop or starts a
            // new thread, and at most one loader runs.
            loaderRunning = true;
        }
        Thread loader = new Thread("HTMLPanel loader")
        {
            public void run()
            {
                while(true)
                {
                    URL next;
                    synchronized(loaderLock)
                    {
                        next = pendingURL;
                        pendingURL = null;
                        if(next == null)
                        {
                            loaderRunning = false;
                            return;
                        }
                    }
                    loadURL(next);
                }
            }
        };
        // A daemon thread, so a slow fetch does not keep the JVM alive.
        loader.setDaemon(true);
        loader.start();
    }

    /**
     * Loads the first page once the panel is built (called on the event thread).
     */
    protected void loadContent(URL url)
    {
        setURL(url);
    }

    /**
     * Fetches the page, fills in its placeholders and shows it on the event thread, then calls
     * {@link #finishedLoadingPage()}; a page that cannot be fetched shows an error text. A page
     * superseded by a later request meanwhile is not shown.
     * @return whether the page was fetched
     */
    protected boolean loadURL(URL newURL)
    {
        // A direct call that does not go through setURL also marks its page as the current one
        // here.
        url = newURL;
        String html = null;
        try
        {
            html = readPage(newURL);
        }
        catch(Exception e)
        {
            System.err.println("Error: could not load the page " + newURL + ": " + e);
        }
        // This is null when the fetch failed.
        currentLoadedOriginalHTML = html;
        final String text = (html != null) ? applyProperties(html, controller, skinController, null)
                                           : "<html><body><p>The page could not be loaded.</p></body></html>";
        Runnable show = new Runnable()
        {
            public void run()
            {
                // Reference comparison. When a later setURL has replaced url, this page is dropped
                // and finishedLoadingPage is not called for it.
                if(url == newURL)
                {
                    showPage(newURL, text);
                    finishedLoadingPage();
                }
            }
        };
        // On the event thread the page is shown at once instead of being queued behind the current
        // event.
        if(EventQueue.isDispatchThread())
        {
            show.run();
        }
        else
        {
            EventQueue.invokeLater(show);
        }
        return html != null;
    }

    /**
     * Called on the event thread when a page is shown.
     */
    protected void finishedLoadingPage()
    {
    }

    protected CustomHTMLEditorKit createCustomHTMLEditorKit(HTMLPanel panel, Controller controller, URL base)
    {
        return new CustomHTMLEditorKit(panel, controller, base);
    }

    /**
     * Points added to the size of the default page font.
     */
    protected int getFontSizeAdjustment()
    {
        return 0;
    }

    /**
     * Reads the page in the charset its server names, else UTF-8.
     */
    private static String readPage(URL url) throws IOException
    {
        URLConnection connection = url.openConnection();
        // Timeouts are 15 s to connect and 30 s to read. There is only one loader thread, so a
        // hung fetch would hold back every later page.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        if(connection instanceof HttpURLConnection)
        {
            // An HTTP status of 400 or more counts as a failure, and the error text is shown in
            // place of the server's error page.
            int code = ((HttpURLConnection)connection).getResponseCode();
            if(code >= 400)
            {
                throw new IOException("HTTP " + code);
            }
        }
        Charset charset = Charset.forName("UTF-8");
        String type = connection.getContentType();
        int index = (type == null) ? -1 : type.toLowerCase().indexOf("charset=");
        if(index >= 0)
        {
            try
            {
                // Example: "text/html; charset=\"ISO-8859-1\"; x" gives "ISO-8859-1". An unknown
                // or malformed name throws and UTF-8 is kept.
                charset = Charset.forName(type.substring(index + 8).split(";")[0].replace("\"", "").trim());
            }
            catch(Exception e)
            {
                // Unknown charset; keep UTF-8.
            }
        }
        InputStream in = connection.getInputStream();
        try
        {
            // The whole body is read into memory before decoding.
            return new String(in.readAllBytes(), charset);
        }
        finally
        {
            in.close();
        }
    }

    /**
     * Shows the page text in a new document whose base is the page URL, and fades it in.
     */
    private void showPage(URL base, String text)
    {
        // The new kit makes a new document whose base is this page, so relative images and links
        // resolve against it. The fade time is also read from this kit.
        CustomHTMLEditorKit kit = createCustomHTMLEditorKit(this, controller, base);
        textPane.setEditorKit(kit);
        ((HTMLDocument)textPane.getDocument()).setBase(base);
        // Reapplied for each new document. The page's own style can still override it.
        adjustFont();
        textPane.setText(text);
        // Scrolls a newly shown page back to the top.
        textPane.setCaretPosition(0);
        fadeIn(kit.fadeInTimeInterval);
    }

    private void adjustFont()
    {
        Font font = UIManager.getFont("EditorPane.font");
        if(font == null)
        {
            font = textPane.getFont();
        }
        // Example: a 12 pt default font with an adjustment of 2 gives 14 pt.
        textPane.setFont(font.deriveFont(font.getSize2D() + getFontSizeAdjustment()));
    }

    private void fadeIn(float seconds)
    {
        // Stops an earlier fade so two timers do not both raise alpha.
        if(fadeTimer != null)
        {
            fadeTimer.stop();
        }
        alpha = 1.0f;
        if(seconds > 0)
        {
            alpha = 0.0f;
            // Alpha added per tick. For 2 s: 40 / 2000 = 0.02, reaching full opacity after 50
            // ticks.
            final float step = FADE_STEP / (seconds * 1000.0f);
            fadeTimer = new Timer(FADE_STEP, new ActionListener()
            {
                public void actionPerformed(ActionEvent event)
                {
                    // Clamped to exactly 1 so paint and isOpaque go back to the plain opaque path.
                    alpha = Math.min(1.0f, alpha + step);
                    if(alpha >= 1.0f)
                    {
                        ((Timer)event.getSource()).stop();
                    }
                    textPane.repaint();
                }
            });
            fadeTimer.start();
        }
        // With a fade time of 0 or less, the page is painted at once at full opacity.
        textPane.repaint();
    }

    /**
     * Follows an activated link: a submitted form loads its action with the form data as the
     * query, links the skin understands go to the skin controller, other web and file pages load
     * here.
     */
    private void followLink(HyperlinkEvent event)
    {
        URL target = event.getURL();
        if(event instanceof FormSubmitEvent)
        {
            if(target != null)
            {
                // A GET action comes with "?data" appended even when it has a query already.
                FormSubmitEvent submit = (FormSubmitEvent)event;
                String action = target.toString();
                String data = submit.getData();
                if(submit.getMethod() == FormSubmitEvent.MethodType.GET && action.endsWith("?" + data))
                {
                    action = action.substring(0, action.length() - data.length() - 1);
                }
                try
                {
                    // A POST form is loaded the same way, with its data as the query.
                    setURL(new URL(action + (action.indexOf('?') < 0 ? "?" : "&") + data));
                }
                catch(MalformedURLException e)
                {
                    System.err.println("Error: bad form action " + action + ": " + e.getMessage());
                }
            }
            return;
        }
        // The URL is null when the href is not a valid URL. The raw href is passed on instead.
        String address = (target != null) ? target.toString() : event.getDescription();
        String lower = address.toLowerCase();
        // Only these protocols can load inside the panel.
        boolean page = target != null && (target.getProtocol().equals("http") || target.getProtocol().equals("https")
                                          || target.getProtocol().equals("file") || target.getProtocol().equals("jar"));
        // The suffix tests have no dot, so any address ending in "jad", "jar" or "mpz" counts as a
        // skin link. Without a skin controller, skin-only links are dropped, while pages still
        // load here.
        boolean skinLink = !page || address.indexOf("_CATALOG_") >= 0 || address.indexOf("_METHOD_") >= 0
                           || lower.endsWith("jad") || lower.endsWith("jar") || lower.endsWith("mpz");
        if(skinLink && skinController != null)
        {
            skinController.launchBrowser(address);
        }
        else if(page)
        {
            setURL(target);
        }
    }
}
