/*
 * Drives the player as a desktop user would. Tests open the example suite from its JAD or start
 * RecordingMIDlet and its subclasses through PlayerFixture, then send key events, command button
 * clicks and menu choices. Keys go straight to processKeyEvent of the current displayable's
 * ScreenAdapter on the event thread. Results are read from RecordingMIDlet.last.events and from
 * the controller's image buffer, frame title and panels.
 */
package com.renverel.player;

import static com.renverel.player.PlayerFixture.controller;
import static com.renverel.player.PlayerFixture.find;
import static com.renverel.player.PlayerFixture.start;
import static com.renverel.player.PlayerFixture.stop;
import static com.renverel.player.PlayerFixture.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.Iterator;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Ticker;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.MenuSelectionManager;

import org.junit.Test;

import com.renverel.adapter.ScreenAdapter;
import com.renverel.adapter.Controller;

public class StartTest {

    /**
     * Press and release with the same character.
     */
    static void press(Controller controller, int keyCode, char keyChar) throws Exception {
        press(controller, keyCode, keyChar, keyChar);
    }

    /**
     * Both events run in one event-thread runnable against the current displayable's adapter, so
     * no other event comes between them; releaseChar may differ from keyChar to model a modifier
     * let go before the key.
     */
    static void press(final Controller controller, final int keyCode, final char keyChar, final char releaseChar) throws Exception {
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                ScreenAdapter adapter = (ScreenAdapter) controller.getCurrent()._getAdapter();
                adapter.processKeyEvent(new KeyEvent(adapter, KeyEvent.KEY_PRESSED, 0, 0, keyCode, keyChar));
                adapter.processKeyEvent(new KeyEvent(adapter, KeyEvent.KEY_RELEASED, 0, 0, keyCode, releaseChar));
            }
        });
    }

    @Test
    public void playsTheExampleSuiteFromItsJad() throws Exception {
        final PowerPlayerApp app = new PowerPlayerApp();
        // The JAD's name gives the frame title "Demo".
        app.open("target/examples/Demo.jad");
        PlayerFixture.waitFor(app, "canvas of the example");
        assertEquals("Demo", app.frame.getTitle());
        assertNotNull(app.frame.getIconImage());
        assertTrue(controller(app).getCurrent() instanceof Canvas);
        // the canvas is drawn at 2x: its blue rectangle (8, 8, 40, 28) covers device pixel 90, 60
        waitUntil(new Callable() {
            public Object call() {
                // serviceRepaints on each poll flushes pending canvas paints into the image
                // buffer; the mask drops the alpha byte.
                controller(app).serviceRepaints();
                return Boolean.valueOf((((BufferedImage) controller(app).getImageBuffer()).getRGB(90, 60) & 0xffffff) == 0x0000ff);
            }
        });
        BufferedImage screen = (BufferedImage) controller(app).getImageBuffer();
        // 352 is the 176-pixel screen drawn at 2x.
        assertEquals(352, screen.getWidth());
        // Device x 100 is canvas x 50, past the rectangle's right edge at 8 + 40 = 48, so the
        // white background shows there.
        assertEquals(0xffffff, screen.getRGB(100, 60) & 0xffffff);
        stop(app);
    }

    @Test
    public void keysReachTheCanvasWithTheirGameActions() throws Exception {
        PowerPlayerApp app = start(RecordingMIDlet.class);
        press(controller(app), KeyEvent.VK_RIGHT, KeyEvent.CHAR_UNDEFINED);
        press(controller(app), KeyEvent.VK_NUMPAD1, '1');
        press(controller(app), KeyEvent.VK_5, '5');
        // VK_RIGHT must come out as code 39 with game action 5 (Canvas.RIGHT), and VK_5 as code 53
        // (Canvas.KEY_NUM5) with game action 8 (Canvas.FIRE).
        assertTrue(RecordingMIDlet.last.events.contains("pressed 39 5"));
        assertTrue(RecordingMIDlet.last.events.contains("released 39"));
        // the inverted keypad puts the desktop's 1 where the phone's 7 is
        assertTrue(RecordingMIDlet.last.events.contains("pressed 55 11"));
        assertTrue(RecordingMIDlet.last.events.contains("pressed 53 8"));
        // * typed as Shift+8 with Shift let go first: each release carries the code of its press
        int n = RecordingMIDlet.last.events.size();
        // Events from index n on are those of these two presses alone.
        press(controller(app), KeyEvent.VK_8, '*', '8');
        press(controller(app), KeyEvent.VK_8, '*', '8');
        assertEquals("[pressed 42 0, released 42, pressed 42 0, released 42]",
                RecordingMIDlet.last.events.subList(n, RecordingMIDlet.last.events.size()).toString());
        stop(app);
    }

    @Test
    public void aNokiaKeypadMappingChangesTheKeyCodes() throws Exception {
        PowerPlayerApp app = start(RecordingMIDlet.class, "MPP-Keypad-Mapping", "nokia", "MPP-Scale", "1");
        // MPP-Scale 1 gives the screen's native width of 176 pixels.
        assertEquals(176, controller(app).getContentPanel().getPreferredSize().width);
        press(controller(app), KeyEvent.VK_RIGHT, KeyEvent.CHAR_UNDEFINED);
        // The mapping changes the right arrow's key code from 39 to -4, while the game action
        // stays 5.
        assertTrue(RecordingMIDlet.last.events.toString(), RecordingMIDlet.last.events.contains("pressed -4 5"));
        stop(app);
    }

    @Test
    public void softButtonsFireCommandsAndExitEndsTheMIDlet() throws Exception {
        final PowerPlayerApp app = start(RecordingMIDlet.class);
        // The canvas title set in startApp appears as a label in the frame.
        assertEquals("Recording", PlayerFixture.textOf(find(app.frame.getContentPane(), javax.swing.JLabel.class, "Recording")));
        // the ticker runs its text, and a ticker of no text runs an empty line
        RecordingMIDlet.last.canvas.setTicker(new Ticker("News"));
        waitUntil(new Callable() {
            public Object call() {
                return Boolean.valueOf(find(app.frame.getContentPane(), javax.swing.JLabel.class, "News") != null);
            }
        });
        // The same label must later show the empty text, so the test keeps it rather than
        // searching by text again.
        final javax.swing.JLabel line = (javax.swing.JLabel) find(app.frame.getContentPane(), javax.swing.JLabel.class, "News");
        RecordingMIDlet.last.canvas.setTicker(new Ticker(""));
        waitUntil(new Callable() {
            public Object call() {
                return Boolean.valueOf(line.getText().equals(""));
            }
        });
        // Cleared so that only the events of the two clicks follow.
        RecordingMIDlet.last.events.clear();
        ((JButton) find(controller(app).getCommandPanel(), JButton.class, "Go")).doClick();
        ((JButton) find(controller(app).getCommandPanel(), JButton.class, "Exit")).doClick();
        // Exit ends the MIDlet, after which the controller holds none.
        waitUntil(new Callable() {
            public Object call() {
                return Boolean.valueOf(controller(app).getMIDlet() == null);
            }
        });
        // the ticker takes its line from the canvas, which the MIDlet is told when Swing lays it out
        synchronized (RecordingMIDlet.last.events) {
            // Vector's iterator is not synchronized itself; holding the list's lock keeps
            // sizeChanged from adding while entries are removed.
            for (Iterator i = RecordingMIDlet.last.events.iterator(); i.hasNext();) if (i.next().toString().startsWith("size ")) i.remove();
        }
        assertEquals("[command Go, command Exit]", RecordingMIDlet.last.events.toString());
        stop(app);
    }

    public static class ManyCommandsMIDlet extends RecordingMIDlet {
        /**
         * These four are added before super.startApp adds Exit and Go and shows the canvas, so the
         * canvas carries six commands.
         */
        protected void startApp() {
            canvas.addCommand(new Command("Ok", Command.OK, 1));
            canvas.addCommand(new Command("Help", Command.HELP, 1));
            canvas.addCommand(new Command("Next", Command.ITEM, 1));
            canvas.addCommand(new Command("Back", Command.BACK, 1));
            super.startApp();
        }
    }

    /** Opens a side's menu with the keypad's soft key, or the left one with the mouse, and chooses a command in it. */
    static void choose(final PowerPlayerApp app, String softKey, final String label) throws Exception {
        // KeypadTest.click presses the named soft key, which opens that side's menu.
        if (softKey != null) KeypadTest.click(app, softKey);
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                MenuSelectionManager menus = MenuSelectionManager.defaultManager();
                // With no menu open, the Menu button in the command panel opens the left one.
                if (menus.getSelectedPath().length == 0) ((JButton) find(controller(app).getCommandPanel(), JButton.class, "Menu")).doClick();
                ((JMenuItem) find((Container) menus.getSelectedPath()[0], JMenuItem.class, label)).doClick();
            }
        });
    }

    @Test
    public void manyCommandsKeepTheScreenSizeAndEachSideOpensAMenu() throws Exception {
        PowerPlayerApp app = start(ManyCommandsMIDlet.class, "MPP-Scale", "1");
        final RecordingMIDlet midlet = RecordingMIDlet.last;
        // At scale 1 the canvas keeps the full 176 x 208 screen even with six commands spread over
        // the sides.
        assertEquals(176, midlet.canvas.getWidth());
        assertEquals(208, midlet.canvas.getHeight());
        choose(app, null, "Help");
        choose(app, "L", "Ok");
        choose(app, "R", "Back");
        waitUntil(new Callable() {
            public Object call() {
                return Boolean.valueOf(midlet.events.containsAll(Arrays.asList("command Help", "command Ok", "command Back")));
            }
        });
        stop(app);
    }

    @Test
    public void callSeriallyAndResizingReachTheMIDlet() throws Exception {
        final PowerPlayerApp app = start(RecordingMIDlet.class);
        final boolean[] ran = new boolean[1];
        // ran[0] becomes true only if the runnable runs on the AWT event thread, so the wait below
        // checks both that it ran and where.
        Display.getDisplay(RecordingMIDlet.last).callSerially(new Runnable() {
            public void run() {
                ran[0] = EventQueue.isDispatchThread();
            }
        });
        // Passing null as the event, this switches the screen to 128 x 160, which the canvas must
        // report through sizeChanged.
        new ScreenResolutionAction(app.player, 128, 160).actionPerformed(null);
        waitUntil(new Callable() {
            public Object call() {
                return Boolean.valueOf(ran[0]);
            }
        });
        assertTrue(RecordingMIDlet.last.events.contains("size 128x160"));
        stop(app);
    }

    @Test
    public void lifeCycleForwardsToThePlayer() throws Exception {
        PowerPlayerApp app = start(RecordingMIDlet.class, "Custom-Key", "custom value");
        RecordingMIDlet midlet = RecordingMIDlet.last;
        // JAD pairs given to start reach the MIDlet through getAppProperty.
        assertEquals("custom value", midlet.getAppProperty("Custom-Key"));
        stop(app);
        // stop destroys the MIDlet, and RecordingMIDlet records that.
        assertTrue(midlet.events.contains("destroyed"));
    }

    @Test
    public void aMissingMIDletClassGivesTheErrorDialog() throws Exception {
        java.io.File jad = java.io.File.createTempFile("missing", ".jad");
        // The JAD names a MIDlet class that does not exist, and its jar URL points at the example
        // jar as a file URL.
        java.nio.file.Files.write(jad.toPath(), ("MIDlet-1: Missing, , no.such.MIDlet\nMIDlet-Name: Missing\n"
                + "MIDlet-Jar-URL: " + new java.io.File("target/examples/Demo.jar").toURI() + "\n").getBytes());
        final PowerPlayerApp app = new PowerPlayerApp();
        app.open(jad.getPath());
        waitUntil(new Callable() {
            public Object call() {
                Window[] windows = Window.getWindows();
                for (int i = 0; i < windows.length; i++) {
                    if (windows[i] instanceof JDialog && windows[i].isVisible()
                        && "Error Starting MIDlet".equals(((JDialog) windows[i]).getTitle())) {
                        // The dialog is disposed once found so it does not stay open after the
                        // test.
                        windows[i].dispose();
                        return Boolean.TRUE;
                    }
                }
                return Boolean.FALSE;
            }
        });
        stop(app);
    }
}
