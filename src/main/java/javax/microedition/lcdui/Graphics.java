package javax.microedition.lcdui;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * Two-dimensional drawing on the screen or an image.
 */
public class Graphics {

    // GAP: filled by the Start issue
    public Graphics2D _g2d;

    public Graphics(Graphics2D g2d) {
        this._g2d = g2d;
    }

    public void _setBackBuffer(BufferedImage backBuffer) {
    }

    public void _setComponent(Component component) {
    }

    public java.awt.Image _getBackBuffer() {
        return null;
    }

    public double _getScale() {
        return 1;
    }

    public int getColor() {
        return 0;
    }

    public void setColor(int rgb) {
    }

    public void drawRegion(Image src, int x_src, int y_src, int width, int height, int transform, int x_dest, int y_dest, int anchor) {
    }

    public void drawRGB(int[] rgbData, int offset, int scanlength, int x, int y, int width, int height, boolean processAlpha) {
    }
}
