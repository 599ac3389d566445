package com.renverel.player;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import com.renverel.adapter.skin.SkinController;

/**
 * Writes a skin into a temporary directory: a grey phone with a black screen, and a control
 * image painted with the colour codes.
 */
public class TestSkin {

    static final Rectangle SCREEN = new Rectangle(20, 20, 160, 180);
    static final Color DISPLAY = new Color(200, 200, 200);
    static final Color BACKDROP = new Color(0x33, 0x66, 0x99);
    static final Color LINK = new Color(240, 240, 1);
    /** The area of the skin's HTML page 1. */
    static final Color PAGE = new Color(215, 215, 1);
    /** Custom key colours: red 249 stands for -6 (the left soft key), red 52 for key code 52. */
    static final Color CUSTOM_LEFT_SOFTKEY = new Color(249, 0, 0);
    static final Color CUSTOM_52 = new Color(52, 0, 0);
    static final String URL = "http://localhost:8080/skinlink";

    /** The painted controls. */
    static final Map AREAS = new LinkedHashMap();

    static {
        // Keys must be Colors and values Rectangles, as image() casts them. The areas do not
        // overlap, so the order the LinkedHashMap keeps changes no pixel.
        AREAS.put(SkinController.SCREEN, SCREEN);
        AREAS.put(SkinController.SOFTKEY_1, new Rectangle(10, 210, 40, 20));
        AREAS.put(SkinController.SOFTKEY_2, new Rectangle(150, 210, 40, 20));
        AREAS.put(SkinController.ARROW_ENTER, new Rectangle(90, 225, 20, 15));
        AREAS.put(SkinController.ARROW_DOWN, new Rectangle(90, 245, 20, 15));
        AREAS.put(SkinController.ARROW_RIGHT, new Rectangle(115, 225, 20, 15));
        AREAS.put(SkinController.NUMPAD_2, new Rectangle(60, 240, 20, 20));
        AREAS.put(CUSTOM_LEFT_SOFTKEY, new Rectangle(10, 240, 20, 20));
        AREAS.put(CUSTOM_52, new Rectangle(150, 240, 20, 20));
        AREAS.put(LINK, new Rectangle(10, 275, 100, 15));
        AREAS.put(SkinController.BUY_LINK, new Rectangle(120, 275, 60, 15));
        AREAS.put(PAGE, new Rectangle(10, 261, 180, 13));
    }

    /**
     * Centre of the area painted in the colour, rounded down; SOFTKEY_1 at (10, 210, 40, 20) gives
     * (30, 220). A colour not in AREAS throws NullPointerException.
     */
    static Point at(Color color) {
        Rectangle area = (Rectangle)AREAS.get(color);
        return new Point((int)area.getCenterX(), (int)area.getCenterY());
    }

    /** Writes the skin and returns its directory. */
    static String write() throws Exception {
        File dir = Files.createTempDirectory("skin").toFile();
        image(dir, "display.png", 200, 300, DISPLAY, Collections.singletonMap(Color.BLACK, SCREEN));
        // Transparent background, kept by TYPE_INT_ARGB, so pixels outside the areas carry no
        // colour code.
        image(dir, "control.png", 200, 300, new Color(0, true), AREAS);
        image(dir, "backdrop.png", 300, 400, BACKDROP, Collections.EMPTY_MAP);
        Files.write(new File(dir, "page.html").toPath(), "<html><body>Welcome to $$MIDlet-Name$$</body></html>".getBytes());
        FileWriter properties = new FileWriter(new File(dir, "skin.properties"));
        // The page is named by an absolute file URI, while the backdrop is named relative to the
        // skin directory.
        properties.write(SkinController.MPP_SKIN_HYPERLINK + "1=" + URL + "\n"
                         + SkinController.MPP_SKIN_HTML_PAGE + "1=" + new File(dir, "page.html").toURI() + "\n"
                         + SkinController.MPP_SKIN_LAYER_BACKDROP + "=backdrop.png\n"
                         // an empty setting is allowed
                         + SkinController.MPP_SKIN_TITLE + "=\n");
        // Closing flushes the writer; before that the file may still be empty.
        properties.close();
        return dir.getPath();
    }

    /** Writes an image of the colour with the areas (Color to Rectangle) painted on it. */
    static void image(File dir, String name, int width, int height, Color color, Map areas) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, width, height);
        for (Object area : areas.keySet()) {
            g.setColor((Color)area);
            g.fill((Rectangle)areas.get(area));
        }
        ImageIO.write(image, "png", new File(dir, name));
    }
}
