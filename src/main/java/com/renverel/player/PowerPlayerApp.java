/*
 * Starts a MIDlet player from the command line. The constructor builds the player and its window
 * with menus on the event thread, then main opens the suite named by the first argument. open
 * reads the suite off the event thread and keeps its location, properties, class loader and MIDlet
 * class in fields. play then hands those fields to the player on the event thread. Reload, Replay,
 * Reset and Quit reuse these fields, and every stop waits up to five seconds for the player's stop
 * thread before a new suite loads or the process exits.
 */
package com.renverel.player;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.jar.Attributes;
import java.util.jar.JarInputStream;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JRadioButtonMenuItem;

import com.renverel.adapter.Controller;
import com.renverel.adapter.NetworkUtility;
import com.renverel.adapter.WindowController;

/**
 * The start: plays the MIDlet suite (a JAD or JAR, path or URL) named by the first argument in a
 * window with a plain menu bar.
 */
public class PowerPlayerApp {

    /**
     * Each row's two numbers go, first then second, to a ScreenResolutionAction; that gives one
     * radio menu item per row, five in all, in this order.
     */
    private static final int[][] SCREEN_RESOLUTIONS = {{128, 128}, {128, 160}, {176, 208}, {176, 220}, {240, 320}};

    /**
     * Set once in main; open's error path compares against it to tell the first load apart.
     */
    private static PowerPlayerApp instance;

