/*
 * Checks RecordStore under Robolectric: opening a store with and without create, adding, reading
 * and rewriting records, and reading a record that was never added. setUp sets AppContext's
 * activity and packageManager before any store is opened.
 */
package app.store;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Activity;

import app.context.AppContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecordStoreTest {

    @Before
    public void setUp() {
        AppContext.activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppContext.packageManager = AppContext.activity.getPackageManager();
    }

    @Test
    public void openingAMissingStoreWithoutCreateFails() throws Exception {
        try {
            // Opening without create must throw RecordStoreNotFoundException while the store does
            // not exist.
            RecordStore.open("missing", false);
            fail("a missing store opened");
        } catch (RecordStoreNotFoundException expected) {
        }
        RecordStore.open("missing", true);
        // Once created, the store opens without create and starts empty.
        assertEquals(0, RecordStore.open("missing", false).getRecordCount());
    }

    @Test
    public void recordsAreAddedReadBackAndRewritten() throws Exception {
        RecordStore store = RecordStore.open("save", true);
        // The first record goes to ID 1, and addRecord answers the ID it used.
        assertEquals(1, store.addRecord(new byte[] {1, 2, 3}, 0, 3));
        // addRecord takes the data, an offset and a length, so this stores only the bytes 8 and 7
        // and answers ID 2.
        assertEquals(2, store.addRecord(new byte[] {9, 8, 7, 6}, 1, 2));
        assertEquals(2, store.getRecordCount());

        byte[] first = new byte[3];
        assertEquals(3, store.readRecord(1, first, 0));
        assertArrayEquals(new byte[] {1, 2, 3}, first);
        byte[] second = new byte[3];
        // readRecord copies into the buffer starting at the given offset and returns the record's
        // length, so {0, 0, 0} becomes {0, 8, 7}.
        assertEquals(2, store.readRecord(2, second, 1));
        assertArrayEquals(new byte[] {0, 8, 7}, second);

        // Rewriting record 1 with two bytes shortens it. A read into four bytes returns 2 and
        // leaves the rest of the buffer zero.
        store.writeRecord(1, new byte[] {5, 5}, 0, 2);
        byte[] rewritten = new byte[4];
        assertEquals(2, store.readRecord(1, rewritten, 0));
        assertArrayEquals(new byte[] {5, 5, 0, 0}, rewritten);
        // Rewriting leaves the header alone, and a reopened store sees the same records.
        RecordStore again = RecordStore.open("save", false);
        assertEquals(2, again.getRecordCount());
        // After two adds the next ID is 3, whether the store is opened fresh or already open.
        assertEquals(3, again.getNextRecordId());
    }

    @Test
    public void readingAMissingRecordFails() throws Exception {
        // A freshly created store in which record 1 was never added.
        RecordStore store = RecordStore.open("empty", true);
        try {
            store.readRecord(1, new byte[4], 0);
            fail("a missing record was read");
        } catch (RecordNotFoundException expected) {
        }
    }
}
