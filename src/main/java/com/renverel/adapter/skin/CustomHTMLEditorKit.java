package com.renverel.adapter.skin;

import java.net.URL;

import javax.swing.text.html.HTMLEditorKit;

import com.renverel.adapter.Controller;

/**
 * An HTML editor kit whose forms and links are handled by the player.
 */
public class CustomHTMLEditorKit extends HTMLEditorKit {

    // GAP: filled by the Skins issue
    protected float fadeInTimeInterval;
    private URL baseURL;

    public CustomHTMLEditorKit(HTMLPanel panel, Controller controller, URL baseURL) {
        this.baseURL = baseURL;
    }

    public URL getBaseURL() {
        return baseURL;
    }
}
