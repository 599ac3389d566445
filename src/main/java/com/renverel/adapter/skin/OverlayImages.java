package com.renverel.adapter.skin;

import java.awt.Color;
import java.util.List;

/**
 * The images a skin paints over a button or link when it is hovered or clicked.
 */
public class OverlayImages {

    // GAP: filled by the Skins issue
    public OverlayImages() {
    }

    public OverlayImages(Color color, List images) {
    }

    public OverlayImages(Color color, List images, int x, int y) {
    }

    public void setHyperlink(boolean hyperlink) {
    }
}
