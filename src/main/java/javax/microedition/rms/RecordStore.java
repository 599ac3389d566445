/*
 * Keeps every record store in one static Hashtable keyed by name. Each store holds its records as
 * byte arrays keyed by Integer ids, which come from a counter that starts at 1 and only grows.
 * openRecordStore finds or creates a store and counts the open, closeRecordStore takes one count
 * back, and every public instance method first checks that the count is above zero. Records are
 * copied on the way in and on the way out, so callers never share arrays with the store.
 * enumerateRecords returns an inner Enumerator that snapshots the matching ids under the store's
 * lock and, when kept updated, rebuilds that snapshot before each move or count.
 */
package javax.microedition.rms;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A named collection of records of the running MIDlet. The player loads all of a MIDlet's record
 * stores with _setRecordStores before it starts and saves _getRecordStores when it stops.
 */
public class RecordStore implements Serializable {

    /**
     * Maps each store name to its RecordStore; the static methods synchronize on the class while
     * they read or change it.
     */
    private static Hashtable recordStores = new Hashtable();

    private String name;
    /**
     * Integer id to the record's bytes; a deleted record's id is simply absent, which record()
     * turns into InvalidRecordIDException.
     */
    private Hashtable records = new Hashtable();
    /**
     * Only increases, so deleted ids are never reused: add two records, delete id 1, and this is
     * still 3.
     */
    private int nextRecordID = 1;
    /**
     * Opens not yet matched by a close; transient, so a store read back by deserialization has 0
     * and stays closed until it is opened again.
     */
    private transient int openCount;

    private RecordStore(String name) {
        this.name = name;
    }

    public static Hashtable _getRecordStores() {
        return recordStores;
    }

    public static void _setRecordStores(Hashtable stores) {
        recordStores = stores;
    }

    public static synchronized RecordStore openRecordStore(String recordStoreName, boolean createIfNecessary)
    throws RecordStoreException, RecordStoreNotFoundException {
        // Names must be 1 to 32 characters long; this exception is unchecked, so it is not among
        // the declared ones.
        if (recordStoreName == null || recordStoreName.length() == 0 || recordStoreName.length() > 32) {
            throw new IllegalArgumentException("invalid record store name: " + recordStoreName);
        }
        RecordStore store = (RecordStore) recordStores.get(recordStoreName);
        if (store == null) {
            if (!createIfNecessary) throw new RecordStoreNotFoundException(recordStoreName);
            store = new RecordStore(recordStoreName);
            recordStores.put(recordStoreName, store);
        }
        // Each open adds one, even on an existing store, and the store stays usable until as many
        // closes have run.
        store.openCount++;
        return store;
    }

    public static synchronized void deleteRecordStore(String recordStoreName)
    throws RecordStoreException, RecordStoreNotFoundException {
        RecordStore store = (RecordStore) recordStores.get(recordStoreName);
        if (store == null) throw new RecordStoreNotFoundException(recordStoreName);
        // A store with any unmatched open cannot be deleted, and its records stay.
        if (store.openCount > 0) throw new RecordStoreException("record store is open: " + recordStoreName);
        recordStores.remove(recordStoreName);
    }

    public static synchronized String[] listRecordStores() {
        // With no stores this returns null rather than an empty array; otherwise the names come in
        // the Hashtable's key order, which is not sorted.
        if (recordStores.isEmpty()) return null;
        String[] names = new String[recordStores.size()];
        int i = 0;
        for (Enumeration e = recordStores.keys(); e.hasMoreElements();) {
            names[i++] = (String) e.nextElement();
        }
        return names;
    }

    public synchronized void closeRecordStore() throws RecordStoreNotOpenException, RecordStoreException {
        checkOpen();
        // checkOpen runs first, so closing a store whose count is already 0 throws instead of
        // driving the count negative.
        openCount--;
    }

    public String getName() throws RecordStoreNotOpenException {
        checkOpen();
        return name;
    }

    public synchronized int getNumRecords() throws RecordStoreNotOpenException {
        checkOpen();
        return records.size();
    }

    public synchronized int getNextRecordID() throws RecordStoreNotOpenException, RecordStoreException {
        checkOpen();
        return nextRecordID;
    }

    public synchronized int addRecord(byte[] data, int offset, int numBytes)
    throws RecordStoreNotOpenException, RecordStoreException {
        checkOpen();
        int id = nextRecordID++;
        // The caller's range is copied, so later changes to data do not reach the store; with
        // numBytes 0 an empty array is stored and data is not read.
        records.put(new Integer(id), copy(data, offset, numBytes));
        return id;
    }

    public synchronized void setRecord(int recordId, byte[] newData, int offset, int numBytes)
    throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreException {
        // Called only for its checks: it throws if the store is closed or the id has no record, so
        // setRecord never creates a new id.
        record(recordId);
        records.put(new Integer(recordId), copy(newData, offset, numBytes));
    }

    public synchronized void deleteRecord(int recordId)
    throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreException {
        record(recordId);
        records.remove(new Integer(recordId));
    }

    public synchronized int getRecordSize(int recordId)
    throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreException {
        return record(recordId).length;
    }

    public synchronized byte[] getRecord(int recordId)
    throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreException {
        byte[] data = record(recordId);
        // An empty record comes back as null here, while getRecordSize gives 0 and the buffer form
        // copies nothing.
        return data.length == 0 ? null : copy(data, 0, data.length);
    }

