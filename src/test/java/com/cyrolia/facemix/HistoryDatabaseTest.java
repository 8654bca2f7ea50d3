/*
 * Tests HistoryDatabase against real small JPEG files: save inserts or updates by path, getAll
 * lists rows newest first, and delete and deleteTable remove rows. The return value of save tells
 * the cases apart: positive for a new row, 0 for an update of an existing path, and −1 when the
 * file is missing, in which case no row is added.
 */
package com.cyrolia.facemix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.cyrolia.facemix.core.HistoryDatabase;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The face history table: one row per path, newest first, kept only for files that exist. */
@RunWith(RobolectricTestRunner.class)
public class HistoryDatabaseTest {

    private static String file(String name) throws Exception {
        // A 30x40 JPEG is written because save refuses paths whose file does not exist.
        return Fixtures.writeJpeg(new File(Fixtures.app().getFilesDir(), "crop/" + name + ".jpg"), 30, 40, 0).getPath();
    }

    private static String paths(HistoryDatabase db) {
        StringBuilder out = new StringBuilder();
        Cursor cursor = db.getAll();
        while (cursor.moveToNext()) {
            // Column 1 holds the stored path; only the file name is kept, space-joined in getAll
            // order.
            out.append(new File(cursor.getString(1)).getName()).append(' ');
        }
        cursor.close();
        return out.toString().trim();
    }

    @Test
    public void saveUpsertsByPathNewestFirstAndSkipsMissingFiles() throws Exception {
        HistoryDatabase db = new HistoryDatabase(Fixtures.app()).open();
        String a = file("a");
        String b = file("b");
        String gone = new File(Fixtures.app().getFilesDir(), "crop/gone.jpg").getPath();

        assertTrue(db.save(a, "1,2", 30, 40, true) > 0);
        // The sleep gives the two saves different reg_date values, so the order is determined.
        Thread.sleep(10); // reg_date is wall-clock ms
        assertTrue(db.save(b, "3,4", 30, 40, true) > 0);
        assertEquals(-1, db.save(gone, "5,6", 30, 40, true));
        assertEquals("b.jpg a.jpg", paths(db));

        Thread.sleep(10); // reg_date is wall-clock ms
        // Re-saving an existing path returns 0, replaces data and size, and moves the row to the
        // front.
        assertEquals(0, db.save(a, "7,8", 60, 80, true));
        assertEquals("a.jpg b.jpg", paths(db));
        Cursor row = db.getByPath(a);
        assertTrue(row.moveToFirst());
        assertEquals(1, row.getCount());
        assertEquals("7,8", row.getString(3));
        assertEquals(60, row.getInt(4));
        assertEquals(80, row.getInt(5));
        row.close();
        db.close();
    }

    @Test
    public void deleteByPathAndClearTable() throws Exception {
        HistoryDatabase db = new HistoryDatabase(Fixtures.app()).open();
        String a = file("a");
        String b = file("b");
        db.save(a, "1,2", 30, 40, true);
        Thread.sleep(10); // reg_date is wall-clock ms
        db.save(b, "3,4", 30, 40, true);

        // Null and empty paths return false without touching rows; a second delete of the same
        // path also returns false.
        assertFalse(db.delete(null));
        assertFalse(db.delete(""));
        assertTrue(db.delete(a));
        assertFalse(db.delete(a));
        assertEquals("b.jpg", paths(db));

        // A separate instance clears the table, and the already open db sees it empty.
        new HistoryDatabase(Fixtures.app()).deleteTable();
        assertEquals("", paths(db));
        db.close();
    }
}
