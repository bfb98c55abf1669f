/*
 * Checks RecordStoreWrapper's static store calls against MicroEmulator's file-backed record
 * stores. Signing in first starts the emulator those calls run in. Tests check both the returned
 * values and, through RecordStore.listRecordStores, which stores exist afterwards.
 */
package com.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.peltelio.Handset;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 18: the record store's static calls, on the emulator's record stores.
 */
public class RecordStoreWrapperTest {
    private static Handset phone;

    @BeforeClass
    public static void startUp() throws Exception {
        phone = Handset.signIn("ALICE001");
    }

    @AfterClass
    public static void shutDown() {
        phone.stop();
    }

    @Test
    public void writeReplacesAppendAddsAndReadsFindThem() {
        int first = RecordStoreWrapper.writeString("job18", "one");
        assertTrue(first > 0);
        int second = RecordStoreWrapper.appendString("job18", "two");
        assertEquals("two", RecordStoreWrapper.readRecordString("job18", second));
        int third = RecordStoreWrapper.appendBytes("job18", new byte[] { 0, 1, 2 });
        assertTrue(Arrays.equals(new byte[] { 0, 1, 2 }, RecordStoreWrapper.readRecord("job18", third)));

        // writeString replaces the store's contents instead of adding to them. Afterwards the
        // record appended as second is gone: readRecord gives null for it and readRecordString
        // gives an empty string.
        assertTrue(RecordStoreWrapper.writeString("job18", "three") > 0);
        assertEquals("three", RecordStoreWrapper.readString("job18"));
        assertNull(RecordStoreWrapper.readRecord("job18", second));
        assertEquals("", RecordStoreWrapper.readRecordString("job18", second));
    }

    @Test
    public void readingAMissingStoreGivesNothingAndLeavesNoStore() {
        // Reading a store that does not exist returns an empty string and must not create the
        // store.
        assertEquals("", RecordStoreWrapper.readString("nothing here"));
        assertFalse(Arrays.asList(listed()).contains("nothing here"));
    }

    @Test
    public void aStoreThatCannotOpenGivesTheFailureResults() {
        // A 300-character name is far past the 32 characters MIDP allows a record store name, so
        // every open fails. Writes then return -1, readString returns an empty string and
        // readRecord returns null.
        String name = new String(new char[300]).replace('\0', 'x');
        assertEquals(-1, RecordStoreWrapper.writeString(name, "one"));
        assertEquals(-1, RecordStoreWrapper.appendString(name, "two"));
        assertEquals(-1, RecordStoreWrapper.appendBytes(name, new byte[] { 3 }));
        assertEquals("", RecordStoreWrapper.readString(name));
        assertNull(RecordStoreWrapper.readRecord(name, 1));
    }

    @Test
    public void hasRoomProbesAndDropsItsTemporaryStore() {
        // hasRoom succeeds for 16 bytes and fails for Integer.MAX_VALUE; either way, no DB_temp
        // store is left behind.
        assertTrue(RecordStoreWrapper.hasRoom(16));
        assertFalse(RecordStoreWrapper.hasRoom(Integer.MAX_VALUE));
        assertFalse(Arrays.asList(listed()).contains("DB_temp"));
    }

    private static String[] listed() {
        // listRecordStores returns null when no stores exist, so an empty array keeps the contains
        // checks working.
        String[] names = RecordStore.listRecordStores();
        return names != null ? names : new String[0];
    }
}
