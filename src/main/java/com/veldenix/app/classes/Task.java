/*
 * Holds one task row of the local SQLite table tblTasks and the code that stores, deletes, counts
 * and lists such rows. Display attributes (priority label, color, style, drawable, strike-through
 * flag) are derived from Priority and Status by the static update methods. Local edits go through
 * Commit or Delete, which also queue a Protocol entry carrying the server-side OnlineID; rows
 * received from the server go through the bulk Commit, which writes with CommitNoProtocol and so
 * queues nothing. The list queries build an ORDER BY from a Sort and fall back to the project's
 * previous sort when the requested one would not tell the rows apart. Each raw-SQL helper opens
 * the shared DBHandler database, runs one statement and closes it again before returning.
 */
package com.veldenix.app.classes;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Paint;

import androidx.core.content.ContextCompat;

import com.veldenix.app.R;
import com.veldenix.app.util.DBHandler;
import com.veldenix.app.util.DBHelper;
import com.veldenix.app.util.Functions;
import com.veldenix.app.util.TextView_Hind;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Rows are turned into instances by DBHelper.ToList and written back by DBHelper.Commit and
 * DBHelper.Delete. Besides stored values, the fields carry display values, joined counts and the
 * related users, comments and attachments.
 */
public class Task implements Serializable {

    /**
     * ID is the local row key; Commit treats ID > 0 as an existing row. OnlineID is the server's
     * key and is what Protocol entries carry.
     */
    public int ID = 0;
    public int OnlineID = 0;
    public int ProjectID = 0;
    public int WorkspaceID = 0;
    public int UserID = 0;
    public String Headline;
    public String Description;
    public Date Date = null;
    public Date ReminderDate = null;
    public String RecurringAlarm;
    public int Priority = 0;
    /**
     * GetComplete's default sort orders by this column, newest completion first.
     */
    public Date completedate = null;
    public Date created = null;
    public int Sort = 0;
    /**
     * 0 means incomplete and 1 means complete in every query here; update strikes out the text
     * when it is 1.
     */
    public int Status = 0;
    /**
     * The bulk Commit sets Synchronized_Insert to 1 for rows that came from the server.
     */
    public int Synchronized_Insert = 0;
    public int Synchronized_Update = 0;
    public int Synchronized_Delete = 0;
    /**
     * These four are not read from Priority at query time; they stay at their defaults until
     * update is called on the task.
     */
    public int PriorityColor = 0;
    public String PriorityName;
    /**
     * Only GetMy, GetComplete and GetIncomplete fill these counts, through the joined aliases in
     * their SELECT; tasks loaded any other way keep 0.
     */
    public int CountAttachments = 0;
    public int CountComments = 0;
    public int PriorityStyle = 0;
    public int PriorityDrawable = 0;
    public TextView_Hind Priority_TextView = null;
    public boolean Checked = false;
    public int SelectedReminder = 0;
    public int SelectedRepetition = 0;
    public int My = 0;
    public Date enddate = null;
    public double Duration = 0;
    public Date startdate = null;
    public String Hash;

    public String AssignedProfilePicture;
    public String CustomerName;
    public String ProjectName;
    /**
     * Set by the bulk Commit from the first assigned user; the AssignedUsers counts test it for >
     * 0.
     */
    public int AssignedUserID = 0;

    /**
     * Copied into every Protocol entry written by Commit and Delete.
     */
    public String Columns;

    /**
     * GetTask fills this from the task's assignment row and leaves it null when there is none. The
     * bulk Commit reads only the first element.
     */
    public List<User> Users = null;
    /**
     * The bulk Commit sets this before its first DBHelper.Commit, because each incoming task
     * already carries an ID.
     */
    public boolean Insert = false;
    /**
     * Every SQL statement in this class is built on this name.
     */
    public static String table = "tblTasks";

    public Date getCreated() {
        return created;
    }

    /**
     * update sets this to Paint.STRIKE_THRU_TEXT_FLAG for completed tasks and to 0 otherwise.
     */
    public int PaintFlag = 0;
    public Customer Customer;
    public Project Project;
    public List<Comment> comments;
    public List<TaskAttachment> attachments;
    public List<UserTaskReminder> Reminder;

