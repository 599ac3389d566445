package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils
{
   /**
    * Each call wraps g in a new instance, so the triangle buffers are never shared between
    * callers.
    */
   public static DirectGraphics
    getDirectGraphics(Graphics g) {
    return new DirectGraphicsImpl(g);
  }
  
  public static Image
    createImage(byte[] imageData, int imageOffset, int imageLength) {

    // We'll use the regular method here.
    return Image.createImage(imageData, imageOffset, imageLength);
  }
  
  public static Image
    createImage(int width, int height, int argbColor) {
    // Fill the pixel data with the color and create a mutable image from it
    int[] pixels = new int[width * height];
    // Every one of the width*height pixels, alpha included, gets argbColor.
    for (int i = 0, n = pixels.length; i < n; ++i) {
      pixels[i] = argbColor;
    }
    
    return Image._createMutableRGBImage(pixels, width, height, true);
  }
}
