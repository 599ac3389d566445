package com.renverel.adapter;

/**
 * Opens URLs in the desktop's browser.
 */
public class BrowserLauncher {

    public static void openURL(String url) throws Exception {
        // GAP: filled by the Start issue
    }
}
