/*
 * Tests of the on-screen keypad and the instructions button. click finds the KeypadPanel in the
 * frame and clicks one of its buttons by text on the event thread. The tests then check what
 * reached RecordingMIDlet's events, a focused TextBox, or a dialog.
 */
package com.renverel.player;

import static com.renverel.player.PlayerFixture.find;
import static com.renverel.player.PlayerFixture.showing;
import static com.renverel.player.PlayerFixture.start;
import static com.renverel.player.PlayerFixture.stop;
import static com.renverel.player.PlayerFixture.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JTextArea;

import org.junit.Test;

import com.renverel.adapter.KeypadPanel;

public class KeypadTest {

    /** Presses and releases a keypad button on the event thread, as a mouse click does. */
    static void click(PowerPlayerApp app, final String text) throws Exception {
        // The panel is found anew on each call, in the frame of the given player.
        final KeypadPanel keypad = (KeypadPanel) find(app.frame.getContentPane(), KeypadPanel.class, null);
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                ((JButton) find(keypad, JButton.class, text)).doClick();
            }
        });
    }

    @Test
    public void keysReachTheCanvasAndSoftKeysFireCommands() throws Exception {
        PowerPlayerApp app = start(RecordingMIDlet.class);
        final RecordingMIDlet midlet = RecordingMIDlet.last;
        // Each press is recorded with its key code (39, 50, 49) and a second value the MIDlet
        // logs, and each is followed by a release with the same code.
        click(app, "\u2192");
        click(app, "2");
        // the keypad is inverted by default, which must not swap the phone's own keys
        click(app, "1");
        assertTrue(midlet.events.toString(), midlet.events.containsAll(Arrays.asList(
                "pressed 39 5", "released 39", "pressed 50 1", "released 50", "pressed 49 9", "released 49")));
        // L fires a command that the MIDlet records as "command Go"; the test polls for it.
        click(app, "L");
        waitUntil(new Callable() {
            public Object call() {
                return Boolean.valueOf(midlet.events.contains("command Go"));
            }
        });
        stop(app);
    }

    @Test
    public void digitsTypeIntoAFocusedTextBox() throws Exception {
        PowerPlayerApp app = start(FormsMIDlet.class);
        TextBox box = new TextBox("t", "", 10, TextField.ANY);
        FormsMIDlet.last.show(box);
        showing(app, box);
        final JTextArea area = (JTextArea) find((Container) box._getAdapter(), JTextArea.class, null);
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                // Keypad digits go to the focused text area, so focus is requested and awaited
                // first.
                area.requestFocusInWindow();
            }
        });
        waitUntil(new Callable() {
            public Object call() {
                return Boolean.valueOf(area.isFocusOwner());
            }
        });
        click(app, "4");
        click(app, "2");
        // Clicking 4 then 2 must type "42".
        assertEquals("42", box.getString());
        stop(app);
    }

    @Test
    public void theInstructionsButtonShowsTheInstructions() throws Exception {
        // MPP-Instructions supplies the text the Instructions button shows.
        PowerPlayerApp app = start(RecordingMIDlet.class, "MPP-Instructions", "Press 5 to jump.");
        JButton button = (JButton) find(app.frame.getContentPane(), JButton.class, "Instructions");
        assertNotNull(button);
        assertTrue(button.isVisible() && button.isEnabled());
        // Goes through the keypad helper, which finds the button inside the keypad panel.
        click(app, "Instructions");
        JDialog shown = null;
        Window[] windows = Window.getWindows();
        // Keeps the last showing JDialog titled Instructions among all windows.
        for (int i = 0; i < windows.length; i++) {
            if (windows[i] instanceof JDialog && windows[i].isShowing() && "Instructions".equals(((JDialog) windows[i]).getTitle())) {
                shown = (JDialog) windows[i];
            }
        }
        assertNotNull(shown);
        // The dialog's text area must hold the attribute value unchanged.
        assertEquals("Press 5 to jump.", ((JTextArea) find(shown.getContentPane(), JTextArea.class, null)).getText());
        stop(app);
    }
}
