package javax.microedition.rms;

/**
 * Orders the records an enumeration returns.
 */
public interface RecordComparator {

    int EQUIVALENT = 0;
    int FOLLOWS = 1;
    int PRECEDES = -1;

    /**
     * Returns FOLLOWS when rec1 sorts after rec2. Only FOLLOWS changes the order an enumeration
     * builds.
     */
    int compare(byte[] rec1, byte[] rec2);
}
