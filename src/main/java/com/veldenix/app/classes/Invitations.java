/*
 * Keeps workspace invitation rows in tblInvitations and records a Protocol entry of type
 * Invitation on each Commit.
 */
package com.veldenix.app.classes;

import android.content.Context;

import com.veldenix.app.util.DBHandler;
import com.veldenix.app.util.DBHelper;

import java.util.Date;

public class Invitations {

    public int ID;
    public int WorkspaceID;
    public String EMail;
    public String Hash;
    public Date created;
    public int OnlineID;
    public String Columns;
    public int Synchronized_Insert;
    public int Synchronized_Update;
    public int Synchronized_Delete;

    public static String table = "tblInvitations";

    public void Commit(Context context) {
        // The action is fixed from ID before the write. OnlineID comes from this instance, not
        // from the stored row.
        String action = (ID > 0)? "Update":"Insert";

        DBHelper.Commit(context, this);

        Protocol protocol = new Protocol();
        protocol.Type = Protocol.ProtocolTypes.Invitation;
        protocol.OnlineID = OnlineID;
        protocol.ReferenceID = ID;
        protocol.Action = action;
        protocol.Columns = this.Columns;
        protocol.Commit(context);
    }

    /**
     * Clears the table directly, with no Protocol entries.
     */
    public void DeleteAll(Context context) {
        DBHandler.initializeInstance(context);
        DBHandler.getInstance().openDatabase().execSQL("delete from " + table);
        DBHandler.getInstance().closeDatabase();
    }

    public void Delete(Context context) {
        // Unlike Commit, deleting adds no Protocol entry.
        DBHelper.Delete(context, this);
    }

    public Invitations Get( Context context, int _id ) {
        // Throws if no row has this ID, because get(0) is used directly.
        return DBHelper.ToList(context, Invitations.class, "SELECT * FROM " + table + " WHERE ID=" + _id).get(0);
    }

}
