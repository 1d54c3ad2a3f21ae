/*
 * Keeps projects in the local SQLite table and loads them with task counts attached. Commit saves
 * a project and writes a Project Protocol entry, creating a Hash on the first save; the list
 * overload replaces a workspace's projects with the given rows and writes no Protocol entries.
 * Delete writes a Delete Protocol entry before removing the row. Readers return single projects by
 * local or online ID, all projects, or a workspace's projects sorted by critical task count, with
 * count fields filled from Task queries.
 */
package com.veldenix.app.classes;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import com.veldenix.app.util.DBHandler;
import com.veldenix.app.util.DBHelper;
import com.veldenix.app.util.Functions;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class Project implements Serializable
{
    public static String table = "tblProjects";

    public int          ID;
    public int          WorkspaceID;
    public int          CustomerID;
    public String       Headline;
    public String       Description;
    public int          UserID;
    public Date         stardate;
    public Date         enddate;
    public Date         created;
    public String       Timespan;
    public boolean      Insert;
    public int          OnlineID;
    public String       Columns;
    public Customer     Customer;
    /**
     * Created once, when a project with ID 0 is first committed.
     */
    public String       Hash;

    /**
     * The readers here fill only CountTasksOpen, CountTasksComplete, CountTasksMy and
     * CountTasksCritical, each from a Task query.
     */
    public List<Task>   Tasks;
    public List<Task>   TasksComplete;
    public List<Task>   TasksIncomplete;
    public List<Task>   TasksMy;
    public int          CountTasksOpen;
    public int          CountTasksComplete;
    public int          CountTasksMy;
    public int          CountTasksCritical;
    public int          CountTasksHigh;
    public int          CountTasksNormal;
    public int          CountTasksLow;
    public int          CountTasksAll;

    public int          Synchronized_Insert;
    public int          Synchronized_Delete;
    public int          Synchronized_Update;

    public void Commit(Context context)
    {
        String Action = "Insert";
        if (this.ID > 0)
        {
            Action = "Update";
        }
        // A new project gets its hash before the save, so the stored row already carries it.
        if (ID == 0)
        {
            Hash = Functions.createHash();
        }
        DBHelper.Commit(context, this);

        Protocol P = new Protocol();
        P.Type = Protocol.ProtocolTypes.Project;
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
     * Replaces all local projects of WorkspaceID: existing rows are deleted first, then each given
     * project is stored as a new, already synchronized row whose OnlineID is its incoming ID; a
     * null list just leaves the workspace empty.
     */
    public void Commit(Context context, int WorkspaceID, ArrayList<Project> Projects)
    {
        this.Delete(context, WorkspaceID);
        if (Projects != null)
        {
            for (int i = 0; i < Projects.size(); i++)
            {
                Projects.get(i).WorkspaceID = WorkspaceID;
                Projects.get(i).Insert = true;
                Projects.get(i).Synchronized_Insert = 1;
                Projects.get(i).OnlineID = Projects.get(i).ID;
                DBHelper.Commit(context, Projects.get(i));
            }
        }
    }

    public void DeleteAll(Context context)
    {
        DBHandler.initializeInstance(context);
        SQLiteDatabase db = DBHandler.getInstance().openDatabase();
        db.execSQL("delete from " + table);
        DBHandler.getInstance().closeDatabase();
    }


    public void Delete(Context context, int WorkspaceID)
    {
        DBHandler.initializeInstance(context);
        SQLiteDatabase db = DBHandler.getInstance().openDatabase();
        db.execSQL("delete from " + table + " where WorkspaceID=" + WorkspaceID);
        DBHandler.getInstance().closeDatabase();

    }

    /**
     * Looks up the workspace by the given ID and moves project rows from its online ID to its
     * local ID. For example, a workspace with OnlineID 40 and ID 3 turns WorkspaceID 40 into 3.
     */
    public void Update(Context context, int WorkspaceID)
    {

        Workspace W = new Workspace();
        W = W.Get(context, WorkspaceID);

        DBHandler.initializeInstance(context);
        SQLiteDatabase db = DBHandler.getInstance().openDatabase();

        //WorkspaceID is OnlineID
        //W.ID is LocalID
        db.execSQL("UPDATE " + table + " set WorkspaceID=" + W.ID + " WHERE WorkspaceID=" + W.OnlineID);
        DBHandler.getInstance().closeDatabase();

    }

    /**
     * The stored row is reloaded to get its OnlineID, and the Protocol entry is committed before
     * the row is deleted; for a project with OnlineID 0, Protocol.Commit removes its pending
     * entries instead.
     */
    public void Delete(Context context)
    {
        Project P = new Project();
        P = P.GetProjectFromID(context, this.ID);
        Protocol PO = new Protocol();
        PO.Type = Protocol.ProtocolTypes.Project;
        PO.OnlineID = P.OnlineID;
        PO.ReferenceID = this.ID;
        PO.Action = "Delete";
        PO.Columns = this.Columns;
        PO.Commit(context);
        DBHelper.Delete(context, this);
    }

	/**
	 * Returns the first row with the given server ID, or null if none.
	 */
	public Project GetProjectFromOnlineID(Context context, int OnlineID)
    {
        String Query = "SELECT * FROM " + table + " WHERE OnlineID=" + OnlineID;
        List<Project> Projects = DBHelper.ToList(context, Project.class, Query);
        if (Projects != null && Projects.size() > 0)
        {
            return Projects.get(0);
        }
        else
            return null;
    }

	/**
	 * Loads one project by local ID with open and completed task counts; the my-tasks count is
	 * filled only when a user profile exists. Returns null if no row matches.
	 */
	public Project GetProjectFromID(Context context, int ID)
    {
        UserProfile CurrentUser = new UserProfile().Get(context);

        String Query = "SELECT * FROM " + table + " WHERE ID=" + ID;
        ArrayList<Project> Projects = DBHelper.ToList(context, Project.class, Query);
        if (Projects != null && Projects.size() > 0)
        {
            Project Project = Projects.get(0);
            Project.CountTasksOpen = new Task().GetCountIncomplete(context, ID);
            Project.CountTasksComplete = new Task().GetCountComplete(context, ID);

            if (CurrentUser != null)
            {
                Project.CountTasksMy = new Task().GetCountMy(context, ID, CurrentUser.UserID);
            }
            return Project;
        }
        else
            return null;
    }

    public ArrayList<Project> GetAll(Context context)
    {
        String Query = "SELECT * FROM " + table;
        ArrayList<Project> Projects = DBHelper.ToList(context, Project.class, Query);

        return Projects;
    }

	/**
	 * Returns a workspace's projects with open and critical task counts, running two Task queries
	 * per project.
	 */
	public ArrayList<Project> Get(Context context, int WorkspaceID)
    {
        String Query = "SELECT * FROM " + table + " WHERE WorkspaceID=" + WorkspaceID;
        ArrayList<Project> Projects = DBHelper.ToList(context, Project.class, Query);
        for (int i = 0; i < Projects.size(); i++)
        {
            Project P = Projects.get(i);
            P.CountTasksOpen = new Task().GetCountIncomplete(context, P.ID);
            P.CountTasksCritical = new Task().GetCountCritical(context, P.ID);
        }

        // Integer.compare needs API 19 (KITKAT); on older devices the list stays in query order.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            Collections.sort(Projects, new Comparator<Project>()
            {
                @Override
                public int compare(Project o1, Project o2)
                {
                    // Comparing o2 to o1 sorts in descending order, so critical counts 2, 5, 0
                    // become 5, 2, 0.
                    return Integer.compare(o2.CountTasksCritical, o1.CountTasksCritical);
                }
            });
        }


        return Projects;
    }


}
