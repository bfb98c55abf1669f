package com.app;

import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 *   General purpose record store class.  Can be used in general or via the static methods.
 */
public class RecordStoreWrapper {
    /**
     * Null until openStore succeeds, and null again after deleteStore. storeName keeps the name so
     * the store can be reopened.
     */
    RecordStore store;
    private String storeName;

    public RecordStoreWrapper(String sn) {
        store = null;
        storeName = "";
        // An open failure is only printed and leaves store null. openStore records the name before
        // it tries to open.
        try {
            openStore(sn);
        } catch (Exception e) {
            System.out.print(e.toString());
        }
    }

    private void openStore(String sn) throws RecordStoreException {
        storeName = sn;
        store = RecordStore.openRecordStore(storeName, true); // creates the store if it does not exist
    }

    // an empty store is deleted instead of just closed.
    public void close() throws RecordStoreNotOpenException, RecordStoreException {
        // Records are counted before closing, because getNumRecords needs the store to be open.
        if (store.getNumRecords() == 0) {
            deleteStore();
        } else {
            store.closeRecordStore();
        }
    }

    private void deleteStore() {
        try {
            // The store has to be closed first, because RMS refuses to delete a record store that
            // is still open.
            store.closeRecordStore();
            store = null;
            RecordStore.deleteRecordStore(storeName);
        } catch (Exception e) {
            System.out.print(e.toString());
        }
    }

    public int replaceContent(String data) {
        byte[] theData = data.getBytes();
        try {
            // Deleting and recreating drops every old record, so data becomes the only record in a
            // fresh store.
            deleteStore(); // kill all
            openStore(storeName); // recreate it.
            return addRecord(theData); // just write the record.
        } catch (Exception e) {
            System.out.print(e.toString());
        }
        return -1;
    }

    public synchronized RecordEnumeration enumerate() throws RecordStoreNotOpenException {
        // With no filter or comparator, RMS leaves the enumeration order undefined. keepUpdated is
        // false, so later changes to the store are not reflected.
        return store.enumerateRecords(null, null, false);
    }

    public synchronized RecordEnumeration enumerateFiltered(RecordFilter filter,
                                                            RecordComparator comp,
                                                            boolean keepUpdated) throws RecordStoreNotOpenException {
        return store.enumerateRecords(filter, comp, keepUpdated);
    }

    public void destroy() {
        deleteStore();
    }

// utility methods for interfacing.
    public int addString(String data) throws RecordStoreNotOpenException, RecordStoreException, RecordStoreFullException {
        return addRecord(data.getBytes());
    }

    public int addRecord(byte[] theData) throws RecordStoreNotOpenException, RecordStoreException, RecordStoreFullException {
        // Stores the whole array as one record and returns the ID that RMS assigns.
        return store.addRecord(theData, 0, theData.length);
        // returns that record id number.
    }

    /*
    *  Appends a byte array range to the store.
    *  @param theData is the src array.
    *  @param offset is the start location of the array.
    *  @param numBytes is the number of bytes from the array to include.
    */
    public int addRecordRange(byte[] theData, int offset, int numBytes) throws RecordStoreNotOpenException, RecordStoreException, RecordStoreFullException {
        return store.addRecord(theData, offset, numBytes);
    }

    public int getAvailableSize() throws RecordStoreNotOpenException {
        return store.getSizeAvailable();
    }

    public int getSize() throws RecordStoreNotOpenException {
        return store.getSize();
    }

//////////////////////////////////////////////////////////////
// Utility functions start here.
//////////////////////////////////////////////////////////////
    // static accessible method for finding out whether the given number of bytes can be written.
    public static boolean hasRoom(int byteCount) {
        // Probes with a temporary store named DB_temp and deletes it again. Any failure counts as
        // no room.
        RecordStore storage = null;
        boolean hasRoom = false;

        try {
            storage = RecordStore.openRecordStore("DB_temp", true); // try to open it
            // The test is strictly less than, so a request equal to the free space reports false.
            hasRoom = (byteCount < storage.getSizeAvailable());
            storage.closeRecordStore();
            RecordStore.deleteRecordStore("DB_temp");
            // we are all done with it
            storage = null;
        } catch (Exception ex) {
            hasRoom = false;
        } finally {
            try {
                if (storage != null) {
                    storage.closeRecordStore();
                }
            } catch (Exception cex) {
                System.out.print(cex.toString());
            } 
        }
        return hasRoom;
    }

    /*
     * @param recordStoreName is the store to write to.
     * @param data is the string which will be written to the store.  All old content is deleted.
     * @return int index of the resultant record (could be anything, need to test it to see if the
     *    call was successful.  -1 means there was doom.
     *
     * Writes the string to the store.  if the DB is already there, it is replaced (it is destroyed, then recreated).
     * Make sure that this is not an issue.
     */
    public static int writeString(String recordStoreName, String data) {
        RecordStoreWrapper storage = null;
        int recordID = -1;  // returned on failure.
        try {
            // The constructor swallows open errors and leaves the store null, so the later calls
            // throw and this catch gives -1.
            storage = new RecordStoreWrapper(recordStoreName);
            recordID = storage.replaceContent(data);

            // storage is set to null after a successful close, so the finally block closes only
            // when an earlier step threw.
            storage.close(); // we are all done with it
            storage = null;  // allow it to gc.
        } catch (Exception ex) {
            System.out.print(ex.toString());
            recordID = -1;
        } finally {
            try {
                if (storage != null) {
                    storage.close();
                }
            } catch (Exception cex) {
                System.out.print(cex.toString());
            }
        }
        return recordID;
    }

