/*
 * Stores user profile rows in a local table. Commit saves the row and queues a UserProfile
 * Protocol entry for the server, while CommitNoProtocol and the deletes change only the local
 * table.
 */
package com.veldenix.app.classes;

import android.content.Context;

import com.veldenix.app.util.DBHandler;
import com.veldenix.app.util.DBHelper;

import java.util.ArrayList;

public class UserProfile {

    public int ID;
    public int OnlineID;
    public int UserID;
    public String EMail;
    public String Fullname;
    public String Picture;
    public boolean Insert;
    public String Columns;
    public static String table = "tblUserProfile";

    public void Commit(Context context) {

        // Chosen before the save, so ID 0 queues "Insert" and any stored ID queues "Update".
        String Action = ID > 0 ? "Update" : "Insert";

        DBHelper.Commit(context, this);

        Protocol protocol = new Protocol();
        protocol.Type = Protocol.ProtocolTypes.UserProfile;
        protocol.OnlineID = OnlineID;
        protocol.ReferenceID = ID;
        protocol.Action = Action;
        protocol.Columns = Columns;
        protocol.Commit(context);
    }

    public void CommitNoProtocol(Context context) {
        DBHelper.Commit(context, this);
    }

    public void Delete(Context context) {
        DBHelper.Delete(context, this);
    }

    public void DeleteAll(Context context) {
        DBHandler.initializeInstance(context);
        DBHandler.getInstance().openDatabase().execSQL("delete from " + table);
        DBHandler.getInstance().closeDatabase();
    }

    public UserProfile Get(Context context) {
        ArrayList<UserProfile> up = DBHelper.ToList(context, UserProfile.class, "SELECT * FROM " + table);

        // There is no ORDER BY, so the profile is whichever row the database returns last. An
        // empty table gives null.
        if (up.size() > 0)
            return up.get(up.size() - 1);
        else
            return null;
    }
}
