// Stand-in: a null audio device for machines without sound, that paces the audio written to it at
// the real rate and drops it.
package com.renverel.stubs.audio;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;

/**
 * Mixer of the null audio device: it offers {@link NullSourceDataLine}s for any PCM format, any
 * number of them at once, and no target lines, clips or ports.
 */
public final class NullMixer implements Mixer {

    static final Mixer.Info INFO = new Info();
    static final DataLine.Info SOURCE_INFO = new DataLine.Info(SourceDataLine.class, formats(),
            AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED);
    private static final AudioFormat DEFAULT_FORMAT = new AudioFormat(44100f, 16, 2, true, false);
    private static final Line.Info MIXER_INFO = new Line.Info(Mixer.class);

    private final List<NullSourceDataLine> lines = new ArrayList<>();
    private final List<LineListener> listeners = new CopyOnWriteArrayList<>();
    private volatile boolean open;

    private static final class Info extends Mixer.Info {
        Info() {
            super("Null Audio Device", "Renverel", "Plays nothing: paces the audio and drops it", "1.0");
        }
    }

    /** Signed and unsigned PCM, 8 and 16 bit, mono and stereo, at any rate. */
    private static AudioFormat[] formats() {
        List<AudioFormat> formats = new ArrayList<>();
        for (AudioFormat.Encoding encoding : new AudioFormat.Encoding[] {
                AudioFormat.Encoding.PCM_SIGNED, AudioFormat.Encoding.PCM_UNSIGNED}) {
            for (int bits = 8; bits <= 16; bits += 8) {
                for (int channels = 1; channels <= 2; channels++) {
                    formats.add(new AudioFormat(encoding, AudioSystem.NOT_SPECIFIED, bits, channels,
                            channels * bits / 8, AudioSystem.NOT_SPECIFIED, false));
                    if (bits > 8) {
                        formats.add(new AudioFormat(encoding, AudioSystem.NOT_SPECIFIED, bits, channels,
                                channels * bits / 8, AudioSystem.NOT_SPECIFIED, true));
                    }
                }
            }
        }
        return formats.toArray(new AudioFormat[0]);
    }

    static boolean isPcm(AudioFormat format) {
        AudioFormat.Encoding encoding = format.getEncoding();
        return encoding.equals(AudioFormat.Encoding.PCM_SIGNED)
                || encoding.equals(AudioFormat.Encoding.PCM_UNSIGNED)
                || encoding.equals(AudioFormat.Encoding.PCM_FLOAT);
    }

    @Override
    public Mixer.Info getMixerInfo() {
        return INFO;
    }

    @Override
    public Line.Info[] getSourceLineInfo() {
        return new Line.Info[] {SOURCE_INFO};
    }

    @Override
    public Line.Info[] getTargetLineInfo() {
        return new Line.Info[0];
    }

    @Override
    public Line.Info[] getSourceLineInfo(Line.Info info) {
        return isLineSupported(info) ? getSourceLineInfo() : new Line.Info[0];
    }

    @Override
    public Line.Info[] getTargetLineInfo(Line.Info info) {
        return new Line.Info[0];
    }

    /** Any request that a source data line fulfils, with PCM formats only. */
    @Override
    public boolean isLineSupported(Line.Info info) {
        if (!info.getLineClass().isAssignableFrom(SourceDataLine.class)) {
            return false;
        }
        if (info instanceof DataLine.Info) {
            for (AudioFormat format : ((DataLine.Info) info).getFormats()) {
                if (!isPcm(format)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** A new source data line whose default format is the first fully given format asked for. */
    @Override
    public Line getLine(Line.Info info) {
        if (!isLineSupported(info)) {
            throw new IllegalArgumentException("Line not supported: " + info);
        }
        AudioFormat format = DEFAULT_FORMAT;
        if (info instanceof DataLine.Info) {
            for (AudioFormat f : ((DataLine.Info) info).getFormats()) {
                if (f.getFrameRate() > 0 && f.getFrameSize() > 0) {
                    format = f;
                    break;
                }
            }
        }
        return new NullSourceDataLine(this, format);
    }

    @Override
    public int getMaxLines(Line.Info info) {
        return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
    }

    /** The source data lines of this mixer that are open. */
    @Override
    public Line[] getSourceLines() {
        synchronized (lines) {
            return lines.toArray(new Line[0]);
        }
    }

    @Override
    public Line[] getTargetLines() {
        return new Line[0];
    }

    @Override
    public void synchronize(Line[] lines, boolean maintainSync) {
        throw new IllegalArgumentException("Synchronization not supported");
    }

    @Override
    public void unsynchronize(Line[] lines) {
        throw new IllegalArgumentException("Synchronization not supported");
    }

    @Override
    public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
        return false;
    }

    void lineOpened(NullSourceDataLine line) {
        synchronized (lines) {
            lines.add(line);
        }
    }

    void lineClosed(NullSourceDataLine line) {
        synchronized (lines) {
            lines.remove(line);
        }
    }

    @Override
    public Line.Info getLineInfo() {
        return MIXER_INFO;
    }

    @Override
    public void open() {
        if (!open) {
            open = true;
            fire(LineEvent.Type.OPEN);
        }
    }

    /** Closes the mixer and its open lines. */
    @Override
    public void close() {
        for (Line line : getSourceLines()) {
            line.close();
        }
        if (open) {
            open = false;
            fire(LineEvent.Type.CLOSE);
        }
    }

    @Override
    public boolean isOpen() {
        return open;
    }

    @Override
    public Control[] getControls() {
        return new Control[0];
    }

    @Override
    public boolean isControlSupported(Control.Type control) {
        return false;
    }

    @Override
    public Control getControl(Control.Type control) {
        throw new IllegalArgumentException("Control not supported: " + control);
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
        for (LineListener listener : listeners) {
            listener.update(new LineEvent(this, type, AudioSystem.NOT_SPECIFIED));
        }
    }
}
