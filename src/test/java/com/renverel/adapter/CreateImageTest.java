/*
 * Encodes a small RGB image to GIF with ImageIO, copies the bytes into an array three bytes in,
 * and checks that Controller.createImage decodes just that range by reading back the width of 9.
 */
package com.renverel.adapter;

import static org.junit.Assert.assertEquals;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;

public class CreateImageTest {

    static byte[] encode(String format, int width, int height) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        image.setRGB(1, 1, 0xff0000);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, format, out);
        return out.toByteArray();
    }

    static Image decode(byte[] data) {
        // The three leading zero bytes make the offset matter, because decoding from 0 would start
        // before the image data.
        byte[] padded = new byte[data.length + 3];
        System.arraycopy(data, 0, padded, 3, data.length);
        return new Controller().createImage(padded, 3, data.length);
    }

    @Test
    public void decodesAGifFromTheGivenRange() throws Exception {
        assertEquals(9, decode(encode("gif", 9, 4)).getWidth(null));
    }
}
