/*
 * Exercises DBHelper's reflective mapping between model objects and the tblTasks table: Commit
 * inserts or updates, and ToList reads rows back into a class. The helpers read and write single
 * raw columns through DBHandler's shared database, pairing each openDatabase with closeDatabase,
 * so the tests can see how values are stored and how unusual stored values read back.
 */
package com.veldenix.app.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.veldenix.app.classes.Task;
import com.veldenix.app.classes.Workspace;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCloseGuard;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DBHelperTest {

    final Context context = RuntimeEnvironment.getApplication();

    Task read(int id) {
        // Fails unless exactly one row has the ID.
        List<Task> rows = DBHelper.ToList(context, Task.class, "SELECT * FROM tblTasks WHERE ID=" + id);
        assertEquals(1, rows.size());
        return rows.get(0);
    }

    String column(String name, int id) {
        // initializeInstance runs before getInstance each time, and the close in finally keeps
        // open and close paired even when the read throws.
        DBHandler.initializeInstance(context);
        SQLiteDatabase db = DBHandler.getInstance().openDatabase();
        try (Cursor c = db.rawQuery("SELECT " + name + " FROM tblTasks WHERE ID=?", new String[] {String.valueOf(id)})) {
            // Returns the stored text as it is, so a column holding the word "null" shows as that
            // word.
            c.moveToFirst();
            return c.getString(0);
        } finally {
            DBHandler.getInstance().closeDatabase();
        }
    }

    void set(String name, int value, int id) {
        DBHandler.initializeInstance(context);
        DBHandler.getInstance().openDatabase().execSQL("UPDATE tblTasks SET " + name + "=? WHERE ID=?", new Object[] {value, id});
        DBHandler.getInstance().closeDatabase();
    }

    @Test
    public void commitInsertsThenUpdatesByIDAndToListReadsEachTypeBack() throws Exception {
        Task task = new Task();
        task.Headline = "Mow the lawn";
        task.Priority = 2;
        task.Checked = true;
        task.Date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2030-05-01 08:30:15");
        task.PriorityName = "High"; // a field without a column
        DBHelper.Commit(context, task);
        // Commit wrote the new row's ID back into the object.
        int id = task.ID;
        assertTrue(id > 0);

        task.Headline = "Mow the meadow";
        task.Checked = false;
        DBHelper.Commit(context, task);
        // The second Commit found the ID and updated that row instead of adding one.
        assertEquals(id, task.ID);
        Task row = read(id);
        assertEquals("Mow the meadow", row.Headline);
        assertEquals(2, row.Priority);
        assertFalse(row.Checked);
        assertEquals(task.Date, row.Date);
        // PriorityName has no column, so it is neither stored nor filled on read.
        assertNull(row.PriorityName);
        // a missing date is the text "null", which the app's queries test for, and reads back as none
        assertEquals("null", column("completedate", id));
        assertNull(row.completedate);

        set("Checked", 2, id);
        // 2 reads as true and -1 below as false, so Checked is read as neither value == 1 nor
        // value != 0.
        assertTrue(read(id).Checked);
        set("Checked", -1, id);
        assertFalse(read(id).Checked);

        // a downloaded record carries the server's ID; Insert makes it a new row with a local ID
        row.Insert = true;
        row.ID = id + 1000;
        DBHelper.Commit(context, row);
        // The new ID differs from both the server's ID and the first row's, and afterwards the two
        // rows exist side by side.
        assertNotEquals(id + 1000, row.ID);
        assertNotEquals(id, row.ID);
        assertEquals("Mow the meadow", read(row.ID).Headline);
        assertEquals("Mow the meadow", read(id).Headline);
        // each cursor that the reads and writes opened is closed again
        assertTrue(ShadowCloseGuard.getErrors().stream().noneMatch(e -> String.valueOf(e.getMessage()).contains("Cursor")));
    }

    /**
     * Has no no-argument constructor, so rows can't be turned into it.
     */
    static class Unmade { Unmade(int unused) {} }

    @Test
    public void rowsOfATypeThatCannotBeMadeGiveAnEmptyList() throws Exception {
        // One stored row, so that ToList has a row to fail on.
        DBHelper.Commit(context, new Task());
        // read on a thread of its own, so that a read that never ends fails the test
        FutureTask<List<Unmade>> rows = new FutureTask<>(() -> DBHelper.ToList(context, Unmade.class, "SELECT * FROM tblTasks"));
        Thread thread = new Thread(rows);
        // A daemon thread, so one left hanging after the timeout does not keep the test JVM alive.
        thread.setDaemon(true);
        thread.start();
        // A type that can't be made yields an empty list, not an exception, within 30 seconds.
        assertTrue(rows.get(30, TimeUnit.SECONDS).isEmpty());
    }

    @Test
    public void aDownloadedWorkspaceThatFailsToStoreLeavesNoTransactionOpen() {
        Workspace home = new Workspace(); // no headline
        assertThrows(IllegalArgumentException.class, () -> new Workspace().Commit(context, new ArrayList<>(List.of(home))));
        DBHandler.initializeInstance(context);
        // After the throw, the shared database must be in no transaction.
        assertFalse(DBHandler.getInstance().openDatabase().inTransaction());
        DBHandler.getInstance().closeDatabase();
    }
}
