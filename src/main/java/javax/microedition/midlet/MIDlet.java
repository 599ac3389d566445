package javax.microedition.midlet;

/**
 * A MIDP application. Every call a MIDlet makes to its environment is forwarded to the Delegate
 * that the player installs in _delegate.
 */
public abstract class MIDlet {

    /**
     * Set by the player (reflectively) before the MIDlet is constructed.
     */
    public static Delegate _delegate;

    /**
     * Every method below calls _delegate, so any call before it is set throws
     * NullPointerException.
     */
    protected MIDlet() {
    }

    protected abstract void startApp() throws MIDletStateChangeException;

    protected abstract void pauseApp();

    protected abstract void destroyApp(boolean unconditional) throws MIDletStateChangeException;

    /**
     * Entry points for the player, because startApp and destroyApp are protected.
     */
    public void _startApp() throws MIDletStateChangeException {
        startApp();
    }

    public void _destroyApp(boolean unconditional) throws MIDletStateChangeException {
        destroyApp(unconditional);
    }

    public final void notifyDestroyed() {
        _delegate.notifyDestroyed();
    }

    public final void notifyPaused() {
        _delegate.notifyPaused();
    }

    public final void resumeRequest() {
        _delegate.resumeRequest();
    }

    public final String getAppProperty(String key) {
        return _delegate.getAppProperty(key);
    }

    public final boolean platformRequest(String url) {
        try {
            return _delegate.platformRequest(url);
        } catch (Exception e) {
            System.err.println("platformRequest failed: " + e);
            return false;
        }
    }
}
