package javax.microedition.rms;

/**
 * Thrown when an operation is tried on a closed record store.
 */
public class RecordStoreNotOpenException extends RecordStoreException {

    public RecordStoreNotOpenException() {
    }

    /**
     * The message is the name of the store that is closed.
     */
    public RecordStoreNotOpenException(String message) {
        super(message);
    }
}
