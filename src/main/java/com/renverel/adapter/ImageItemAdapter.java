/*
 * Shows an ImageItem's image as the icon of a borderless, unfilled, non-focusable JButton in a
 * FlowLayout, rebuilding the icon on each didChange and enlarging it by the controller's UI scale.
 */
package com.renverel.adapter;

import java.awt.FlowLayout;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.swing.ImageIcon;
import javax.swing.JButton;

public class ImageItemAdapter extends ItemAdapter {

    ImageItem target;
    JButton component;

    public ImageItemAdapter(Controller controller, ImageItem target) {
        super(controller);
        this.target = target;

        this.component = new JButton();
        component.setBorderPainted( false );
        component.setContentAreaFilled( false );
        component.setFocusable( false );

        didChange();

        this.setLayout(new FlowLayout());
        this.add(this.component);
    }

    public void didChange() {
        double scale = controller.getUIItemScale();

        Image image = target.getImage();
        if (image != null) {
            java.awt.Image awtImage = image._getAWTImage();
            // Only upscales: a scale of 1.5 turns a 40x20 image into 60x30, while any scale at or
            // below 1 keeps the original size.
            if ( scale > 1d ) {
                // Zero is the default scaling hint, used when antialiasing is off.
                int hints = 0;
                if ( controller.isAntialiasing() ) {
                    hints = java.awt.Image.SCALE_SMOOTH;
                }
                awtImage = awtImage.getScaledInstance(
                        (int) (awtImage.getWidth(null) * scale), 
                        (int) (awtImage.getHeight(null) * scale), 
                        hints);
            }
            component.setVisible(true);
            component.setIcon(new ImageIcon(awtImage));
        } else {
            component.setVisible(false);
            component.setIcon(null);
        }
    }
}
