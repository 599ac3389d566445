/*
 * MIDlet whose canvas records key presses and releases with their game actions, size changes,
 * commands and its destruction as strings in events, which tests compare against expected text.
 * startApp publishes the instance in last and shows the canvas with Exit and Go.
 */
package com.renverel.player;

import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * A Canvas MIDlet that records what reaches it.
 */
public class RecordingMIDlet extends MIDlet implements CommandListener {

    /**
     * volatile so test threads see the instance startApp sets.
     */
    static volatile RecordingMIDlet last;

    final List events = new Vector();
    final Command exit = new Command("Exit", Command.EXIT, 1);
    final Command go = new Command("Go", Command.SCREEN, 1);
    final Canvas canvas = new Canvas() {
        protected void paint(Graphics g) {
            g.setColor(0x00ff00);
            g.fillRect(0, 0, getWidth(), getHeight());
        }

        protected void keyPressed(int keyCode) {
            // Recorded as "pressed <code> <game action>", for example "pressed 39 5".
            events.add("pressed " + keyCode + " " + getGameAction(keyCode));
        }

        protected void keyReleased(int keyCode) {
            events.add("released " + keyCode);
        }

        protected void sizeChanged(int w, int h) {
            events.add("size " + w + "x" + h);
        }
    };

    protected void startApp() {
        last = this;
        canvas.setTitle("Recording");
        canvas.addCommand(exit);
        canvas.addCommand(go);
        canvas.setCommandListener(this);
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        events.add("destroyed");
    }

    public void commandAction(Command c, Displayable d) {
        events.add("command " + c.getLabel());
        // Exit ends the MIDlet through notifyDestroyed, which under MIDP does not call destroyApp,
        // so no "destroyed" entry follows it.
        if (c == exit) notifyDestroyed();
    }
}