    public synchronized int getRecord(int recordId, byte[] buffer, int offset)
    throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreException {
        byte[] data = record(recordId);
        // The buffer needs data.length bytes free from offset; otherwise System.arraycopy throws
        // an IndexOutOfBoundsException.
        System.arraycopy(data, 0, buffer, offset, data.length);
        return data.length;
    }

    public synchronized RecordEnumeration enumerateRecords(RecordFilter filter, RecordComparator comparator, boolean keepUpdated)
    throws RecordStoreNotOpenException {
        checkOpen();
        // The enumerator reads this store's records directly and sees later adds and deletes only
        // when it is rebuilt.
        return new Enumerator(filter, comparator, keepUpdated);
    }

    private void checkOpen() throws RecordStoreNotOpenException {
        if (openCount <= 0) throw new RecordStoreNotOpenException(name);
    }

    /**
     * Shared by every id-based method: the store must be open, then the id must map to a record.
     */
    private byte[] record(int recordId) throws RecordStoreNotOpenException, InvalidRecordIDException {
        checkOpen();
        byte[] data = (byte[]) records.get(new Integer(recordId));
        if (data == null) throw new InvalidRecordIDException("no record " + recordId + " in " + name);
        return data;
    }

    /**
     * A negative numBytes makes the allocation throw NegativeArraySizeException.
     */
    private static byte[] copy(byte[] data, int offset, int numBytes) {
        byte[] result = new byte[numBytes];
        if (numBytes > 0) System.arraycopy(data, offset, result, 0, numBytes);
        return result;
    }

    /**
     * The ids that match the filter, in the comparator's order (else in id order). current is the
     * position of the record returned last; -1 before the first call, so that the first
     * previousRecord gives the last record.
     */
    private class Enumerator implements RecordEnumeration {

        private RecordFilter filter;
        private RecordComparator comparator;
        private boolean keepUpdated;
        private Vector ids;
        private int current;

        Enumerator(RecordFilter filter, RecordComparator comparator, boolean keepUpdated) {
            this.filter = filter;
            this.comparator = comparator;
            this.keepUpdated = keepUpdated;
            rebuild();
        }

        public void rebuild() {
            synchronized (RecordStore.this) {
                ids = new Vector();
                // Ids are scanned upward from 1, so without a comparator the list is in id order;
                // deleted ids and those the filter rejects are skipped.
                for (int id = 1; id < nextRecordID; id++) {
                    byte[] data = (byte[]) records.get(new Integer(id));
                    if (data == null || (filter != null && !filter.matches(data))) continue;
                    int at = ids.size();
                    // Insertion sort: the new id moves left only past ids whose records compare as
                    // FOLLOWS it, so equal records keep id order. With a byte-order comparator and
                    // records 1 "b", 2 "a", 3 "c": [1], then 2 moves ahead to give [2, 1], then 3
                    // stays last to give [2, 1, 3].
                    while (comparator != null && at > 0
                           && comparator.compare((byte[]) records.get(ids.elementAt(at - 1)), data) == RecordComparator.FOLLOWS) {
                        at--;
                    }
                    ids.insertElementAt(new Integer(id), at);
                }
            }
            current = -1;
        }

        private void update() {
            if (keepUpdated) {
                // The old position is clamped to the new last index; -1 stays -1, and an emptied
                // list also gives -1. For example, a position of 4 with 3 matches left becomes 2.
                int at = current;
                rebuild();
                current = Math.min(at, ids.size() - 1);
            }
        }

        private int next() {
            update();
            // 0 from the start, else one past current; a result equal to ids.size() means there is
            // no next record.
            return current == -1 ? 0 : current + 1;
        }

        private int previous() {
            update();
            // Before the first move, the previous record is the last one; otherwise it is one
            // before current, which may be -1.
            return current == -1 ? ids.size() - 1 : current - 1;
        }

        public int numRecords() {
            update();
            return ids.size();
        }

        public boolean hasNextElement() {
            // Only peeks, because next() computes an index without moving current; with
            // keepUpdated on, it still rebuilds the list.
            return next() < ids.size();
        }

        public boolean hasPreviousElement() {
            return previous() >= 0;
        }

        public int nextRecordId() throws InvalidRecordIDException {
            int at = next();
            if (at >= ids.size()) throw new InvalidRecordIDException("no next record");
            // The position moves only after the bounds check, so a failed call leaves the
            // enumeration where it was.
            current = at;
            return ((Integer) ids.elementAt(at)).intValue();
        }

        public int previousRecordId() throws InvalidRecordIDException {
            int at = previous();
            if (at < 0) throw new InvalidRecordIDException("no previous record");
            current = at;
            return ((Integer) ids.elementAt(at)).intValue();
        }

        public byte[] nextRecord() throws InvalidRecordIDException, RecordStoreNotOpenException, RecordStoreException {
            // getRecord is the store's method, so this throws once the store is closed; the
            // position has already moved when that read fails.
            return getRecord(nextRecordId());
        }

        public byte[] previousRecord() throws InvalidRecordIDException, RecordStoreNotOpenException, RecordStoreException {
            return getRecord(previousRecordId());
        }

        public void reset() {
            current = -1;
        }

        public void keepUpdated(boolean keepUpdated) {
            this.keepUpdated = keepUpdated;
            // Turning updating on rebuilds at once, which also sends the position back to -1.
            if (keepUpdated) rebuild();
        }

        public boolean isKeptUpdated() {
            return keepUpdated;
        }

        public void destroy() {
            // If keepUpdated is still on, the next call that runs update fills the list again.
            ids = new Vector();
            current = -1;
        }
    }
}
