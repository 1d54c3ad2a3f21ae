/*
 * Stores links between tasks and users in a local SQLite table and keeps a server sync queue in
 * step with it. Local edits go through Commit or Delete, which change the row and also record a
 * Protocol entry with the action, the server ID and the changed columns. Rows that arrive from the
 * server go through the list Commit or CommitNoProtocol, which queue nothing. The bulk deletes run
 * raw SQL through the shared DBHandler and open and close the database around each statement.
 */
package com.veldenix.app.classes;

import android.content.Context;

import com.veldenix.app.util.DBHandler;
import com.veldenix.app.util.DBHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TaskAssignedUsers implements Serializable {
    public static String table = "tblTaskID_UserID";

    public int ID;
    public int UserID;
    public int TaskID;
    public int Synchronized_Insert;
    public int Synchronized_Update;
    public int Synchronized_Delete;
    public Date created;
    public boolean Insert;
    public int OnlineID;
    public String Columns;
    public int ByUserID;

    /**
     * Saves rows received from the server. Each element's own ID is copied into OnlineID, and the
     * row is marked as an already synchronized insert with no Protocol entry. A null list does
     * nothing.
     */
    public void Commit(Context context, List<TaskAssignedUsers> taskAssignedUsers) {
        if (taskAssignedUsers != null) {
            for (int i = 0; i < taskAssignedUsers.size(); i++) {
                taskAssignedUsers.get(i).Insert = true;
                taskAssignedUsers.get(i).Synchronized_Insert = 1;
                taskAssignedUsers.get(i).OnlineID = taskAssignedUsers.get(i).ID;

                DBHelper.Commit(context, taskAssignedUsers.get(i));
            }
        }
    }

    public void Commit(Context context) {

        // Chosen before the save, so it reflects the ID the instance had on entry: ID 0 queues
        // "Insert" and ID 7 queues "Update".
        String Action = ID > 0 ? "Update" : "Insert";

        DBHelper.Commit(context, this);

        Protocol protocol = new Protocol();
        protocol.Type = Protocol.ProtocolTypes.TaskAssignedUser;
        protocol.OnlineID = OnlineID;
        protocol.ReferenceID = ID;
        protocol.Action = Action;
        protocol.Columns = Columns;
        protocol.Commit(context);
    }

    public void CommitNoProtocol(Context context) {
        DBHelper.Commit(context, this);
    }

    /**
     * Returns the first matching row, or null if there is none. There is no ORDER BY, so when
     * several users share the task the database decides which row comes first.
     */
    public TaskAssignedUsers GetUserFromTask(Context context, int TaskID) {
        ArrayList<TaskAssignedUsers> output = DBHelper.ToList(context,
                TaskAssignedUsers.class, "SELECT * FROM " + table + " WHERE TaskID=" +  TaskID);

        if (output != null && output.size() > 0)
            return output.get(0);
        else
            return null;
    }

    public void DeleteFromTask(Context context, int TaskID) {
        DBHandler.initializeInstance(context);
        DBHandler.getInstance().openDatabase().execSQL("delete from " + table + " WHERE TaskID=" + TaskID);
        DBHandler.getInstance().closeDatabase();
    }

    public void DeleteAll(Context context) {
        DBHandler.initializeInstance(context);
        DBHandler.getInstance().openDatabase().execSQL("delete from " + table);
        DBHandler.getInstance().closeDatabase();
    }

    public void DeleteFromWorkspaceID(Context context, int WorkspaceID) {
        DBHandler.initializeInstance(context);
        // Tasks are matched on their local ID. Only links whose TaskID points to a task stored
        // locally under that workspace are removed.
        DBHandler.getInstance().openDatabase().execSQL("delete from " + table + " WHERE TaskID in (SELECT ID FROM " + Task.table + " WHERE WorkspaceID=" + WorkspaceID + ")");
        DBHandler.getInstance().closeDatabase();
    }

    public void Delete(Context context) {
        // The stored copy is read before the row is removed because the delete entry takes its
        // server ID from the database. That ID could not be read once DBHelper.Delete has run.
        TaskAssignedUsers SavedTaskFromUser = new TaskAssignedUsers().Get(context, ID);

        Protocol protocol = new Protocol();
        protocol.Type = Protocol.ProtocolTypes.TaskAssignedUser;
        protocol.OnlineID = SavedTaskFromUser.OnlineID;
        protocol.ReferenceID = ID;
        protocol.Action = "Delete";
        protocol.Columns = Columns;
        protocol.Commit(context);

        DBHelper.Delete(context, this);
    }

    public TaskAssignedUsers Get(Context context, int ID) {
        ArrayList<TaskAssignedUsers> Output = DBHelper.ToList(context,
                TaskAssignedUsers.class, "SELECT * FROM " + table + " WHERE ID=" +  ID);
        // Expects a row with this ID to exist; unlike GetFromOnlineID it does not check for an
        // empty result.
        return Output.get(0);
    }

    public TaskAssignedUsers GetFromOnlineID(Context context, int OnlineID) {
        ArrayList<TaskAssignedUsers> output = DBHelper.ToList(context,
                TaskAssignedUsers.class, "SELECT * FROM " + table + " WHERE OnlineID=" +  OnlineID);

        if (output != null && output.size() > 0)
            return output.get(0);
        else
            return null;
    }
}
