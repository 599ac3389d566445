package com.renverel.adapter.skin;

import java.awt.Image;
import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

import javax.imageio.ImageIO;

import com.renverel.adapter.Controller;

/**
 * Finds a skin's properties and images. A skin's files are looked up the way SkinController
 * finds its skin.properties: on the class path as /&lt;skin&gt;/skin/&lt;file&gt;, else as the file
 * &lt;skin&gt;/&lt;file&gt; relative to the working directory (an absolute skin path works too).
 */
public class SkinResources {

    /** The skin's settings. */
    public static final String SKIN_PROPERTIES = "skin.properties";
    /** The image the user sees. */
    public static final String DISPLAY_IMAGE = "display.png";
    /** The image of the same size painted with SkinController's colour codes. */
    public static final String CONTROL_IMAGE = "control.png";

    /**
     * Returns the URL of a file of the skin, or null when the skin has no such file.
     */
    public static URL getResource(String skin, String name) {
        if (skin == null || name == null) {
            return null;
        }
        // The class path comes first. A file on disk with the same path is used only when the
        // class path has none.
        URL url = SkinResources.class.getResource("/" + skin + "/skin/" + name);
        // A relative skin path resolves against the working directory. An absolute one is used as
        // it is.
        File file = new File(skin, name);
        if (url == null && file.isFile()) {
            try {
                url = file.toURI().toURL();
            } catch (MalformedURLException e) {
                return null;
            }
        }
        return url;
    }

    /**
     * Returns the skin's skin.properties as they are written; empty when the skin has none.
     */
    public static Properties getSkinProperties(String skin) {
        Properties properties = new Properties();
        URL url = getResource(skin, SKIN_PROPERTIES);
        if (url != null) {
            try {
                InputStream in = url.openStream();
                properties.load(in);
                in.close();
            } catch (Exception e) {
                System.err.println("ERROR: Error reading skin properties file: " + url + ": " + e);
            }
        }
        // Never returns null. A missing or unreadable file gives empty properties.
        return properties;
    }

    /**
     * Returns the skin's display image, or null when the skin has none. Quiet, so it can tell
     * whether a skin exists.
     */
    public static Image getDisplaySkinImage(Controller controller, String skin) {
        // required is false, so a missing display image is not reported as an error.
        return getImage(controller, skin, DISPLAY_IMAGE, false);
    }

    /**
     * Returns an image of the skin, fully loaded, or null when it is missing or unreadable. A
     * missing required image is reported on stderr.
     * 
     * @param name the file name in the skin
     * @param required whether a missing image is an error
     */
    public static Image getImage(Controller controller, String skin, String name, boolean required) {
        URL url = getResource(skin, name);
        Image image = null;
        try {
            if (url != null) {
                // ImageIO returns null when no reader knows the format, and that is treated like a
                // missing file.
                image = ImageIO.read(url);
            }
        } catch (Exception e) {
            System.err.println("ERROR: Error reading skin image " + url + ": " + e);
        }
        // A required image that fails to read gets both this message and the read error.
        if (image == null && required) {
            System.err.println("ERROR: The skin " + skin + " has no image " + name);
        }
        return image;
    }
}
