/*
 * Pulls server-side changes made since the last stored sync ID and applies them to the local
 * database, then refreshes the home-screen widget and reports back through a callback. The server
 * answers with a maxID, a protocol list and one array per entity type. An entity in an array is
 * applied only when a protocol entry with the same ID and the matching type number says Insert or
 * Update. Entities are processed parent before child: workspaces, projects, tasks, then
 * assignments, users, comments and attachments. That way, server IDs can be mapped to local rows
 * inserted earlier in the same pass. Delete entries come last, and the whole pass runs while
 * holding the mutex of SynchronizedService.
 */
package com.veldenix.app.services;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;

import com.veldenix.app.R;
import com.veldenix.app.classes.Comment;
import com.veldenix.app.classes.Project;
import com.veldenix.app.classes.Protocol;
import com.veldenix.app.classes.Task;
import com.veldenix.app.classes.TaskAssignedUsers;
import com.veldenix.app.classes.TaskAttachment;
import com.veldenix.app.classes.User;
import com.veldenix.app.classes.UserTaskReminder;
import com.veldenix.app.classes.Workspace;
import com.veldenix.app.util.DBHelper;
import com.veldenix.app.util.Functions;
import com.veldenix.app.util.JSON;
import com.veldenix.app.util.RequestTask;

import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One incremental download pass, run once per run() call, with the context, result code and
 * callback fixed at construction.
 */
public class SynchronizedIncrementalServiceGet implements Runnable {

    //region Interfaces
    public interface Callback {
        /**
         * Called at the end of run() with the constructor's result code. isNewData is true when
         * any received array or the protocol list was non-empty, even if nothing local changed. It
         * is not called when run() returns early for lack of a connection.
         */
        public void finished(int resultCode, boolean isNewData);
    }
    //endregion

    //region Instance Fields
    Context context;
    Callback callback;
    /**
     * Handed back unchanged to the callback so the caller can tell which request finished.
     */
    int resultCode;
    boolean running = false;
    //endregion

    //Konstruktor
    public SynchronizedIncrementalServiceGet(Context context, int resultCode, Callback callback) {
        this.context = context;
        this.resultCode = resultCode;
        this.callback = callback;
    }

