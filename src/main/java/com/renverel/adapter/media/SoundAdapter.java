/*
 * Implements an MMAPI Player on Java Sound that moves through the UNREALIZED, REALIZED,
 * PREFETCHED, STARTED and CLOSED states. realize decodes the bytes, turning a tone sequence or
 * MIDI file into a MIDI Sequence and anything else into PCM; prefetch opens the devices; start
 * plays. Sampled audio is written to the line by its own thread in small pieces, while sequences
 * run on the sequencer. The sequencer's end-of-track event calls reachedEnd, just as the play
 * thread does at the end of the PCM. Both paths share state, position and loopsLeft under the
 * object's lock, and fire tells the listeners of each change.
 */
package com.renverel.adapter.media;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.ToneControl;
import javax.microedition.media.control.VolumeControl;
import javax.sound.midi.MetaEventListener;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiChannel;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.Sequencer;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Synthesizer;
import javax.sound.midi.Track;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;

/**
 * A Player on Java Sound. WAV and AU data play as PCM through a line of the mixer that
 * MPP-Sound-Mixer names (else the default one); MIDI files and tone sequences (ToneControl) play
 * on a sequencer and synthesizer of their own. The player is its own VolumeControl and, for a
 * tone sequence, its ToneControl.
 */
public class SoundAdapter implements Player, VolumeControl, ToneControl {

    /**
     * The constructor keeps a given type only if it is one of these, or contains "mid" or "wav";
     * otherwise it sniffs the data.
     */
    static final String TONE = "audio/x-tone-seq";
    static final String MIDI = "audio/midi";
    static final String WAV = "audio/x-wav";
    static final String AU = "audio/basic";

    /**
     * Shared by every player that opens a line after setPreferredMixer; null asks AudioSystem for
     * its default mixer.
     */
    private static Mixer.Info preferredMixer;

    byte[] data;
    String contentType;
    /**
     * Each of realize, prefetch and start first calls the step before it, so start alone can bring
     * an UNREALIZED player all the way up.
     */
    int state = UNREALIZED;
    /**
     * Counts plays in all, -1 meaning without end; loopsLeft counts down during a run, and 0 makes
     * the next start reload it from loopCount.
     */
    int loopCount = 1;
    int loopsLeft;
    /**
     * Set when the last loop ends, so the next start rewinds to 0 instead of starting at the end.
     */
    boolean atEnd;
    Vector listeners = new Vector();
    /**
     * Kept between 0 and 100; muting does not change it, so unmuting restores the old level.
     */
    int level = 100;
    boolean muted;

    // sampled audio
    AudioFormat format;
    /**
     * Decoded frames in format; position is the byte offset of the next piece that play writes.
     */
    byte[] pcm;
    int position;
    SourceDataLine line;
    /**
     * Only the thread stored here keeps writing; stop clears it, so an older play loop quits at
     * its next piece.
     */
    Thread playThread;

    // MIDI and tone sequences
    Sequence sequence;
    /**
     * Opened by prefetch and closed by releaseDevices; they are non-null only for a sequence while
     * prefetched or started.
     */
    Sequencer sequencer;
    Synthesizer synthesizer;

    /**
     * A tone sequence.
     */
    public SoundAdapter(byte[] toneSequence) {
        this(toneSequence, TONE);
    }

    public SoundAdapter(URL url) throws IOException {
        // The file extension of the URL's path picks the type; an unknown extension gives null,
        // and the data is then sniffed.
        this(readFully(url.openStream()), typeOf(url.getPath()));
    }

    /**
     * type may be null; the data then tells what it is.
     */
    public SoundAdapter(InputStream in, String type) throws IOException {
        this(readFully(in), type);
    }

    SoundAdapter(byte[] data, String type) {
        this.data = data;
        contentType = type;
        // E.g. "audio/x-wav" or "audio/mid" is kept, while "audio/mpeg" or null is replaced by
        // sniff's guess.
        if (type == null || !(TONE.equals(type) || type.indexOf("mid") >= 0 || type.indexOf("wav") >= 0 || AU.equals(type))) {
            contentType = sniff(data);
        }
    }

