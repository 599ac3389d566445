/*
 * Appends MIDP items to a form whose item state listener records each notified item, using a
 * Controller delegate whose UI item scale is 2. The tests then find the Swing components inside
 * each item's ItemAdapter and drive them on the event dispatch thread. They check both directions:
 * user actions on the Swing side must update the MIDP item and notify the listener once per real
 * change, while changes the MIDlet makes appear after didChange without any notification. A
 * CustomItem subclass logs its callbacks so that painting, pointer and key delivery can be checked
 * in MIDP coordinates and key codes.
 */
package com.renverel.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.midlet.MIDlet;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JSlider;
import javax.swing.JSpinner;

import org.junit.Before;
import org.junit.Test;

public class ItemAdapterTest {

    Form form;
    /**
     * One entry per itemStateChanged call, in call order, so both the count and the order of
     * notifications can be asserted.
     */
    List changed = new ArrayList();

    @Before
    public void setUp() {
        // UI items drawn at twice their MIDP size
        MIDlet._delegate = new Controller() { public double getUIItemScale() { return 2; } };
        form = new Form("items");
        form.setItemStateListener(new ItemStateListener() {
            public void itemStateChanged(Item item) {
                changed.add(item);
            }
        });
    }

    /**
     * The item is appended before its adapter is fetched, so its changes reach the form's
     * listener.
     */
    ItemAdapter adapter(Item item) {
        form.append(item);
        return (ItemAdapter) item._getAdapter();
    }

    /**
     * Depth-first search that checks each component before its children and returns the first
     * match or null; a non-null text only works with button types, because the match casts to
     * AbstractButton.
     */
    static Component find(Container root, Class type, String text) {
        for (Component c : root.getComponents()) {
            if (type.isInstance(c) && (text == null || text.equals(((AbstractButton) c).getText()))) return c;
            Component found = c instanceof Container ? find((Container) c, type, text) : null;
            if (found != null) return found;
        }
        return null;
    }

    static AbstractButton button(ItemAdapter adapter, String text) {
        return (AbstractButton) find(adapter, AbstractButton.class, text);
    }
    /**
     * Each click runs and finishes on the event dispatch thread before the next one starts, so the
     * listeners have run by the time the assertions read the item.
     */
    static void click(final ItemAdapter adapter, String... texts) throws Exception {
        for (int i = 0; i < texts.length; i++) {
            final String text = texts[i];
            EventQueue.invokeAndWait(new Runnable() {
                public void run() {
                    button(adapter, text).doClick(0);
                }
            });
        }
    }

    static ChoiceGroup group(int type) {
        return new ChoiceGroup("group", type, new String[] {"a", "b", "c"}, null);
    }

    @Test
    public void pickingARadioButtonSelectsOnlyThatElement() throws Exception {
        ChoiceGroup group = group(Choice.EXCLUSIVE);
        ItemAdapter adapter = adapter(group);
        // The second click on the already selected c must not notify again, so changed holds the
        // group exactly once.
        click(adapter, "c", "c");
        assertEquals(2, group.getSelectedIndex());
        assertFalse(group.isSelected(0) || button(adapter, "a").isSelected());
        assertEquals(Collections.singletonList(group), changed);
    }

    @Test
    public void checkBoxesKeepSeveralSelected() throws Exception {
        ChoiceGroup group = group(Choice.MULTIPLE);
        // b is switched on and then off again; each of the four clicks notifies, and a and c stay
        // selected.
        click(adapter(group), "a", "c", "b", "b");
        assertTrue(group.isSelected(0) && !group.isSelected(1) && group.isSelected(2));
        assertEquals(4, changed.size());
    }