    /**
     * Maps Priority to display values: 2 critical, 1 high, 0 normal and -1 low, each with a color
     * resolved through ContextCompat. For example, Priority 1 yields the priority_high string, the
     * resolved high color, style priority_high and drawable border_radius_high. Any other value
     * keeps the defaults set below, including an empty name. A null task is ignored.
     */
    public static void update(Context context,Task task) {

        if (task == null)
            return;

        int Priority = task.Priority;

        // These defaults survive for Priority -1, which replaces only the name and color, so low
        // tasks get style priority_low and drawable border_radius_low.
        int PriorityColor = R.color.normal;
        String PriorityName = "";
        int PriorityStyle = R.style.priority_low;
        int PriorityDrawable = R.drawable.border_radius_low;

        if (Priority == 2) {
            PriorityName = context.getString(R.string.priority_critical);
            PriorityColor = ContextCompat.getColor(context, R.color.critical);
            PriorityStyle = R.style.priority_critical;
            PriorityDrawable = R.drawable.border_radius_critical;
        } else if (Priority == 1) {
            PriorityName = context.getString(R.string.priority_high);
            PriorityColor = ContextCompat.getColor(context, R.color.high);
            PriorityStyle = R.style.priority_high;
            PriorityDrawable = R.drawable.border_radius_high;
        } else if (Priority == 0) {
            PriorityName = context.getString(R.string.priority_normal);
            PriorityColor = ContextCompat.getColor(context, R.color.normal);
            PriorityStyle = R.style.priority_normal;
            PriorityDrawable = R.drawable.border_radius_normal;
        } else if (Priority == -1) {
            PriorityName = context.getString(R.string.priority_low);
            PriorityColor = ContextCompat.getColor(context, R.color.low);
        }

        // Completed tasks are shown struck through
        if (task.Status == 1) {
            task.PaintFlag = Paint.STRIKE_THRU_TEXT_FLAG;
        } else {
            task.PaintFlag = 0;
        }

        // All four values are written only at the end, so a task always receives one consistent
        // set.
        task.PriorityColor = PriorityColor;
        task.PriorityName = PriorityName;
        task.PriorityStyle = PriorityStyle;
        task.PriorityDrawable = PriorityDrawable;
    }

    /**
     * A null list is ignored. Null elements are passed on and skipped by the single-task overload.
     */
    public static void update(Context context, List<Task> objects)
    {
        if (objects != null) {

            for (Task object : objects) {
                update(context,object);
            }
        }
    }

    /**
     * Stores this task and queues its change for upload. When ID > 0 the stored row is read back
     * first: its OnlineID goes into the Protocol entry and replaces this object's value, and the
     * action becomes "Update". A new task gets a fresh Hash, action "Insert" and OnlineID 0.
     */
    public void Commit(Context context) {

        String Action = "Insert";
        int OnlineID = 0;

        if (this.ID > 0) {
            Task obj = new Task().GetTask(context, this.ID);
            Action = "Update";
            OnlineID = obj.OnlineID;
            this.OnlineID = OnlineID;
        } else {
            this.Hash = Functions.createHash();
        }

        // The Protocol entry is built after this write, so its ReferenceID holds whatever ID the
        // write leaves on this object.
        DBHelper.Commit(context, this);

        Protocol protocol = new Protocol();
        protocol.Type = Protocol.ProtocolTypes.Task;
        protocol.OnlineID = OnlineID;
        protocol.ReferenceID = this.ID;
        protocol.Action = Action;
        protocol.Columns = this.Columns;
        protocol.Commit(context);
    }

    /**
     * Writes the row without queuing a Protocol entry. Used where the data already matches the
     * server.
     */
    public void CommitNoProtocol(Context context)
    {
        DBHelper.Commit(context, this);
    }

