/*
 * Shows a MIDP choice group as Swing controls and keeps the two in step in both directions.
 * didChange rebuilds the controls from the group's strings, images, fonts and selection.
 * actionPerformed writes the user's pick back into the group and notifies its listener. The
 * listening flag, which both share, is cleared while either one writes, so the Swing events raised
 * by didChange's own updates do not reach the group. Images and fonts follow the controller's UI
 * item scale.
 */
package com.renverel.adapter;

import java.awt.Component;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Image;
import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.UIManager;

/**
 * Adapter for the {@link javax.microedition.lcdui.ChoiceGroup}: radio buttons for EXCLUSIVE, check
 * boxes for MULTIPLE and a combo box for POPUP.
 */
public class ChoiceGroupAdapter extends ItemAdapter implements ActionListener {

    ChoiceGroup target;
    JPanel container;
    /**
     * Only radio buttons join it, so EXCLUSIVE allows one selection while check boxes stay
     * independent.
     */
    ButtonGroup group = new ButtonGroup();
    /**
     * Kept index-aligned with the group's elements; actionPerformed finds an element by its
     * button's position here.
     */
    List buttons = new ArrayList();
    /**
     * Set only for POPUP, and container only otherwise, so exactly one of the two is non-null.
     */
    JComboBox combo;

    // we don't want to listen for changes in the system initiated by the application
    boolean listening;

    public ChoiceGroupAdapter(Controller controller, ChoiceGroup target) {
        super(controller);
        this.target = target;
        if (target._getChoiceType() == Choice.POPUP) {
            combo = new JComboBox();
            combo.setRenderer(new ElementRenderer());
            combo.addActionListener(this);
            add(combo);
        } else {
            container = new JPanel(new GridLayout(0, 1));
            container.setOpaque(false);
            add(container);
        }
        // Must be set here, because didChange does nothing while the flag holds its default of
        // false.
        listening = true;
        didChange();
    }

    // Existing buttons are reused, so the one the user just clicked keeps the focus.
    public void didChange() {
        if (!listening) {
            return;
        }
        // Cleared because addItem and setSelectedIndex on the combo box fire action events, which
        // would otherwise be taken as the user's picks.
        listening = false;
        int size = target.size();
        if (combo != null) {
            combo.removeAllItems();
            for (int i = 0; i < size; i++) {
                combo.addItem(new Element(target.getString(i), icon(i), font(i)));
            }
            // A group with no selection gives -1, which leaves the combo box with nothing
            // selected.
            combo.setSelectedIndex(target.getSelectedIndex());
        } else {
            // Surplus buttons come off the end: with five buttons and three elements, indices 4
            // and then 3 are removed.
            while (buttons.size() > size) {
                AbstractButton button = (AbstractButton) buttons.remove(buttons.size() - 1);
                group.remove(button);
                container.remove(button);
            }
            while (buttons.size() < size) {
                // Every type other than EXCLUSIVE gets check boxes.
                AbstractButton button = target._getChoiceType() == Choice.EXCLUSIVE ? new JRadioButton() : new JCheckBox();
                button.setOpaque(false);
                button.addActionListener(this);
                if (button instanceof JRadioButton) {
                    group.add(button);
                }
                buttons.add(button);
                container.add(button);
            }
            for (int i = 0; i < size; i++) {
                AbstractButton button = (AbstractButton) buttons.get(i);
                button.setText(target.getString(i));
                Icon icon = icon(i);
                Icon mark = UIManager.getIcon(button instanceof JRadioButton ? "RadioButton.icon" : "CheckBox.icon");
                // Where the look and feel has no mark icon, the image alone takes the mark's
                // place.
                button.setIcon(icon == null || mark == null ? icon : new MarkedIcon(mark, icon));
                button.setFont(font(i));
                button.setSelected(target.isSelected(i));
            }
        }
        revalidate();
        repaint();
        listening = true;
    }

