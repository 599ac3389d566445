package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.midlet.MIDlet;

/**
 * The access point for media resources: players, tones and the system time base.
 */
public final class Manager {

    // GAP: filled by the Media issue
    public static final String TONE_DEVICE_LOCATOR = "device://tone";

    private Manager() {
    }

    public static Player createPlayer(String locator) throws IOException, MediaException {
        return MIDlet._delegate.createPlayer(locator);
    }

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        return MIDlet._delegate.createPlayer(stream, type);
    }

    public static void playTone(int note, int duration, int volume) throws MediaException {
        MIDlet._delegate.playTone(note, duration, volume);
    }
}
