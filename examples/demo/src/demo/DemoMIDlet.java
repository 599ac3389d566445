package demo;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * The example MIDlet: a canvas with shapes, text and a PNG, a mark that the arrow keys move, and
 * an Exit command.
 */
public class DemoMIDlet extends MIDlet implements CommandListener {

    private Command exit = new Command("Exit", Command.EXIT, 1);
    private DemoCanvas canvas;

    protected void startApp() {
        // startApp runs again after every pause, so the canvas is built once and the mark keeps
        // its place.
        if (canvas == null) {
            canvas = new DemoCanvas();
            canvas.setTitle(getAppProperty("MIDlet-Name"));
            canvas.addCommand(exit);
            canvas.setCommandListener(this);
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    public void commandAction(Command c, Displayable d) {
        if (c == exit) {
            // notifyDestroyed does not call destroyApp, so it is called here first.
            destroyApp(true);
            notifyDestroyed();
        }
    }
}
