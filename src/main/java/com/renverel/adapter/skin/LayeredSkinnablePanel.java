package com.renverel.adapter.skin;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;

import com.renverel.adapter.Controller;

/**
 * A skin made of layers: the backdrop image named by the skin property MPP-Skin-Layer-Backdrop
 * fills the panel, and the player's display and control images lie over it, at the offset
 * given by MPP-Skin-Layer-Root ("x,y") or else centred.
 */
public class LayeredSkinnablePanel extends SkinnablePanel {

    private Image backdrop;
    
    /** The player layer's offset, null to centre it. */
    private Point root;

    public LayeredSkinnablePanel(Controller controller, String skin) {
        super(controller, skin);
        // Not opaque, so JPanel does not fill its background over the backdrop painted in
        // paintComponent.
        setOpaque(false);
        // Runs after the super constructor has loaded the skin and made its SkinController. Until
        // then root is null and the player layer is centred.
        updateBackdrop();
    }

    /**
     * Reloads the backdrop; a MIDlet's own MPP-Skin-Layer-Backdrop wins over the skin's.
     */
    public void updateBackdrop() {
        SkinController skinController = getSkinController();
        // The MIDlet's skin properties are checked before the skin's own.
        String name = skinController.getMidletSkinProperties().getProperty(SkinController.MPP_SKIN_LAYER_BACKDROP);
        if (name == null) {
            name = skinController.getSkinProperties().getProperty(SkinController.MPP_SKIN_LAYER_BACKDROP);
        }
        backdrop = name == null ? null : SkinResources.getImage(controller, getResourceName(), name, true);
        root = null;
        // The offset is read only from the skin's properties, never from the MIDlet's.
        String offset = skinController.getSkinProperties().getProperty(SkinController.MPP_SKIN_LAYER_ROOT);
        if (offset != null) {
            try {
                String[] xy = offset.split(",");
                // Example: "12, 30" gives (12,30). A missing y or a bad number throws a
                // RuntimeException, and root stays null, which centres the layer.
                root = new Point(Integer.parseInt(xy[0].trim()), Integer.parseInt(xy[1].trim()));
            } catch (RuntimeException e) {
                System.err.println("ERROR: The skin property " + SkinController.MPP_SKIN_LAYER_ROOT + " is not x,y: " + offset);
            }
        }
        revalidate();
        repaint();
    }

    protected Point getSkinOrigin() {
        if (root != null) {
            return new Point(root);
        }
        Dimension size = super.getSkinSize();
        // Example: a 400-wide panel and a 240-wide skin give x = 80. A narrower panel gives 0,
        // which keeps the left and top edges in view.
        return new Point(Math.max(0, (getWidth() - size.width) / 2), Math.max(0, (getHeight() - size.height) / 2));
    }

    /**
     * Returns the size of the backdrop, or more when the player layer reaches beyond it.
     */
    public Dimension getSkinSize() {
        Dimension size = super.getSkinSize();
        if (root != null) {
            // Example: a 240x320 layer at (10,20) needs 250x340.
            size.width += root.x;
            size.height += root.y;
        }
        if (backdrop != null) {
            size.width = Math.max(size.width, backdrop.getWidth(null));
            size.height = Math.max(size.height, backdrop.getHeight(null));
        }
        return size;
    }

    protected void paintComponent(Graphics g) {
        if (backdrop != null) {
            // The backdrop is stretched to the panel, not drawn at its own size. The player layer
            // is painted after it, on top.
            g.drawImage(backdrop, 0, 0, getWidth(), getHeight(), this);
        }
        super.paintComponent(g);
    }
}
