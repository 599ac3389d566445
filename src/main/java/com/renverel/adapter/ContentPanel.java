package com.renverel.adapter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JPanel;

/**
 * Holds the adapter of the current Displayable, at the MIDlet screen's size in device pixels.
 * With a transparent background it paints nothing behind the adapter, so a skin shows through.
 */
public class ContentPanel extends JPanel {

    private boolean useTransparencyForBackground;

    public ContentPanel() {
        super(new BorderLayout());
        setBackground(Color.white);
    }

    public void setPreferredSize(int width, int height) {
        Dimension size = new Dimension(width, height);
        setPreferredSize(size);
        // The minimum is set too, so the layout never shrinks the MIDlet screen.
        setMinimumSize(size);
    }

    public void setUseTransparencyForBackground(Boolean useTransparency) {
        // A null argument throws NullPointerException.
        useTransparencyForBackground = useTransparency.booleanValue();
        // Not opaque, so Swing paints the parent, the skin, behind it. Skipping the background
        // paint alone would leave stale pixels.
        setOpaque(!useTransparencyForBackground);
    }

    protected void paintComponent(Graphics g) {
        if (!useTransparencyForBackground) super.paintComponent(g);
    }
}