    /**
     * Picks the mixer whose name contains name, for the sampled audio of later players.
     */
    public static void setPreferredMixer(String name) {
        Mixer.Info[] mixers = AudioSystem.getMixerInfo();
        // Reset first, so a failed search falls back to the default mixer and not to an earlier
        // choice.
        preferredMixer = null;
        for (int i = 0; i < mixers.length && preferredMixer == null; i++) {
            // Matching is a case-insensitive substring test on the trimmed name, and the first
            // match wins; e.g. " usb" picks a mixer named "USB Audio".
            if (mixers[i].getName().toLowerCase().indexOf(name.trim().toLowerCase()) >= 0) preferredMixer = mixers[i];
        }
        if (preferredMixer == null) System.err.println("No sound mixer named " + name + "; the default one plays.");
    }

    static String typeOf(String path) {
        path = path.toLowerCase();
        if (path.endsWith(".mid") || path.endsWith(".midi")) return MIDI;
        if (path.endsWith(".au")) return AU;
        if (path.endsWith(".wav")) return WAV;
        return null;
    }

    static String sniff(byte[] data) {
        // Up to four bytes are taken as text; MIDI files start with MThd and AU files with .snd,
        // and shorter data matches neither.
        String head = new String(data, 0, Math.min(4, data.length));
        if (head.equals("MThd")) return MIDI;
        if (head.equals(".snd")) return AU;
        // A tone sequence opens with the VERSION event byte; anything else is taken as WAV, and
        // realize fails if AudioSystem cannot read it.
        if (data.length > 0 && data[0] == VERSION) return TONE;
        return WAV;
    }

