/*
 * Paints an image as the panel's background, either tiled from the top-left corner or drawn once
 * centred, and sizes the panel to that image. setImagePath loads the icon from a classpath
 * resource or a URL, paintComponent reads the icon and the tiled flag on every repaint, and
 * refetch reloads the last path that loaded.
 */
package com.renverel.adapter;

import com.sixlegs.image.png.PngImage;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JPanel;

public class ImagePanel extends JPanel {

    String imagePath;
    protected ImageIcon icon;

    boolean tiled;

    public ImagePanel() {
        imagePath = null;
        icon = null;
        setOpaque(false);
        tiled = true;
    }

    public ImagePanel( String imageUrl ) {
        tiled = true;
        setImagePath( imageUrl );
    }

    public ImagePanel( Image image ) {
        tiled = true;
        icon = new ImageIcon( image );
    }

    public String getImagePath() {
        return imagePath;
    }
    
    public ImageIcon getImageIcon() {
        return icon;
    }

    public boolean isTiled() {
        return tiled;
    }

    public void setTiled(boolean tiled ) {
        this.tiled = tiled;
    }

    /**
     * Null paths are ignored and keep the current image; icon and imagePath change only after a
     * load succeeds, so any failure, which is only logged, leaves both as they were.
     */
    public void setImagePath( String imageUrl ) {
        if ( imageUrl == null) {
            return;
        }
        try {
            
            URL url = null;
            // Paths not starting with http, in any case, are first looked up on the classpath;
            // getResource gives null when absent, and the text is then parsed as a URL.
            if ( ! imageUrl.toLowerCase().startsWith("http") ) {
                try {
                    url = this.getClass().getResource(imageUrl);
                } catch ( Exception ignore ) {
                    url = null;
                }
            }
            if ( url == null ) {
                url = new URL(imageUrl);
            }
            
            Image image = null;
            // The check is case-sensitive, so only names ending in lowercase png go through the
            // PngImage decoder; everything else goes through ImageIO.
            if ( imageUrl.endsWith("png") ) {
                image = Toolkit.getDefaultToolkit().createImage(
                new PngImage(url.openStream() ));
            } else {
                image = ImageIO.read( url );
            }
            icon = new ImageIcon( image );
            this.imagePath = imageUrl; 
            this.repaint();
        } catch ( Throwable ex) {
            System.err.println("Error: ImagePanel.setImagePath(): " + ex.getMessage() );
            ex.printStackTrace();
        }
    }

    public void refetch() {
        setImagePath( imagePath );
    }

    public void setImage( Image image ) {
        icon = new ImageIcon( image );
        this.repaint();
    }

    public void paintComponent(Graphics g) {
        if ((icon == null || icon.getImage() == null)) {
            super.paintComponent(g);
            return;
        }

        Image img = icon.getImage();
        int iw = icon.getIconWidth();
        int ih = icon.getIconHeight();

        //not loaded
        if (iw <= 0 || ih <= 0) {
            // Returns before super.paintComponent, so not even the background is painted until the
            // icon has a size.
            return;
        }

        super.paintComponent(g);

        // A background colour is passed to drawImage only for an opaque panel, where it fills the
        // image's transparent pixels.
        Color bg = isOpaque() ? getBackground() : null;

        int maxw = getWidth();
        int maxh = getHeight();

        if (tiled) {
            // For a 100x50 panel and a 30x20 image this draws at x 0, 30, 60, 90 and y 0, 20, 40:
            // twelve copies, the right and bottom ones clipped.
            for (int x = 0; x < maxw; x += iw) {
                for (int y = 0; y < maxh; y += ih) {
                    drawOurImage(g, img, x, y, iw, ih, bg);
                }
            }
        } else {
            int x = 0;
            int y = 0;

            // Centred only along an axis where the image is smaller; a 120 wide image in a 200
            // wide panel starts at x 40, a wider one at 0.
            if (iw < maxw) {
                x = (maxw - iw) / 2;
            }

            if (ih < maxh) {
                y = (maxh - ih) / 2;
            }

            drawOurImage(g, img, x, y, iw, ih, bg);
        }
    }

    /**
     * Subclasses can override this to change how each copy is drawn.
     */
    protected void drawOurImage( Graphics g, Image img, int x, int y, int w, int h, Color bg ) {
        g.drawImage( img, x, y, w, h, bg, this);
    }

    /**
     * Preferred and minimum size both equal the image size once an icon is set.
     */
    public Dimension getPreferredSize() {
        return this.getMinimumSize();
    }

    public Dimension getMinimumSize() {
        if (icon == null) {
            return super.getMinimumSize();
        } else {
            return new Dimension( icon.getIconWidth(), icon.getIconHeight() );
        }
    }

    /**
     * Demo that shows one untiled, centred image in a packed frame.
     */
    public static void main(String[] args) {
        try {
            JFrame frame = new JFrame();
            frame.setTitle("Sample Game Center");
            frame.setIconImage( ImageIO.read( new URL( "file:///c:/mpp/SampleSkin/images/sampleicon-small.png" )));
            frame.getContentPane().setLayout( new BorderLayout() );
            ImagePanel panel = new ImagePanel("file:///c:/mpp/SampleSkin/images/sample-catalog.png");
            panel.setTiled( false );
            frame.getContentPane().add( panel, BorderLayout.CENTER );
            frame.pack();
            frame.setVisible( true );
        } catch ( Exception fail) {
            fail.printStackTrace();
        }
    }
}