    WindowController player;
    JFrame frame = new JFrame();
    /**
     * The location opened last. Reload reopens it and Open URL offers it as the default; it is set
     * even when the read then fails.
     */
    String location;
    /**
     * Null when the class failed to load; play then shows the suite without starting it.
     */
    Class midletClass;
    /**
     * Null until a suite has been read; it stays on the last good suite when a later read fails.
     */
    Properties properties;
    /**
     * Replaced for each suite read, after the old one is closed.
     */
    URLClassLoader loader;

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: PowerPlayerApp <MIDlet suite: .jad or .jar, path or URL>");
            System.exit(1);
        }
        // The constructor blocks until createPlayer has run on the event thread, so player is set
        // before it is used here.
        instance = new PowerPlayerApp();
        // a skinned player shows at once, its keys sparkling while the suite is read
        if (((Controller) instance.player).isSkinning()) {
            EventQueue.invokeAndWait(new Runnable() {
                public void run() {
                    instance.player.show();
                }
            });
        }
        // main is not the event thread, so the suite is read here directly rather than on a new
        // thread.
        instance.open(args[0]);
    }

    public static PowerPlayerApp instance() {
        return instance;
    }

    /**
     * The co-brand partner's settings: the affiliate file of mpp.origin, or null without one.
     */
    public static Properties getCobrandPartnerProperties() {
        InputStream in = Controller.class.getResourceAsStream("images/" + System.getProperty("mpp.origin") + "/affiliate.properties");
        if (in == null) return null;
        try {
            Properties properties = new Properties();
            properties.load(in);
            in.close();
            return properties;
        } catch (Exception e) {
            System.err.println("Error reading the affiliate properties: " + e);
            return null;
        }
    }

    PowerPlayerApp() throws Exception {
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                createPlayer();
            }
        });
    }

    void createPlayer() {
        player = new Controller();
        Map powerPlayerProperties = Controller.getPowerPlayerProperties();
        // Comes from the jar manifest's Implementation-Version; when it is absent (for example,
        // when run from classes outside a jar), the version becomes 1.0.
        String version = PowerPlayerApp.class.getPackage().getImplementationVersion();
        powerPlayerProperties.put("implementationVersion", version == null ? "1.0" : version);
        powerPlayerProperties.put("uniqueIdentifier", ClientID.getClientID());
        // Boolean.valueOf is true only for the text true, in any case; an unset property gives
        // false.
        powerPlayerProperties.put("kiosk", Boolean.valueOf(System.getProperty("mpp.kiosk")));
        // Kept in the shared properties map and also read back from it for the File menu below.
        powerPlayerProperties.put("reloadAction", new AbstractAction("Reload") {
            public void actionPerformed(ActionEvent e) {
                open(location);
            }
        });

        Action openURL = new AbstractAction("Open URL...") {
            public void actionPerformed(ActionEvent e) {
                // An event whose source is a String supplies the location directly and skips the
                // dialog. A null event, or any other source, asks the user. A cancelled dialog
                // returns null, and blank input opens nothing.
                String url = e != null && e.getSource() instanceof String ? (String) e.getSource()
                        : JOptionPane.showInputDialog(frame, "MIDlet suite (JAD or JAR) to open:", location);
                if (url != null && url.trim().length() > 0) open(url.trim());
            }
        };
        Action reset = new AbstractAction("Reset") {
            public void actionPerformed(ActionEvent e) {
                cancelLoading();
            }
        };
        Action replay = new AbstractAction("Replay") {
            public void actionPerformed(ActionEvent e) {
                replay();
            }
        };
        Action clearRecordStores = new AbstractAction("Clear Record Stores") {
            public void actionPerformed(ActionEvent e) {
                // The record stores are cleared first, so the replayed MIDlet starts with empty
                // stores.
                player.clearRecordStores();
                replay();
            }
        };
        Action about = new AbstractAction("About...") {
            public void actionPerformed(ActionEvent e) {
                ResourceBundle bundle = ResourceBundle.getBundle("PowerPlayer", Locale.getDefault());
                JOptionPane.showMessageDialog(frame, bundle.getString("appName") + "\n" + bundle.getString("appVendor"),
                                              "About", JOptionPane.INFORMATION_MESSAGE);
            }
        };
        player.setOpenURLAction(openURL);
        player.setResetAppAction(reset);
        player.setReplayAppAction(replay);
        player.setAboutAppAction(about);
        // Cancel and Reset share one action: both stop the MIDlet and clear the player.
        player.setCancelAction(reset);

        JMenu file = new JMenu("File");
        file.add(openURL);
        file.add((Action) powerPlayerProperties.get("reloadAction"));
        file.add(replay);
        file.add(clearRecordStores);
        file.add(reset);
        file.addSeparator();
        file.add(new AbstractAction("Quit") {
            public void actionPerformed(ActionEvent e) {
                quit();
            }
        });

        JMenu edit = new JMenu("Edit");
        edit.add(new AbstractAction("Cut") {
            public void actionPerformed(ActionEvent e) {
                player.editCut();
            }
        });
        edit.add(new AbstractAction("Copy") {
            public void actionPerformed(ActionEvent e) {
                player.editCopy();
            }
        });
        edit.add(new AbstractAction("Paste") {
            public void actionPerformed(ActionEvent e) {
                player.editPaste();
            }
        });
        edit.add(new AbstractAction("Select All") {
            public void actionPerformed(ActionEvent e) {
                player.editSelectAll();
            }
        });

        JMenu view = new JMenu("View");
        // JMenu.add returns the item it added, so the checkbox handed to the player is the same
        // one shown in the menu.
        player.setAntialiasingSelector((AbstractButton) view.add(new JCheckBoxMenuItem("Antialias")));
        player.setPixelDoublingSelector((AbstractButton) view.add(new JCheckBoxMenuItem("Pixel Doubling")));
        player.setSidebarSelector((AbstractButton) view.add(new JCheckBoxMenuItem("Sidebar")));
        player.setKeypadSelector((AbstractButton) view.add(new JCheckBoxMenuItem("Keypad")));
        player.setInvertKeypadSelector((AbstractButton) view.add(new JCheckBoxMenuItem("Invert Keypad")));
        JMenu resolutions = new JMenu("Screen Resolution");
        List selectors = new LinkedList();
        // The group keeps exactly one resolution item selected at a time.
        ButtonGroup group = new ButtonGroup();
        for (int i = 0; i < SCREEN_RESOLUTIONS.length; i++) {
            JRadioButtonMenuItem item = new JRadioButtonMenuItem(new ScreenResolutionAction(player, SCREEN_RESOLUTIONS[i][0], SCREEN_RESOLUTIONS[i][1]));
            group.add(item);
            resolutions.add(item);
            selectors.add(item);
        }
        view.add(resolutions);
        player.setScreenResolutionMenu(resolutions);
        player.setScreenResolutionSelectors(selectors);

        JMenu help = new JMenu("Help");
        help.add(about);

        JMenuBar menuBar = new JMenuBar();
        menuBar.add(file);
        menuBar.add(edit);
        menuBar.add(view);
        menuBar.add(help);
        frame.setJMenuBar(menuBar);
        frame.getContentPane().setLayout(new BorderLayout());
        // Closing the window goes through quit, which waits for the MIDlet to stop before exiting.
        frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                quit();
            }
        });
        player.setWindow(frame);
    }

    /**
     * Reads the suite at location: the JAD's properties over the jar manifest's, and the MIDlet
     * class of MIDlet-1 from the jar with a class loader of its own. Then plays it. A skinned
     * player's keys sparkle meanwhile; on the event thread (Reload, Open URL) the suite is read
     * on a thread of its own, so that the sparkle goes on.
     */
    public void open(final String location) {
        // Reading a suite blocks on I/O, so a call from the event thread re-enters open on a new
        // thread. That call is off the dispatch thread and falls through to the read.
        if (EventQueue.isDispatchThread()) {
            new Thread("Open " + location) {
                public void run() {
                    open(location);
                }
            }.start();
            return;
        }
        this.location = location;
        player.enableSkinLoadingIndicator(Boolean.TRUE);
        try {
            // A location with no colon, such as games/a.jar, becomes a file URL. So does an
            // existing path that contains a colon, such as a Windows drive path. Anything else,
            // such as an http address, is parsed as a URL.
            URL url = new File(location).exists() || location.indexOf(':') < 0 ? new File(location).toURI().toURL() : new URL(location);
            Properties jad = null;
            URL jarURL = url;
            if (location.toLowerCase().endsWith(".jad")) {
                jad = new Properties();
                String[] lines = new String(readFully(url.openStream()), "UTF-8").split("\r?\n");
                for (int i = 0; i < lines.length; i++) {
                    // Each line is split at its first colon only, so MIDlet-Jar-URL: a.jar gives
                    // the key MIDlet-Jar-URL and the value a.jar, and any later colons stay in the
                    // value. Lines with no colon, or with a colon first, are skipped.
                    int colon = lines[i].indexOf(':');
                    if (colon > 0) jad.setProperty(lines[i].substring(0, colon).trim(), lines[i].substring(colon + 1).trim());
                }
                // A relative jar URL resolves against the JAD's own URL, so a.jar is taken from
                // the JAD's folder.
                jarURL = new URL(url, jad.getProperty("MIDlet-Jar-URL"));
            }
            // The whole jar is read into memory: the bytes go to the player and are parsed here.
            // The class loader reads jarURL again on its own.
            byte[] suite = readFully(jarURL.openStream());
            Properties properties = new Properties();
            JarInputStream jar = new JarInputStream(new ByteArrayInputStream(suite));
            // getManifest is null for a jar without a manifest; the JAD alone must then supply
            // MIDlet-1.
            if (jar.getManifest() != null) {
                Attributes attributes = jar.getManifest().getMainAttributes();
                for (Iterator i = attributes.keySet().iterator(); i.hasNext();) {
                    Object key = i.next();
                    properties.setProperty(key.toString(), attributes.get(key).toString().trim());
                }
            }
            // JAD entries overwrite manifest entries with the same key.
            if (jad != null) properties.putAll(jad);
            String midlet = properties.getProperty("MIDlet-1");
            // Thrown inside the try, so it takes the same error path as a failed read.
            if (midlet == null) throw new java.io.IOException("neither the JAD nor the jar's manifest has MIDlet-1");
            // The old MIDlet is stopped and its loader closed only after the new suite has been
            // read, so a failed read leaves the previous loader and class in place.
            stopMIDlet();
            if (loader != null) loader.close();
            loader = new URLClassLoader(new URL[] {jarURL}, PowerPlayerApp.class.getClassLoader());
            // The class name follows the last comma: Game, /i.png, a.b.Game gives a.b.Game.
            String className = midlet.substring(midlet.lastIndexOf(',') + 1).trim();
            this.properties = properties;
            player.setMidletSuiteInfo(suite, properties);
            try {
                midletClass = loader.loadClass(className);
            } catch (Throwable t) {
                midletClass = null;
                player.error("The MIDlet class " + className + " could not be loaded:\n" + t, "Error Starting MIDlet");
            }
        } catch (Exception e) {
            e.printStackTrace();
            player.enableSkinLoadingIndicator(Boolean.FALSE);
            String message = "The MIDlet suite " + location + " could not be read:\n" + e;
            // properties is still null only if no suite has ever been read, that is, at the first
            // open.
            if (this == instance && this.properties == null) {
                // at the start there is no suite to go back to: the player ends once the error is read
                JOptionPane.showMessageDialog(null, message, "Error Loading MIDlet", JOptionPane.ERROR_MESSAGE);
                System.exit(1);
            }
            // After a suite has played once, a failed open reports the error and keeps the window
            // and the old suite.
            player.error(message, "Error Loading MIDlet");
            return;
        }
        play();
    }

    /**
     * Plays the MIDlet of the suite read last: the window takes its settings, then it starts.
     */
    void play() {
        // Runs on the event thread: the player is prepared, initialised, shown and only then
        // started.
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                player.setWindow(frame);
                player.preInit(properties);
                player.init(midletClass, properties);
                player.setWindow(frame);
                player.show();
                if (midletClass != null) {
                    player.start();
                    NetworkUtility.ping(NetworkUtility.OPEN_TYPE, properties.getProperty("MIDlet-Name") + "/" + properties.getProperty("MIDlet-Version"), location);
                    String downloadURL = player.getMPPDownloadURL(properties);
                    if (downloadURL != null) NetworkUtility.bookmarkContent(properties, downloadURL);
                }
                // The indicator goes off whether or not a MIDlet was started.
                player.enableSkinLoadingIndicator(Boolean.FALSE);
            }
        });
    }

    void replay() {
        // Reuses the class and properties of the last successful read, without reading the suite
        // again.
        stopMIDlet();
        play();
    }

    /**
     * Stops the MIDlet and clears the player.
     */
    public void cancelLoading() {
        stopMIDlet();
        // stopMIDlet has already waited for the stop, so the player is cleared after the MIDlet
        // has stopped or five seconds have passed.
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                player.clear();
            }
        });
    }

    void quit() {
        player.quit();
        // Exit waits for the stop thread, so System.exit does not cut the MIDlet's stop short (for
        // up to five seconds).
        waitForStop();
        System.exit(0);
    }

    void stopMIDlet() {
        player.stop();
        waitForStop();
    }

    void waitForStop() {
        Thread stopThread = player.getStopThread();
        // A thread cannot join itself without hanging forever; a null thread means there is
        // nothing to wait for.
        if (stopThread == null || stopThread == Thread.currentThread()) return;
        try {
            // The wait is capped at five seconds; an interrupt ends it early without notice.
            stopThread.join(5000);
        } catch (InterruptedException e) {
        }
    }

    static byte[] readFully(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Reads up to 8192 bytes at a time until read returns -1, then closes the stream for the
        // caller.
        for (int n; (n = in.read(buffer)) != -1;) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
