/*
 * Declares the Nokia UI drawing calls beyond MIDP Graphics: images drawn flipped or rotated, pixel
 * arrays written and read in named formats, and shapes drawn in ARGB colours that carry alpha.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Nokia UI extension of the MIDP Graphics: manipulated images, raw pixels, polygons and triangles.
 */
public interface DirectGraphics {

    /**
     * Each flip is a single bit above every rotation value, so one manipulation can combine them:
     * FLIP_HORIZONTAL | ROTATE_90 is 0x2000 + 90 = 8282.
     */
    int FLIP_HORIZONTAL = 0x2000;
    int FLIP_VERTICAL = 0x4000;
    int ROTATE_90 = 90;
    int ROTATE_180 = 180;
    int ROTATE_270 = 270;
    /**
     * The format codes spell their bit layout; for example, TYPE_USHORT_565_RGB packs 5 red, 6
     * green and 5 blue bits into a short.
     */
    int TYPE_BYTE_1_GRAY = 1;
    int TYPE_BYTE_1_GRAY_VERTICAL = -1;
    int TYPE_BYTE_2_GRAY = 2;
    int TYPE_BYTE_4_GRAY = 4;
    int TYPE_BYTE_8_GRAY = 8;
    int TYPE_BYTE_332_RGB = 332;
    int TYPE_USHORT_4444_ARGB = 4444;
    int TYPE_USHORT_444_RGB = 444;
    int TYPE_USHORT_555_RGB = 555;
    int TYPE_USHORT_1555_ARGB = 1555;
    int TYPE_USHORT_565_RGB = 565;
    int TYPE_INT_888_RGB = 888;
    int TYPE_INT_8888_ARGB = 8888;

    void drawImage(Image img, int x, int y, int anchor, int manipulation);

    /**
     * Pixel (col, row) of the area is read from pixels[offset + row * scanlength + col]. The byte
     * form takes transparency from a separate mask array; the int and short forms take only a
     * flag.
     */
    void drawPixels(byte[] pixels, byte[] transparencyMask, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format);

    void drawPixels(int[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format);

    void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format);

    /**
     * xOffset and yOffset give the index in each array where the nPoints coordinates begin.
     */
    void drawPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor);

    void drawTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor);

    void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor);

    void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor);

    int getAlphaComponent();

    int getNativePixelFormat();

    void getPixels(byte[] pixels, byte[] transparencyMask, int offset, int scanlength, int x, int y, int width, int height, int format);

    void getPixels(int[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format);

    void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format);

    /**
     * argbColor is 0xAARRGGBB, as in every argbColor parameter here.
     */
    void setARGBColor(int argbColor);
}
