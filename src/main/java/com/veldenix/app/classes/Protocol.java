/*
 * Records local changes to entities as a change log for background synchronization. Each entity's
 * Commit or Delete fills a Protocol with type, local reference ID, server ID, action and columns
 * and then calls Commit. Commit stamps the current user and a numeric TypeID, stores the entry and
 * starts a SynchronizedIncrementalServiceSet thread. Get returns stored entries ordered by Created
 * with Type restored from TypeID, so GetType and GetTypeID must keep the same 1 to 10 mapping.
 * Other methods patch server IDs into pending entries, shift timestamps and delete entries.
 */
package com.veldenix.app.classes;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.veldenix.app.services.SynchronizedIncrementalServiceSet;
import com.veldenix.app.util.DBHandler;
import com.veldenix.app.util.DBHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Protocol
{
    public static String table = "tblProtocol";
    public int           ID;
    public int           UserID;
    public int           WorkspaceID;
    public int           ReferenceID;
    public int           TypeID;
    public String        Action;
    public Date          Created;
    public boolean       Insert;
    public int           OnlineID;
    public ProtocolTypes Type;
    public String        Columns;
    /**
     * Set to false to store an entry without starting a synchronization thread.
     */
    public boolean		 StartBackgroundService = true;

    public enum ProtocolTypes
    {
        Task, Project, Workspace, Notification, Invitation, Comment, TaskAssignedUser, UserProfile, TaskAttachment, WorkspaceToUser
    }


    /**
     * Does nothing when no user profile is stored. Action must be set, because it is compared with
     * equals.
     */
    public void Commit(final Context context)
    {
        UserProfile UserProfile = new UserProfile().Get(context);
        if (UserProfile != null)
        {
            this.UserID = UserProfile.UserID;
            this.TypeID = this.GetTypeID(this.Type);
            // Every entry is stored except a Delete for an item without a server ID; Created
            // defaults to now when unset.
            if ((this.OnlineID > 0) || (!this.Action.equals("Delete")))
            {
                if (this.Created == null)
                {
                    this.Created = new Date();
                }
                DBHelper.Commit(context, this);
            }

            //Delete for local items
            if (this.Action.equals("Delete") && this.OnlineID == 0)
            {
                // Such an item has no server ID, so its earlier entries for the same reference and
                // type are removed and no synchronization starts. For example, a Delete with
                // OnlineID 0 and ReferenceID 12 drops all entries for item 12 of that type.
                this.DeleteFromReferenceID(context, this.ReferenceID, TypeID);
            }
            else
            {
            	//Start background synchronization
            	if (StartBackgroundService)
            	{
            		// The service gets an error callback that does nothing, so failures are not
            		// reported here.
            		Thread thread = new Thread(new SynchronizedIncrementalServiceSet(context, error -> { }));
            		thread.start();
            	}
            }
        }
    }

    public void Delete(Context context)
    {
        DBHelper.Delete(context, this);
    }

    /**
     * Writes OnlineID into the entries of the given type for local reference ID that still have
     * OnlineID 0.
     */
    public void UpdateOnlineIDs(Context context, Protocol.ProtocolTypes type, int OnlineID, int ID)
    {
        int TypeID = GetTypeID(type);
        DBHandler.initializeInstance(context);
        SQLiteDatabase db = DBHandler.getInstance().openDatabase();
        String Query = "UPDATE " + table + " set  OnlineID=" + OnlineID + " WHERE OnlineID = 0 AND ReferenceID=" + ID + " AND TypeID=" + TypeID;
        db.execSQL(Query);
        DBHandler.getInstance().closeDatabase();
    }

    /**
     * Sets Created on every entry of the given type to the current time plus one hour, formatted
     * as yyyy-MM-dd HH:mm:ss in the default locale; at 10:15, for example, they become 11:15.
     */
    public void Update(Context context, Protocol.ProtocolTypes type)
    {
        int TypeID = this.GetTypeID(type);

        SimpleDateFormat dateFormatDB = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Calendar C = Calendar.getInstance();
        C.add(Calendar.HOUR_OF_DAY, 1);
        String Now = dateFormatDB.format(C.getTime());

        DBHandler.initializeInstance(context);
        SQLiteDatabase db = DBHandler.getInstance().openDatabase();
        String Query = "UPDATE " + table + " set  Created='" + Now + "' WHERE TypeID=" + TypeID;
        db.execSQL(Query);
        DBHandler.getInstance().closeDatabase();
    }


    public void DeleteAll(Context context)
    {
        DBHandler.initializeInstance(context);
        SQLiteDatabase db = DBHandler.getInstance().openDatabase();
        db.execSQL("delete from " + table);
        DBHandler.getInstance().closeDatabase();
    }

    public void DeleteFromReferenceID(Context context, int ReferenceID, int TypeID)
    {
        DBHandler.initializeInstance(context);
        SQLiteDatabase db = DBHandler.getInstance().openDatabase();
        String Query = "delete from " + table + " WHERE ReferenceID=" + ReferenceID + " AND TypeID = " + TypeID;
        db.execSQL(Query);
        DBHandler.getInstance().closeDatabase();
    }

	/**
	 * The TypeID > 0 filter skips entries whose type had no ID.
	 */
	public ArrayList<Protocol> Get(Context context)
    {
        String Query = "SELECT * FROM " + Protocol.table + " WHERE TypeID > 0 order by Created";
        ArrayList<Protocol> List = DBHelper.ToList(
                context, Protocol.class, Query);
        for (int i = 0; i < List.size(); i++)
        {
            List.get(i).Type = GetType(List.get(i).TypeID);
        }
        return List;
    }


    //************************************* Private *************************************
    private ProtocolTypes GetType(int TypeID)
    {
        // Returns null for any TypeID outside 1 to 10.
        if (TypeID == 1) return ProtocolTypes.Task;
        if (TypeID == 2) return ProtocolTypes.Project;
        if (TypeID == 3) return ProtocolTypes.Workspace;
        if (TypeID == 4) return ProtocolTypes.Notification;
        if (TypeID == 5) return ProtocolTypes.Invitation;
        if (TypeID == 6) return ProtocolTypes.Comment;
        if (TypeID == 7) return ProtocolTypes.TaskAssignedUser;
        if (TypeID == 8) return ProtocolTypes.UserProfile;
        if (TypeID == 9) return ProtocolTypes.TaskAttachment;
        if (TypeID == 10) return ProtocolTypes.WorkspaceToUser;

        return null;
    }

    private int GetTypeID(ProtocolTypes Type)
    {
        // Each of the ten constants has an ID, so 0 is returned only for a constant added without
        // one; a null Type throws NullPointerException.
        if (Type.equals(ProtocolTypes.Task)) return 1;
        if (Type.equals(ProtocolTypes.Project)) return 2;
        if (Type.equals(ProtocolTypes.Workspace)) return 3;
        if (Type.equals(ProtocolTypes.Notification)) return 4;
        if (Type.equals(ProtocolTypes.Invitation)) return 5;
        if (Type.equals(ProtocolTypes.Comment)) return 6;
        if (Type.equals(ProtocolTypes.TaskAssignedUser)) return 7;
        if (Type.equals(ProtocolTypes.UserProfile)) return 8;
        if (Type.equals(ProtocolTypes.TaskAttachment)) return 9;
        if (Type.equals(ProtocolTypes.WorkspaceToUser)) return 10;

        return 0;
    }

}