    /*
   * @param recordStoreName is the store to write to.
   * @param data is the string which will be appended to the store.
   * @return int index of the resultant record (could be anything, need to test it to see if the
   *    call was successful.  -1 means there was doom.
   *
   * Appends the string to the store as a new record.
   */
    public static int appendString(String recordStoreName, String data) {
        RecordStoreWrapper storage = null;
        int recordID = -1;   // returned on failure.
        try {
            // The store is created if it does not exist yet.
            storage = new RecordStoreWrapper(recordStoreName); // try to open it

            recordID = storage.addString(data);

            // A store that holds records is only closed here; close deletes it only if it is
            // empty.
            storage.close(); // we are all done with it
            storage = null;
        } catch (Exception ex) {
            System.out.print(ex.toString());
            recordID = -1;
        } finally {
            try {
                if (storage != null) {
                    storage.close();
                }
            } catch (Exception cex) {
                System.out.print(cex.toString());
            } 
        }
        return recordID;
    }

    /*
    * @param recordStoreName is the store to write to.
    * @param data is the byte[] which will be appended to the store.
    * @return int index of the resultant record (could be anything, need to test it to see if the
    *    call was successful.  -1 means there was doom.
    *
    * Appends the bytes to the store as a new record.
    */
    public static int appendBytes(String recordStoreName, byte[] data) {
        RecordStoreWrapper storage = null;
        int recordID = -1;   // returned on failure.
        try {
            storage = new RecordStoreWrapper(recordStoreName); // try to open it

            // append the new data to the end of the record store.
            recordID = storage.addRecord(data);

            // Same close-then-null pattern as writeString; the finally block handles the failure
            // path.
            storage.close(); // we are all done with it
            storage = null;  // let potenitally large object be gc'd.
        } catch (Exception ex) {
            System.out.print(ex.toString());
            recordID = -1;
        } finally {
            try {
                if (storage != null) {
                    storage.close();
                }
            } catch (Exception cex) {
                System.out.print(cex.toString());
            }
        }
        return recordID;
    }

    /*
     *  @param recordStoreName specifies the record store to open.  It must be a valid store.
     *  @return byte[] with all the data in it.
     *
     *  Grabs the first record in the store and gives it to us.
    */
    public static byte[] readFirstRecord(String recordStoreName) {
        RecordStoreWrapper storage = null;
        // Stays null when the store has no records or when an exception occurs.
        byte[] data = null;
        try {
            storage = new RecordStoreWrapper(recordStoreName);
            RecordEnumeration recEnum = storage.enumerate();
            // Only the first element the enumeration yields is read, and RMS does not define which
            // record that is.
            if (recEnum.hasNextElement()) {
                data = recEnum.nextRecord();
            }
            // Opening creates a missing store and close deletes an empty one, so reading an
            // unknown name leaves no store behind.
            storage.close(); // we are all done with it
            storage = null;
        } catch (Exception ex) {
            data = null;
            System.out.print(ex.toString());
        } finally {
            try {
                if (storage != null) {
                    storage.close();
                }
            } catch (Exception cex) {
                System.out.print(cex.toString());
            } 
        }
        return data;
    }

    // read a particular record from the specified store.
    /*
     *  @param recordStoreName specifies the record store to open.  It must be a valid store.
     *  @param recordID is the key for the record to grab.
     *  @return byte[] with all the data in it.
     *
     *  Grabs the specified record in the store and gives it to us.
    */
    public static byte[] readRecord(String recordStoreName, int recordID) {
        RecordStoreWrapper storage = null;
        byte[] data = null;
        try {
            storage = new RecordStoreWrapper(recordStoreName);

            // For an unknown ID getRecord throws InvalidRecordIDException, a RecordStoreException,
            // so null is returned in that case.
            data = storage.store.getRecord(recordID);

            storage.close(); // we are all done with it
            storage = null;
        } catch (Exception ex) {
            data = null;
            System.out.print(ex.toString());
        } finally {
            try {
                if (storage != null) {
                    storage.close();
                }
            } catch (Exception cex) {
                System.out.print(cex.toString());
            } 
        }
        return data;
    }

    // read the first record and turn it into a string.
    public static String readString(String recordStoreName) {
        // Returns an empty string, not null, when nothing could be read.
        String theRecord = "";
        byte[] data = null;
        data = readFirstRecord(recordStoreName);
        if (data!= null) {
            // Decodes with the platform default encoding, matching the getBytes call used when
            // writing.
            theRecord = new String(data, 0, data.length);
        }
        return theRecord;
    }

    // read a particular record and turn it into a string.
    public static String readRecordString(String recordStoreName, int recordID) {
        // Same empty-string fallback as readString.
        String theRecord = "";
        byte[] data = null;
        data = readRecord(recordStoreName, recordID);
        if (data!= null) {
            theRecord = new String(data, 0, data.length);
        }
        return theRecord;
    }
}
