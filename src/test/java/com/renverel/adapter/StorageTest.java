/*
 * Runs CountingMIDlet, which adds one record to its "starts" store on each start and publishes the
 * record count, in fresh Controller instances. The tests check that record stores outlive a
 * player, that they can be cleared by name or through the File menu, that suppressed stores are
 * not kept, and that stored preferences win over jad values. The jad names the MIDlet Counter, the
 * name the @Before hook clears, so each test starts from an empty store. run starts a player,
 * polls until startApp has counted or five seconds pass, then stops the player and waits for its
 * stop thread.
 */
package com.renverel.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.awt.EventQueue;
import java.util.Properties;
import java.util.concurrent.Callable;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotOpenException;
import javax.swing.JMenu;

import org.junit.Before;
import org.junit.Test;

import com.renverel.player.PlayerFixture;
import com.renverel.player.PowerPlayerApp;

public class StorageTest {

    /**
     * Counts its starts in a record store.
     */
    public static class CountingMIDlet extends MIDlet {

        /**
         * Written by startApp and polled by the test thread, hence volatile; 0 means no start has
         * been counted yet.
         */
        static volatile int starts;

        protected void startApp() {
            try {
                RecordStore store = RecordStore.openRecordStore("starts", true);
                // The record count before adding, plus one: 1 on an empty store, 2 after one
                // earlier start.
                int count = store.getNumRecords() + 1;
                store.addRecord(new byte[] {(byte) count}, 0, 1);
                store.closeRecordStore();
                // Published last, after the store is closed, so the test stops the player only
                // once the record is in.
                starts = count;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        protected void pauseApp() {
        }

        protected void destroyApp(boolean unconditional) {
        }
    }

    @Before
    public void clearTheCounter() {
        DatabaseAdapter.clearRecordStores("Counter");
    }

    static Properties jad(String... pairs) {
        Properties jad = new Properties();
        jad.setProperty("MIDlet-Name", "Counter");
        for (int i = 0; i < pairs.length; i += 2) jad.setProperty(pairs[i], pairs[i + 1]);
        return jad;
    }

    /** Starts the MIDlet in a new player, stops it, and returns the player. */
    static Controller run(Properties jad) throws Exception {
        Controller controller = new Controller();
        controller.init(CountingMIDlet.class, jad);
        run(controller);
        return controller;
    }

    static void run(Controller controller) throws Exception {
        CountingMIDlet.starts = 0;
        controller.start();
        // At most 500 waits of 10 ms, five seconds in all; the player is stopped even if startApp
        // never counted.
        for (int i = 0; i < 500 && CountingMIDlet.starts == 0; i++) Thread.sleep(10);
        controller.stop();
        Thread stopThread = controller.getStopThread();
        // Waits for the stop to finish before the next run begins.
        if (stopThread != null) stopThread.join();
    }

    @Test
    public void recordStoresSurviveARestartUntilCleared() throws Exception {
        run(jad());
        assertEquals(1, CountingMIDlet.starts);
        Controller controller = run(jad());
        assertEquals(2, CountingMIDlet.starts);
        // Clearing by MIDlet name drops the stored count, so the next start counts 1 again.
        controller.clearRecordStoresNow("Counter");
        run(jad());
        assertEquals(1, CountingMIDlet.starts);
    }

    @Test
    public void theFileMenuClearsOnlyThisMIDletsRecordStoresAndReplaysIt() throws Exception {
        run(jad());
        CountingMIDlet.starts = 0;
        PowerPlayerApp app = PlayerFixture.play(CountingMIDlet.class);
        Callable started = new Callable() {
            public Object call() {
                return Boolean.valueOf(CountingMIDlet.starts != 0);
            }
        };
        PlayerFixture.waitUntil(started);
        // Reset so that the second wait sees the start caused by the menu item rather than the
        // first one.
        CountingMIDlet.starts = 0;
        final JMenu file = PlayerFixture.controller(app).getWindow().getJMenuBar().getMenu(0);
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                for (int i = 0; i < file.getItemCount(); i++) {
                    if (file.getItem(i) != null && "Clear Record Stores".equals(file.getItem(i).getText())) file.getItem(i).doClick();
                }
            }
        });
        PlayerFixture.waitUntil(started);
        assertEquals(1, CountingMIDlet.starts);
        PlayerFixture.stop(app);
        // A later run counts 2, so the store written by the replay was kept after stopping.
        run(jad());
        assertEquals(2, CountingMIDlet.starts);
    }

    @Test
    public void suppressedRecordStoresAreNotKept() throws Exception {
        run(jad("MPP-Suppress-Record-Stores", "true"));
        run(jad("MPP-Suppress-Record-Stores", "true"));
        // Neither run's store is kept, so the second start still counts 1.
        assertEquals(1, CountingMIDlet.starts);
    }

    @Test
    public void aStoredChoiceWinsOverTheJad() throws Exception {
        Controller controller = new Controller();
        controller.init(CountingMIDlet.class, jad("MPP-Scale", "2"));
        controller.updateScale(false);
        run(controller);
        controller = new Controller();
        controller.init(null, jad("MPP-Scale", "2", "MPP-Antialias", "true"));
        // Scale is 1.0 despite the jad's 2, because the scale stored by the first player wins,
        // while the jad's MPP-Antialias still reaches the preferences.
        assertEquals(1.0, controller.getScale(), 0);
        assertEquals("true", controller.getPreferences().getProperty("MPP-Antialias"));
    }

    @Test
    public void objectsAreStoredByName() {
        DatabaseAdapter.writeObject("value", "a/b");
        assertEquals("value", DatabaseAdapter.readObject("a/b"));
        DatabaseAdapter.removeObject("a/b");
        assertNull(DatabaseAdapter.readObject("a/b"));
    }

    @Test
    public void recordStoreRules() throws Exception {
        RecordStore store = RecordStore.openRecordStore("rules", true);
        int first = store.addRecord("b".getBytes(), 0, 1);
        store.addRecord("a".getBytes(), 0, 1);
        try {
            store.getRecord(99);
            fail();
        } catch (InvalidRecordIDException expected) {
        }
        store.deleteRecord(first);
        try {
            store.getRecord(first);
            fail();
        } catch (InvalidRecordIDException expected) {
        }
        assertEquals(3, store.getNextRecordID());
        RecordEnumeration e = store.enumerateRecords(null, null, false);
        // Id 1 is deleted, so a fresh enumeration's first previousRecord gives the last remaining
        // record, id 2.
        assertEquals("a", new String(e.previousRecord()));
        store.closeRecordStore();
        try {
            store.getNumRecords();
            fail();
        } catch (RecordStoreNotOpenException expected) {
        }
    }
}