    /**
     * Does the whole pass on the calling thread: request, parse, apply, report errors, save the
     * sync position, unlock, refresh the widget, call back.
     */
    @Override
    public void run() {
        // Offline means an immediate return before locking, with no callback and no change to the
        // stored sync position.
        if (!Functions.IsConnected(context)) return;
        // Serialises this pass with any other code that locks the same mutex; it is released only
        // after all database writes and the error report.
        SynchronizedService.mutex.lock();

        boolean isNewData = false;

        RequestTask request = null;

        HashMap<String, String> params = new HashMap<>();

        //Letzte Synchronisation lesen...
        Date lastSynchronized = Functions.getLastSynchronized(this.context);

        //...als String formatieren
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", new Locale("en", "EN"));

        Calendar cal = Calendar.getInstance(new Locale("en", "EN"));

        cal.setTime(lastSynchronized);

        dateFormat.format(cal.getTime());

        // The last stored maxID is the only request parameter, so the server decides what counts
        // as new. It is replaced by the response's maxID only when the pass ends without a
        // top-level error.
        int lastSyncID = Functions.getLastSyncID(this.context);
        params.put("ID", String.valueOf(lastSyncID));

        request = new RequestTask(this.context, Functions.getAPIUrl_DownloadSynchronization(), params, null);

        //HTTP-Request ausführen
        String result = request.ExecuteSync();
        // A failed request or an error answer doesn't parse as below; the catch then sets the flag,
        // which stops the sync ID and timestamp from being saved, so the same range is requested
        // again next run.
        boolean hasError = false;

        // Collects failures of single items. These don't set hasError, so a pass with only item
        // errors still advances the sync ID and the failed items aren't requested again.
        StringBuilder errorBuilder = new StringBuilder();

        // Any exception outside the per-item catches, such as a missing key or a non-array value,
        // jumps to the outer catch. Rows already written by then stay in the database.
        try {
            //Ergebnis in JSON umwandeln...
            JSONObject jsonData = new JSONObject(result);

            //MaxID auslesen um im nächsten Durchlauf ab diesem Index neue Daten zurück zu bekommen
            lastSyncID = jsonData.getInt("maxID");

            //Protokoll extrahieren...
            ArrayList<Protocol> protocols = JSON.<Protocol>fromJson(Protocol.class, (JSONArray) jsonData.get("protocol"));

            //Nun Workspaces einfügen...
            ArrayList<Workspace> workspaces = JSON.<Workspace>fromJson(Workspace.class, (JSONArray) jsonData.get("workspaces"));

            // Set for a non-empty array even when no protocol entry matches and no row changes.
            if (workspaces.size() > 0) isNewData = true;

            // Type number 3 is the one matched against workspaces here and in the delete switch
            // below.
            for (Workspace w : workspaces) {
                try {
                    //Prüfen, ob neuer Eintrag in Protokoll ist...
                    Protocol p = this.getItem(protocols, w.ID, 3);

                    if (p != null) {
                        if (p.Action.equals("Insert")) {
                            // Looked up with the server ID as received. An existing row means the
                            // insert is skipped, so receiving the same workspace twice adds no
                            // duplicate.
                            Workspace localWorkspace = new Workspace().Get(this.context, w.ID);

                            if (localWorkspace == null)
                            {
                                //Eintrag in lokale DB einfügen nachdem Flag für Client-Side-Insert gesetzt und Online-ID sowie Hash gesetzt ist
                                w.Insert = true;
                                // The row keeps the server ID as OnlineID alongside the Insert and
                                // Synchronized_Insert flags.
                                w.Synchronized_Insert = 1;
                                w.OnlineID = w.ID;
                                w.Hash = w.Hash;

                                //Workspace in lokale DB einfügen
                                DBHelper.Commit(this.context, w);
                            }
                        }
                        else if (p.Action.equals("Update")) {
                            //Überschrift des Workspaces aktualisieren
                            Workspace localWorkspace = new Workspace().Get(this.context, p.WorkspaceID);

                            if (localWorkspace != null) {
                                localWorkspace.Headline = w.Headline;
                                localWorkspace.CommitNoProtocol(this.context);
                            }
                        }
                    }
                } catch (Exception ex) {
                    // The per-item catch lets the loop go on with the next workspace. Each message
                    // is tagged with the section name and the username, separated by @.
                    errorBuilder.append("Error-SyncIncrementalGet@Workspace@" + Functions.getUsername(this.context) + "@" + ex.getMessage() + "@" + ex.getStackTrace());
                }
            }

            //...Projekte auslesen...
            ArrayList<Project> projects = JSON.<Project>fromJson(Project.class, (JSONArray) jsonData.get("projects"));

            if (projects.size() > 0) isNewData = true;

            for (Project p : projects) {
                try {
                    // Projects are matched with type number 2.
                    Protocol pr = this.getItem(protocols, p.ID, 2);

                    if (pr != null) {
                        if (pr.Action.equals("Insert")) {
                            //Insert des Projekts ausführen

                            //Projekt lokal suchen (ggf. vorher nur lokal erstellt)
                            Project localProject = new Project().GetProjectFromOnlineID(this.context, p.ID);

                            if (localProject == null) {
                                //Workspace des Projekts suchen
                                Workspace workspace = new Workspace().Get(this.context, pr.WorkspaceID);

                                if (workspace != null) {
                                    // The JSON's workspace reference is replaced by the local key:
                                    // if Get returns a row with ID 12, the project is stored with
                                    // WorkspaceID 12.
                                    p.WorkspaceID = workspace.ID;
                                    p.Insert = true;
                                    p.Synchronized_Insert = 1;
                                    p.OnlineID = p.ID;
                                    p.Hash = p.Hash;

                                    //Projekt mit gefundener Workspace-ID in lokale DB einfügen
                                    DBHelper.Commit(this.context, p);
                                }
                            }
                        }
                        else if (pr.Action.equals("Update")) {
                            //Überschrift des Projekts aktualisieren
                            Project localProject = new Project().GetProjectFromOnlineID(this.context, pr.ReferenceID);

                            if (localProject != null) {
                                localProject.Headline = p.Headline;
                                localProject.CommitNoProtocol(this.context);
                            }
                        }
                    }
                } catch (Exception ex) {
                    errorBuilder.append("Error-SyncIncrementalGet@Projects@" + Functions.getUsername(this.context) + "@" + ex.getMessage() + "@" + ex.getStackTrace());
                }
            }

            //...Tasks auslesen...
            ArrayList<Task> tasks = JSON.<Task>fromJson(Task.class, (JSONArray) jsonData.get("tasks"));

            if (tasks.size() > 0) isNewData = true;

            for (Task t : tasks) {
                try {
                    // Tasks are matched with type number 1.
                    Protocol pr = this.getItem(protocols, t.ID, 1);

                    if (pr != null) {
                        if (pr.Action.equals("Insert")) {
                            //Insert des Tasks ausführen

                            //Task lokal suchen (ggf. vorher nur lokal erstellt)
                            Task localTask = new Task().GetTaskFromOnlineID(this.context, t.ID);

                            if (localTask == null) {
                                //Projekt des Tasks suchen
                                Project project = new Project().GetProjectFromOnlineID(this.context, t.ProjectID);

                                if (project != null) {
                                    t.ProjectID = project.ID;
                                    t.Insert = true;
                                    t.Synchronized_Insert = 1;
                                    // The workspace comes from the local project row, so the task
                                    // ends up with local keys for both parents.
                                    t.WorkspaceID = project.WorkspaceID;
                                    t.OnlineID = t.ID;

                                    //Task mit gefundenen IDs in lokale DB einfügen
                                    DBHelper.Commit(this.context, t);
                                }
                            } else {
                                //Task existiert bereits lokal. Nur bearbeitbare Informationen übernehmen
                                localTask.Priority = t.Priority;
                                // An Insert for a task that already exists locally acts as an
                                // update of the editable fields, the same as the Update branch
                                // below. Both copies must be changed together.
                                localTask.Status = t.Status;
                                localTask.Headline = t.Headline;
                                localTask.Description = t.Description;
                                localTask.Date = t.Date;

                                // Only the first reminder in the list is used. Its repetition text
                                // is URL-decoded with the one-argument URLDecoder.decode, which
                                // uses the platform default charset.
                                if (t.Reminder != null && t.Reminder.size() > 0) {
                                    UserTaskReminder reminder = t.Reminder.get(0);
                                    reminder.ReminderRepetition = URLDecoder.decode(reminder.ReminderRepetition);

                                    localTask.ReminderDate = reminder.ReminderDate;
                                    localTask.RecurringAlarm = reminder.ReminderRepetition;
                                    localTask.SelectedReminder = reminder.SelectedReminder;
                                    localTask.SelectedRepetition = reminder.SelectedReminderRepetition;
                                }

                                //Aktualisierten Task ohne Protokoll-Eintrag speichern
                                localTask.CommitNoProtocol(this.context);
                            }
                        } else if (pr.Action.equals("Update")) {
                            //Bearbeitbare Felder des Tasks aktualisieren
                            Task localTask = new Task().GetTaskFromOnlineID(this.context, pr.ReferenceID);

                            // A task that isn't stored locally is not created from an Update
                            // entry; the entry is ignored.
                            if (localTask != null) {
                                localTask.Priority = t.Priority;
                                localTask.Status = t.Status;
                                localTask.Headline = t.Headline;
                                localTask.Description = t.Description;
                                localTask.Date = t.Date;

                                if (t.Reminder != null && t.Reminder.size() > 0) {
                                    UserTaskReminder reminder = t.Reminder.get(0);
                                    reminder.ReminderRepetition = URLDecoder.decode(reminder.ReminderRepetition);

                                    localTask.ReminderDate = reminder.ReminderDate;
                                    localTask.RecurringAlarm = reminder.ReminderRepetition;
                                    localTask.SelectedReminder = reminder.SelectedReminder;
                                    localTask.SelectedRepetition = reminder.SelectedReminderRepetition;
                                }

                                //Aktualisierten Task ohne Protokoll-Eintrag speichern
                                localTask.CommitNoProtocol(this.context);
                            }
                        }
                    }
                } catch (Exception ex) {
                    errorBuilder.append("Error-SyncIncrementalGet@Task@" + Functions.getUsername(this.context) + "@" + ex.getMessage() + "@" + ex.getStackTrace() + "\n\n");
                }
            }

            //...Task - Assigned Users auslesen...
            ArrayList<TaskAssignedUsers> assignedUsers = JSON.<TaskAssignedUsers>fromJson(TaskAssignedUsers.class, (JSONArray) jsonData.get("taskAssignedUsers"));

            if (assignedUsers.size() > 0) isNewData = true;

            for (TaskAssignedUsers auser : assignedUsers) {
                try {
                    // Assignments are matched with type number 7.
                    Protocol pr = this.getItem(protocols, auser.ID, 7);

                    if (pr != null) {
                        if (pr.Action.equals("Insert")) {
                            //Insert des Task-User-Zusammenhangs ausführen

                            //Task lokal suchen
                            Task task = new Task().GetTaskFromOnlineID(this.context, auser.TaskID);

                            if (task != null) {
                                //Vorherigen User löschen
                                new TaskAssignedUsers().DeleteFromTask(this.context, task.ID);

                                //Nun neuen User anhängen...
                                ArrayList<User> user = new User().GetUser(this.context, auser.UserID);

                                // The assignment is stored only when the user is known locally.
                                // The first row returned by GetUser supplies the profile picture
                                // shown on the task.
                                if (user != null && user.size() > 0) {
                                    //Profil des Users setzen
                                    task.AssignedProfilePicture = user.get(0).ProfilePicture;
                                    task.AssignedUserID = auser.UserID;

                                    task.CommitNoProtocol(this.context);

                                    auser.Insert = true;
                                    auser.Synchronized_Insert = 1;
                                    auser.OnlineID = auser.ID;
                                    // The assignment row stores the local task ID. The delete case
                                    // for type 7 depends on this, because it looks the task up
                                    // with GetTask.
                                    auser.TaskID = task.ID;

                                    //Assignment in lokale DB einfügen
                                    DBHelper.Commit(this.context, auser);
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    errorBuilder.append("Error-SyncIncrementalGet@TaskAssignedUsers@" + Functions.getUsername(this.context) + "@" + ex.getMessage() + "@" + ex.getStackTrace() + "\n\n");
                }
            }

            //...User auslesen...
            ArrayList<User> users = JSON.<User>fromJson(User.class, (JSONArray) jsonData.get("workspaceToUser"));

            if (users.size() > 0) isNewData = true;

            for (User u : users) {
                try {
                    Protocol pr = this.getItem(protocols, u.ID, 10);

                    if (pr != null) {
                        if (pr.Action.equals("Insert")) {
                            //Insert des Users ausführen

                            //User lokal suchen (ggf. vorher nur lokal erstellt)
                            User localUser = new User().GetFromOnlineID(this.context, pr.ReferenceID);

                            if (localUser == null) {
                                //Workspace lokal suchen
                                Workspace workspace = new Workspace().Get(this.context, u.WorkspaceID);

                                if (workspace != null) {
                                    // A fresh User is built with only the listed fields and saved
                                    // with its own Commit, unlike the other inserts in this pass.
                                    User newUser = new User();

                                    newUser.OnlineID = u.ID;
                                    newUser.UserID = u.UserID;
                                    newUser.WorkspaceID = workspace.ID;
                                    newUser.Name = u.Name;
                                    newUser.ProfilePicture = u.ProfilePicture;
                                    newUser.Insert = true;

                                    //User in lokale DB einfügen
                                    newUser.Commit(this.context);
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    errorBuilder.append("Error-SyncIncrementalGet@WorkspaceToUser@" + Functions.getUsername(this.context) + "@" + ex.getMessage() + "@" + ex.getStackTrace() + "\n\n");
                }
            }

            //...Kommentare auslesen...
            ArrayList<Comment> comments = JSON.<Comment>fromJson(Comment.class, (JSONArray) jsonData.get("comments"));

            if (comments.size() > 0) isNewData = true;

            for (Comment c : comments) {
                try {
                    // Comments are matched with type number 6. Their TaskID is a server ID until
                    // it is replaced below.
                    Protocol pr = this.getItem(protocols, c.ID, 6);

                    if (pr != null) {
                        if (pr.Action.equals("Insert")) {
                            //Insert des Kommentars ausführen

                            //Task des Kommentars lokal suchen
                            Task task = new Task().GetTaskFromOnlineID(this.context, c.TaskID);

                            if (task != null) {
                                //Neuen Kommentar lokal einfügen...
                                Comment newComment = new Comment().GetFromOnline(this.context, c.ID);

                                if (newComment == null) {
                                    c.Insert = true;
                                    c.OnlineID = c.ID;
                                    c.TaskID = task.ID;
                                    c.Comment = c.Comment;
                                    c.Picture = c.Picture;
                                    // The author comes from the JSON field authorUserID.
                                    c.UserID = c.authorUserID;

                                    //Eintrag in lokale DB einfügen
                                    c.CommitNoProtocol(this.context);
                                }
                            }
                        } else if (pr.Action.equals("Update")) {
                            //Text des Kommentars aktualisieren
                            Comment localComment = new Comment().GetFromOnline(this.context, c.ID);

                            if (localComment != null) {
                                localComment.Comment = c.Comment;

                                //Aktualisierten Eintrag in lokaler DB persistieren
                                localComment.CommitNoProtocol(this.context);
                            }
                        }
                    }
                } catch (Exception ex) {
                    errorBuilder.append("Error-SyncIncrementalGet@Comments@" + Functions.getUsername(this.context) + "@" + ex.getMessage() + "@" + ex.getStackTrace() + "\n\n");
                }
            }

            //...Anhänge auslesen...
            ArrayList<TaskAttachment> ta = JSON.<TaskAttachment>fromJson(TaskAttachment.class, (JSONArray) jsonData.get("taskAttachment"));

            if (ta.size() > 0) isNewData = true;

            for (TaskAttachment a : ta) {
                try {
                    // Attachments are matched with type number 9 and only inserted, since Update
                    // entries are not handled for them.
                    Protocol pr = this.getItem(protocols, a.ID, 9);

                    if (pr != null) {
                        if (pr.Action.equals("Insert")) {
                            //Insert des Anhangs ausführen

                            //Task des Anhangs lokal suchen
                            Task task = new Task().GetTaskFromOnlineID(this.context, a.TaskID);

                            if (task != null) {
                                //Neuen Anhang lokal einfügen...
                                TaskAttachment newTa = new TaskAttachment().GetFromOnlineID(this.context, a.ID);

                                if (newTa == null) {
                                    // The file and thumbnail names become full URLs on the app's
                                    // server. The raw names are then cleared, so only the URLs are
                                    // stored.
                                    a.URL = Functions.getBaseURL() + "/files/project/" + a.File;
                                    a.URL_Thumb = Functions.getBaseURL() + "/files/project/" + a.Thumb;
                                    a.File = null;
                                    a.Thumb = null;

                                    a.Insert = true;
                                    a.OnlineID = a.ID;
                                    a.TaskID = task.ID;
                                    a.UserID = a.UserID;

                                    //Eintrag in lokale DB einfügen
                                    a.CommitNoProtocol(this.context);
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    errorBuilder.append("Error-SyncIncrementalGet@Attachments@" + Functions.getUsername(this.context) + "@" + ex.getMessage() + "@" + ex.getStackTrace() + "\n\n");
                }
            }

            //...Protokoll abarbeiten...
            for (Protocol p : protocols) {
                if (p.Action.equals("Delete")) {
                    //Lese den Eintrag im Protokoll aus
                    switch (p.TypeID) {
                        // Each case maps the server ID to a local row and deletes it only if
                        // found. Objects never stored locally are ignored.
                        case 2: {
                            Project localProject = new Project().GetProjectFromOnlineID(this.context, p.ReferenceID);
                            if (localProject != null)
                                localProject.Delete(this.context);
                            break;
                        }
                        case 1: {
                            Task localTask = new Task().GetTaskFromOnlineID(this.context, p.ReferenceID);
                            if (localTask != null)
                                localTask.Delete(this.context);
                            break;
                        }
                        // Workspaces are looked up with Get on the server ID, the same call the
                        // insert branch uses.
                        case 3: {
                            Workspace workspace = new Workspace().Get(this.context, p.ReferenceID);
                            if (workspace != null)
                                workspace.Delete(this.context);
                            break;
                        }
                        case 6: {
                            Comment comment = new Comment().GetFromOnline(this.context, p.ReferenceID);
                            if (comment != null)
                                comment.Delete(this.context);
                            break;
                        }
                        case 7: {
                            TaskAssignedUsers assignment = new TaskAssignedUsers().GetFromOnlineID(this.context, p.ReferenceID);

                            if (assignment != null) {
                                //Suche nach vollständigem Task (für Profilbild)
                                Task task = new Task().GetTask(this.context, assignment.TaskID);

                                if (task != null) {
                                    //Entferne Assignment
                                    task.AssignedProfilePicture = "";
                                    // Clearing the picture and user ID on the task shows it as
                                    // unassigned before the assignment row itself is removed.
                                    task.AssignedUserID = 0;

                                    //Task ohne Protokoll aktualisieren
                                    task.CommitNoProtocol(this.context);
                                }
                                //Entferne gefundenen User aus Assignments
                                assignment.Delete(this.context);
                            }

                            break;
                        }
                        case 9: {
                            TaskAttachment attachment = new TaskAttachment().GetFromOnlineID(this.context, p.ReferenceID);
                            if (attachment != null) attachment.Delete(this.context);

                            break;
                        }
                        case 10: {
                            // The user to delete is found by the protocol entry's UserID rather
                            // than its ReferenceID. Only the first match is deleted.
                            ArrayList<User> users1 = new User().GetUser(this.context, p.UserID);
                            if (users1 != null && users1.size() > 0)
                                users1.get(0).Delete(this.context);
                            break;
                        }
                        // Delete entries of other type numbers are ignored.
                        default:
                            break;
                    }
                }
            }

            // A protocol with only Delete entries still counts as new data.
            if (protocols.size() > 0) isNewData = true;
        } catch (Exception ex) {
            // Marks the pass as failed so that neither the timestamp nor the maxID is saved, and
            // the same range is requested on the next run.
            hasError = true;
        }

        //Gesammelte Fehler an den Server senden
        if (errorBuilder.length() > 0) {
            // All collected item errors go in one request under the key Errors. Its response is
            // not read, and the call happens while the mutex is still held.
            HashMap<String, String> errorsString = new HashMap<>();

            errorsString.put("Errors", errorBuilder.toString());

            new RequestTask(this.context, Functions.getAPIUrl_SendError(), errorsString, null).ExecuteSync();
        }

        // The stored timestamp is the device's time when the pass finishes, not a value from the
        // server.
        if (!hasError) {
            Functions.setLastSynchronized(this.context, new Date());
            Functions.setLastSyncID(this.context, lastSyncID);
        }

        // Unlocked before the widget refresh and the callback, so the callback runs without
        // holding the lock.
        SynchronizedService.mutex.unlock();

        //Widget aktualisieren
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(this.context);
        ComponentName widgetComponent = new ComponentName(this.context, WidgetProvider.class);
        // Tells every placed instance of WidgetProvider to reload its list view. This runs even
        // when the pass brought no new data or failed.
        widgetManager.notifyAppWidgetViewDataChanged(AppWidgetManager.getInstance(this.context).getAppWidgetIds(widgetComponent), R.id.listViewWidget);

        //Markier Synchronisationsdienst als gestoppt
        running = false;

        //Bericht, dass Aktualisierung beendet ist
        this.callback.finished(this.resultCode, isNewData);
    }

    /**
     * Linear search returning the first protocol entry whose ReferenceID and TypeID both match, or
     * null. For entries (5, type 1) and (5, type 2), a call with objectID 5 and table 2 returns
     * the second. Each entity loop therefore costs items times protocol entries.
     */
    private Protocol getItem(ArrayList<Protocol> protocols, int objectID, int table) {
        for (Protocol p : protocols) {
            if (p.ReferenceID == objectID && p.TypeID == table)
                return p;
        }

        return null;
    }
}
