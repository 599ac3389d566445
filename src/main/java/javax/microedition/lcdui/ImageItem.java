/*
 * Holds an Image, alternative text and an appearance mode for display in a Form. Changing the
 * image refreshes the display through Item's _update, while changing the text does not. The
 * four-argument constructor uses the PLAIN appearance.
 */
package javax.microedition.lcdui;

/**
 * An Item that shows an Image.
 */
public class ImageItem extends Item {

    private Image image;
    private String altText;
    private int appearanceMode;

    public ImageItem(String label, Image img, int layout, String altText) {
        this(label, img, layout, altText, PLAIN);
    }

    public ImageItem(String label, Image image, int layout, String altText, int appearanceMode) {
        super(label);
        this.image = image;
        this.altText = altText;
        this.appearanceMode = appearanceMode;
        // setLayout stores the layout and also runs _update.
        setLayout(layout);
    }

    public Image getImage() {
        return image;
    }

    public void setImage(Image img) {
        image = img;
        _update();
    }

    public String getAltText() {
        return altText;
    }

    public void setAltText(String text) {
        // Unlike setImage, this does not call _update.
        altText = text;
    }

    public int getAppearanceMode() {
        return appearanceMode;
    }
}