    /**
     * Stores tasks received from the server. Each incoming ID is kept as OnlineID, the row is
     * marked as already inserted, and the assignment, attachments and comments are replaced or
     * added from the nested lists. No Protocol entries are queued. The ProjectID argument is not
     * used.
     */
    public void Commit(Context context, int WorkspaceID, int ProjectID, List<Task> objects) {

        if (objects != null) {

            for (Task object : objects) {
                object.Insert = true;
                object.Synchronized_Insert = 1;
                object.WorkspaceID = WorkspaceID;
                // At this point the incoming ID is the server's key, so it becomes OnlineID as
                // well.
                object.OnlineID = object.ID;

                DBHelper.Commit(context, object);

                // Existing assignments are removed first, so a repeated import does not duplicate
                // them. A task arriving without users ends up with no assignment row.
                new TaskAssignedUsers().DeleteFromTask(context,object.ID);

                if(object.Users != null && object.Users.size() > 0)
                {
                    // Only the first user becomes the assignee; any further entries are ignored.
                    User user = object.Users.get(0);
                    TaskAssignedUsers taskAssignedUsers = new TaskAssignedUsers();
                    taskAssignedUsers.TaskID = object.ID;
                    taskAssignedUsers.OnlineID = user.ID;
                    taskAssignedUsers.UserID = user.UserID;
                    taskAssignedUsers.Insert = true;
                    taskAssignedUsers.ByUserID = user.ByUserID;
                    taskAssignedUsers.Synchronized_Insert = 1;
                    taskAssignedUsers.created = user.Created;
                    taskAssignedUsers.CommitNoProtocol(context);

                    // Insert is cleared so the second write updates the row just stored. Like the
                    // first, it queues no protocol entry: the data came from the server.
                    object.Insert = false;
                    object.AssignedUserID = user.UserID;
                    object.AssignedProfilePicture = user.ProfilePicture;
                    object.CommitNoProtocol(context);
                }

                // Empty or null lists leave the stored attachments and comments as they are.
                if(object.attachments != null && object.attachments.size() > 0)
                {
                    new TaskAttachment().Commit(context,object.ID,object.attachments);
                }

                if(object.comments != null && object.comments.size() > 0)
                {
                    new Comment().Commit(context,object.ID,object.comments);
                }
            }
        }
    }

    /**
     * Queues a "Delete" Protocol entry and then removes the row. The stored row is read before the
     * delete because its OnlineID cannot be looked up once the row is gone.
     */
    public void Delete(Context context) {

        Task obj = this.GetTask(context, this.ID);

        Protocol protocol = new Protocol();
        protocol.Type = Protocol.ProtocolTypes.Task;
        protocol.OnlineID = obj.OnlineID;
        protocol.ReferenceID = this.ID;
        protocol.Action = "Delete";
        protocol.Columns = this.Columns;
        protocol.Commit(context);

        DBHelper.Delete(context, this);
    }

    /**
     * Empties the whole table without queuing any Protocol entries.
     */
    public void DeleteAll(Context context) {
        DBHandler.initializeInstance(context);
        SQLiteDatabase db = DBHandler.getInstance().openDatabase();
        db.execSQL("delete from " + table);
        DBHandler.getInstance().closeDatabase();
    }

    /**
     * Removes every task of one workspace locally; nothing is queued for upload.
     */
    public void Delete(Context context, int WorkspaceID) {
        DBHandler.initializeInstance(context);
        SQLiteDatabase db = DBHandler.getInstance().openDatabase();
        db.execSQL("delete from " + table + " WHERE WorkspaceID=" + WorkspaceID);
        DBHandler.getInstance().closeDatabase();
    }

    /**
     * Same as the workspace delete, narrowed to one project.
     */
    public void Delete(Context context, int WorkspaceID, int ProjectID) {
        DBHandler.initializeInstance(context);
        SQLiteDatabase db = DBHandler.getInstance().openDatabase();
        db.execSQL("delete from " + table + " WHERE WorkspaceID=" + WorkspaceID + " AND ProjectID=" + ProjectID);
        DBHandler.getInstance().closeDatabase();
    }

    /**
     * Points tasks that still hold a project's server key at its local key. For example, for a
     * project with OnlineID 57 and local ID 3, every task with ProjectID 57 gets ProjectID 3. No
     * Protocol entry is queued.
     */
    public void Update(Context context, int OnlineID) {

        Project obj = new Project().GetProjectFromOnlineID(context, OnlineID);

        DBHandler.initializeInstance(context);
        SQLiteDatabase db = DBHandler.getInstance().openDatabase();
        db.execSQL("UPDATE " + table + " set ProjectID=" + obj.ID + " WHERE ProjectID=" + obj.OnlineID);
        DBHandler.getInstance().closeDatabase();
    }