    static byte[] readFully(InputStream in) throws IOException {
        // A null stream is reported as an IOException.
        if (in == null) throw new IOException("no data");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1;) out.write(buffer, 0, n);
        // The stream is closed here, so the caller must not use it afterwards.
        in.close();
        return out.toByteArray();
    }

    void checkOpen() {
        if (state == CLOSED) throw new IllegalStateException("the player is closed");
    }

    public synchronized void realize() throws MediaException {
        checkOpen();
        // Does nothing once past UNREALIZED, so prefetch and start can call it every time.
        if (state != UNREALIZED) return;
        try {
            if (TONE.equals(contentType)) {
                sequence = new ToneSequence(data).sequence;
            } else if (contentType.indexOf("mid") >= 0) {
                sequence = MidiSystem.getSequence(new ByteArrayInputStream(data));
            } else {
                AudioInputStream in = AudioSystem.getAudioInputStream(new ByteArrayInputStream(data));
                // Encodings other than PCM, such as the μ-law common in AU files, are converted to
                // signed PCM for the line.
                if (!AudioFormat.Encoding.PCM_SIGNED.equals(in.getFormat().getEncoding())
                    && !AudioFormat.Encoding.PCM_UNSIGNED.equals(in.getFormat().getEncoding())) {
                    in = AudioSystem.getAudioInputStream(AudioFormat.Encoding.PCM_SIGNED, in);
                }
                format = in.getFormat();
                pcm = readFully(in);
            }
        } catch (Exception e) {
            // Any failure, runtime ones included, becomes a MediaException and leaves the player
            // UNREALIZED.
            throw new MediaException("cannot read the " + contentType + " data: " + e);
        }
        state = REALIZED;
    }

    public synchronized void prefetch() throws MediaException {
        realize();
        // Only a REALIZED player goes on; a PREFETCHED or STARTED one already has its devices.
        if (state != REALIZED) return;
        try {
            if (sequence != null) {
                synthesizer = MidiSystem.getSynthesizer();
                synthesizer.open();
                // An unconnected sequencer, wired below to the synthesizer opened here, whose
                // channels applyVolume sets.
                sequencer = MidiSystem.getSequencer(false);
                sequencer.open();
                sequencer.getTransmitter().setReceiver(synthesizer.getReceiver());
                sequencer.setSequence(sequence);
                sequencer.addMetaEventListener(new MetaEventListener() {
                    public void meta(MetaMessage message) {
                        // Meta type 47 is MIDI end of track.
                        if (message.getType() == 47) reachedEnd();
                    }
                });
            } else {
                line = AudioSystem.getSourceDataLine(format, preferredMixer);
                // Buffer of about a tenth of a second and at least one frame: 44100 Hz with 4-byte
                // frames gives 4410 * 4 = 17640 bytes.
                line.open(format, Math.max(format.getFrameSize(), (int) (format.getFrameRate() / 10) * format.getFrameSize()));
            }
        } catch (Exception e) {
            // Closes whatever opened before the failure; the state stays REALIZED.
            releaseDevices();
            throw new MediaException("no sound device: " + e);
        }
        state = PREFETCHED;
        // Called after the devices exist, so a level or mute set earlier reaches them.
        applyVolume();
    }

    public synchronized void start() throws MediaException {
        prefetch();
        if (state == STARTED) return;
        // A player that played to its end starts over from the beginning.
        if (atEnd) {
            atEnd = false;
            setMediaTime(0);
        }
        // After a stop in mid-run loopsLeft is kept, so a restart plays only the loops that are
        // left.
        if (loopsLeft == 0) loopsLeft = loopCount;
        state = STARTED;
        if (sequencer != null) {
            sequencer.start();
        } else {
            line.start();
            // A new thread for each start; a thread from before a stop sees it is no longer
            // playThread and returns.
            playThread = new Thread(new Runnable() {
                public void run() {
                    play();
                }
            }, "SoundAdapter");
            playThread.start();
        }
        fire(PlayerListener.STARTED, new Long(getMediaTime()));
    }

    /**
     * Hands the PCM data to the line in small pieces, so that a stop takes effect at once.
     */
    void play() {
        // About a twentieth of a second of frames per write and at least one frame: 8000 Hz with
        // 1-byte frames gives 400 bytes.
        int piece = Math.max(1, (int) (format.getFrameRate() / 20)) * format.getFrameSize();
        while (true) {
            int from;
            synchronized (this) {
                // Checked under the lock before each piece, so stop, or a later start, ends this
                // loop within one piece.
                if (state != STARTED || Thread.currentThread() != playThread) return;
                from = position;
                // The piece is claimed under the lock, but written outside it, so stop and
                // setMediaTime need not wait for a blocking write.
                position = Math.min(pcm.length, position + piece);
            }
            if (from < pcm.length) {
                line.write(pcm, from, position - from);
            } else {
                // Waits until the line has played everything written before looping or stopping.
                line.drain();
                // On a loop, reachedEnd has set position to 0, so the next turn writes from the
                // start.
                if (!reachedEnd()) return;
            }
        }
    }

    /**
     * The end of the media: goes back to the start while loops are left, else stops there.
     * Returns whether to play on.
     */
    boolean reachedEnd() {
        long time;
        boolean again;
        synchronized (this) {
            // If a stop came first, a late end does nothing.
            if (state != STARTED) return false;
            time = getDuration();
            // -1 never runs out; otherwise this play is counted: loopCount 3 gives loopsLeft 3,
            // then ends leave 2, 1, and 0 stops.
            again = loopsLeft == -1 || --loopsLeft > 0;
            if (again) {
                position = 0;
                if (sequencer != null) {
                    // The sequencer stopped at end of track, so it is rewound and started again.
                    sequencer.setTickPosition(0);
                    sequencer.start();
                }
            } else {
                // position stays at the end; atEnd makes the next start rewind.
                state = PREFETCHED;
                atEnd = true;
                if (line != null) line.stop();
            }
        }
        // Fired outside the lock with the duration as time, after every pass, including one that
        // loops.
        fire(PlayerListener.END_OF_MEDIA, new Long(time));
        return again;
    }

    public synchronized void stop() throws MediaException {
        checkOpen();
        if (state != STARTED) return;
        state = PREFETCHED;
        // Clearing playThread makes the play loop return at its next piece.
        playThread = null;
        if (sequencer != null) sequencer.stop();
        else line.stop();
        fire(PlayerListener.STOPPED, new Long(getMediaTime()));
    }

    public synchronized void deallocate() {
        checkOpen();
        try {
            // A started player is stopped first, which also ends its play thread's loop.
            stop();
        } catch (MediaException e) {
        }
        releaseDevices();
        // Only PREFETCHED drops to REALIZED; UNREALIZED and REALIZED stay as they are.
        if (state == PREFETCHED) state = REALIZED;
    }

    void releaseDevices() {
        if (line != null) line.close();
        if (sequencer != null) sequencer.close();
        if (synthesizer != null) synthesizer.close();
        // Cleared so the next prefetch opens fresh devices.
        line = null;
        sequencer = null;
        synthesizer = null;
    }

    public void close() {
        synchronized (this) {
            // A second close does nothing and fires no second CLOSED.
            if (state == CLOSED) return;
            deallocate();
            state = CLOSED;
        }
        // Fired outside the lock, then every listener is dropped.
        fire(PlayerListener.CLOSED, null);
        listeners.clear();
    }

    public synchronized long setMediaTime(long now) throws MediaException {
        checkOpen();
        if (state == UNREALIZED) throw new IllegalStateException("the player is not realized");
        // Clamped to 0 through the duration, e.g. -5 becomes 0.
        now = Math.max(0, Math.min(now, getDuration()));
        if (sequencer != null) {
            sequencer.setMicrosecondPosition(now);
        } else if (pcm != null) {
            // Microseconds to whole frames, then to bytes: 500000 µs at 44100 Hz gives 22050
            // frames, which with 4-byte frames is byte 88200.
            position = (int) (now * format.getFrameRate() / 1000000) * format.getFrameSize();
        }
        // After a seek, start plays from here instead of rewinding.
        atEnd = false;
        return getMediaTime();
    }

    public synchronized long getMediaTime() {
        // Before prefetch, a sequence has no sequencer and pcm is null, so the time is unknown.
        if (sequencer != null) return sequencer.getMicrosecondPosition();
        if (pcm == null) return TIME_UNKNOWN;
        // Bytes to whole frames, then to microseconds: 88200 / 4 = 22050 frames, and 22050 *
        // 1000000 / 44100 = 500000 µs.
        return (long) (position / format.getFrameSize() * 1000000L / format.getFrameRate());
    }

    public synchronized long getDuration() {
        if (sequence != null) return sequence.getMicrosecondLength();
        if (pcm == null) return TIME_UNKNOWN;
        return (long) (pcm.length / format.getFrameSize() * 1000000L / format.getFrameRate());
    }

    public int getState() {
        return state;
    }

    public String getContentType() {
        checkOpen();
        return contentType;
    }

    /**
     * count plays in all, -1 without end; 0 is not allowed.
     */
    public synchronized void setLoopCount(int count) {
        checkOpen();
        if (count == 0) throw new IllegalArgumentException("a loop count of 0");
        if (state == STARTED) throw new IllegalStateException("the player is started");
        loopCount = count;
        // Reset so the next start reloads the new count.
        loopsLeft = 0;
    }

    public void addPlayerListener(PlayerListener playerListener) {
        checkOpen();
        // Null and a listener already added are ignored.
        if (playerListener != null && !listeners.contains(playerListener)) listeners.addElement(playerListener);
    }

    public void removePlayerListener(PlayerListener playerListener) {
        checkOpen();
        listeners.removeElement(playerListener);
    }

    void fire(String event, Object eventData) {
        // Iterates over a copy, so a listener can add or remove listeners during the callback; an
        // exception from one listener is printed, and the rest still hear the event.
        for (Iterator i = new Vector(listeners).iterator(); i.hasNext();) {
            try {
                ((PlayerListener) i.next()).playerUpdate(this, event, eventData);
            } catch (Throwable t) {
                System.err.println("Error in a player listener: " + t);
            }
        }
    }

    public Control[] getControls() {
        checkOpen();
        // For a tone sequence the same object is listed twice, once as VolumeControl and once as
        // ToneControl.
        return TONE.equals(contentType) ? new Control[] {this, this} : new Control[] {this};
    }

    /**
     * VolumeControl, and ToneControl for a tone sequence, by their short or full names.
     */
    public Control getControl(String controlType) {
        checkOpen();
        // Keeps the text after the last dot, so "VolumeControl" and
        // "javax.microedition.media.control.VolumeControl" both match.
        String name = controlType.substring(controlType.lastIndexOf('.') + 1);
        if (name.equals("VolumeControl") || (name.equals("ToneControl") && TONE.equals(contentType))) return this;
        return null;
    }

    /**
     * Also takes a new sequence while prefetched, as the player's tone device needs: a playing
     * sequence is then stopped and replaced.
     */
    public synchronized void setSequence(byte[] sequence) {
        checkOpen();
        // Parsed first, so a bad sequence throws before any field changes.
        this.sequence = new ToneSequence(sequence).sequence;
        data = sequence;
        contentType = TONE;
        atEnd = false;
        // The sequence is already built, so an unrealized player counts as realized.
        if (state == UNREALIZED) state = REALIZED;
        if (sequencer != null) {
            // A playing sequence is stopped here and set back to PREFETCHED directly.
            if (state == STARTED) {
                state = PREFETCHED;
                sequencer.stop();
            }
            try {
                sequencer.setSequence(this.sequence);
            } catch (Exception e) {
                throw new IllegalArgumentException("bad tone sequence: " + e);
            }
        }
    }

    public synchronized int setLevel(int level) {
        // Clamped to 0 through 100, e.g. 150 becomes 100; the clamped value is returned.
        this.level = Math.max(0, Math.min(100, level));
        applyVolume();
        fire(PlayerListener.VOLUME_CHANGED, this);
        return this.level;
    }

    public int getLevel() {
        return level;
    }

    public synchronized void setMute(boolean mute) {
        muted = mute;
        applyVolume();
    }

    public boolean isMuted() {
        return muted;
    }

    void applyVolume() {
        // Muting sends 0 to the devices, but level keeps its value.
        int volume = muted ? 0 : level;
        if (synthesizer != null) {
            MidiChannel[] channels = synthesizer.getChannels();
            for (int i = 0; i < channels.length; i++) {
                // Controller 7 is MIDI channel volume, from 0 to 127: level 50 gives 50 * 127 /
                // 100 = 63.
                if (channels[i] != null) channels[i].controlChange(7, volume * 127 / 100);
            }
        } else if (line != null && line.isControlSupported(FloatControl.Type.MASTER_GAIN)) {
            FloatControl gain = (FloatControl) line.getControl(FloatControl.Type.MASTER_GAIN);
            // The level is taken as an amplitude fraction: 50 gives 20 * log10(0.5) ≈ -6.02 dB and
            // 100 gives 0 dB; 0 takes the gain's minimum, since log10(0) is minus infinity.
            float dB = volume == 0 ? gain.getMinimum() : (float) (20 * Math.log10(volume / 100.0));
            // Clamped into the range the line's gain control accepts.
            gain.setValue(Math.max(gain.getMinimum(), Math.min(gain.getMaximum(), dB)));
        }
    }

    /**
     * A ToneControl sequence as a MIDI sequence of one track, a tick a millisecond: the version,
     * an optional tempo (beats a minute / 4, default 30) and resolution (units a whole note,
     * default 64), blocks, then notes and silences with their durations, block plays, volume
     * settings and repeats.
     */
    static class ToneSequence {

        /**
         * blocks maps each block number to {index of its first event, index of its BLOCK_END};
         * tick is the running time in milliseconds.
         */
        byte[] seq;
        Map blocks = new HashMap();
        Sequence sequence;
        Track track;
        long tick;
        double msPerUnit;

        ToneSequence(byte[] seq) {
            this.seq = seq;
            if (seq == null || seq.length < 2 || seq[0] != VERSION || seq[1] != 1) throw new IllegalArgumentException("not a tone sequence");
            int i = 2;
            int tempo = 30;
            int resolution = 64;
            // Tempo and resolution are each an optional event pair, in this order, right after the
            // version.
            if (i + 1 < seq.length && seq[i] == TEMPO) {
                tempo = seq[i + 1];
                i += 2;
            }
            if (i + 1 < seq.length && seq[i] == RESOLUTION) {
                resolution = seq[i + 1];
                i += 2;
            }
            // A tempo byte below 5 is rejected, including the negative values that bytes above 127
            // become.
            if (tempo < 5 || resolution < 1) throw new IllegalArgumentException("bad tempo or resolution");
            // A whole note lasts 60000 / tempo ms, split into resolution units: the defaults give
            // 60000 / (30 * 64) = 31.25 ms a unit, so a quarter note of 16 units lasts 500 ms.
            msPerUnit = 60000.0 / (tempo * resolution);
            while (i + 1 < seq.length && seq[i] == BLOCK_START) {
                // Looks for the BLOCK_END that carries the same block number, stepping over whole
                // event pairs.
                int end = i + 2;
                while (end + 1 < seq.length && !(seq[end] == BLOCK_END && seq[end + 1] == seq[i + 1])) end += 2;
                if (end + 1 >= seq.length) throw new IllegalArgumentException("block " + seq[i + 1] + " has no end");
                // A later definition with the same number replaces the earlier one.
                blocks.put(new Integer(seq[i + 1]), new int[] {i + 2, end});
                // All block definitions come first; the events that play start after the last
                // block.
                i = end + 2;
            }
            try {
                // At 500 ticks a quarter note and the sequence's default 120 beats a minute, one
                // tick is one millisecond.
                sequence = new Sequence(Sequence.PPQ, 500);
                track = sequence.createTrack();
                play(i, seq.length, 0);
                // End of track at the final tick, so the sequencer's end event reaches reachedEnd
                // after the last note.
                track.add(new MidiEvent(new MetaMessage(47, new byte[0], 0), tick));
            } catch (Exception e) {
                throw new IllegalArgumentException("bad tone sequence: " + e);
            }
        }

        /**
         * Adds the events between the indexes from and to at the running tick, recursing into
         * played blocks.
         */
        void play(int from, int to, int depth) throws Exception {
            // A block that plays itself, directly or through others, ends with an exception once
            // the nesting passes 8, rather than overflowing the stack.
            if (depth > 8) throw new IllegalArgumentException("blocks nest too deep");
            int repeat = 1;
            // Events come as (event, value) pairs; an odd trailing byte is ignored.
            for (int i = from; i + 1 < to; i += 2) {
                byte event = seq[i];
                int value = seq[i + 1];
                if (event == PLAY_BLOCK) {
                    int[] block = (int[]) blocks.get(new Integer(value));
                    if (block == null) throw new IllegalArgumentException("no block " + value);
                    play(block[0], block[1], depth + 1);
                } else if (event == SET_VOLUME) {
                    // A volume from 0 to 100 is scaled to controller 7 on channel 0.
                    track.add(new MidiEvent(new ShortMessage(ShortMessage.CONTROL_CHANGE, 0, 7, Math.max(0, Math.min(100, value)) * 127 / 100), tick));
                } else if (event == REPEAT) {
                    // Applies to the next event only; continue skips the reset below.
                    repeat = value;
                    continue;
                } else if (event == SILENCE || event >= 0) {
                    // Rounded to whole milliseconds: 16 units at 31.25 ms make 500.
                    long length = Math.round(value * msPerUnit);
                    for (int r = 0; r < repeat; r++) {
                        if (event != SILENCE) {
                            track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, event, 100), tick));
                            // Note off at the end of its length; the next note starts at that same
                            // tick.
                            track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, event, 0), tick + length));
                        }
                        // Repeats follow one another in time: REPEAT 3 and then a 500 ms note add
                        // 1500 ms.
                        tick += length;
                    }
                } else {
                    throw new IllegalArgumentException("unknown event " + event + " at " + i);
                }
                // Reset after each event, so a REPEAT covers only the one after it.
                repeat = 1;
            }
        }
    }
}
