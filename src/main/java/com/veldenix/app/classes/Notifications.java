/*
 * Stores notification records in the local SQLite table and reads them back. Single saves go
 * through DBHelper.Commit and, unless CommitNoProtocol is used, add a Protocol entry marking an
 * insert or update, which also starts background synchronization. A list overload saves many
 * records without Protocol entries. Raw SQL statements clear the table or remove or reassign rows
 * by workspace ID, and queries load rows by workspace or by ID.
 */
package com.veldenix.app.classes;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.veldenix.app.util.DBHandler;
import com.veldenix.app.util.DBHelper;

import java.util.ArrayList;

public class Notifications
{
    public static String table = "tblNotifications";
    public int            ID;
    public boolean        Insert;
    public int            OnlineID;
    public int            WorkspaceID;
    public int            NotificationStatus;
    public String         Columns;
    public String         Workspace;
    public int            Synchronized_Insert;
    public int            Synchronized_Delete;
    public int            Synchronized_Update;

    /**
     * Saves this record and logs the change as a Notification Protocol entry carrying this
     * record's OnlineID, ID and Columns.
     */
    public void Commit(Context context)
    {
        // The action is fixed from ID before the save: ID 0 or below gives Insert, and ID 7, for
        // example, gives Update.
        String Action = "Insert";
        if (this.ID > 0)
        {
            Action = "Update";
        }
        DBHelper.Commit(context, this);

        Protocol P = new Protocol();
        P.Type = Protocol.ProtocolTypes.Notification;
        P.OnlineID = this.OnlineID;
        P.ReferenceID = this.ID;
        P.Action = Action;
        P.Columns = this.Columns;
        P.Commit(context);
    }

    public void CommitNoProtocol(Context context)
    {
        DBHelper.Commit(context, this);
    }

    /**
     * Saves each record of the given list as a new, already synchronized row with no Protocol
     * entries; a null list does nothing, and existing rows are not removed first.
     */
    public void Commit(Context context, ArrayList<Notifications> Notifications)
    {
        if (Notifications != null)
        {
            for (int i = 0; i < Notifications.size(); i++)
            {
                Notifications.get(i).Insert = true;
                // OnlineID is taken from WorkspaceID here, not from ID.
                Notifications.get(i).OnlineID = Notifications.get(i).WorkspaceID;
                Notifications.get(i).Synchronized_Insert = 1;
                DBHelper.Commit(context, Notifications.get(i));
            }
        }
    }


    /**
     * Empties the whole table; Delete(Context) runs the same statement.
     */
    public void DeleteAll(Context context)
    {
        // The handler is initialized with the context before getInstance, and the database is
        // closed again after the single statement.
        DBHandler.initializeInstance(context);
        SQLiteDatabase db = DBHandler.getInstance().openDatabase();
        db.execSQL("delete from " + table);
        DBHandler.getInstance().closeDatabase();
    }


    public void Delete(Context context, int WorkspaceID)
    {
        DBHandler.initializeInstance(context);
        SQLiteDatabase db = DBHandler.getInstance().openDatabase();
        db.execSQL("DELETE FROM " + table + " WHERE WorkspaceID=" + WorkspaceID);
        DBHandler.getInstance().closeDatabase();
    }

    public void Delete(Context context)
    {
        DBHandler.initializeInstance(context);
        SQLiteDatabase db = DBHandler.getInstance().openDatabase();
        db.execSQL("delete from " + table);
        DBHandler.getInstance().closeDatabase();
    }

    /**
     * Moves every row of OldWorkspaceID to NewWorkspaceID in one statement.
     */
    public void Update(Context context, int NewWorkspaceID, int OldWorkspaceID)
    {
        DBHandler.initializeInstance(context);
        SQLiteDatabase db = DBHandler.getInstance().openDatabase();
        db.execSQL("UPDATE " + table + " set WorkspaceID=" + NewWorkspaceID + " WHERE WorkspaceID=" + OldWorkspaceID);
        DBHandler.getInstance().closeDatabase();
    }


	public ArrayList<Notifications> Get(Context context, int WorkspaceID)
    {
        String Query = "SELECT * FROM " + Notifications.table + " WHERE WorkspaceID" + "=" + WorkspaceID;
        ArrayList<Notifications> List = DBHelper.ToList(context, Notifications.class, Query);
        return List;
    }

	/**
	 * Returns the first row whose local ID equals NotificationID.
	 */
	public Notifications GetNotification(Context context, int NotificationID)
    {
        String Query = "SELECT * FROM " + Notifications.table + " WHERE ID" + "=" + NotificationID;
        ArrayList<Notifications> List = DBHelper.ToList(context, Notifications.class, Query);
        return List.get(0);
    }
}
