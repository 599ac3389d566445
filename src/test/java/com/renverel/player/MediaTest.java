/*
 * Exercises the player's media support: JSR-135 Players for WAV, MIDI and tone sequences,
 * Manager.playTone and the system TimeBase, and the Nokia Sound API for OTT ringtones, WAV bytes
 * and plain tones. Each test starts FormsMIDlet through PlayerFixture so a MIDlet environment
 * exists, then plays sound built in memory. Tests wait on listener callbacks through waitUntil
 * instead of sleeping for fixed times. The WAV bytes come from wav(), which
 * putAWavInTheMIDletsClassPath also writes out as beep.wav before any test runs.
 */
package com.renverel.player;

import static com.renverel.player.PlayerFixture.start;
import static com.renverel.player.PlayerFixture.stop;
import static com.renverel.player.PlayerFixture.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.TimeBase;
import javax.microedition.media.control.ToneControl;
import javax.microedition.media.control.VolumeControl;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.BeforeClass;
import org.junit.Test;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;

public class MediaTest {

    /** A fifth of a second of silence at 8 kHz, 16 bits, mono. */
    static byte[] wav() throws Exception {
        AudioFormat format = new AudioFormat(8000, 16, 1, true, false);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // 16-bit mono makes two bytes a frame, so the 3200 zero bytes are the 1600 frames the
        // stream is told to hold; 1600 frames at 8000 a second last 0.2 s, the 200000 microseconds
        // the WAV test expects as the duration.
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[3200]), format, 1600), AudioFileFormat.Type.WAVE, out);
        return out.toByteArray();
    }

    @BeforeClass
    public static void putAWavInTheMIDletsClassPath() throws Exception {
        // target/test-classes is on the test class path, so the player can resolve "/beep.wav" as
        // a resource; @BeforeClass writes it once, before any test in the class runs.
        java.nio.file.Files.write(new File("target/test-classes/beep.wav").toPath(), wav());
    }

    /**
     * Listener that keeps every event name except volume changes, in arrival order, for tests to
     * wait on and compare.
     */
    static class Events implements PlayerListener {
        /**
         * A Vector, whose methods are synchronized, because waitFor reads it from the test thread
         * while playerUpdate adds to it.
         */
        final List events = new Vector();

        public void playerUpdate(Player player, String event, Object data) {
            // Volume changes are dropped so that setting the level before playing does not show up
            // in the "[started, endOfMedia]" list the WAV test compares.
            if (!event.equals(VOLUME_CHANGED)) events.add(event);
        }

        /**
         * Counts the occurrences of event on each poll and succeeds once there are at least count
         * of them; if that never happens, waitUntil's assertion fails after about ten seconds.
         */
        void waitFor(final String event, final int count) throws Exception {
            waitUntil(new Callable() {
                public Object call() {
                    int n = 0;
                    for (int i = 0; i < events.size(); i++) if (event.equals(events.get(i))) n++;
                    return Boolean.valueOf(n >= count);
                }
            });
        }
    }

    /**
     * The listener is added before start() so the started event cannot be missed; returns only
     * after the first END_OF_MEDIA, with the events recorded so far.
     */
    static Events play(Player player) throws Exception {
        Events events = new Events();
        player.addPlayerListener(events);
        player.start();
        events.waitFor(PlayerListener.END_OF_MEDIA, 1);
        return events;
    }

    @Test
    public void aWavFromTheJarPlaysToItsEnd() throws Exception {
        PowerPlayerApp app = start(FormsMIDlet.class);
        Player player = Manager.createPlayer("/beep.wav");
        player.realize();
        assertEquals(200000, player.getDuration());
        ((VolumeControl) player.getControl("VolumeControl")).setLevel(50);
        Events events = play(player);
        assertEquals("[started, endOfMedia]", events.events.toString());
        assertEquals(200000, player.getMediaTime());
        // JSR-135 sends a player that reaches the end of its media back to PREFETCHED, with the
        // media time left at the end.
        assertEquals(Player.PREFETCHED, player.getState());
        try {
            // A resource path with nothing behind it must fail when the player is created, not
            // later when it is realized or started.
            Manager.createPlayer("/no-such.wav");
            fail();
        } catch (MediaException expected) {
        }
        stop(app);
    }

    @Test
    public void midiFilesAndToneSequencesPlay() throws Exception {
        PowerPlayerApp app = start(FormsMIDlet.class);
        Sequence sequence = new Sequence(Sequence.PPQ, 24);
        Track track = sequence.createTrack();
        track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, 60, 90), 0));
        track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, 60, 0), 12));
        ByteArrayOutputStream midi = new ByteArrayOutputStream();
        // Written as a type 0 MIDI file, which the player receives as a stream with the
        // "audio/x-midi" content type.
        MidiSystem.write(sequence, 0, midi);
        Player midiPlayer = Manager.createPlayer(new ByteArrayInputStream(midi.toByteArray()), "audio/x-midi");
        play(midiPlayer);
        // 12 ticks of 24 a quarter note at 120 beats a minute
        assertEquals(250000, midiPlayer.getDuration());

        byte[] tones = {ToneControl.VERSION, 1, ToneControl.TEMPO, 60, ToneControl.C4, 8, ToneControl.SILENCE, 8};
        Player tone = Manager.createPlayer(new ByteArrayInputStream(tones), "audio/x-tone-seq");
        play(tone);
        // 16 units at 60 x 64 units a minute
        assertEquals(250000, tone.getDuration(), 2000);
        stop(app);
    }

    @Test
    public void playToneStillPlaysAfterTheMIDletIsStartedAgain() throws Exception {
        PowerPlayerApp app = start(FormsMIDlet.class);
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A failing playTone reports "Error while playing tone" on System.err rather than
        // throwing, so the stream is captured with autoflush; finally restores the real stream
        // even if a call throws.
        System.setErr(new PrintStream(out, true));
        try {
            Manager.playTone(ToneControl.C4, 100, 80);
            // replay() restarts the MIDlet; the second playTone checks that tones still play in
            // the restarted MIDlet.
            app.replay();
            PlayerFixture.waitFor(app, "MIDlet started again");
            Manager.playTone(ToneControl.C4 + 2, 100, 80);
        } finally {
            System.setErr(err);
        }
        assertFalse(out.toString(), out.toString().contains("Error while playing tone"));
        TimeBase timeBase = Manager.getSystemTimeBase();
        long before = timeBase.getTime();
        Thread.sleep(5);
        assertTrue(timeBase.getTime() > before);
        stop(app);
    }

    /**
     * Packs '0' and '1' characters into bytes, most significant bit first, with zero padding in
     * the last byte; "101" gives (3 + 7) / 8 = 1 byte, bit 0 setting 0x80 and bit 2 setting 0x20,
     * so 0xA0. Any character other than '1' counts as a zero bit.
     */
    public static byte[] bits(String bits) {
        byte[] bytes = new byte[(bits.length() + 7) / 8];
        for (int i = 0; i < bits.length(); i++) if (bits.charAt(i) == '1') bytes[i / 8] |= 0x80 >> (i % 8);
        return bytes;
    }

    /**
     * Counts the entries equal to state; every entry must be an Integer.
     */
    static int count(List states, int state) {
        int n = 0;
        for (int i = 0; i < states.size(); i++) if (((Integer) states.get(i)).intValue() == state) n++;
        return n;
    }

    @Test
    public void nokiaSoundsPlayAndTellTheirListener() throws Exception {
        PowerPlayerApp app = start(FormsMIDlet.class);
        // OTT: header, version 1, no name, one sound with two notes
        byte[] ott = bits("00000000000000000000000" + "001" + "0000" + "00000001" + "00000" + "0000" + "00000010"
                          + "001" + "0001" + "010" + "00" + "001" + "0011" + "010" + "00" + "00000000");
        // Shared by all three sounds, so it holds their states interleaved; a Vector because
        // callbacks add to it while the test thread counts it.
        final List states = new Vector();
        SoundListener listener = new SoundListener() {
            public void soundStateChanged(Sound sound, int event) {
                states.add(new Integer(event));
            }
        };
        Sound ringtone = new Sound(ott, Sound.FORMAT_TONE);
        ringtone.setSoundListener(listener);
        ringtone.play(1);
        Sound wav = new Sound(wav(), Sound.FORMAT_WAV);
        wav.setSoundListener(listener);
        wav.play(1);
        Sound tone = new Sound(440, 300);
        tone.setSoundListener(listener);
        tone.play(1);
        // Each of the three sounds plays once and so must stop once; the wait ends when three
        // SOUND_STOPPED states are in the list.
        waitUntil(new Callable() {
            public Object call() {
                return Boolean.valueOf(count(states, Sound.SOUND_STOPPED) == 3);
            }
        });
        assertEquals(3, count(states, Sound.SOUND_PLAYING));
        // a loop count of 0 plays on until stop(), so the stop tells the listener
        wav.play(0);
        Thread.sleep(500);
        int before = states.size();
        wav.stop();
        // There is no wait between stop() and this check, so the stopping state must reach the
        // listener before stop() returns.
        assertEquals(before + 1, states.size());
        stop(app);
    }

    @Test
    public void ringtonesKeepTheirTempoAndNoteLengths() throws Exception {
        PowerPlayerApp app = start(FormsMIDlet.class);
        // OTT: tempo 250 beats a minute, then A as a whole and as a half note
        byte[] ott = bits("00000000000000000000000" + "001" + "0000" + "00000001" + "00000" + "0000" + "00000011" + "100" + "10100"
                          + "001" + "1010" + "000" + "00" + "001" + "1010" + "001" + "00" + "00000000");
        // the times of SOUND_PLAYING (0) and SOUND_STOPPED (1)
        final long[] times = new long[2];
        Sound ringtone = new Sound(ott, Sound.FORMAT_TONE);
        ringtone.setSoundListener(new SoundListener() {
            public void soundStateChanged(Sound sound, int event) {
                times[event] = System.currentTimeMillis();
            }
        });
        ringtone.play(1);
        waitUntil(new Callable() {
            public Object call() {
                // times[1] stays zero until the stop is recorded, since System.currentTimeMillis()
                // is far above zero.
                return Boolean.valueOf(times[1] > 0);
            }
        });
        // 96 of 64 units a whole note at 250 / 4 = 62 (ToneControl's tempo): 96 x 60000 / (62 x 64) ms
        assertEquals(1452, times[1] - times[0], 150);
        stop(app);
    }
}
