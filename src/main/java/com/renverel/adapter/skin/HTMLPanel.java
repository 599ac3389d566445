package com.renverel.adapter.skin;

import java.net.URL;
import java.util.Properties;

import javax.swing.JEditorPane;
import javax.swing.JPanel;

import com.renverel.adapter.Controller;

/**
 * Shows an HTML page inside a skin.
 */
public class HTMLPanel extends JPanel {

    // GAP: filled by the Skins issue
    protected JEditorPane textPane = new JEditorPane();
    protected URL url;
    protected String currentLoadedOriginalHTML;

    public HTMLPanel(URL url, Controller controller, SkinController skinController, boolean opaque) {
        this.url = url;
        add(textPane);
    }

    public static String applyProperties(String text, Controller controller, SkinController skinController, Properties properties) {
        return text;
    }

    public URL getURL() {
        return url;
    }

    public void setURL(URL url) {
        this.url = url;
    }

    protected void loadContent(URL url) {
    }

    protected boolean loadURL(URL url) {
        return false;
    }

    protected void finishedLoadingPage() {
    }

    protected CustomHTMLEditorKit createCustomHTMLEditorKit(HTMLPanel panel, Controller controller, URL base) {
        return new CustomHTMLEditorKit(panel, controller, base);
    }

    protected int getFontSizeAdjustment() {
        return 0;
    }
}
