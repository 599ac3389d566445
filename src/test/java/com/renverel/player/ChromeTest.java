/*
 * Tests of the frame around the MIDlet screen: the matte border and sidebar built from JAD
 * attributes, the menu toggles that persist between starts, and the resizable mode that reports a
 * new size to the canvas. Each test starts a player through PlayerFixture with RecordingMIDlet and
 * attribute pairs, drives Swing controls on the event thread, and checks the controller or the
 * component tree. Each test also stops the player, so the next one starts fresh. The menu test
 * relies on settings stored at stop being read back at the next start of the same MIDlet name.
 */
package com.renverel.player;

import static com.renverel.player.PlayerFixture.controller;
import static com.renverel.player.PlayerFixture.find;
import static com.renverel.player.PlayerFixture.start;
import static com.renverel.player.PlayerFixture.stop;
import static com.renverel.player.PlayerFixture.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JTextField;

import org.junit.Test;

import com.renverel.adapter.SidebarPanel;

public class ChromeTest {

    /**
     * Attribute pairs in key, value order, as start takes them; the info URL is what the More Info
     * button tries to open.
     */
    static final String[] JAD = {"MIDlet-Vendor", "Chrome Vendor", "MIDlet-Description", "A description",
                                 "MIDlet-Info-URL", "http://localhost:8080/info"};

    /**
     * Runs doClick on the event thread and waits for it, so the button's listeners have finished
     * before the caller asserts.
     */
    static void click(final AbstractButton button) throws Exception {
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                button.doClick();
            }
        });
    }

    /**
     * Searches every menu of the frame's menu bar by item text and returns the first match, or
     * null; getItem gives null for separators, which the null check skips.
     */
    static AbstractButton menuItem(PowerPlayerApp app, String text) {
        for (int i = 0; i < app.frame.getJMenuBar().getMenuCount(); i++) {
            javax.swing.JMenu menu = app.frame.getJMenuBar().getMenu(i);
            for (int j = 0; j < menu.getItemCount(); j++) {
                if (menu.getItem(j) != null && text.equals(menu.getItem(j).getText())) return menu.getItem(j);
            }
        }
        return null;
    }

    @Test
    public void theFaceAndTheSidebarFrameTheScreen() throws Exception {
        PowerPlayerApp app = start(RecordingMIDlet.class, JAD);
        // A border on the matte panel shows the face was drawn around the screen.
        assertNotNull(controller(app).getPlayerPanel().mattePanel.getBorder());
        SidebarPanel sidebar = (SidebarPanel) find(app.frame.getContentPane(), SidebarPanel.class, null);
        // The vendor field is looked up by its text with surrounding spaces, then trimmed before
        // comparing.
        assertEquals("Chrome Vendor", ((JTextField) find(sidebar, JTextField.class, " Chrome Vendor ")).getText().trim());
        // System.err is swapped for a buffer around the click so the message about the missing
        // browser can be read; the finally restores it even if the click throws.
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setErr(new PrintStream(out, true));
        try {
            click((JButton) find(sidebar, JButton.class, "More Info"));
        } finally {
            System.setErr(err);
        }
        // The captured text doubles as the failure message, so a mismatch shows what was printed.
        assertTrue(out.toString(), out.toString().contains("No browser to open http://localhost:8080/info"));
        stop(app);
    }

    @Test
    public void menuChoicesAreKeptForTheNextStart() throws Exception {
        PowerPlayerApp app = start(RecordingMIDlet.class, "MIDlet-Name", "Toggles");
        // Each click flips one setting; afterwards the test expects scale 1.0, no antialiasing and
        // no sidebar.
        click(menuItem(app, "Pixel Doubling"));
        click(menuItem(app, "Antialias"));
        click(menuItem(app, "Invert Keypad"));
        click(menuItem(app, "Sidebar"));
        assertEquals(1.0, controller(app).getScale(), 0);
        assertFalse(controller(app).isAntialiasing());
        assertNull(find(app.frame.getContentPane(), SidebarPanel.class, null));
        stop(app);

        // Starting the same MIDlet name again picks up the settings stored when the previous
        // player stopped.
        app = start(RecordingMIDlet.class, "MIDlet-Name", "Toggles");
        assertEquals(1.0, controller(app).getScale(), 0);
        assertFalse(controller(app).isAntialiasing());
        // Invert Keypad was clicked once from its default, so it must now read unselected.
        assertFalse(((JCheckBoxMenuItem) menuItem(app, "Invert Keypad")).isSelected());
        assertNull(find(app.frame.getContentPane(), SidebarPanel.class, null));
        stop(app);
    }

    @Test
    public void aResizableScreenTellsTheCanvasItsNewSize() throws Exception {
        // MPP-Resize asks for a resizable frame and the sidebar is turned off, so the sidebar
        // takes none of the added width.
        final PowerPlayerApp app = start(RecordingMIDlet.class, "MPP-Resize", "true", "MPP-Show-Sidebar", "false");
        assertNull(find(app.frame.getContentPane(), SidebarPanel.class, null));
        // Polls until the frame reports itself resizable before resizing it.
        waitUntil(new Callable() {
            public Object call() {
                return Boolean.valueOf(app.frame.isResizable());
            }
        });
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                // Widens the frame by 40 pixels at the same height and validates so the layout
                // runs at once.
                app.frame.setSize(app.frame.getWidth() + 40, app.frame.getHeight());
                app.frame.validate();
            }
        });
        waitUntil(new Callable() {
            public Object call() {
                // Waits for a size event with width 196 and the controller's current height, in
                // the form RecordingMIDlet records it.
                return Boolean.valueOf(RecordingMIDlet.last.events.contains("size 196x" + controller(app).getHeight()));
            }
        });
        stop(app);
    }
}
