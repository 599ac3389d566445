package javax.microedition.rms;

/**
 * Thrown when a record id names no record.
 */
public class InvalidRecordIDException extends RecordStoreException {

    /**
     * Also thrown when an enumeration walks past either end.
     */
    public InvalidRecordIDException() {
    }

    /**
     * Callers pass the missing id and store name, or the direction walked.
     */
    public InvalidRecordIDException(String message) {
        super(message);
    }
}
