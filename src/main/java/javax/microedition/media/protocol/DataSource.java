/*
 * Abstract base for a media source that stores only the locator passed to its constructor and
 * leaves connecting, starting, streams and controls to subclasses;
 * Manager.createPlayer(DataSource) puts getLocator into its failure message.
 */
package javax.microedition.media.protocol;

import java.io.IOException;

import javax.microedition.media.Control;
import javax.microedition.media.Controllable;

/**
 * Hides the protocol that reads media data behind one object.
 */
public abstract class DataSource implements Controllable {

    private String locator;

    public DataSource(String locator) {
        this.locator = locator;
    }

    public String getLocator() {
        return locator;
    }

    public abstract String getContentType();

    public abstract void connect() throws IOException;

    public abstract void disconnect();

    public abstract void start() throws IOException;

    public abstract void stop() throws IOException;

    public abstract SourceStream[] getStreams();

    public abstract Control[] getControls();

    public abstract Control getControl(String controlType);
}
