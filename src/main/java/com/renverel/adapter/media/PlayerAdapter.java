package com.renverel.adapter.media;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.microedition.media.TimeBase;
import javax.microedition.media.protocol.DataSource;
import javax.microedition.media.protocol.SourceStream;

/**
 * The player for tone sequences and DataSources, and the system time base. It plays through
 * SoundAdapter.
 */
public class PlayerAdapter extends SoundAdapter {

    private static final TimeBase SYSTEM_TIME_BASE = new TimeBase() {
        public long getTime() {
            // System.nanoTime has an arbitrary origin, so only differences between two readings
            // mean anything; dividing by 1000 turns nanoseconds into microseconds.
            return System.nanoTime() / 1000;
        }
    };

    /**
     * A time base on the system clock, in microseconds.
     */
    public static TimeBase getSystemTimeBase() {
        return SYSTEM_TIME_BASE;
    }

    public PlayerAdapter(byte[] toneSequence) {
        super(toneSequence);
    }

    /**
     * Plays the data of the source's first stream.
     */
    public PlayerAdapter(DataSource source) throws IOException {
        // The whole source is read into memory before the player exists, so the player never holds
        // the DataSource.
        super(read(source), source.getContentType());
    }

    static byte[] read(DataSource source) throws IOException {
        source.connect();
        source.start();
        // Only the first stream is read; any further streams of the source are ignored.
        SourceStream stream = source.getStreams()[0];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Reads until the stream returns -1.
        for (int n; (n = stream.read(buffer, 0, buffer.length)) != -1;) out.write(buffer, 0, n);
        source.stop();
        source.disconnect();
        return out.toByteArray();
    }
}