    // the user picked an element of the combo box or clicked a button
    public void actionPerformed(ActionEvent e) {
        if (!listening) {
            return;
        }
        int index;
        // A combo box pick always selects and never deselects.
        boolean selected = true;
        if (e.getSource() == combo) {
            index = combo.getSelectedIndex();
        } else {
            index = buttons.indexOf(e.getSource());
            selected = ((AbstractButton) e.getSource()).isSelected();
        }
        // Skips stale indices and clicks that change nothing, such as re-clicking a selected radio
        // button. Unchecking a checked box passes, since isSelected is false while the group still
        // says true.
        if (index < 0 || index >= target.size() || target.isSelected(index) == selected) {
            return;
        }
        // Cleared only around the write, so changes the ItemStateListener makes are shown.
        listening = false;
        try {
            target.setSelectedIndex(index, selected);
        } finally {
            // Restored in finally, so a failing write does not leave syncing switched off in both
            // directions.
            listening = true;
        }
        target.notifyStateChanged();
    }

    // Images and fonts are only enlarged, as in ListAdapter.
    Icon icon(int i) {
        Image image = target.getImage(i);
        if (image == null) {
            return null;
        }
        java.awt.Image awt = image._getAWTImage();
        double scale = controller.getUIItemScale();
        // Only a scale above 1 resizes: at 1.5, a 20 by 10 image becomes 30 by 15.
        if (scale > 1) {
            awt = awt.getScaledInstance((int) (scale * awt.getWidth(null)), (int) (scale * awt.getHeight(null)),
                    controller.isAntialiasing() ? java.awt.Image.SCALE_SMOOTH : java.awt.Image.SCALE_DEFAULT);
        }
        return new ImageIcon(awt);
    }

    Font font(int i) {
        Font font = target.getFont(i)._getAWTFont();
        double scale = controller.getUIItemScale();
        // At a scale of 1.5, a 12-point font becomes 18-point.
        return scale > 1 ? font.deriveFont(font.getSize2D() * (float) scale) : font;
    }

    // An element of the combo box, shown with its icon and font by ElementRenderer.
    static class Element {
        String text;
        Icon icon;
        Font font;
        Element(String text, Icon icon, Font font) {
            this.text = text;
            this.icon = icon;
            this.font = font;
        }
        /**
         * The text that the combo box and the renderer's base class show for the element.
         */
        public String toString() {
            return text;
        }
    }

    static class ElementRenderer extends DefaultListCellRenderer {
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean hasFocus) {
            // The base call sets the text and the selection colours; the icon and font set after
            // it override its defaults.
            super.getListCellRendererComponent(list, value, index, isSelected, hasFocus);
            if (value instanceof Element) {
                setIcon(((Element) value).icon);
                setFont(((Element) value).font);
            }
            return this;
        }
    }

    // The button's own mark followed by the element's image, as a button's icon replaces its mark.
    static class MarkedIcon implements Icon {
        Icon mark, image;
        MarkedIcon(Icon mark, Icon image) {
            this.mark = mark;
            this.image = image;
        }
        /**
         * The mark, a 4-pixel gap, then the image: a 13-wide mark and a 16-wide image give 33.
         */
        public int getIconWidth() { return mark.getIconWidth() + 4 + image.getIconWidth(); }
        public int getIconHeight() { return Math.max(mark.getIconHeight(), image.getIconHeight()); }
        public void paintIcon(Component c, java.awt.Graphics g, int x, int y) {
            // Each part is centred vertically in the taller height: a 13-high mark in 16 is drawn
            // (16 - 13) / 2 = 1 pixel down.
            mark.paintIcon(c, g, x, y + (getIconHeight() - mark.getIconHeight()) / 2);
            image.paintIcon(c, g, x + mark.getIconWidth() + 4, y + (getIconHeight() - image.getIconHeight()) / 2);
        }
    }
}
