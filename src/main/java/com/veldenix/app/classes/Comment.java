/*
 * Stores task comments in tblComments and records local changes as Protocol entries that carry
 * both the local ID and the OnlineID. Comments saved from a server list get no Protocol entry.
 * Commit and Delete read the stored row first, so each entry carries the OnlineID that row holds.
 */
package com.veldenix.app.classes;

import android.content.Context;

import com.veldenix.app.util.DBHandler;
import com.veldenix.app.util.DBHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Comment implements Serializable {

    public String Name;
    public String Picture;
    public int UserID;
    public int TaskID;
    public int ID;
    public int OnlineID;
    public String Comment;
    public Date Created;
    public String commentsRaw;
    public String Columns;
    public String Timespan;
    public String thumb_raw;
    public int authorUserID;
    public int Synchronized_Insert;
    public int Synchronized_Update;
    public int Synchronized_Delete;

    public static String table = "tblComments";
    public boolean Insert;


    public void Commit(Context context) {
        // The action is decided from ID before the write. OnlineID is read from the stored row,
        // not from this instance, and written back with it.
        String action = (ID > 0)? "Update":"Insert";
        // For an update, Get must find the row or the call throws; a new comment starts with
        // OnlineID 0.
        int onlineID = (ID > 0)? new Comment().Get(context, ID).OnlineID:0;
        OnlineID = onlineID;
        DBHelper.Commit(context, this);

        Protocol protocol = new Protocol();
        protocol.Type = Protocol.ProtocolTypes.Comment;
        protocol.OnlineID = onlineID;
        protocol.ReferenceID = ID;
        protocol.Action = action;
        protocol.Columns = this.Columns;
        protocol.Commit(context);
    }

    /**
     * Saves the row without adding any Protocol entry.
     */
    public void CommitNoProtocol(Context context){
        DBHelper.Commit(context, this);
    }


    /**
     * Maps server fields onto local ones: the server ID becomes OnlineID, the raw text and
     * thumbnail become Comment and Picture, and taskID is the local task id. Each item is inserted
     * as a new row without a Protocol entry, since it came from the server.
     */
    public void Commit(Context context, int taskID, List<Comment> comments) {

        // Items are changed in place; an empty list does nothing.
        for (int i = 0; i < comments.size(); i++) {

            comments.get(i).Insert = true;
            comments.get(i).OnlineID = comments.get(i).ID;
            comments.get(i).TaskID = taskID;
            comments.get(i).Comment = comments.get(i).commentsRaw;
            comments.get(i).Picture = comments.get(i).thumb_raw;
            comments.get(i).UserID = comments.get(i).authorUserID;
            comments.get(i).CommitNoProtocol(context);


        }


    }

    /**
     * Removes every comment row directly, so no deletion is recorded in Protocol.
     */
    public void DeleteAll(Context context) {
        DBHandler.initializeInstance(context);
        DBHandler.getInstance().openDatabase().execSQL("delete from " + table);
        DBHandler.getInstance().closeDatabase();
    }

    public void DeleteFromWorkspaceID(Context context, int workspaceID) {
        DBHandler.initializeInstance(context);
        // Deletes comments whose task belongs to the workspace, using a subquery on Task.table; no
        // Protocol entries are written.
        DBHandler.getInstance().openDatabase().execSQL("delete from " + table + " WHERE TaskID in (SELECT ID FROM " + Task.table + " WHERE WorkspaceID=" + workspaceID + ")");
        DBHandler.getInstance().closeDatabase();
    }

    public void Delete(Context context) {
        // The stored row is read before DBHelper.Delete removes it, so the Protocol entry still
        // gets its OnlineID. Get throws if no row has this ID.
        Comment comment = new Comment().Get(context, this.ID);

        Protocol protocol = new Protocol();
        protocol.Type = Protocol.ProtocolTypes.Comment;
        protocol.OnlineID = comment.OnlineID;
        protocol.ReferenceID = ID;
        protocol.Action = "Delete";
        protocol.Columns = this.Columns;
        protocol.Commit(context);

        DBHelper.Delete(context, this);
    }

    public Comment Get( Context context, int _id ) {
        // Throws if no row has this ID, because get(0) is called on the result directly.
        return DBHelper.ToList(context, Comment.class, "SELECT * FROM " + table + " WHERE ID=" + _id).get(0);
    }

    public Comment GetFromOnline(Context context, int _id) {
        // Looks up by the server id; returns null when no row matches.
        List<Comment> comment = DBHelper.ToList(context, Comment.class, "SELECT * FROM " + table + " WHERE OnlineID=" + _id);

        if (comment != null && comment.size() > 0) {
            return comment.get(0);
        }

        return null;
    }

    public ArrayList<Comment> GetFromTaskID( Context context, int taskID ) {
        // Newest first, by Created.
        return DBHelper.ToList(context, Comment.class, "SELECT * FROM " + table + " WHERE TaskID=" + taskID + " order by Created desc");
    }
}
