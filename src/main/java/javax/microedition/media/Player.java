/*
 * Declares the lifecycle, timing and listener calls of a media player; states are int codes,
 * UNREALIZED 100, REALIZED 200, PREFETCHED 300, STARTED 400 and CLOSED 0, and TIME_UNKNOWN, -1,
 * stands for a time that is not known.
 */
package javax.microedition.media;

/**
 * Controls the rendering of time based media.
 */
public interface Player extends Controllable {

    int UNREALIZED = 100;
    int REALIZED = 200;
    int PREFETCHED = 300;
    int STARTED = 400;
    int CLOSED = 0;
    long TIME_UNKNOWN = -1;

    void realize() throws MediaException;

    void prefetch() throws MediaException;

    void start() throws MediaException;

    void stop() throws MediaException;

    void deallocate();

    void close();

    long setMediaTime(long now) throws MediaException;

    long getMediaTime();

    int getState();

    long getDuration();

    String getContentType();

    void setLoopCount(int count);

    void addPlayerListener(PlayerListener playerListener);

    void removePlayerListener(PlayerListener playerListener);
}
