// Stand-in: a null audio device for machines without sound, that paces the audio written to it at
// the real rate and drops it.
package com.renverel.stubs.audio;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.SourceDataLine;

/**
 * Source data line of the {@link NullMixer}: it takes whole frames at the frame rate of its format
 * and drops them. A clock runs while the line runs; the frame position is what the clock has played
 * of the frames written. A write returns once its frames are played; while the line is stopped it
 * only fills the buffer. Stop, flush and close end a pending write.
 */
final class NullSourceDataLine implements SourceDataLine {

    private final NullMixer mixer;
    private final FloatControl gain = new Gain();
    private final List<LineListener> listeners = new CopyOnWriteArrayList<>();

    private AudioFormat format;
    private int bufferFrames;
    private boolean open;
    private boolean running;
    /** Frames taken by write since the line was opened. */
    private long written;
    /** The clock: it stood at anchorFrames at anchorNanos, and goes on from there while running. */
    private long anchorFrames;
    private long anchorNanos;
    /** Counts the stops, flushes and closes, each of which ends a pending write. */
    private int breaks;

    private static final class Gain extends FloatControl {
        Gain() {
            super(FloatControl.Type.MASTER_GAIN, -80f, 6f, 0.01f, AudioSystem.NOT_SPECIFIED, 0f, "dB");
        }
    }

    NullSourceDataLine(NullMixer mixer, AudioFormat format) {
        this.mixer = mixer;
        this.format = format;
        bufferFrames = defaultBufferFrames(format);
    }

    /** Half a second. */
    private static int defaultBufferFrames(AudioFormat format) {
        return Math.max(1, (int) (format.getFrameRate() / 2));
    }

    @Override
    public void open(AudioFormat format, int bufferSize) {
        if (!NullMixer.isPcm(format) || format.getFrameRate() <= 0 || format.getFrameSize() <= 0) {
            throw new IllegalArgumentException("Format not supported: " + format);
        }
        synchronized (this) {
            if (open) {
                if (!format.matches(this.format)) {
                    throw new IllegalStateException("Line already open with format " + this.format);
                }
                return;
            }
            this.format = format;
            bufferFrames = bufferSize > 0 ? Math.max(1, bufferSize / format.getFrameSize())
                    : defaultBufferFrames(format);
            written = anchorFrames = 0;
            open = true;
        }
        mixer.lineOpened(this);
        fire(LineEvent.Type.OPEN);
    }

    @Override
    public void open(AudioFormat format) {
        open(format, AudioSystem.NOT_SPECIFIED);
    }

    @Override
    public void open() {
        open(getFormat());
    }

    @Override
    public void close() {
        boolean wasRunning;
        synchronized (this) {
            if (!open) {
                return;
            }
            wasRunning = running;
            running = false;
            open = false;
            breaks++;
            notifyAll();
        }
        mixer.lineClosed(this);
        if (wasRunning) {
            fire(LineEvent.Type.STOP);
        }
        fire(LineEvent.Type.CLOSE);
    }

    @Override
    public synchronized boolean isOpen() {
        return open;
    }

    @Override
    public void start() {
        synchronized (this) {
            if (!open || running) {
                return;
            }
            running = true;
            anchorNanos = System.nanoTime();
            notifyAll();
        }
        fire(LineEvent.Type.START);
    }

    @Override
    public void stop() {
        synchronized (this) {
            if (!running) {
                return;
            }
            anchorFrames = position();
            running = false;
            breaks++;
            notifyAll();
        }
        fire(LineEvent.Type.STOP);
    }

    @Override
    public synchronized boolean isRunning() {
        return running;
    }

    @Override
    public synchronized boolean isActive() {
        return running;
    }

    /** Drops the frames not yet played. */
    @Override
    public synchronized void flush() {
        if (open) {
            written = anchorFrames = position();
            anchorNanos = System.nanoTime();
            breaks++;
            notifyAll();
        }
    }

    /** Returns when the frames written are played, or the line is flushed or closed. */
    @Override
    public synchronized void drain() {
        try {
            while (open && position() < written) {
                wait(running ? millis(written - position()) : 0);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public int write(byte[] b, int off, int len) {
        int frameSize = getFormat().getFrameSize();
        if (len < 0 || len % frameSize != 0) {
            throw new IllegalArgumentException("Not a whole number of frames: " + len + " bytes");
        }
        if (off < 0 || (long) off + len > b.length) {
            throw new ArrayIndexOutOfBoundsException("Bytes " + off + ".." + ((long) off + len)
                    + " of " + b.length);
        }
        synchronized (this) {
            if (!open) {
                return 0;
            }
            if (running && clock() - written > bufferFrames) {
                // the writer came too late for the clock to make up for it: play on from now
                anchorFrames = written;
                anchorNanos = System.nanoTime();
            }
            long frames = len / frameSize;
            long done = 0;
            int breaksAtStart = breaks;
            try {
                while (breaks == breaksAtStart) {
                    long taken = Math.min(frames - done, bufferFrames - (written - position()));
                    if (taken > 0) {
                        written += taken;
                        done += taken;
                    }
                    long queued = written - position();
                    if (!running || done == frames && queued == 0) {
                        break;
                    }
                    wait(millis(queued));
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return (int) (done * frameSize);
        }
    }

    /** Where the clock stands, in frames; it may run ahead of the frames written. */
    private long clock() {
        if (!running) {
            return anchorFrames;
        }
        return anchorFrames + (long) ((System.nanoTime() - anchorNanos) * (double) format.getFrameRate() / 1e9);
    }

    /** Frames played. */
    private long position() {
        return Math.min(written, clock());
    }

    private long millis(long frames) {
        return Math.max(1, (long) Math.ceil(frames * 1000.0 / format.getFrameRate()));
    }

    @Override
    public synchronized int getFramePosition() {
        return (int) position();
    }

    @Override
    public synchronized long getLongFramePosition() {
        return position();
    }

    @Override
    public synchronized long getMicrosecondPosition() {
        return (long) (position() * 1e6 / format.getFrameRate());
    }

    @Override
    public synchronized AudioFormat getFormat() {
        return format;
    }

    @Override
    public synchronized int getBufferSize() {
        return bufferFrames * format.getFrameSize();
    }

    @Override
    public synchronized int available() {
        return open ? (int) (bufferFrames - (written - position())) * format.getFrameSize() : 0;
    }

    @Override
    public float getLevel() {
        return AudioSystem.NOT_SPECIFIED;
    }

    @Override
    public DataLine.Info getLineInfo() {
        return NullMixer.SOURCE_INFO;
    }

    @Override
    public Control[] getControls() {
        return new Control[] {gain};
    }

    @Override
    public boolean isControlSupported(Control.Type control) {
        return control == FloatControl.Type.MASTER_GAIN;
    }

    @Override
    public Control getControl(Control.Type control) {
        if (!isControlSupported(control)) {
            throw new IllegalArgumentException("Control not supported: " + control);
        }
        return gain;
    }

    @Override
    public void addLineListener(LineListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeLineListener(LineListener listener) {
        listeners.remove(listener);
    }

    private void fire(LineEvent.Type type) {
        LineEvent event = new LineEvent(this, type, getLongFramePosition());
        for (LineListener listener : listeners) {
            listener.update(event);
        }
    }
}
