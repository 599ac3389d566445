package com.nokia.mid.ui;

import java.awt.image.BufferedImage;
import java.awt.image.VolatileImage;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

/** 
 * <p>DirectGraphicsImpl is the approximate implementation of the non-standard Nokia
 * class <code>com.nokia.mid.ui.DirectGraphics</code>.

 * <h3>Notes about transformation</h3>
 * 
 * <p>Rotations and reflections are mapped onto the MIDP <code>Sprite</code> transforms.
 *
 * <h3>Notes about drawing pixels</h3>
 * 
 * <p>The {@link #drawPixels drawPixels} methods in this implementation are almost identical
 * in function to the functions they map to in {@link javax.microedition.lcdui.Graphics
 * Graphics}. Unsupported pixel formats raise an exception.
 **/
public class
  DirectGraphicsImpl implements DirectGraphics {

  /**
   * The shape methods change this Graphics' color temporarily and restore it afterwards.
   */
  Graphics g;
  
  DirectGraphicsImpl(Graphics g) {
    this.g = g;
  }
  
  /**
   * Render a given image onto this object, applying the given Nokia
   * manipulation as a <code>Sprite</code> transform.
   **/
  public void
    drawImage(Image img, int x, int y, int anchor, int manipulation) {
    
    // A Nokia value is a flip bit (8192 horizontal, 16384 vertical) plus a rotation in degrees,
    // e.g. 8372 = 8192 + 180. Nokia 90 maps to TRANS_ROT270, so the rotations run in opposite
    // directions. A vertical flip equals a mirror turned 180, which is why 16384 maps to
    // TRANS_MIRROR_ROT180 and 24576 (both flips) to TRANS_ROT180.
    int transform = Sprite.TRANS_NONE;

    switch (manipulation) {
      case 0: transform = Sprite.TRANS_NONE; break;
      case ROTATE_90: transform = Sprite.TRANS_ROT270; break;
      case ROTATE_180: transform = Sprite.TRANS_ROT180; break;
      case ROTATE_270: transform = Sprite.TRANS_ROT90; break;
      case FLIP_HORIZONTAL: transform = Sprite.TRANS_MIRROR; break;
      case FLIP_HORIZONTAL + ROTATE_180: transform = Sprite.TRANS_MIRROR_ROT180; break;
      case FLIP_HORIZONTAL + ROTATE_270: transform = Sprite.TRANS_MIRROR_ROT270; break;
      case FLIP_HORIZONTAL + ROTATE_90: transform = Sprite.TRANS_MIRROR_ROT90; break;
      case FLIP_VERTICAL: transform = Sprite.TRANS_MIRROR_ROT180; break;
      case FLIP_VERTICAL + ROTATE_90: transform = Sprite.TRANS_MIRROR_ROT270; break;
      case FLIP_VERTICAL + ROTATE_180: transform = Sprite.TRANS_MIRROR; break;
      case FLIP_VERTICAL + ROTATE_270: transform = Sprite.TRANS_MIRROR_ROT90; break;
      case FLIP_HORIZONTAL + FLIP_VERTICAL: transform = Sprite.TRANS_ROT180; break;
      // Unlisted values, including 24576 with a rotation, are logged and drawn untransformed.
      default:
        if (manipulation != 0) {
          System.out.println("--->"
                  + "UNKNONW CASE = " + manipulation);
        }
    }
    g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
  }

  /**
   * Draw a set of pixels represented by the <i>byte</i> array <code>pixels</code>
   * that has a particular <em>pixel format</em>.
   * <p>
   * This version of drawPixels is not currently supported by this implementation, and
   * calling it results in an exception.
   **/
  public void
    drawPixels(byte[] pixels, byte[] transparencyMask, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format)  {
    throw new IllegalArgumentException("drawPixels: "
            + "Byte-based pixel format is not currently supported");
  }

  /**
   * Draw a set of pixels represented by the <i>int</i> array <code>pixels</code>
   * that has a particular <em>pixel format</em>.
   * <p>
   * Without manipulation the pixels are drawn directly; otherwise they are copied
   * into an image which is drawn with {@link #drawImage drawImage}.
   **/
  public void
    drawPixels(int[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format) {
      
    if (format != DirectGraphics.TYPE_INT_8888_ARGB && format != DirectGraphics.TYPE_INT_888_RGB) {
      throw new IllegalArgumentException("drawPixels: "
              + "specified int-based pixel format is not currently supported: " + format);
    }
    // 888 RGB pixels carry no alpha, so they are drawn opaque.
    transparency = transparency && format == DirectGraphics.TYPE_INT_8888_ARGB;
    // Unmanipulated pixels go straight to drawRGB.
    if (manipulation == 0) {
      g.drawRGB(pixels, offset, scanlength, x, y, width, height, transparency);
    }
    else {
      // Packs the width x height region, whose rows lie scanlength apart from offset, into a
      // gapless array for createRGBImage. Anchor 0 puts the image's top-left at x, y.
      int[] tmp = new int[width * height];
      int p = 0;
      
      // Copy to the temporary array, always starting at 0,0
      for (int j = 0; j < height; ++j) {
        for (int i = 0; i < width; ++i) {
          tmp[p++] = pixels[offset + j * scanlength + i];
        }
      }

      drawImage(Image.createRGBImage(tmp, width, height, transparency), x, y, 0, manipulation);
    }
  }

  /**
   * Draw a set of pixels represented by the <i>short</i> array <code>pixels</code>
   * that has a particular <em>pixel format</em>.
   * <p>
   * The pixels are expanded to 32-bit ARGB values and passed on to the <i>int</i>
   * version of this method. For the 444 RGB format the pixels are made fully opaque.
   **/
  public void
    drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format) {
    if (format != DirectGraphics.TYPE_USHORT_4444_ARGB &&
          format != DirectGraphics.TYPE_USHORT_444_RGB)
    {
      throw new IllegalArgumentException("getPixels: specified short-based pixel format is not currently supported: "
              + format);
    }

    // The whole array is expanded, not just the region, so offset and scanlength index the same
    // pixels in tmp.
    int n = pixels.length;
    int[] tmp = new int[n];
    int alpha, red, green, blue;
    
    for (int i = 0; i < n; ++i) {
      // Each 4-bit component is multiplied by 0x11, so 0xF becomes 0xFF. Example: 0xF80C
      // gives alpha 0xFF, red 0x88, green 0x00 and blue 0xCC.
      alpha = (((pixels[i]) & 0xF000) >> 12) * 0x11;
      red =   (((pixels[i]) & 0x0F00) >> 8) * 0x11;
      green = (((pixels[i]) & 0x00F0) >> 4) * 0x11;
      blue =  (((pixels[i]) & 0x000F)) * 0x11;

      alpha <<= 24;
      red <<= 16;
      green <<= 8;
      // For 444 RGB the OR with 0xFF000000 forces full opacity whatever the top four bits hold.
      tmp[i] = (format == DirectGraphics.TYPE_USHORT_4444_ARGB ? 0 : 0xFF000000) | alpha | red | green | blue;
    }
    
    // Call drawPixels with the intermediate 32-bit results.
    drawPixels(tmp, transparency, offset, scanlength, x, y, width, height, manipulation, DirectGraphics.TYPE_INT_8888_ARGB);
  }

  /**
   * Draw the outline of a polygon in the given ARGB color, using
   * <code>nPoints</code> points starting at the given offsets of the
   * coordinate arrays.
   **/
  public void
    drawPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor) {

    // This Graphics method won't do what we need if xOffset
    // is anything other than zero.
    
    int[] xp = null;
    int[] yp = null;
    // Only a positive offset is copied (nPoints entries). A zero or negative offset passes the
    // array unchanged.
    if (xOffset > 0) {
      xp = new int[nPoints];
      for (int i = 0; i < nPoints; ++i) {
        xp[i] = xPoints[i+xOffset];
      }
    }
    else xp = xPoints;
    if (yOffset > 0) {
      yp = new int[nPoints];
      for (int i = 0; i < nPoints; ++i) {
        yp[i] = yPoints[i+yOffset];
      }
    }
    else yp = yPoints;
    
    
    // The caller's color is saved because setColor changes the shared Graphics state.
    int currentColor = g._g2d.getColor().getRGB();
    g.setColor(argbColor);
    g._g2d.drawPolygon(xp, yp, nPoints);
    g.setColor(currentColor);
  }

  /**
   * Draws the outline of a triangle with the vertices (x1, y1), (x2, y2)
   * and (x3, y3) in the given ARGB color.
   **/
  public void
    drawTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor) {
    // The per-instance triangle arrays are reused, so one instance must not draw from two threads
    // at once.
    triangle_x[0] = x1;
    triangle_x[1] = x2;
    triangle_x[2] = x3;
    triangle_y[0] = y1;
    triangle_y[1] = y2;
    triangle_y[2] = y3;
    
    int currentColor = g._g2d.getColor().getRGB();
    g.setColor(argbColor);
    g._g2d.drawPolygon(triangle_x, triangle_y, 3);
    g.setColor(currentColor);
  }
  
  private int[] triangle_x = new int[3];
  private int[] triangle_y = new int[3];
  
  /**
   * Fills a polygon in the given ARGB color, using <code>nPoints</code>
   * points starting at the given offsets of the coordinate arrays.
   **/
  public void
    fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor) {

    // This Graphics method won't do what we need if xOffset
    // is anything other than zero.
    
    int[] xp = null;
    int[] yp = null;
    if (xOffset > 0) {
      xp = new int[nPoints];
      for (int i = 0; i < nPoints; ++i) {
        xp[i] = xPoints[i+xOffset];
      }
    }
    else {
      xp = xPoints;
    }
    if (yOffset > 0) {
      yp = new int[nPoints];
      for (int i = 0; i < nPoints; ++i) {
        yp[i] = yPoints[i+yOffset];
      }
    }
    else {
      yp = yPoints;
    }

    int currentColor = g._g2d.getColor().getRGB();
    g.setColor(argbColor);
    g._g2d.fillPolygon(xp, yp, nPoints);
    g.setColor(currentColor);
  }

  /**
   * Fills a triangle with the vertices (x1, y1), (x2, y2) and (x3, y3)
   * in the given ARGB color.
   **/
  public void
    fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor) {
    triangle_x[0] = x1;
    triangle_x[1] = x2;
    triangle_x[2] = x3;
    triangle_y[0] = y1;
    triangle_y[1] = y2;
    triangle_y[2] = y3;

    int currentColor = g._g2d.getColor().getRGB();
    g.setColor(argbColor);
    g._g2d.fillPolygon(triangle_x, triangle_y, 3);
    g.setColor(currentColor);
  }
  
  /** Returns alpha component of the current ARGB color. **/
  public int
    getAlphaComponent() {
    return g._g2d.getColor().getAlpha();
  }
  
  /** Returns the native pixel format of this implementation. **/
  public int
    getNativePixelFormat() {
    // Our implementation is based on 32-bit ARGB 8888.
    return DirectGraphics.TYPE_INT_8888_ARGB;
  }

  /**
   * Copy pixel data into the <i>byte</i> array <code>pixels</code>.
   * <p>
   * This version of getPixels is not currently supported by this implementation, and
   * calling it results in an exception.
   **/
  public void
    getPixels(byte[] pixels, byte[] transparencyMask, int offset, int scanlength, int x, int y, int width, int height, int format) {
    throw new IllegalArgumentException("getPixels: "
            + "Byte-based pixel format is not currently supported");
  }

  /**
   * Copy pixel data from the back buffer into the <i>int</i> array
   * <code>pixels</code> in the format
   * {@link DirectGraphics#TYPE_INT_8888_ARGB TYPE_INT_8888_ARGB}.
   * <p>
   * Any other format raises an exception.
   **/
  public void
    getPixels(int[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format) {
    if (format != DirectGraphics.TYPE_INT_8888_ARGB) {
      throw new IllegalArgumentException("getPixels: "
              + "specified int-based pixel format is not currently supported: "
              + format);
    }

    // Read from the back buffer, falling back to the MIDlet's image buffer.
    java.awt.Image img = g._getBackBuffer();
    
    // Without a back buffer, the MIDlet delegate's image buffer is read instead.
    if (img == null) {
      System.err.println("DirectGraphicsImpl.getPixels: error: back buffer was null");
      img = MIDlet._delegate.getImageBuffer();
    }
    // getSnapshot yields a BufferedImage, which the cast below requires.
    if (img instanceof VolatileImage) {
      img = ((VolatileImage)img).getSnapshot();
    }
    BufferedImage bimg = (BufferedImage)img;

    // If the display is scaled, scale the image back to its unscaled size.
     
    double scale = g._getScale();
    // The image is redrawn at unscaled size, so x, y, width and height are in MIDlet coordinates.
    // For example, scale 2.0 turns a 480x640 buffer into 240x320.
    if (scale != 1.0)
    {
      int pw = bimg.getWidth();
      int ph = bimg.getHeight();
      pw = (int)(pw / scale);
      ph = (int)(ph / scale);
      
      BufferedImage bimg2 = bimg;
      bimg = new BufferedImage(pw, ph, BufferedImage.TYPE_INT_ARGB);
      // A false result is only logged, and the pixels are read anyway.
      if (!bimg.getGraphics().drawImage(bimg2, 0, 0, bimg.getWidth(), bimg.getHeight(), null))
      {
        System.err.println("DirectGraphicsImpl: error: image did not complete scaling");
      }
    }

    bimg.getRGB(x, y, width, height, pixels, offset, scanlength);
  }

  /**
   * Copy pixel data from the back buffer into the <i>short</i>
   * array <code>pixels</code> in the 4444 ARGB or 444 RGB format.
   * <p>
   * The pixels are read as 32-bit ARGB values and reduced to four bits per
   * component; for the 444 RGB format the alpha bits are cleared.
   * Any other format raises an exception.
   **/
  public void
    getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format) {
    if (format != DirectGraphics.TYPE_USHORT_4444_ARGB &&
          format != DirectGraphics.TYPE_USHORT_444_RGB)
    {
      throw new IllegalArgumentException("getPixels: "
              + "specified short-based pixel format is not currently supported: "
              + format);
    }
    // Once again, we upscale to the 32bit stuff
    int n = pixels.length;
    // tmp matches pixels in length, so offset and scanlength index the same positions.
    int[] tmp = new int[n];
    
    // Call the int version
    getPixels(tmp, offset, scanlength, x, y, width, height, DirectGraphics.TYPE_INT_8888_ARGB);
    
    // Downscale this, transfer the results into our Pixels array, and we're done
    for (int i = 0; i < n; ++i) {
      int alpha = tmp[i] >> 24;
      int red = tmp[i] >> 16;
      int green = tmp[i] >> 8;
      int blue = tmp[i];
      
      // Only the top four bits of each byte are kept: 0xF0 and 0xFF both become 0xF, so a round
      // trip through the short drawPixels returns 0xFF.
      alpha = (alpha & 0xFF) / 0x10;
      red = (red & 0xFF) / 0x10;
      green = (green & 0xFF) / 0x10;
      blue = (blue & 0xFF) / 0x10;
      
      pixels[i] = (short)((alpha << 12) | (red << 8) | (green << 4) | (blue));
      
      if (format == DirectGraphics.TYPE_USHORT_444_RGB) {
        // Leave off the top four bits (alpha).
        pixels[i] &= 0xFFF;
      }
    }
  }

  /**
   * Define the color used by the current <code>Graphics</code> context to draw shapes. 
   **/
  public void
    setARGBColor(int clr) {
    g.setColor(clr);
  }
}
