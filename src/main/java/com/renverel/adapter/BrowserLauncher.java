package com.renverel.adapter;

import java.awt.Desktop;
import java.net.URI;

/**
 * Opens URLs in the desktop's browser.
 */
public class BrowserLauncher {

    /**
     * Where the desktop has no browser, says so on stderr.
     */
    public static void openURL(String url) throws Exception {
        // A desktop may exist and still lack BROWSE, and browse then throws, so both are checked.
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            // A malformed url throws URISyntaxException to the caller.
            Desktop.getDesktop().browse(new URI(url));
        } else {
            System.err.println("No browser to open " + url);
        }
    }
}
