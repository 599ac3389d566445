package com.renverel.adapter.skin;

import javax.swing.text.html.HTMLEditorKit;

/**
 * The view factory of a CustomHTMLEditorKit.
 */
public class CustomViewFactory extends HTMLEditorKit.HTMLFactory {

    // GAP: filled by the Skins issue
    protected CustomHTMLEditorKit kit;

    public CustomViewFactory(CustomHTMLEditorKit kit) {
        this.kit = kit;
    }
}
