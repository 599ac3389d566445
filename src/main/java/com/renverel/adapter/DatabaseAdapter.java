package com.renverel.adapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Properties;

import javax.microedition.rms.RecordStore;

/**
 * Keeps per-MIDlet preferences and record stores, and objects by name, in one folder under the
 * user's home (~/.powerplayer). Each MIDlet has a folder of its own, named after its MIDlet-Name.
 */
public class DatabaseAdapter {

    private static final String PREFERENCES_FILE = "preferences.properties";
    private static final String RECORD_STORES_FILE = "recordstores.ser";

    /**
     * Nothing is created here; getFile makes the folders when a file is asked for.
     */
    static File getDataFolder() {
        return new File(System.getProperty("user.home") + File.separator + ".powerplayer");
    }

    static File getFile(String folder, String name) {
        try {
            // Encoding keeps a MIDlet-Name that holds a separator or other odd characters as one
            // folder name, so it cannot reach outside the data folder. A null folder is taken as
            // empty.
            File dir = new File(getDataFolder(), URLEncoder.encode(folder == null ? "" : folder, "UTF-8"));
            name = URLEncoder.encode(name, "UTF-8");
            // Creates the data folder and the MIDlet's folder as needed, so the writers can open
            // the file at once.
            dir.mkdirs();
            return new File(dir, name);
        } catch (IOException e) {
            // encode only throws UnsupportedEncodingException, an IOException, and UTF-8 is a
            // charset every Java platform has.
            throw new IllegalStateException(e.toString());
        }
    }

    /**
     * The MIDlet's stored choices, with its JAD and manifest properties as defaults: a stored value
     * wins, and getProperty of a key that was never stored answers with the JAD's value.
     */
    public static Properties readPreferencesAsProperties(String name, Properties appProperties) {
        // load puts the stored values into the table; appProperties stays only the defaults behind
        // them.
        Properties preferences = new Properties(appProperties);
        File file = getFile(name, PREFERENCES_FILE);
        if (file.exists()) {
            try {
                InputStream in = new FileInputStream(file);
                try {
                    preferences.load(in);
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                // A failed read still answers, with whatever was loaded and the defaults.
                System.err.println("Error reading preferences of " + name + ": " + e);
            }
        }
        return preferences;
    }

    /**
     * Stores the choices made in the preferences, not their JAD defaults. With replace false they
     * are merged into what is stored; with true they replace it.
     */
    public static void writePreferences(Properties preferences, String name, boolean replace) {
        if (preferences == null) return;
        File file = getFile(name, PREFERENCES_FILE);
        Properties stored = new Properties();
        // Read with no defaults, so only stored values are merged, never JAD ones.
        if (!replace) stored = readPreferencesAsProperties(name, null);
        // putAll copies the table's entries only, not the defaults behind them, so JAD values are
        // never written.
        stored.putAll(preferences);
        try {
            // Opening truncates the file; the whole merged set is written again.
            OutputStream out = new FileOutputStream(file);
            try {
                stored.store(out, "Preferences of " + name);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            System.err.println("Error writing preferences of " + name + ": " + e);
        }
    }

    /**
     * Loads the MIDlet's record stores into RecordStore; with MPP-Suppress-Record-Stores it starts
     * with none.
     */
    public static void readRecordStores(String name, Controller controller) {
        Object stores = null;
        // A missing or unreadable file gives null.
        if (!controller.isSuppressRecordStores()) stores = readFile(getFile(name, RECORD_STORES_FILE));
        // Anything but a Hashtable, null included, starts the MIDlet with no record stores.
        RecordStore._setRecordStores(stores instanceof Hashtable ? (Hashtable) stores : new Hashtable());
    }

    /**
     * Saves the MIDlet's record stores, unless MPP-Suppress-Record-Stores is set.
     */
    public static void writeRecordStores(String name, Controller controller) {
        if (controller.isSuppressRecordStores()) return;
        // The whole table is serialized; content that cannot be serialized makes writeFile log and
        // return false.
        writeFile(RecordStore._getRecordStores(), getFile(name, RECORD_STORES_FILE));
    }

    public static void clearRecordStores(String name) {
        // A missing file is not an error here.
        getFile(name, RECORD_STORES_FILE).delete();
    }

    public static Object readObject(String name) {
        // Objects live in one folder, "objects", shared by all MIDlets, not in the MIDlet's own.
        return readFile(getFile("objects", name));
    }

    public static boolean writeObject(Object object, String name) {
        return writeFile(object, getFile("objects", name));
    }

    public static void removeObject(String name) {
        getFile("objects", name).delete();
    }

    private static Object readFile(File file) {
        if (!file.exists()) return null;
        try {
            ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
            try {
                return in.readObject();
            } finally {
                in.close();
            }
        } catch (Exception e) {
            System.err.println("Error reading " + file + ": " + e);
            return null;
        }
    }

    private static boolean writeFile(Object object, File file) {
        try {
            ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
            try {
                out.writeObject(object);
            } finally {
                out.close();
            }
            return true;
        } catch (IOException e) {
            System.err.println("Error writing " + file + ": " + e);
            return false;
        }
    }
}