    /**
     * Sets Sort to 0 for the project's tasks. Filter 1 limits this to tasks with a non-empty Date;
     * any other value resets every task of the project, whatever its Status.
     */
    public void ResetSort(Context context, int ProjectID, int Filter) {

        DBHandler.initializeInstance(context);
        SQLiteDatabase db = DBHandler.getInstance().openDatabase();
        String Query = "";

        if(Filter == 1)
        {
            Query = " AND Date is not null AND Date!=''";
        }

        db.execSQL("UPDATE " + Task.table + " set Sort=0 WHERE ProjectID=" + ProjectID + " " + Query);
        DBHandler.getInstance().closeDatabase();
    }

    /**
     * Returns null when no row has this ID. Otherwise it also loads the attachments, the comments
     * and the users of the task's assignment row, which costs three to four extra queries.
     */
    public Task GetTask(Context context, int ID) {

        ArrayList<Task> objects = DBHelper.ToList(context, Task.class, "SELECT * FROM " + table + " WHERE ID=" + ID);

        if(objects.size() == 0)
        {
            return null;
        }

        Task task = objects.get(0);
        task.attachments = new TaskAttachment().GetFromTaskID(context, ID);
        task.comments = new Comment().GetFromTaskID(context, ID);

        TaskAssignedUsers taskAssignedUsers = new TaskAssignedUsers().GetUserFromTask(context,ID);

        if(taskAssignedUsers != null)
        {
            task.Users = new User().GetUser(context,taskAssignedUsers.UserID);
        }

        return task;


    }

    /**
     * Returns only the first matching row, without the comments, attachments or users that GetTask
     * loads.
     */
    public Task GetTaskFromOnlineID(Context context, int OnlineID) {

        ArrayList<Task> objects = DBHelper.ToList(context, Task.class, "SELECT * FROM " + table + " WHERE OnlineID=" + OnlineID);

        if(objects.size() == 0)
        {
            return null;
        }
        return objects.get(0);
    }

    /**
     * Returns complete and incomplete tasks together, ordered by Sort, then highest priority, then
     * newest created.
     */
    public ArrayList<Task> Get(Context context, int ProjectID) {

        ArrayList<Task> objects = DBHelper.ToList(context, Task.class, "SELECT * FROM " + table + " WHERE ProjectID=" + ProjectID + " order by Sort asc, priority desc, created desc");

        return objects;
    }

    /**
     * Where the SelectedReminder column exists, returns tasks with a selected reminder whatever
     * their Status. On a database without that column it returns every task.
     */
    public ArrayList<Task> GetIncompleteReminderTasks(Context context) {

        ArrayList<Task> objects = new ArrayList<>();

        if(DBHelper.ColumnExists(context,"tblTasks","SelectedReminder")) {
            objects = DBHelper.ToList(context, Task.class, "SELECT * FROM " + table + " WHERE SelectedReminder > 0");
        }
        else
        {
            objects = DBHelper.ToList(context, Task.class, "SELECT * FROM " + table);
        }

        return objects;
    }

    /**
     * The three short overloads pass a Sort with ID 0 and a default order, so they go through the
     * same fallback rules as an explicit sort.
     */
    public ArrayList<Task> GetMy(Context context, int ProjectID, int UserID) {

        return GetMy(context, ProjectID, UserID, new Sort(0, "Sort asc, priority desc, created desc",""));
    }

    public ArrayList<Task> GetComplete(Context context, int ProjectID) {

        return GetComplete(context, ProjectID, new Sort(0, "completedate desc",""));
    }

    public ArrayList<Task> GetIncomplete(Context context, int ProjectID) {

        return GetIncomplete(context, ProjectID, new Sort(0, "Sort asc, priority desc, created desc",""));
    }

