/*
 * Workspace is a serializable record stored in the tblWorkspaces table, with its users, projects
 * and notifications held as in-memory lists. Saving or deleting one record goes through DBHelper,
 * and the logged variants also write a Protocol entry of type Workspace carrying the OnlineID, the
 * local ID and the action name. The bulk Commit writes whole workspace trees (users,
 * notifications, projects, tasks, assignees, attachments, comments) in one transaction. Each child
 * row is linked to the local row ID returned by its parent's insert. The lookups build SQL strings
 * and map the rows through DBHelper.ToList.
 */
package com.veldenix.app.classes;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.veldenix.app.util.DBHandler;
import com.veldenix.app.util.DBHelper;
import com.veldenix.app.util.Functions;

import java.io.Serializable;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Workspace implements Serializable {

    public int ID, UserID, Synchronized_Insert , Synchronized_Update , Synchronized_Delete, PortalID;
    public String Headline , Columns;
    public int OnlineID;
    public int Members;
    public boolean Insert, Author;
    public Date created;
    public int CountTasks;
    public String Hash;
    public String Color;

    public List<User> Users;
    public List<Project> Projects;
    public List<Notifications> Notification;

    public static String table = "tblWorkspaces";

    /**
     * The Update flag is read before DBHelper.Commit runs, so the logged action reflects whether
     * the record had a positive ID on entry. For example, ID 0 gets a fresh Hash and logs
     * "Insert", while ID 5 keeps its Hash and logs "Update". A negative ID gets no new Hash but
     * still logs "Insert".
     */
    public void Commit(Context context){

        boolean Update = false;

        if(ID > 0)
            Update = true;

        if(ID == 0)
            Hash = Functions.createHash();

        DBHelper.Commit(context, this);

        Protocol protocol = new Protocol();
        protocol.Type = Protocol.ProtocolTypes.Workspace;
        protocol.OnlineID = OnlineID;
        protocol.ReferenceID = ID;
        protocol.Action = Update ? "Update" : "Insert";
        protocol.Columns = Columns;
        protocol.Commit(context);
    }

    /**
     * Persists through DBHelper exactly like Commit, but writes no Protocol entry and leaves Hash
     * untouched even when ID is 0.
     */
    public void CommitNoProtocol(Context context){
        DBHelper.Commit(context, this);
    }

    /**
     * This pass makes sure tblTasks has a Date column, which the task insert below names. Any
     * exception here is swallowed, so a failed check still lets the inserts run.
     */
    public void Commit(Context context,ArrayList<Workspace> workspaces) {

        //Add missing columns
        try{

            DBHandler.initializeInstance(context);
            SQLiteDatabase db = DBHandler.getInstance().openDatabase();

            Cursor cCheckExists = db.rawQuery("SELECT * FROM tblTasks LIMIT 1", null);

            int ColExists = cCheckExists.getColumnIndex("Date");
            if(ColExists == -1)
                db.execSQL("ALTER TABLE tblTasks ADD COLUMN Date DATETIME DEFAULT NULL;");

            if(cCheckExists != null)
                cCheckExists.close();

            DBHandler.getInstance().closeDatabase();

        }catch(Exception ex){

        }

        //Start insert new entries

        DBHandler.initializeInstance(context);
        SQLiteDatabase db = DBHandler.getInstance().openDatabase();

        db.beginTransaction();
        // On any failure below, finally rolls the tree back and releases the shared connection.
        try {

            // Each statement is compiled once and reused for every row. clearBindings after each
            // execute resets all parameters to NULL, so values never carry over to the next row.
            SQLiteStatement sqlWorkspace = db.compileStatement("INSERT INTO " + table + "(OnlineID, UserID, Headline, Hash) VALUES(?,?,?,?)");
            SQLiteStatement sqlProject = db.compileStatement("INSERT INTO " + Project.table + "(OnlineID, WorkspaceID, UserID, Headline, Description, Hash) VALUES(?,?,?,?,?,?)");
            // Parameters 14 to 17 are bound only when a task has a reminder. Because of the
            // earlier clearBindings, a task without one stores NULL in ReminderDate,
            // RecurringAlarm, SelectedReminder and SelectedRepetition.
            SQLiteStatement sqlTask = db.compileStatement("INSERT INTO " + Task.table + "(OnlineID, WorkspaceID, ProjectID, UserID, Status, Priority, AssignedUserID, AssignedProfilePicture, Headline, Description, completedate, Sort, Date, ReminderDate, RecurringAlarm, SelectedReminder, SelectedRepetition, Hash) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
            SQLiteStatement sqlTaskAssign = db.compileStatement("UPDATE " + Task.table + " set AssignedUserID=?, AssignedProfilePicture=? WHERE ID=?");
            SQLiteStatement sqlTaskAssignedUser = db.compileStatement("INSERT INTO " + TaskAssignedUsers.table + "(OnlineID, UserID, TaskID, ByUserID) VALUES(?,?,?,?)");
            SQLiteStatement sqlUser = db.compileStatement("INSERT INTO " + User.table + "(OnlineID, WorkspaceID, UserID, Author, Name, ProfilePicture) VALUES(?,?,?,?,?,?)");
            SQLiteStatement sqlNotification = db.compileStatement("INSERT INTO " + Notifications.table + "(OnlineID, WorkspaceID, Workspace, NotificationStatus) VALUES(?,?,?,?)");
            SQLiteStatement sqlAttachment = db.compileStatement("INSERT INTO " + TaskAttachment.table + "(OnlineID, TaskID, UserID, Hash, URL, URL_Thumb, Name) VALUES(?,?,?,?,?,?,?)");
            SQLiteStatement sqlComment = db.compileStatement("INSERT INTO " +  Comment.table + " (OnlineID, TaskID, UserID, Comment, Picture, Name, Created) VALUES(?,?,?,?,?,?,?)");

            // The formatter and calendar are shared by every date conversion in the loop. Each
            // conversion runs inside its own try, because Calendar.setTime(null) throws; a null
            // date is therefore stored as an empty string rather than failing the batch.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", new Locale("en", "EN"));
            Calendar calendar = Calendar.getInstance(new Locale("en", "EN"));

            if(workspaces != null){

                for(int b = 0; b < workspaces.size(); b++) {

                    Workspace w = workspaces.get(b);

                    // The incoming object's ID is written to the OnlineID column. The local ID
                    // comes from executeInsert, and insertID then becomes the WorkspaceID of every
                    // child row.
                    sqlWorkspace.bindLong(1, w.ID);
                    sqlWorkspace.bindLong(2, w.UserID);
                    sqlWorkspace.bindString(3, w.Headline);
                    // SQLiteStatement.bindString rejects null, so a missing Hash is stored as an
                    // empty string. Other string fields bound without such a check must be
                    // non-null, or the transaction is rolled back.
                    sqlWorkspace.bindString(4, w.Hash != null ? w.Hash : "");
                    long insertID = sqlWorkspace.executeInsert();
                    sqlWorkspace.clearBindings();

                    // Users, Notification and Projects are read without a null check. Each list
                    // must be non-null, even if empty, or the exception rolls back the whole tree.
                    for (int u = 0; u < w.Users.size(); u++) {

                        User user = w.Users.get(u);

                        sqlUser.bindLong(1, user.ID);
                        sqlUser.bindLong(2, insertID);
                        sqlUser.bindLong(3, user.UserID);
                        sqlUser.bindLong(4, user.Author ? 1 : 0);
                        sqlUser.bindString(5, user.Name);
                        sqlUser.bindString(6, user.ProfilePicture);
                        sqlUser.executeInsert();
                        sqlUser.clearBindings();
                    }

                    for (int n = 0; n < w.Notification.size(); n++) {

                        Notifications notification = w.Notification.get(n);

                        // The notification's WorkspaceID fills the OnlineID column, while the
                        // WorkspaceID column gets the local workspace row ID.
                        sqlNotification.bindLong(1, notification.WorkspaceID);
                        sqlNotification.bindLong(2, insertID);
                        sqlNotification.bindString(3, notification.Workspace);
                        sqlNotification.bindLong(4, notification.NotificationStatus);
                        sqlNotification.executeInsert();
                        sqlNotification.clearBindings();
                    }

                    for (int p = 0; p < w.Projects.size(); p++) {

                        Project project = w.Projects.get(p);

                        sqlProject.bindLong(1, project.ID);
                        sqlProject.bindLong(2, insertID);
                        sqlProject.bindLong(3, project.UserID);
                        sqlProject.bindString(4, project.Headline);
                        sqlProject.bindString(5, project.Description);
                        sqlProject.bindString(6, project.Hash != null ? project.Hash : "");
                        // projectInsert is the new local project row ID. Every task of this
                        // project stores it as ProjectID.
                        long projectInsert = sqlProject.executeInsert();
                        sqlProject.clearBindings();

                        for (int t = 0; t < project.Tasks.size(); t++) {

                            Task task = project.Tasks.get(t);

                            String completedate = "";
                            try {
                                calendar.setTime(task.completedate);
                                completedate = format.format(calendar.getTime());
                            } catch (Exception e) {
                            }

                            String date = "";
                            try {
                                calendar.setTime(task.Date);
                                date = format.format(calendar.getTime());
                            } catch (Exception e) {
                            }

                            String Hash = task.Hash != null ? task.Hash : "";

                            sqlTask.bindLong(1, task.ID);
                            sqlTask.bindLong(2, insertID);
                            sqlTask.bindLong(3, projectInsert);
                            sqlTask.bindLong(4, task.UserID);
                            sqlTask.bindLong(5, task.Status);
                            sqlTask.bindLong(6, task.Priority);
                            // The assignee columns start as 0 and empty. When the task has users,
                            // the UPDATE below overwrites them after the insert.
                            sqlTask.bindLong(7, 0);
                            sqlTask.bindString(8, "");

                            sqlTask.bindString(9, task.Headline);
                            sqlTask.bindString(10, task.Description);
                            sqlTask.bindString(11, completedate);
                            // Sort takes the task's position in the project's list, so the first
                            // task gets 0, the second 1, and so on.
                            sqlTask.bindLong(12, t);
                            sqlTask.bindString(13, date);

                            // Only the first reminder in the list is stored.
                            if (null != task.Reminder && task.Reminder.size() > 0) {

                                UserTaskReminder reminder = task.Reminder.get(0);

                                String ReminderDate = "";

                                try {

                                    calendar.setTime(reminder.ReminderDate);
                                    ReminderDate = format.format(calendar.getTime());

                                } catch (Exception e) {
                                }

                                // The decoded repetition is written back into the reminder object,
                                // so the caller's object changes too. URL decoding turns, for
                                // example, "%2B" into "+" and a plain "+" into a space.
                                reminder.ReminderRepetition = URLDecoder.decode(reminder.ReminderRepetition);

                                sqlTask.bindString(14, ReminderDate);
                                sqlTask.bindString(15, reminder.ReminderRepetition);

                                sqlTask.bindLong(16, reminder.SelectedReminder);
                                sqlTask.bindLong(17, reminder.SelectedReminderRepetition);
                            }

                            sqlTask.bindString(18, Hash);
                            long taskInsertID = sqlTask.executeInsert();
                            sqlTask.clearBindings();

                            // Only the first user is stored. Its link row goes into
                            // TaskAssignedUsers, and its UserID and ProfilePicture are then copied
                            // onto the task row by local task ID.
                            if (null != task.Users && task.Users.size() > 0) {

                                User user = task.Users.get(0);

                                sqlTaskAssignedUser.bindLong(1, user.ID);
                                sqlTaskAssignedUser.bindLong(2, user.UserID);
                                sqlTaskAssignedUser.bindLong(3, taskInsertID);
                                sqlTaskAssignedUser.bindLong(4, user.ByUserID);
                                sqlTaskAssignedUser.executeInsert();
                                sqlTaskAssignedUser.clearBindings();

                                sqlTaskAssign.bindLong(1, user.UserID);
                                sqlTaskAssign.bindString(2, user.ProfilePicture);
                                sqlTaskAssign.bindLong(3, taskInsertID);

                                sqlTaskAssign.execute();
                                sqlTaskAssign.clearBindings();
                            }

                            if (null != task.attachments && task.attachments.size() > 0) {

                                for(int ta = 0; ta < task.attachments.size(); ta++) {

                                    TaskAttachment attachment = task.attachments.get(ta);

                                    sqlAttachment.bindLong(1, attachment.ID);
                                    sqlAttachment.bindLong(2, taskInsertID);
                                    sqlAttachment.bindLong(3, attachment.UserID);
                                    sqlAttachment.bindString(4, attachment.Hash);
                                    // Stored URLs are absolute. Both file and thumbnail names are
                                    // prefixed with the base URL plus "/project/".
                                    sqlAttachment.bindString(5, Functions.getBaseURL() + "/project/" + attachment.File);
                                    sqlAttachment.bindString(6, Functions.getBaseURL() + "/project/" + attachment.Thumb);
                                    sqlAttachment.bindString(7, attachment.Name);

                                    sqlAttachment.executeInsert();
                                    sqlAttachment.clearBindings();
                                }

                            }

                            if (null != task.comments && task.comments.size() > 0) {

                                for(int ta = 0; ta < task.comments.size(); ta++) {

                                    Comment comment = task.comments.get(ta);

                                    String Created = "";
                                    try {
                                        calendar.setTime(comment.Created);
                                        Created= format.format(calendar.getTime());
                                    } catch (Exception e) {
                                    }

                                    sqlComment.bindLong(1, comment.ID);
                                    sqlComment.bindLong(2, taskInsertID);
                                    sqlComment.bindLong(3, comment.authorUserID);
                                    sqlComment.bindString(4, comment.commentsRaw);
                                    sqlComment.bindString(5, comment.thumb_raw);
                                    // Name may be null and falls back to an empty string.
                                    // commentsRaw and thumb_raw have no such fallback and must be
                                    // present.
                                    sqlComment.bindString(6, comment.Name == null ? "" : comment.Name);
                                    sqlComment.bindString(7, Created);

                                    sqlComment.executeInsert();
                                    sqlComment.clearBindings();
                                }
                            }

                        }
                    }

                }
            }

            // The transaction is marked successful only after every row of every workspace has
            // been written. An exception anywhere leaves it unmarked.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();

            DBHandler.getInstance().closeDatabase();
        }
    }

    /**
     * Clears only the workspace table, writing no Protocol entry and leaving rows of the other
     * tables in place.
     */
    public void DeleteAll(Context context){

        DBHandler.initializeInstance(context);
        DBHandler.getInstance().openDatabase().execSQL("delete from " + table);
        DBHandler.getInstance().closeDatabase();
    }

    /**
     * OnlineID is taken from the stored row found by this object's local ID, not from this
     * object's own field. If no row matches, w is null and reading its OnlineID throws before
     * anything is logged or deleted. The Protocol entry is written before the row is removed.
     */
    public void Delete(Context context){

        Workspace w = new Workspace().GetWorkspace(context, ID);

        Protocol protocol = new Protocol();
        protocol.Type = Protocol.ProtocolTypes.Workspace;
        protocol.OnlineID = w.OnlineID;
        protocol.ReferenceID = ID;
        protocol.Action = "Delete";
        protocol.Columns = Columns;
        protocol.Commit(context);

        DBHelper.Delete(context, this);
    }

    /**
     * Removes the row through DBHelper without logging a Protocol entry.
     */
    public void DeleteNoProtocol(Context context){
        DBHelper.Delete(context, this);
    }

    public ArrayList<Workspace> Get(Context context){

        String Query = "SELECT * FROM " + table;
        return DBHelper.ToList(context, Workspace.class, Query);
    }

    /**
     * The OnlineID is concatenated into the query as an integer. The first matching row is
     * returned, or null when nothing matches.
     */
    public Workspace Get(Context context, int OnlineID){

        String Query = "SELECT * FROM " + table + " WHERE OnlineID=" + OnlineID;
        List<Workspace> workspaces = DBHelper.ToList(context, Workspace.class, Query);

        if(workspaces != null && workspaces.size() > 0){
            return workspaces.get(0);
        }

        return null;
    }

    /**
     * Same lookup as Get, but matches the local ID column instead of OnlineID.
     */
    public Workspace GetWorkspace(Context context, int WorkspaceID){

        String Query = "SELECT * FROM " + table + " WHERE ID=" + WorkspaceID;
        List<Workspace> workspaces = DBHelper.ToList(context, Workspace.class, Query);

        if(workspaces != null && workspaces.size() > 0){
            return workspaces.get(0);
        }

        return null;
    }
}
