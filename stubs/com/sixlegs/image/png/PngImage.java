package com.sixlegs.image.png;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.imageio.ImageIO;

/**
 * Stand-in for the PNG decoder library the player was written against, which no registry serves.
 * It decodes the whole PNG with javax.imageio when constructed and hands the ARGB pixels on to its
 * image consumers.
 */
public class PngImage implements ImageProducer {

    private BufferedImage image;
    private IOException error;
    private Vector consumers = new Vector();

    public PngImage(InputStream in) {
        try {
            if (!in.markSupported()) in = new BufferedInputStream(in);
            byte[] signature = new byte[8];
            in.mark(8);
            if (in.read(signature) != 8 || signature[1] != 'P' || signature[2] != 'N' || signature[3] != 'G') {
                throw new IOException("not a PNG");
            }
            in.reset();
            image = ImageIO.read(in);
            if (image == null) throw new IOException("PNG could not be decoded");
        } catch (IOException e) {
            error = e;
        }
    }

    public int getWidth() throws IOException {
        if (error != null) throw error;
        return image.getWidth();
    }

    public boolean hasErrors() {
        return error != null;
    }

    public synchronized void addConsumer(ImageConsumer ic) {
        if (!consumers.contains(ic)) consumers.addElement(ic);
    }

    public synchronized boolean isConsumer(ImageConsumer ic) {
        return consumers.contains(ic);
    }

    public synchronized void removeConsumer(ImageConsumer ic) {
        consumers.removeElement(ic);
    }

    public void startProduction(ImageConsumer ic) {
        addConsumer(ic);
        produce(ic);
    }

    public void requestTopDownLeftRightResend(ImageConsumer ic) {
        produce(ic);
    }

    private void produce(ImageConsumer ic) {
        if (image == null) {
            ic.imageComplete(ImageConsumer.IMAGEERROR);
        } else {
            int w = image.getWidth();
            int h = image.getHeight();
            int[] pixels = image.getRGB(0, 0, w, h, null, 0, w);
            ic.setDimensions(w, h);
            ic.setColorModel(ColorModel.getRGBdefault());
            ic.setHints(ImageConsumer.TOPDOWNLEFTRIGHT | ImageConsumer.COMPLETESCANLINES
                        | ImageConsumer.SINGLEPASS | ImageConsumer.SINGLEFRAME);
            ic.setPixels(0, 0, w, h, ColorModel.getRGBdefault(), pixels, 0, w);
            ic.imageComplete(ImageConsumer.STATICIMAGEDONE);
        }
        removeConsumer(ic);
    }
}
