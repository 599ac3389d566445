/*
 * A MIDP canvas that paints a fixed scene, a square mark and the name of the last key. Each key
 * press moves the mark four pixels by its game action, then repaints.
 */
package demo;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws shapes, text and a PNG, and a mark that the arrow keys (or 2, 4, 6 and 8) move.
 */
public class DemoCanvas extends Canvas {

    /**
     * The centre of the mark, starting at (88, 120).
     */
    int x = 88;
    int y = 120;
    String lastKey = "none";
    Image image;

    DemoCanvas() {
        try {
            // A missing resource leaves image null, and paint then skips it.
            image = Image.createImage("/demo.png");
        } catch (IOException e) {
            // Shown in the key line until the first key press replaces it.
            lastKey = "no image";
        }
    }

    protected void paint(Graphics g) {
        // MIDP does not clear a canvas before paint, so the background is filled first.
        g.setColor(0xffffff);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0x0000ff);
        g.fillRect(8, 8, 40, 28);
        g.setColor(0xff0000);
        // A full 360-degree arc outlines the ellipse that fits the 40 by 28 box at (56, 8).
        g.drawArc(56, 8, 40, 28, 0, 360);
        g.setColor(0x008000);
        g.fillTriangle(104, 36, 124, 8, 144, 36);
        g.setColor(0x000000);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        g.drawString("Hello, MIDP", getWidth() / 2, 44, Graphics.HCENTER | Graphics.TOP);
        g.setFont(Font.getDefaultFont());
        g.drawString("key: " + lastKey, 2, getHeight() - 2, Graphics.LEFT | Graphics.BOTTOM);
        // Anchored by its top right corner, so its right edge sits 4 pixels in from the screen's.
        if (image != null) g.drawImage(image, getWidth() - 4, 70, Graphics.RIGHT | Graphics.TOP);
        g.setColor(0xff00ff);
        // A 9 by 9 square centred on (x, y), from x - 4 through x + 4.
        g.fillRect(x - 4, y - 4, 9, 9);
    }

    protected void keyPressed(int keyCode) {
        lastKey = getKeyName(keyCode) + " (" + keyCode + ")";
        // The game action picks the move rather than the raw code, so any key the platform maps to
        // UP, DOWN, LEFT or RIGHT works; other keys only update the label.
        switch (getGameAction(keyCode)) {
            case UP: y -= 4; break;
            case DOWN: y += 4; break;
            case LEFT: x -= 4; break;
            case RIGHT: x += 4; break;
        }
        repaint();
    }
}