    /**
     * Picks the ORDER BY for the user's incomplete tasks. Sort 0 is kept only if the incomplete
     * tasks have more than one distinct priority, Sort 1 only if at least one has a date, and Sort
     * 3 only if at least one has an assignee. Otherwise the order is the Value of Sort.GetSort for
     * Functions.getTasksPrevSort. Example: three incomplete tasks all with priority 0 give a count
     * of 1, which is not > 1, so the previous sort is used. Other sort IDs are used unchanged.
     */
    public ArrayList<Task> GetMy(Context context, int ProjectID, int UserID, Sort sort) {

        String orderBy = "";

        if (sort.ID == 0) {
            if (GetCountIncompletePriorities(context, ProjectID) > 1)
                orderBy = sort.Value;
            else {
                sort = new Sort(0, "","");
                orderBy = com.veldenix.app.classes.Sort.GetSort(context, Functions.getTasksPrevSort(context, ProjectID)).Value;
            }
        } else if (sort.ID == 1) {
            if (GetCountIncompleteDates(context, ProjectID) > 0) {
                orderBy = sort.Value;
            } else {
                sort = new Sort(0, "","");
                orderBy = com.veldenix.app.classes.Sort.GetSort(context, Functions.getTasksPrevSort(context, ProjectID)).Value;
            }
        } else if (sort.ID == 3) {
            if (GetCountIncompleteAssignedUsers(context, ProjectID) > 0) {
                orderBy = sort.Value;
            } else {
                sort = new Sort(0, "","");
                orderBy = com.veldenix.app.classes.Sort.GetSort(context, Functions.getTasksPrevSort(context, ProjectID)).Value;
            }
        } else {
            orderBy = sort.Value;
        }

        // The grouped subqueries count comments and attachments per task; the left joins keep
        // tasks with neither, and IFNULL turns their counts into 0. Only incomplete tasks of the
        // project that appear in the user's assignments are returned.
        ArrayList<Task> tasks = DBHelper.ToList(context, Task.class, "SELECT *, IFNULL(tmp.cnt, 0) as CountComments, IFNULL(tmp2.cnt, 0) as CountAttachments FROM "
                + table + " a LEFT OUTER JOIN (SELECT b.TaskID as id, count(0) as cnt FROM "+ Comment.table
                +" b group by b.TaskID) tmp\n" +
                "\tON tmp.id = a.id LEFT OUTER JOIN (SELECT b.TaskID as id, count(0) as cnt FROM "+ TaskAttachment.table
                +" b group by b.TaskID) tmp2 \n" +
                "\tON tmp2.id = a.id WHERE a.ProjectID=" + ProjectID + " AND a.Status=0 AND a.ID in (SELECT TaskID FROM " + TaskAssignedUsers.table + " WHERE UserID="+ UserID + ") order by " + orderBy);

        return tasks;
    }

    /**
     * Uses the same fallback rules as GetMy, but the checks count completed tasks, and the query
     * returns all completed tasks of the project with their comment and attachment counts.
     */
    public ArrayList<Task> GetComplete(Context context, int ProjectID, Sort sort) {

        String orderBy = "";

        if (sort.ID == 0) {
            if (GetCountCompletePriorities(context, ProjectID) > 1)
                orderBy = sort.Value;
            else {
                sort = new Sort(0, "","");
                orderBy = com.veldenix.app.classes.Sort.GetSort(context, Functions.getTasksPrevSort(context, ProjectID)).Value;
            }
        } else if (sort.ID == 1) {
            if (GetCountCompleteDates(context, ProjectID) > 0) {
                orderBy = sort.Value;
            } else {
                sort = new Sort(0, "","");
                orderBy = com.veldenix.app.classes.Sort.GetSort(context, Functions.getTasksPrevSort(context, ProjectID)).Value;
            }
        } else if (sort.ID == 3) {
            if (GetCountCompleteAssignedUsers(context, ProjectID) > 0) {
                orderBy = sort.Value;
            } else {
                sort = new Sort(0, "","");
                orderBy = com.veldenix.app.classes.Sort.GetSort(context, Functions.getTasksPrevSort(context, ProjectID)).Value;
            }
        } else {
            orderBy = sort.Value;
        }

        ArrayList<Task> tasks = DBHelper.ToList(context, Task.class, "SELECT *, IFNULL(tmp.cnt, 0) as CountComments, IFNULL(tmp2.cnt, 0) as CountAttachments FROM "
                + table + " a LEFT OUTER JOIN (SELECT b.TaskID as id, count(0) as cnt FROM "+ Comment.table
                +" b group by b.TaskID) tmp\n" +
                "\tON tmp.id = a.id LEFT OUTER JOIN (SELECT b.TaskID as id, count(0) as cnt FROM "+ TaskAttachment.table
                +" b group by b.TaskID) tmp2 \n" +
                "\tON tmp2.id = a.id WHERE a.ProjectID=" + ProjectID + " AND a.Status=1 order by " + orderBy);

        return tasks;
    }

