package com.renverel.adapter.skin;

import javax.swing.text.html.HTMLEditorKit;

/**
 * The view factory of a CustomHTMLEditorKit. It makes the standard HTML views: images resolve
 * against the document base and forms, because the kit turns off automatic submission, reach
 * the HTMLPanel as FormSubmitEvents. Subclasses replace the views of particular elements and
 * can reach the kit that made them.
 */
public class CustomViewFactory extends HTMLEditorKit.HTMLFactory
{
    /** The kit this factory makes views for. */
    protected CustomHTMLEditorKit kit;

    /**
     * The kit can be a subclass, and replacement views read its settings through this field.
     */
    public CustomViewFactory(CustomHTMLEditorKit kit)
    {
        this.kit = kit;
    }
}
