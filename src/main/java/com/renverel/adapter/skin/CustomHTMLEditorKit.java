package com.renverel.adapter.skin;

import java.net.URL;

import javax.swing.text.Document;
import javax.swing.text.ViewFactory;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

import com.renverel.adapter.Controller;

/**
 * An HTML editor kit whose forms and links are handled by the player. Its documents have the
 * page URL as their base, ignore charset directives (the page text is already decoded) and
 * report form submissions to the HTMLPanel as FormSubmitEvents instead of loading them.
 */
public class CustomHTMLEditorKit extends HTMLEditorKit
{
    /** Seconds a newly loaded page takes to fade in; 0 shows it at once. */
    protected float fadeInTimeInterval = 2.0f;

    /** URL of the page shown with this kit. */
    private URL baseURL;

    /**
     * @param panel the panel showing the page
     * @param controller the player
     * @param baseURL URL of the page, the base of relative links, images and form actions
     */
    public CustomHTMLEditorKit(HTMLPanel panel, Controller controller, URL baseURL)
    {
        this.baseURL = baseURL;
        // With automatic submission off, a submitted form is not loaded by the kit. It reaches the
        // pane's hyperlink listeners as a FormSubmitEvent instead.
        setAutoFormSubmission(false);
    }

    public URL getBaseURL()
    {
        return baseURL;
    }

    public Document createDefaultDocument()
    {
        HTMLDocument document = (HTMLDocument)super.createDefaultDocument();
        document.setBase(baseURL);
        // The page text is already a decoded String. A meta charset tag is skipped here instead of
        // making the parser restart or fail on a charset change.
        document.putProperty("IgnoreCharsetDirective", Boolean.TRUE);
        return document;
    }

    public ViewFactory getViewFactory()
    {
        // Every call makes a fresh factory bound to this kit, so subclasses can override the
        // factory and still reach the kit.
        return new CustomViewFactory(this);
    }
}