    /**
     * Uses the same fallback rules as GetMy, but returns every incomplete task of the project
     * rather than only one user's.
     */
    public ArrayList<Task> GetIncomplete(Context context, int ProjectID, Sort sort) {

        String orderBy = "";

        if (sort.ID == 0) {
            if (GetCountIncompletePriorities(context, ProjectID) > 1)
                orderBy = sort.Value;
            else {
                sort = new Sort(0, "","");
                orderBy = com.veldenix.app.classes.Sort.GetSort(context, Functions.getTasksPrevSort(context, ProjectID)).Value;
            }
        } else if (sort.ID == 1) {
            if (GetCountIncompleteDates(context, ProjectID) > 0) {
                orderBy = sort.Value;
            } else {
                sort = new Sort(0, "","");
                orderBy = com.veldenix.app.classes.Sort.GetSort(context, Functions.getTasksPrevSort(context, ProjectID)).Value;
            }
        } else if (sort.ID == 3) {
            if (GetCountIncompleteAssignedUsers(context, ProjectID) > 0) {
                orderBy = sort.Value;
            } else {
                sort = new Sort(0, "","");
                orderBy = com.veldenix.app.classes.Sort.GetSort(context, Functions.getTasksPrevSort(context, ProjectID)).Value;
            }
        } else {
            orderBy = sort.Value;
        }

        ArrayList<Task> tasks = DBHelper.ToList(context, Task.class, "SELECT *, IFNULL(tmp.cnt, 0) as CountComments, IFNULL(tmp2.cnt, 0) as CountAttachments FROM "
                + table + " a LEFT OUTER JOIN (SELECT b.TaskID as id, count(0) as cnt FROM "+ Comment.table
                +" b group by b.TaskID) tmp\n" +
                "\tON tmp.id = a.id LEFT OUTER JOIN (SELECT b.TaskID as id, count(0) as cnt FROM "+ TaskAttachment.table
                +" b group by b.TaskID) tmp2 \n" +
                "\tON tmp2.id = a.id WHERE a.ProjectID=" + ProjectID + " AND a.Status=0 order by " + orderBy);

        return tasks;
    }

    /**
     * Counts the groups returned, which is the number of distinct Priority values among incomplete
     * tasks. For priorities 0, 0 and 2 there are two groups, so the result is 2; with no tasks,
     * moveToFirst fails and the result is 0.
     */
    public int GetCountIncompletePriorities(Context context, int ProjectID) {
        int Count = 0;

        DBHandler.initializeInstance(context);
        SQLiteDatabase db = DBHandler.getInstance().openDatabase();

        Cursor c = db.rawQuery("SELECT count(0) as ID FROM " + table + " WHERE ProjectID=" + ProjectID + " AND Status=0 group by Priority", null);

        if (c.moveToFirst()) {
            // Each pass steps one row and adds one, so the loop ends after counting exactly as
            // many rows as the cursor holds.
            while (!c.isAfterLast()) {
                c.moveToNext();
                Count = Count + 1;
            }
        }

        c.close();
        DBHandler.getInstance().closeDatabase();
        return Count;
    }

    /**
     * Same as the incomplete version, over completed tasks.
     */
    public int GetCountCompletePriorities(Context context, int ProjectID) {
        int Count = 0;

        DBHandler.initializeInstance(context);
        SQLiteDatabase db = DBHandler.getInstance().openDatabase();

        Cursor c = db.rawQuery("SELECT count(0) as ID FROM " + table + " WHERE ProjectID=" + ProjectID + " AND Status=1 group by Priority", null);

        if (c.moveToFirst()) {
            while (!c.isAfterLast()) {
                c.moveToNext();
                Count = Count + 1;
            }
        }

        c.close();
        DBHandler.getInstance().closeDatabase();
        return Count;
    }

