/*
 * Caches the members of each workspace in a local SQLite table. Unlike the task tables, saving or
 * deleting a user queues no server sync entry. The list received from the server replaces whatever
 * was stored for that workspace.
 */
package com.veldenix.app.classes;

import android.content.Context;

import com.veldenix.app.util.DBHandler;
import com.veldenix.app.util.DBHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class User implements Serializable {
    public static String table = "tblUsers";

    public int ID;
    public int UserID;
    public String Name;
    public String ProfilePicture;
    public Date Created;
    public int TaskID;
    public boolean Own;
    public boolean Author;
    public int Members;
    public int WorkspaceID;
    public boolean Insert;
    public int OnlineID;
    public String Columns;
    public int Synchronized_Insert;
    public int Synchronized_Update;
    public int Synchronized_Delete;
    public int ByUserID;

    public void Commit(Context context) {
        DBHelper.Commit(context, this);
    }

    public void Commit(Context context, int WorkspaceID, List<User> users) {
        // Existing rows for the workspace are removed first, even when users is null. A null or
        // empty list therefore leaves that workspace with no stored members.
        Delete(context, WorkspaceID);

        if (users != null) {
            for (int i = 0; i < users.size(); i++) {
                users.get(i).Insert = true;
                users.get(i).WorkspaceID = WorkspaceID;
                // Flagged as synchronized because these rows come from the server, not from a
                // local edit.
                users.get(i).Synchronized_Insert = 1;

                DBHelper.Commit(context, users.get(i));
            }
        }
    }

    public void DeleteAll(Context context) {
        DBHandler.initializeInstance(context);
        DBHandler.getInstance().openDatabase().execSQL("delete from " + table);
        DBHandler.getInstance().closeDatabase();
    }

    public void Delete(Context context) {
        DBHelper.Delete(context, this);
    }

    public void Delete(Context context, int WorkspaceID) {
        DBHandler.initializeInstance(context);
        DBHandler.getInstance().openDatabase().execSQL("delete from " + table + " where WorkspaceID=" + WorkspaceID);
        DBHandler.getInstance().closeDatabase();
    }

    public ArrayList<User> GetUser(Context context, int UserID) {
        // Can return more than one row, because the same UserID is stored once for each workspace
        // it was saved under.
        return DBHelper.ToList(context, User.class, "SELECT * FROM " + table + " WHERE UserID=" + UserID);
    }

    public User GetFromOnlineID(Context context, int OnlineID) {
        ArrayList<User> output = DBHelper.ToList(context,
                User.class, "SELECT * FROM " + table + " WHERE OnlineID=" +  OnlineID);

        if (output != null && output.size() > 0)
            return output.get(0);
        else
            return null;
    }

    /**
     * Returns every member stored for the workspace. The list is empty if the workspace has none,
     * since the list Commit clears it first.
     */
    public ArrayList<User> Get(Context context, int WorkspaceID) {
        return DBHelper.ToList(context, User.class, "SELECT * FROM " + table + " WHERE WorkspaceID=" + WorkspaceID + " order by Author desc");
    }
}
