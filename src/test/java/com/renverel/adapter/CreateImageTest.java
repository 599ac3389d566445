package com.renverel.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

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
        byte[] padded = new byte[data.length + 3];
        System.arraycopy(data, 0, padded, 3, data.length);
        return new Controller().createImage(padded, 3, data.length);
    }

    @Test
    public void decodesPngGifAndBmpFromTheGivenRange() throws Exception {
        // ImageIcon waits for the asynchronous toolkit image of a PNG
        ImageIcon png = new ImageIcon(decode(encode("png", 7, 5)));
        assertEquals(7, png.getIconWidth());
        assertEquals(5, png.getIconHeight());
        assertEquals(9, decode(encode("gif", 9, 4)).getWidth(null));
        assertEquals(3, decode(encode("bmp", 6, 3)).getHeight(null));
    }

    @Test
    public void bytesThatAreNoImageGiveNull() {
        assertNull(decode("no image at all".getBytes()));
    }
}
