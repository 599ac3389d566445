package com.renverel.adapter.skin;

import java.awt.Image;
import java.util.Properties;

import com.renverel.adapter.Controller;

/**
 * Finds a skin's properties and images.
 */
public class SkinResources {

    // GAP: filled by the Skins issue
    public static Properties getSkinProperties(String skin) {
        return new Properties();
    }

    public static Image getDisplaySkinImage(Controller controller, String skin) {
        return null;
    }

    public static Image getImage(Controller controller, String skin, String name, boolean required) {
        return null;
    }
}
