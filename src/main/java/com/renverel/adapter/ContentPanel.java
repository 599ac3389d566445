package com.renverel.adapter;

import javax.swing.JPanel;

/**
 * Holds the adapter of the current Displayable, at the MIDlet screen's size.
 */
public class ContentPanel extends JPanel {

    // GAP: filled by the Start issue
    public ContentPanel() {
    }

    public void setPreferredSize(int width, int height) {
    }

    public void setUseTransparencyForBackground(Boolean useTransparency) {
    }
}
