package com.renverel.adapter.skin;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.Iterator;
import java.util.List;

/**
 * What a skin paints over a button or link while it is hovered (SkinController.HOVER_COLOR) or
 * clicked (SkinController.CLICK_COLOR): the control's pixels tinted with that translucent
 * colour, or for a hovered hyperlink an underline. The images are made on first use. An
 * instance without points (a dynamic image with a link) paints nothing.
 */
public class OverlayImages {

    /** The colour of a hovered link's underline. */
    private static final int LINK_COLOR = 0xFF0000EE;

    /** The control's pixels in skin image coordinates. */
    private List points;
    
    /** Replacement tints for hover and click, -1 for the default. */
    private int hoverRGB;
    private int clickRGB;
    
    private boolean hyperlink;
    private Rectangle bounds;
    private BufferedImage hoverImage;
    private BufferedImage clickImage;

    public OverlayImages() {
        this(null, null, -1, -1);
    }

    public OverlayImages(Color color, List points) {
        this(color, points, -1, -1);
    }

    /**
     * @param color the control's colour in the control image
     * @param points the control's pixels, as Points
     * @param hoverRGB the hover tint, as RGB (the default alpha is kept) or ARGB; -1 for the default
     * @param clickRGB the click tint likewise
     */
    public OverlayImages(Color color, List points, int hoverRGB, int clickRGB) {
        this.points = points;
        this.hoverRGB = hoverRGB;
        this.clickRGB = clickRGB;
    }

    public void setHyperlink(boolean hyperlink) {
        this.hyperlink = hyperlink;
        // The cached images depend on the hyperlink flag, so they are rebuilt on the next
        // getImage.
        hoverImage = null;
        clickImage = null;
    }

    /**
     * Returns the control's bounding box in skin image coordinates, or null without points.
     */
    public Rectangle getBounds() {
        // Computed once and cached, so the points must not change afterwards. Example: points
        // (3,4) and (5,4) give x 3, y 4, width 3, height 1.
        if (bounds == null && points != null && !points.isEmpty()) {
            bounds = new Rectangle(((Point)points.get(0)).x, ((Point)points.get(0)).y, 1, 1);
            for (Iterator i = points.iterator(); i.hasNext();) {
                Point point = (Point)i.next();
                bounds.add(new Rectangle(point.x, point.y, 1, 1));
            }
        }
        return bounds;
    }

    /**
     * Returns the image to paint at the bounds' location for the overlay type, HOVER_COLOR or
     * CLICK_COLOR, or null when there is nothing to paint.
     */
    public BufferedImage getImage(int type) {
        if (getBounds() == null) {
            return null;
        }
        // Any type other than CLICK_COLOR gets the hover image.
        if (type == SkinController.CLICK_COLOR) {
            if (clickImage == null) {
                clickImage = createImage(tint(SkinController.CLICK_COLOR, clickRGB), false);
            }
            return clickImage;
        }
        if (hoverImage == null) {
            // A hovered hyperlink always gets the LINK_COLOR underline, whatever hoverRGB is.
            hoverImage = createImage(hyperlink ? LINK_COLOR : tint(SkinController.HOVER_COLOR, hoverRGB), hyperlink);
        }
        return hoverImage;
    }

    /**
     * The replacement colour with the default's alpha unless it has an alpha of its own.
     */
    private static int tint(int defaultARGB, int rgb) {
        if (rgb == -1) {
            return defaultARGB;
        }
        // Example: rgb 0x00FF0000 takes the default's alpha, while 0x40FF0000 keeps its own 0x40.
        // An alpha of 0 cannot be given, and opaque white (0xFFFFFFFF) equals -1, which means the
        // default.
        return (rgb & 0xFF000000) != 0 ? rgb : (defaultARGB & 0xFF000000) | rgb;
    }

    private BufferedImage createImage(int argb, boolean underline) {
        // bounds was set by getBounds, which getImage checks first. Pixels left unset stay fully
        // transparent.
        BufferedImage image = new BufferedImage(bounds.width, bounds.height, BufferedImage.TYPE_INT_ARGB);
        if (underline) {
            // A line along the bottom of the link.
            for (int x = 0; x < bounds.width; x++) {
                // The underline is one pixel high, on the bottom row of the bounds.
                image.setRGB(x, bounds.height - 1, argb);
            }
            return image;
        }
        for (Iterator i = points.iterator(); i.hasNext();) {
            Point point = (Point)i.next();
            image.setRGB(point.x - bounds.x, point.y - bounds.y, argb);
        }
        return image;
    }
}
