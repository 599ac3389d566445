// Stand-in: a null audio device for machines without sound, that paces the audio written to it at
// the real rate and drops it.
package com.renverel.stubs.audio;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;

/**
 * Mixer of the null audio device: it offers NullSourceDataLines, any number of them at once, and
 * no other lines.
 */
public class NullMixer implements Mixer {

    static final Mixer.Info INFO = new Mixer.Info("Null Audio Device", "Renverel",
            "Plays nothing: paces the audio and drops it", "1.0") {
    };

    private boolean open;

    public Mixer.Info getMixerInfo() {
        return INFO;
    }

    public Line.Info[] getSourceLineInfo() {
        return new Line.Info[] {new Line.Info(SourceDataLine.class)};
    }

    public Line.Info[] getTargetLineInfo() {
        return new Line.Info[0];
    }

    public Line.Info[] getSourceLineInfo(Line.Info info) {
        return isLineSupported(info) ? getSourceLineInfo() : new Line.Info[0];
    }

    public Line.Info[] getTargetLineInfo(Line.Info info) {
        return new Line.Info[0];
    }

    public boolean isLineSupported(Line.Info info) {
        return info.getLineClass().isAssignableFrom(SourceDataLine.class);
    }

    public Line getLine(Line.Info info) {
        if (!isLineSupported(info)) throw new IllegalArgumentException("Line not supported: " + info);
        return new NullSourceDataLine();
    }

    public int getMaxLines(Line.Info info) {
        return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
    }

    /**
     * Open NullSourceDataLines are not listed here, unlike Mixer.getSourceLines, which lists the
     * source lines open on the mixer.
     */
    public Line[] getSourceLines() {
        return new Line[0];
    }

    public Line[] getTargetLines() {
        return new Line[0];
    }

    public void synchronize(Line[] lines, boolean maintainSync) {
        throw new IllegalArgumentException("Synchronization not supported");
    }

    public void unsynchronize(Line[] lines) {
        throw new IllegalArgumentException("Synchronization not supported");
    }

    public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
        return false;
    }

    public Line.Info getLineInfo() {
        return new Line.Info(Mixer.class);
    }

    public void open() {
        open = true;
    }

    public void close() {
        open = false;
    }

    public boolean isOpen() {
        return open;
    }

    public Control[] getControls() {
        return new Control[0];
    }

    public boolean isControlSupported(Control.Type control) {
        return false;
    }

    public Control getControl(Control.Type control) {
        throw new IllegalArgumentException("Control not supported: " + control);
    }

    /**
     * Listeners are dropped, so open and close send no OPEN or CLOSE events, unlike the Line
     * interface describes.
     */
    public void addLineListener(LineListener listener) {
    }

    public void removeLineListener(LineListener listener) {
    }
}