    /**
     * An ungrouped count(0) always yields one row, so reading column 0 right after moveToFirst is
     * valid even when no task matches.
     */
    public int GetCountIncompleteAssignedUsers(Context context, int ProjectID) {
        int Count = 0;

        DBHandler.initializeInstance(context);
        SQLiteDatabase db = DBHandler.getInstance().openDatabase();

        Cursor c = db.rawQuery("SELECT count(0) as ID FROM " + table + " WHERE ProjectID=" + ProjectID + " AND Status=0 AND AssignedUserID > 0", null);

        c.moveToFirst();
        Count = c.getInt(0);

        c.close();
        DBHandler.getInstance().closeDatabase();
        return Count;
    }

    public int GetCountCompleteAssignedUsers(Context context, int ProjectID) {
        int Count = 0;

        DBHandler.initializeInstance(context);
        SQLiteDatabase db = DBHandler.getInstance().openDatabase();

        Cursor c = db.rawQuery("SELECT count(0) as ID FROM " + table + " WHERE ProjectID=" + ProjectID + " AND Status=1 AND AssignedUserID > 0", null);

        c.moveToFirst();
        Count = c.getInt(0);

        c.close();
        DBHandler.getInstance().closeDatabase();
        return Count;
    }

    /**
     * A date counts only when it is neither NULL, nor an empty string, nor the text 'null'.
     */
    public int GetCountIncompleteDates(Context context, int ProjectID) {
        int Count = 0;

        DBHandler.initializeInstance(context);
        SQLiteDatabase db = DBHandler.getInstance().openDatabase();

        Cursor c = db.rawQuery("SELECT count(0) as ID FROM " + table + " WHERE ProjectID=" + ProjectID + " AND Status=0 AND Date is not null AND Date != '' AND Date != 'null'", null);

        c.moveToFirst();
        Count = c.getInt(0);

        c.close();
        DBHandler.getInstance().closeDatabase();
        return Count;
    }

    public int GetCountCompleteDates(Context context, int ProjectID) {
        int Count = 0;

        DBHandler.initializeInstance(context);
        SQLiteDatabase db = DBHandler.getInstance().openDatabase();

        Cursor c = db.rawQuery("SELECT count(0) as ID FROM " + table + " WHERE ProjectID=" + ProjectID + " AND Status=1 AND Date is not null AND Date != '' AND Date != 'null'", null);

        c.moveToFirst();
        Count = c.getInt(0);

        c.close();
        DBHandler.getInstance().closeDatabase();
        return Count;
    }

    /**
     * Number of completed tasks in the project.
     */
    public int GetCountComplete(Context context, int ProjectID) {
        int Count = 0;

        DBHandler.initializeInstance(context);
        SQLiteDatabase db = DBHandler.getInstance().openDatabase();

        Cursor c = db.rawQuery("SELECT count(0) as ID FROM " + table + " WHERE ProjectID=" + ProjectID + " AND Status=1", null);

        c.moveToFirst();
        Count = c.getInt(0);

        c.close();
        DBHandler.getInstance().closeDatabase();
        return Count;
    }

    /**
     * Number of incomplete tasks in the project.
     */
    public int GetCountIncomplete(Context context, int ProjectID) {
        int Count = 0;

        DBHandler.initializeInstance(context);
        SQLiteDatabase db = DBHandler.getInstance().openDatabase();

        Cursor c = db.rawQuery("SELECT count(0) as ID FROM " + table + " WHERE ProjectID=" + ProjectID + " AND Status=0", null);

        c.moveToFirst();
        Count = c.getInt(0);

        c.close();
        DBHandler.getInstance().closeDatabase();
        return Count;
    }

