/*
 * An Item holding text, an appearance mode and an optional font; setText and setFont call _update
 * after storing, and an unset font reads back as the default font.
 */
package javax.microedition.lcdui;

/**
 * An Item that shows a label and text, plain or as a hyperlink or button.
 */
public class StringItem extends Item {

    private String text;
    private int appearanceMode;
    private Font font;

    public StringItem(String label, String text) {
        this(label, text, PLAIN);
    }

    public StringItem(String label, String text, int appearanceMode) {
        super(label);
        this.text = text;
        this.appearanceMode = appearanceMode;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        _update();
    }

    public int getAppearanceMode() {
        return appearanceMode;
    }

    public Font getFont() {
        // A null font is stored as is, so setFont(null) makes getFont return the default again.
        return font == null ? Font.getDefaultFont() : font;
    }

    public void setFont(Font font) {
        this.font = font;
        _update();
    }
}
