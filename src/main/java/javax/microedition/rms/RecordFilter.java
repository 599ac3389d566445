package javax.microedition.rms;

/**
 * Chooses the records an enumeration returns.
 */
public interface RecordFilter {

    /**
     * A null filter in enumerateRecords lets every record through.
     */
    boolean matches(byte[] candidate);
}