    /**
     * Counts the project's incomplete tasks that are listed in TaskAssignedUsers for UserID, the
     * same rows that GetMy returns.
     */
    public int GetCountMy(Context context, int ProjectID, int UserID) {
        int Count = 0;

        DBHandler.initializeInstance(context);
        SQLiteDatabase db = DBHandler.getInstance().openDatabase();

        Cursor c = db.rawQuery("SELECT count(0) FROM " + table + " WHERE ProjectID=" + ProjectID + " AND Status=0 AND ID in (SELECT TaskID FROM " + TaskAssignedUsers.table + " WHERE UserID="+ UserID + ") order by priority desc, created desc", null);

        c.moveToFirst();
        Count = c.getInt(0);

        c.close();
        DBHandler.getInstance().closeDatabase();
        return Count;
    }

    /**
     * Counts incomplete tasks with Priority 2, which update labels critical. Any exception while
     * reading leaves the count at 0, and finally still closes the cursor and the database.
     */
    public int GetCountCritical(Context context, int ProjectID) {
        int Count = 0;

        DBHandler.initializeInstance(context);
        SQLiteDatabase db = DBHandler.getInstance().openDatabase();

        Cursor c = db.rawQuery("SELECT count(0) as ID FROM " + table + " WHERE ProjectID=" + ProjectID + " AND Status=0 AND Priority=2", null);

        try {
            c.moveToFirst();
            Count = c.getInt(0);
        } catch (Exception ignored) {

        } finally {

            c.close();
            DBHandler.getInstance().closeDatabase();
        }

        return Count;
    }

    /**
     * Smallest Sort among the project's tasks of one priority, whatever their Status. With no
     * matching rows, min returns NULL, which the cursor reads as 0.
     */
    public int GetMinSort(Context context, int ProjectID, int Priority) {
        int MinSort = 0;

        DBHandler.initializeInstance(context);
        SQLiteDatabase db = DBHandler.getInstance().openDatabase();

        Cursor c = db.rawQuery("SELECT min(Sort) FROM " + table + " WHERE ProjectID=" + ProjectID + " AND Priority=" + Priority, null);

        c.moveToFirst();
        MinSort = c.getInt(0);

        c.close();
        DBHandler.getInstance().closeDatabase();
        return MinSort;
    }

    /**
     * Stores this new task the way the quick add does: priority 0, no description, the smallest
     * Sort among the project's priority-0 tasks and created now. Commit queues its upload.
     */
    public void CommitQuickAdd(Context context, String Headline, int ProjectID, int WorkspaceID) {
        // ID 0 sends Commit down its insert branch, so the task gets a new Hash and an "Insert"
        // Protocol entry with OnlineID 0.
        this.ID = 0;
        this.Headline = Headline;
        this.Description = "";
        this.ProjectID = ProjectID;
        this.Priority = 0;
        this.WorkspaceID = WorkspaceID;
        this.Duration = 0;
        // For example, with priority-0 tasks sorted 0, 0 and 5, the new task gets Sort 0. In the
        // default order, ties on Sort and priority are broken by created desc, so it lists before
        // the older Sort-0 tasks.
        this.Sort = GetMinSort(context, ProjectID, 0);
        this.created = new Date();
        Commit(context);
    }

    /**
     * Returns 0 when no row has this ID: reading the empty cursor throws, and the catch keeps the
     * initial value.
     */
    public int GetOnlineID(Context context, int ID) {
        int OnlineID = 0;

        DBHandler.initializeInstance(context);
        SQLiteDatabase db = DBHandler.getInstance().openDatabase();

        Cursor c = db.rawQuery("SELECT OnlineID FROM " + table + " WHERE ID=" + ID, null);

        try {
            c.moveToFirst();
            OnlineID = c.getInt(0);
        } catch (Exception ignored) {

        } finally {

            c.close();
            DBHandler.getInstance().closeDatabase();
        }

        return OnlineID;
    }

    /**
     * Incomplete tasks with Priority 2 only, ordered newest first.
     */
    public ArrayList<Task> GetIncompleteCritical(Context context, int ProjectID) {
        ArrayList<Task> objects = DBHelper.ToList(context, Task.class, "SELECT * FROM " + table + " WHERE ProjectID=" + ProjectID + " AND Status=0 AND Priority=2 order by priority desc, created desc");

        return objects;
    }

    private String GetChangedColumns(Task obj, Task old_obj)
    {
        String Columns = "all";

        return Columns;
    }

}
