package com.renverel.adapter;

import java.util.Properties;

/**
 * Keeps per-MIDlet preferences, record stores and named objects on disk.
 */
public class DatabaseAdapter {

    // GAP: filled by the Storage issue
    public static Properties readPreferencesAsProperties(String name, Properties appProperties) {
        return new Properties(appProperties);
    }

    public static void writePreferences(Properties preferences, String name, boolean all) {
    }

    public static void readRecordStores(String name, Controller controller) {
    }

    public static void writeRecordStores(String name, Controller controller) {
    }

    public static void clearRecordStores(String name) {
    }

    public static Object readObject(String name) {
        return null;
    }

    public static boolean writeObject(Object object, String name) {
        return false;
    }

    public static void removeObject(String name) {
    }
}
