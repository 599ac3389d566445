/*
 * Declares one readable byte stream of a DataSource, with its content length.
 */
package javax.microedition.media.protocol;

import java.io.IOException;

import javax.microedition.media.Controllable;

/**
 * One stream of a DataSource.
 */
public interface SourceStream extends Controllable {

    int read(byte[] b, int off, int len) throws IOException;

    long getContentLength();
}
