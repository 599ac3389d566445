/*
 * Lists every service the javax.microedition classes take from the host, reached through the
 * static MIDlet._delegate: lifecycle, resources, screen image and drawing, images, display, fonts,
 * device effects and media.
 */
package javax.microedition.midlet;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Adapter;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.TimeBase;
import javax.microedition.media.protocol.DataSource;

/**
 * The player side of the MIDP implementation: what the javax.microedition classes ask of the
 * environment they run in.
 */
public interface Delegate {

    String getAppProperty(String name);

    Class getMIDletClass();

    void notifyDestroyed();

    void notifyPaused();

    void resumeRequest();

    /**
     * MIDlet.platformRequest catches any exception from here, prints it and returns false.
     */
    boolean platformRequest(String url) throws Exception;

    InputStream getResourceAsStream(String name);

    /**
     * GameCanvas sizes its off-screen buffer to this image's width and height on each _getBuffer
     * call.
     */
    Image getImageBuffer();

    /**
     * GameCanvas passes each new Graphics2D of its buffer through here before wrapping it in an
     * lcdui Graphics.
     */
    Graphics2D configureGraphics(Graphics2D g);

    int getWidth();

    int getHeight();

    BufferedImage createImage(int[] rgbData, int offset, int scanlength, int width, int height, boolean processAlpha);

    Image createImage(int width, int height);

    Image createImage(byte[] imageData, int imageOffset, int imageLength);

    int numColors();

    void callSerially(Runnable runnable);

    Displayable getCurrent();

    void setCurrent(Displayable displayable);

    void setCurrent(Alert alert, Displayable nextDisplayable);

    Adapter createAdapter(Object thing);

    /**
     * Ticker.setString calls this after each text change.
     */
    void updateUI();

    void serviceRepaints();

    String getKeyName(int keyCode);

    Font getDefaultFont();

    Font getSystemFont();

    Font getMonospacedFont();

    Font getProportionalFont();

    Font getLargerFont(Font font);

    Font getSmallerFont(Font font);

    Font getBoldFont(Font font);

    Font getItalicFont(Font font);

    Font getBoldItalicFont(Font font);

    boolean flashBacklight(int duration);

    boolean vibrate(int duration);

    int getBestImageWidth(int imageType);

    int getBestImageHeight(int imageType);

    String[] getSupportedContentTypes(String protocol);

    String[] getSupportedProtocols(String contentType);

    /**
     * Manager calls this only after checking note is 0 to 127 and duration positive.
     */
    void playTone(int note, int duration, int volume) throws MediaException;

    /**
     * A null return means the media can not be played; Manager turns it into a MediaException.
     */
    Player createPlayer(String locator) throws IOException, MediaException;

    Player createPlayer(InputStream stream, String type) throws IOException, MediaException;

    Player createPlayer(DataSource source) throws IOException, MediaException;

    TimeBase getSystemTimeBase();
}
