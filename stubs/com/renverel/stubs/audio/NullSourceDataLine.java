// Stand-in: a null audio device for machines without sound, that paces the audio written to it at
// the real rate and drops it.
package com.renverel.stubs.audio;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.SourceDataLine;

/**
 * Source data line of the NullMixer: while the line runs, a clock plays the frames written at the
 * frame rate of its format and drops them. A write returns once its frames are in the buffer;
 * while the line is stopped it only fills the buffer. Stop and close end a pending write or drain.
 */
class NullSourceDataLine implements SourceDataLine {

    private AudioFormat format = new AudioFormat(44100f, 16, 2, true, false);
    private FloatControl gain = new FloatControl(FloatControl.Type.MASTER_GAIN, -80f, 6f, 0.01f,
            AudioSystem.NOT_SPECIFIED, 0f, "dB") {
    };
    private int bufferFrames;
    private boolean open;
    private boolean running;
    /** Frames written since the line was opened. */
    private long written;
    /** The clock: it stood at anchorFrames at anchorNanos, and goes on from there while running. */
    private long anchorFrames;
    private long anchorNanos;

    /**
     * Without a buffer size the buffer holds half a second.
     */
    public synchronized void open(AudioFormat format, int bufferSize) {
        this.format = format;
        bufferFrames = Math.max(1, bufferSize > 0 ? bufferSize / format.getFrameSize() : (int) format.getFrameRate() / 2);
        written = anchorFrames = 0;
        open = true;
    }

    public void open(AudioFormat format) {
        open(format, AudioSystem.NOT_SPECIFIED);
    }

    public void open() {
        open(format);
    }

    public synchronized void close() {
        stop();
        open = false;
    }

    public synchronized boolean isOpen() {
        return open;
    }

    public synchronized void start() {
        if (open && !running) {
            running = true;
            anchorNanos = System.nanoTime();
        }
    }

    public synchronized void stop() {
        anchorFrames = played();
        running = false;
        notifyAll();
    }

    public synchronized boolean isRunning() {
        return running;
    }

    public synchronized boolean isActive() {
        return running;
    }

    /**
     * Drops the frames not yet played.
     */
    public synchronized void flush() {
        written = anchorFrames = played();
        anchorNanos = System.nanoTime();
    }

    public synchronized void drain() {
        try {
            while (running && played() < written) {
                wait(millis(written - played()));
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public synchronized int write(byte[] b, int off, int len) {
        if (running && clock() - written > bufferFrames) {
            // the writer came too late for the clock to make up for it: play on from now
            anchorFrames = written;
            anchorNanos = System.nanoTime();
        }
        // A len that is not a whole number of frames is rounded down here; the SourceDataLine
        // contract throws IllegalArgumentException instead.
        long frames = len / format.getFrameSize();
        long done = 0;
        try {
            while (true) {
                long taken = Math.min(frames - done, bufferFrames - (written - played()));
                written += taken;
                done += taken;
                if (done == frames || !running) break;
                wait(millis(Math.min(frames - done, written - played())));
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return (int) done * format.getFrameSize();
    }

    /**
     * Where the clock stands, in frames; it may run ahead of the frames written.
     */
    private long clock() {
        if (!running) return anchorFrames;
        return anchorFrames + (long) ((System.nanoTime() - anchorNanos) * (double) format.getFrameRate() / 1e9);
    }

    private long played() {
        return Math.min(written, clock());
    }

    private long millis(long frames) {
        return Math.max(1, (long) Math.ceil(frames * 1000.0 / format.getFrameRate()));
    }

    public synchronized int getFramePosition() {
        return (int) played();
    }

    public synchronized long getLongFramePosition() {
        return played();
    }

    public synchronized long getMicrosecondPosition() {
        return (long) (played() * 1e6 / format.getFrameRate());
    }

    public synchronized AudioFormat getFormat() {
        return format;
    }

    public synchronized int getBufferSize() {
        return bufferFrames * format.getFrameSize();
    }

    public synchronized int available() {
        return (int) (bufferFrames - (written - played())) * format.getFrameSize();
    }

    public float getLevel() {
        return AudioSystem.NOT_SPECIFIED;
    }

    public Line.Info getLineInfo() {
        return new DataLine.Info(SourceDataLine.class, format);
    }

    public Control[] getControls() {
        return new Control[] {gain};
    }

    public boolean isControlSupported(Control.Type control) {
        return control == FloatControl.Type.MASTER_GAIN;
    }

    public Control getControl(Control.Type control) {
        if (!isControlSupported(control)) throw new IllegalArgumentException("Control not supported: " + control);
        return gain;
    }

    /**
     * Listeners are dropped, so no LineEvent is ever sent on open, start, stop or close, unlike
     * the JDK's lines.
     */
    public void addLineListener(LineListener listener) {
    }

    public void removeLineListener(LineListener listener) {
    }
}
