/*
 * Starts a MIDlet class in a PowerPlayerApp whose JAD properties come from name-value pairs, and
 * lets tests wait on it. waitFor polls for a current displayable, showing waits until that
 * displayable is in the Swing tree and flushes the event queue, and waitUntil polls any condition.
 * find and textOf search a component tree by type and text, and stop ends the MIDlet and disposes
 * its window.
 */
package com.renverel.player;

import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.util.Properties;

import javax.microedition.lcdui.Displayable;

import com.renverel.adapter.Controller;

/**
 * Starts a MIDlet the way the start does, in a player window of its own.
 */
public class PlayerFixture {

    static PowerPlayerApp last;

    /**
     * jad is read as alternating keys and values.
     */
    public static PowerPlayerApp start(Class midletClass, String... jad) throws Exception {
        PowerPlayerApp app = play(midletClass, jad);
        waitFor(app, "a current displayable");
        return app;
    }

    /** Starts the MIDlet without waiting for it. */
    public static PowerPlayerApp play(Class midletClass, String... jad) throws Exception {
        PowerPlayerApp app = last = new PowerPlayerApp();
        app.midletClass = midletClass;
        app.properties = new Properties();
        app.properties.setProperty("MIDlet-Name", midletClass.getSimpleName());
        // Pairs are set after the default MIDlet-Name, so a "MIDlet-Name" pair replaces it; an odd
        // count leaves a key without a value and fails on the missing element.
        for (int i = 0; i < jad.length; i += 2) app.properties.setProperty(jad[i], jad[i + 1]);
        app.play();
        return app;
    }

    public static Controller controller(PowerPlayerApp app) {
        return (Controller) app.player;
    }

    public static void waitFor(final PowerPlayerApp app, String what) throws Exception {
        // Polls up to 300 times, 20 ms apart, about six seconds, then fails with "no " plus what.
        for (int i = 0; i < 300 && controller(app).getCurrent() == null; i++) Thread.sleep(20);
        assertTrue("no " + what, controller(app).getCurrent() != null);
        showing(app, controller(app).getCurrent());
    }

    /** Waits until d is on the screen and the player has brought it up to date. */
    public static void showing(final PowerPlayerApp app, final Displayable d) throws Exception {
        waitUntil(new java.util.concurrent.Callable() {
            public Object call() {
                return Boolean.valueOf(controller(app).getCurrent() == d && ((Component) d._getAdapter()).getParent() != null);
            }
        });
        // Each empty invokeAndWait returns only after the events queued before it have run; doing
        // it three times also lets events posted by those events run before the test goes on.
        for (int i = 0; i < 3; i++) {
            EventQueue.invokeAndWait(new Runnable() {
                public void run() {
                }
            });
        }
    }

    /** Waits until the condition holds, at most ten seconds. */
    public static void waitUntil(java.util.concurrent.Callable condition) throws Exception {
        boolean held = false;
        // The assignment in the loop condition keeps the last result, and a null or non-Boolean
        // result counts as false; 500 polls 20 ms apart give the ten seconds.
        for (int i = 0; i < 500 && !(held = Boolean.TRUE.equals(condition.call())); i++) Thread.sleep(20);
        assertTrue(held);
    }

    /**
     * Depth-first search that returns the first component of type whose text equals text; a null
     * text matches any component of the type.
     */
    public static Component find(Container root, Class type, String text) {
        for (int i = 0; i < root.getComponentCount(); i++) {
            Component c = root.getComponent(i);
            if (type.isInstance(c) && (text == null || text.equals(textOf(c)))) return c;
            if (c instanceof Container) {
                Component found = find((Container) c, type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static String textOf(Component c) {
        if (c instanceof javax.swing.AbstractButton) return ((javax.swing.AbstractButton) c).getText();
        if (c instanceof javax.swing.JLabel) return ((javax.swing.JLabel) c).getText();
        if (c instanceof javax.swing.text.JTextComponent) return ((javax.swing.text.JTextComponent) c).getText();
        // Other components have no text here, so find with a non-null text never matches them.
        return null;
    }

    public static void stop(PowerPlayerApp app) throws Exception {
        app.stopMIDlet();
        app.frame.dispose();
    }
}
