/*
 * Runs a MIDlet suite inside a Swing applet that also serves as the player its Controller reads
 * settings from. load reads the suite's manifest into properties, loads the first MIDlet's class
 * from the jar and hands both to a new Controller, and start and stop pass through to that
 * controller. main hosts the applet in a frame: it sets the skin property before load, and calls
 * start only once the frame is visible.
 */
package applet;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Iterator;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.JarFile;

import javax.swing.JApplet;
import javax.swing.JFrame;

import com.renverel.adapter.Controller;
import com.renverel.adapter.MppPlayer;

/**
 * The player inside an applet, with a skin. Browsers no longer host applets, so main puts the
 * applet in a frame: java -cp target/powerplayer-1.0.jar:target/examples/applet applet.PlayerApplet
 * SKIN-FOLDER SUITE.jar
 */
public class PlayerApplet extends JApplet implements MppPlayer {

    /**
     * Player settings read through getPlayerProperty; a key never set gives null.
     */
    Properties parameters = new Properties();
    Controller controller;

    public String getPlayerProperty(String key) {
        return parameters.getProperty(key);
    }

    /**
     * Loads the MIDlet of MIDlet-1 in the suite; start plays it.
     */
    public void load(File suite) throws Exception {
        Properties properties = new Properties();
        Attributes attributes = new JarFile(suite).getManifest().getMainAttributes();
        for (Iterator i = attributes.keySet().iterator(); i.hasNext();) {
            Object key = i.next();
            // Manifest attribute names become plain string keys, so "MIDlet-1" can be looked up by
            // name below.
            properties.setProperty(key.toString(), attributes.get(key).toString());
        }
        // The value has the form "name, icon, class", and the suite must declare it.
        String midlet = properties.getProperty("MIDlet-1");
        // The parent is this class's loader, so the MIDlet's classes resolve the player's API
        // classes through it.
        ClassLoader loader = new URLClassLoader(new URL[] {suite.toURI().toURL()}, getClass().getClassLoader());
        controller = new Controller(this);
        controller.setApplet(this);
        controller.preInit(properties);
        // The class name is the text after the last comma, trimmed: "Demo, /demo.png,
        // demo.DemoMIDlet" gives "demo.DemoMIDlet".
        controller.init(loader.loadClass(midlet.substring(midlet.lastIndexOf(',') + 1).trim()), properties);
        controller.setApplet(this);
    }

    public void start() {
        // Needs load to have run first, because controller is set only there.
        controller.start();
    }

    public void stop() {
        // The null check lets stop come before any suite has been loaded.
        if (controller != null) controller.stop();
    }

    public static void main(String[] args) throws Exception {
        final PlayerApplet applet = new PlayerApplet();
        applet.parameters.setProperty("mpp.player.skin", args[0]);
        JFrame frame = new JFrame("PowerPlayer applet");
        frame.getContentPane().add(applet);
        applet.load(new File(args[1]));
        frame.pack();
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setVisible(true);
        applet.start();
    }
}
