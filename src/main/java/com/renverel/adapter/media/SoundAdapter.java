package com.renverel.adapter.media;

import java.io.InputStream;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * A Player on Java Sound.
 */
public class SoundAdapter implements Player {

    // GAP: filled by the Media issue
    public SoundAdapter(byte[] data) {
    }

    public SoundAdapter(InputStream in, String type) {
    }

    public static void setPreferredMixer(String name) {
    }

    public void realize() throws MediaException {
    }

    public void prefetch() throws MediaException {
    }

    public void start() throws MediaException {
    }

    public void stop() throws MediaException {
    }

    public void deallocate() {
    }

    public void close() {
    }

    public long setMediaTime(long now) throws MediaException {
        return 0;
    }

    public long getMediaTime() {
        return 0;
    }

    public int getState() {
        return UNREALIZED;
    }

    public long getDuration() {
        return TIME_UNKNOWN;
    }

    public String getContentType() {
        return null;
    }

    public void setLoopCount(int count) {
    }

    public void addPlayerListener(PlayerListener playerListener) {
    }

    public void removePlayerListener(PlayerListener playerListener) {
    }

    public Control[] getControls() {
        return new Control[0];
    }

    public Control getControl(String controlType) {
        return null;
    }
}
