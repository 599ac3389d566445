/*
 * Tests of how LCDUI screens map onto Swing: form items, lists, password text boxes and alerts.
 * Each test starts FormsMIDlet and reaches the Swing component behind an LCDUI object through its
 * _getAdapter() container. It changes that component on the event thread, then checks the LCDUI
 * value and the events the MIDlet recorded. Steps that complete later are awaited with waitUntil
 * or PlayerFixture.showing rather than asserted at once.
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
import static org.junit.Assert.assertTrue;

import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JSlider;
import javax.swing.text.JTextComponent;

import org.junit.Test;

import com.renverel.adapter.ListAdapter;

public class FormsTest {

    /**
     * Runs the task on the Swing event thread and blocks until it is done, so the test sees its
     * results.
     */
    static void onEventThread(Runnable r) throws Exception {
        EventQueue.invokeAndWait(r);
    }

    /**
     * The adapter behind a TextField is a container; the first text component inside it is the
     * field the user types in.
     */
    static JTextComponent textOf(TextField field) {
        return (JTextComponent) find((Container) field._getAdapter(), JTextComponent.class, null);
    }

    @Test
    public void userChangesOnAFormReachTheItemStateListener() throws Exception {
        PowerPlayerApp app = start(FormsMIDlet.class);
        final FormsMIDlet midlet = FormsMIDlet.last;
        // The StringItem's label is shown as a JLabel with its text.
        assertNotNull(find(app.frame.getContentPane(), javax.swing.JLabel.class, "Hello"));
        onEventThread(new Runnable() {
            public void run() {
                // replaceSelection inserts text as typing does, through the field's document.
                textOf(midlet.name).replaceSelection("Ann");
                // letters are refused by a NUMERIC field
                textOf(midlet.age).replaceSelection("4x");
                // The expected final value "42" shows the refused "4x" added nothing, not even its
                // digit.
                textOf(midlet.age).replaceSelection("42");
                ((JSlider) find((Container) midlet.volume._getAdapter(), JSlider.class, null)).setValue(7);
            }
        });
        assertEquals("Ann", midlet.name.getString());
        assertEquals("42", midlet.age.getString());
        // Setting the slider to 7 must reach the Gauge's value.
        assertEquals(7, midlet.volume.getValue());
        // Each change reported its item's label to the listener.
        assertTrue(midlet.events.contains("Name"));
        assertTrue(midlet.events.contains("Age"));
        assertTrue(midlet.events.contains("Volume"));
        stop(app);
    }

    @Test
    public void theArrowKeysMoveAnInteractiveGaugeByOne() throws Exception {
        PowerPlayerApp app = start(FormsMIDlet.class);
        final FormsMIDlet midlet = FormsMIDlet.last;
        // The gauge's adapter holds a JSlider.
        final JSlider slider = (JSlider) find((Container) midlet.volume._getAdapter(), JSlider.class, null);
        onEventThread(new Runnable() {
            public void run() {
                // Keys go to the focus owner, so the slider is focused and the test waits for the
                // focus before pressing.
                slider.requestFocusInWindow();
            }
        });
        waitUntil(new Callable() {
            public Object call() {
                return Boolean.valueOf(slider.isFocusOwner());
            }
        });
        // One right arrow moves the gauge from its start value 2 to 3.
        StartTest.press(controller(app), KeyEvent.VK_RIGHT, KeyEvent.CHAR_UNDEFINED);
        assertEquals(3, midlet.volume.getValue());
        assertTrue(midlet.events.contains("Volume"));
        stop(app);
    }

    @Test
    public void listsSelectAndAnImplicitListFiresItsSelectCommand() throws Exception {
        PowerPlayerApp app = start(FormsMIDlet.class);
        final FormsMIDlet midlet = FormsMIDlet.last;
        // An IMPLICIT list whose commands go to the MIDlet, so its select command is recorded.
        final List implicit = new List("Menu", Choice.IMPLICIT, new String[] {"one", "two"}, null);
        implicit.setCommandListener(midlet);
        midlet.show(implicit);
        // Waits until the player shows the list before touching its adapter.
        PlayerFixture.showing(app, implicit);
        onEventThread(new Runnable() {
            public void run() {
                ListAdapter adapter = (ListAdapter) implicit._getAdapter();
                // Selects the second row, then a released Enter key on the Swing list fires the
                // select command.
                adapter.getComponent().setSelectedIndex(1);
                adapter.getComponent().processKeyEvent(new KeyEvent(adapter.getComponent(), KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_ENTER, '\n'));
            }
        });
        assertEquals(1, implicit.getSelectedIndex());
        // The select command's label is empty, hence the two spaces.
        assertTrue(midlet.events.contains("command  on List"));

        final List multiple = new List("Many", Choice.MULTIPLE, new String[] {"a", "b", "c"}, null);
        midlet.show(multiple);
        PlayerFixture.showing(app, multiple);
        onEventThread(new Runnable() {
            public void run() {
                ((ListAdapter) multiple._getAdapter()).getComponent().setSelectedIndices(new int[] {0, 2});
            }
        });
        assertTrue(multiple.isSelected(0) && !multiple.isSelected(1) && multiple.isSelected(2));
        stop(app);
    }

    @Test
    public void aPasswordTextBoxHidesItsText() throws Exception {
        PowerPlayerApp app = start(FormsMIDlet.class);
        // PASSWORD with ANY makes the TextBox use a JPasswordField holding the initial text.
        TextBox box = new TextBox("Secret", "abc", 10, TextField.ANY | TextField.PASSWORD);
        FormsMIDlet.last.show(box);
        PlayerFixture.showing(app, box);
        JPasswordField field = (JPasswordField) find((Container) box._getAdapter(), JPasswordField.class, null);
        assertEquals("abc", new String(field.getPassword()));
        // A non-zero echo character means the text is masked.
        assertTrue(field.getEchoChar() != 0);
        // a changed constraint puts the other kind of field in the place of the old one, in a
        // TextBox and on a Form
        box.setConstraints(TextField.ANY);
        // The container is polled until the new JTextArea appears; a component count of 1 then
        // shows the old field was removed, not kept beside it.
        final Container boxAdapter = (Container) box._getAdapter();
        waitUntil(new Callable() {
            public Object call() {
                return Boolean.valueOf(find(boxAdapter, javax.swing.JTextArea.class, null) != null);
            }
        });
        assertEquals(1, boxAdapter.getComponentCount());
        // The same swap is checked the other way, plain to password, for a TextField on the Form.
        FormsMIDlet.last.show(FormsMIDlet.last.form);
        PlayerFixture.showing(app, FormsMIDlet.last.form);
        TextField name = FormsMIDlet.last.name;
        name.setConstraints(TextField.ANY | TextField.PASSWORD);
        final Container nameAdapter = (Container) name._getAdapter();
        waitUntil(new Callable() {
            public Object call() {
                return Boolean.valueOf(find(nameAdapter, JPasswordField.class, null) != null);
            }
        });
        assertEquals(1, nameAdapter.getComponentCount());
        stop(app);
    }

    /**
     * Returns the first visible JDialog titled Alert among all windows of the application, or
     * null.
     */
    static JDialog alertDialog() {
        Window[] windows = Window.getWindows();
        for (int i = 0; i < windows.length; i++) {
            if (windows[i] instanceof JDialog && windows[i].isVisible() && "Alert".equals(((JDialog) windows[i]).getTitle())) return (JDialog) windows[i];
        }
        return null;
    }

    @Test
    public void alertsTimeOutOrWaitForTheChosenCommand() throws Exception {
        final PowerPlayerApp app = start(FormsMIDlet.class);
        final FormsMIDlet midlet = FormsMIDlet.last;
        final List next = new List("Next", Choice.IMPLICIT);
        // A 300 ms alert with an indefinite, continuously running gauge as indicator, to be
        // followed by the next list.
        Alert timed = midlet.alert("soon gone", 300, null);
        Gauge indicator = new Gauge(null, false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING);
        timed.setIndicator(indicator);
        javax.microedition.lcdui.Display.getDisplay(midlet).setCurrent(timed, next);
        // The indicator is shown as a JProgressBar in the dialog.
        waitUntil(new Callable() {
            public Object call() {
                JDialog dialog = alertDialog();
                return Boolean.valueOf(dialog != null && find(dialog, JProgressBar.class, null) != null);
            }
        });
        // After the timeout the dialog is gone and the player shows the list passed to setCurrent.
        waitUntil(new Callable() {
            public Object call() {
                return Boolean.valueOf(alertDialog() == null && controller(app).getCurrent() == next);
            }
        });

        // A FOREVER alert stays until one of its two commands is chosen.
        Alert forever = midlet.alert("choose", Alert.FOREVER, new Command[] {new Command("Yes", Command.OK, 1), new Command("No", Command.CANCEL, 2)});
        midlet.show(forever);
        waitUntil(new Callable() {
            public Object call() {
                return Boolean.valueOf(alertDialog() != null);
            }
        });
        onEventThread(new Runnable() {
            public void run() {
                ((JButton) find(alertDialog(), JButton.class, "No")).doClick();
            }
        });
        // Clicking No must report that command, and only that one, to the listener.
        waitUntil(new Callable() {
            public Object call() {
                return Boolean.valueOf(midlet.events.contains("command No on Alert"));
            }
        });
        assertFalse(midlet.events.contains("command Yes on Alert"));
        stop(app);
    }

    @Test
    public void anAlertsIndicatorFollowsItsValue() throws Exception {
        PowerPlayerApp app = start(FormsMIDlet.class);
        Alert alert = FormsMIDlet.last.alert("loading", Alert.FOREVER, null);
        // A non-interactive gauge with maximum 10 and value 1.
        Gauge indicator = new Gauge(null, false, 10, 1);
        alert.setIndicator(indicator);
        FormsMIDlet.last.show(alert);
        waitUntil(new Callable() {
            public Object call() {
                return Boolean.valueOf(alertDialog() != null && find(alertDialog(), JProgressBar.class, null) != null);
            }
        });
        // A later setValue on the Gauge must reach the dialog's progress bar.
        indicator.setValue(9);
        waitUntil(new Callable() {
            public Object call() {
                return Boolean.valueOf(((JProgressBar) find(alertDialog(), JProgressBar.class, null)).getValue() == 9);
            }
        });
        // The FOREVER alert has no command to close it, so the dialog is disposed here before the
        // player stops.
        alertDialog().dispose();
        stop(app);
    }
}
