/*
 * Declares a two-way cursor over the ids of a record store: next and previous calls move it and
 * return an id or a record's bytes, reset rewinds it, and rebuild and keepUpdated refresh its
 * list.
 */
package javax.microedition.rms;

/**
 * Walks the records of a record store in both directions.
 */
public interface RecordEnumeration {

    int numRecords();

    byte[] nextRecord() throws InvalidRecordIDException, RecordStoreNotOpenException, RecordStoreException;

    int nextRecordId() throws InvalidRecordIDException;

    byte[] previousRecord() throws InvalidRecordIDException, RecordStoreNotOpenException, RecordStoreException;

    int previousRecordId() throws InvalidRecordIDException;

    boolean hasNextElement();

    boolean hasPreviousElement();

    void reset();

    void rebuild();

    void keepUpdated(boolean keepUpdated);

    boolean isKeptUpdated();

    void destroy();
}
