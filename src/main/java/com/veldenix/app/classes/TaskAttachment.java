/*
 * Keeps task file attachments in a local SQLite table, builds their download links and queues
 * server sync entries. Attachments are grouped by a Hash value and can be stored before they
 * belong to a task. Update later moves every row with that hash onto a TaskID, and GetFromHash and
 * DeleteFromHash act on the same group. Local Commit and Delete add a Protocol entry, while rows
 * from the server go in through the list Commit without one. Links are formed by appending the
 * stored File or Thumb name to LinkToFile.
 */
package com.veldenix.app.classes;

import android.content.Context;

import com.veldenix.app.util.DBHandler;
import com.veldenix.app.util.DBHelper;
import com.veldenix.app.util.Functions;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TaskAttachment implements Serializable, Comparable<TaskAttachment> {
    public static String table = "tblAttachments";
    /**
     * Built once when the class loads, from the value Functions.getBaseURL returns at that moment.
     */
    public static String LinkToFile = Functions.getBaseURL() + "/app/project/";

    public int ID;
    public String Name;
    public String Hash;
    public String File;
    public String Thumb;
    public String URL;
    public String URL_Thumb;
    public String Extension;
    public int Synchronized_Insert;
    public int Synchronized_Update;
    public int Synchronized_Delete;
    public int TaskID;
    public int UserID;
    public Date created;
    public boolean Insert;
    public int OnlineID;
    public String Columns;

    private static void update(TaskAttachment taskAttachment) {
        // If Thumb is "t1.png", URL_Thumb ends in "/app/project/t1.png". A null name is appended
        // as the text "null".
        taskAttachment.URL_Thumb = LinkToFile + taskAttachment.Thumb;
        taskAttachment.URL = LinkToFile + taskAttachment.File;
    }

    /**
     * Fills the link fields of each element in place; the list itself must not be null.
     */
    public static void update(List<TaskAttachment> taskAttachments) {
        for (int i = 0; i < taskAttachments.size(); i++) {
            update(taskAttachments.get(i));
        }
    }

    // Doubles single quotes so the value can be used inside a quoted SQL literal
    private static String escape(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    public void Commit(Context context) {

        // Chosen from the ID the instance had before the save.
        String Action = ID > 0 ? "Update" : "Insert";

        DBHelper.Commit(context, this);

        Protocol protocol = new Protocol();
        protocol.Type = Protocol.ProtocolTypes.TaskAttachment;
        protocol.OnlineID = OnlineID;
        protocol.ReferenceID = ID;
        // An attachment not yet bound to a task (TaskID 0) still gets its entry queued, but with
        // the background service flag turned off.
        protocol.StartBackgroundService = TaskID != 0;
        protocol.Action = Action;
        protocol.Columns = Columns;
        protocol.Commit(context);
    }

    public void CommitNoProtocol(Context context) {
        DBHelper.Commit(context, this);
    }

    public void DeleteFromWorkspaceID(Context context, int WorkspaceID) {
        DBHandler.initializeInstance(context);
        DBHandler.getInstance().openDatabase().execSQL("delete from " + table + " WHERE TaskID in (SELECT ID FROM " + Task.table + " WHERE WorkspaceID=" + WorkspaceID + ")");
        DBHandler.getInstance().closeDatabase();
    }

    /**
     * Binds incoming attachments to TaskID and inserts each without a Protocol entry, since it
     * came from the server. ID is copied into OnlineID.
     */
    public void Commit(Context context, int TaskID, List<TaskAttachment> taskAttachments) {
        for (TaskAttachment tA : taskAttachments) {
            tA.Insert = true;
            tA.OnlineID = tA.ID;
            tA.TaskID = TaskID;
            tA.URL = LinkToFile + tA.File;
            tA.URL_Thumb = LinkToFile + tA.Thumb;
            // The names have already been folded into URL and URL_Thumb, so after this the stored
            // row carries only the full links.
            tA.File = null;
            tA.Thumb = null;

            tA.CommitNoProtocol(context);
        }
    }

    public void DeleteAll(Context context) {
        DBHandler.initializeInstance(context);
        DBHandler.getInstance().openDatabase().execSQL("delete from " + table);
        DBHandler.getInstance().closeDatabase();
    }

    public void DeleteFromTaskID(Context context, int taskID) {
        DBHandler.initializeInstance(context);
        DBHandler.getInstance().openDatabase().execSQL("delete from " + table + " where taskID=" + taskID);
        DBHandler.getInstance().closeDatabase();
    }

    public void DeleteFromHash(Context context, String Hash) {
        DBHandler.initializeInstance(context);
        DBHandler.getInstance().openDatabase().execSQL("delete from " + table + " where hash='"  + escape(Hash) + "'");
        DBHandler.getInstance().closeDatabase();
    }

    public void Update(Context context, String Hash, int taskID) {
        DBHandler.initializeInstance(context);
        // Moves every attachment sharing the hash onto the given task in one statement, for
        // example once the task they were added to has a local ID.
        DBHandler.getInstance().openDatabase().execSQL("UPDATE " + table + " set TaskID=" + taskID + " where hash='"  + escape(Hash) + "'");
        DBHandler.getInstance().closeDatabase();
    }

    public ArrayList<TaskAttachment> GetFromHash(Context context, String Hash) {
        return DBHelper.ToList(context, TaskAttachment.class, "SELECT * FROM " + table + " WHERE Hash='" + escape(Hash) + "' order by ID desc");
    }

    public ArrayList<TaskAttachment> GetFromTaskID(Context context, int TaskID) {
        return DBHelper.ToList(context, TaskAttachment.class, "SELECT * FROM " + table + " WHERE TaskID=" + TaskID + " order by ID desc");
    }

    public void Delete(Context context) {
        // Read before the row is deleted, so the delete entry can carry the server ID held in the
        // database.
        TaskAttachment SavedTaskAttachment = new TaskAttachment().Get(context, ID);

        Protocol protocol = new Protocol();
        protocol.Type = Protocol.ProtocolTypes.TaskAttachment;
        protocol.OnlineID = SavedTaskAttachment.OnlineID;
        protocol.ReferenceID = ID;
        protocol.Action = "Delete";
        protocol.Columns = Columns;
        protocol.Commit(context);

        DBHelper.Delete(context, this);
    }

    public TaskAttachment Get(Context context, int ID) {
        ArrayList<TaskAttachment> Output = DBHelper.ToList(context,
                TaskAttachment.class, "SELECT * FROM " + table + " WHERE ID=" +  ID);
        // Expects a row with this ID to exist; an empty result is not checked here.
        return Output.get(0);
    }

    public TaskAttachment GetFromOnlineID(Context context, int OnlineID) {
        ArrayList<TaskAttachment> output = DBHelper.ToList(context,
                TaskAttachment.class, "SELECT * FROM " + table + " WHERE OnlineID=" +  OnlineID);

        if (output != null && output.size() > 0)
            return output.get(0);
        else
            return null;
    }

    public Date getDateTime() {
        return created;
    }

    public void setDateTime(Date created) {
        this.created = created;
    }

    @Override
    public int compareTo(TaskAttachment o) {
        // Orders attachments by creation date, oldest first. Both attachments need a non-null
        // created date.
        return getDateTime().compareTo(o.getDateTime());
    }
}
