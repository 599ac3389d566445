package javax.microedition.media;

/**
 * A constantly ticking time source, in microseconds.
 */
public interface TimeBase {

    /**
     * Current time of this time base, in microseconds.
     */
    long getTime();
}
