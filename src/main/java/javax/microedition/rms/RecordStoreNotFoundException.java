package javax.microedition.rms;

/**
 * Thrown when the named record store does not exist.
 */
public class RecordStoreNotFoundException extends RecordStoreException {

    public RecordStoreNotFoundException() {
    }

    /**
     * The message is the name of the store that was not found.
     */
    public RecordStoreNotFoundException(String message) {
        super(message);
    }
}
