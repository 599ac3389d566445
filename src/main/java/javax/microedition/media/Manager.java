/*
 * Static entry point for media: it checks arguments and forwards each query and creation request
 * to MIDlet._delegate. Each createPlayer overload rejects a null argument with
 * IllegalArgumentException, then check turns a null player into a MediaException naming the
 * locator, content type or data source locator.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.protocol.DataSource;
import javax.microedition.midlet.MIDlet;

/**
 * The access point for media resources: players, tones and the system time base, all made by
 * the player.
 */
public final class Manager {

    public static final String TONE_DEVICE_LOCATOR = "device://tone";

    private Manager() {
    }

    public static String[] getSupportedContentTypes(String protocol) {
        return MIDlet._delegate.getSupportedContentTypes(protocol);
    }

    public static String[] getSupportedProtocols(String contentType) {
        return MIDlet._delegate.getSupportedProtocols(contentType);
    }

    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (locator == null) throw new IllegalArgumentException("no locator");
        return check(MIDlet._delegate.createPlayer(locator), locator);
    }

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        if (stream == null) throw new IllegalArgumentException("no stream");
        return check(MIDlet._delegate.createPlayer(stream, type), type);
    }

    public static Player createPlayer(DataSource source) throws IOException, MediaException {
        if (source == null) throw new IllegalArgumentException("no data source");
        // The message uses source.getLocator(), which is null when the DataSource was built with a
        // null locator.
        return check(MIDlet._delegate.createPlayer(source), source.getLocator());
    }

    /**
     * The player returns null for media it can not play.
     */
    private static Player check(Player player, String what) throws MediaException {
        if (player == null) throw new MediaException("cannot play " + what);
        return player;
    }

    public static void playTone(int note, int duration, int volume) throws MediaException {
        // A note outside 0 to 127 or a duration of zero or less throws; volume is passed as given,
        // so playTone(60, 500, 100) reaches the delegate unchanged.
        if (note < 0 || note > 127 || duration <= 0) throw new IllegalArgumentException("bad tone");
        MIDlet._delegate.playTone(note, duration, volume);
    }

    public static TimeBase getSystemTimeBase() {
        return MIDlet._delegate.getSystemTimeBase();
    }
}