    @Test
    public void aPopupChoiceFollowsTheComboBox() throws Exception {
        ChoiceGroup group = group(Choice.POPUP);
        final JComboBox combo = (JComboBox) find(adapter(group), JComboBox.class, null);
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                // Selecting on the event dispatch thread fires the combo box's own listeners,
                // which must select index 1 in the group and notify once.
                combo.setSelectedIndex(1);
            }
        });
        assertEquals(1, group.getSelectedIndex());
        assertEquals(Collections.singletonList(group), changed);
    }

    @Test
    public void didChangeShowsTheMIDletsChangesWithoutNotifying() throws Exception {
        ChoiceGroup group = group(Choice.EXCLUSIVE), popup = group(Choice.POPUP);
        Gauge gauge = new Gauge("gauge", true, 10, 2);
        final ItemAdapter adapter = adapter(group), popupAdapter = adapter(popup), gaugeAdapter = adapter(gauge);
        // On the MIDlet side, d is added and selected, a is deleted from the popup so that b and c
        // remain, the popup's index 1 (c) is selected, and the gauge is set to 5, all before the
        // adapters are told.
        group.append("d", null);
        group.setSelectedIndex(3, true);
        popup.delete(0);
        popup.setSelectedIndex(1, true);
        gauge.setValue(5);
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                // didChange runs on the event dispatch thread, where the Swing components are
                // updated.
                adapter.didChange();
                popupAdapter.didChange();
                gaugeAdapter.didChange();
            }
        });
        assertEquals(5, ((JSlider) find(gaugeAdapter, JSlider.class, null)).getValue());
        assertTrue(button(adapter, "d").isSelected() && !button(adapter, "a").isSelected());
        JComboBox combo = (JComboBox) find(popupAdapter, JComboBox.class, null);
        assertEquals(2, combo.getItemCount());
        assertEquals("c", combo.getSelectedItem().toString());
        // None of these updates may reach the item state listener, since they came from the
        // MIDlet.
        assertTrue(changed.isEmpty());
    }

    @Test
    public void theSpinnerStartsEmptyAndSetsTheDate() throws Exception {
        DateField field = new DateField("when", DateField.DATE_TIME);
        final JSpinner spinner = (JSpinner) find(adapter(field), JSpinner.class, null);
        // A DATE_TIME field starts with no date, which shows as an empty editor.
        assertEquals("", ((JSpinner.DateEditor) spinner.getEditor()).getTextField().getText());
        final Date date = new Date(1234567890000L);
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                // The value set through the spinner must arrive unchanged as the field's date,
                // with one notification.
                spinner.setValue(date);
            }
        });
        assertEquals(date, field.getDate());
        assertEquals(Collections.singletonList(field), changed);
    }

    /**
     * Logs each callback as a line of text in call order; paint also fills its whole content area
     * red, so the painted extent can be measured in device pixels.
     */
    static class Recording extends CustomItem {
        List events = new ArrayList();
        Recording() { super("custom"); }
        protected int getMinContentWidth() { return 10; }
        protected int getMinContentHeight() { return 10; }
        protected int getPrefContentWidth(int height) { return 40; }
        protected int getPrefContentHeight(int width) { return 20; }
        protected void pointerPressed(int x, int y) { events.add("pointer " + x + " " + y); }
        protected void keyPressed(int keyCode) { events.add("pressed " + keyCode); }
        protected void keyRepeated(int keyCode) { events.add("repeated " + keyCode); }
        protected void keyReleased(int keyCode) { events.add("released " + keyCode); }
        protected void paint(Graphics g, int w, int h) {
            events.add("paint " + w + " " + h);
            g.setColor(0xff0000);
            g.fillRect(0, 0, w, h);
        }
    }

    @Test
    public void aCustomItemPaintsAndGetsPointerAndKeysInMIDPTerms() throws Exception {
        Recording item = new Recording();
        final ItemAdapter adapter = adapter(item);
        final BufferedImage image = new BufferedImage(100, 50, BufferedImage.TYPE_INT_RGB);
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                // Sizing the adapter to its preferred size before painting is what makes paint
                // report the preferred content size, 40 by 20 in MIDP pixels.
                adapter.setSize(adapter.getPreferredSize());
                adapter.paint(image.createGraphics());
                // The press at device (31, 17) is expected at (15, 8): each coordinate is halved
                // by the scale of 2 and rounded down, so 15.5 becomes 15 and 8.5 becomes 8.
                adapter.dispatchEvent(new MouseEvent(adapter, MouseEvent.MOUSE_PRESSED, 0, 0, 31, 17, 1, false, MouseEvent.BUTTON1));
                // Two presses without a release between them must arrive as keyPressed, then
                // keyRepeated, then keyReleased, each carrying 55, the character code of '7'.
                for (int id : new int[] {KeyEvent.KEY_PRESSED, KeyEvent.KEY_PRESSED, KeyEvent.KEY_RELEASED})
                    adapter.processKeyEvent(new KeyEvent(adapter, id, 0, 0, KeyEvent.VK_NUMPAD7, '7'));
            }
        });
        assertEquals("[paint 40 20, pointer 15 8, pressed 55, repeated 55, released 55]", item.events.toString());
        // 40 x 20 MIDP pixels fill 80 x 40 device pixels
        assertEquals(0xff0000, image.getRGB(79, 39) & 0xffffff);
        // Just past the scaled area, the image keeps its initial black.
        assertEquals(0, image.getRGB(80, 40) & 0xffffff);
    }
}
