/*
 * Uploads the locally recorded change protocols to the server one entry at a time and writes the
 * online IDs the server returns back into the local records. run refreshes the app widget list,
 * checks connectivity and takes the shared SynchronizedService mutex. It then calls
 * completeProtocol on a freshly reloaded protocol list, repeating until the list is empty or the
 * attempt limit is passed, and finally unlocks and notifies the Callback. Each pass builds a
 * parameter map per entry from the record it refers to and sends it. On Insert it stores the
 * returned ID and copies it into later entries through UpdateProtocol. Failures of a pass are
 * gathered into one error report, and successful entries are deleted after it.
 */
package com.veldenix.app.services;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import com.veldenix.app.R;
import com.veldenix.app.classes.Comment;
import com.veldenix.app.classes.Invitations;
import com.veldenix.app.classes.Notifications;
import com.veldenix.app.classes.Project;
import com.veldenix.app.classes.Protocol;
import com.veldenix.app.classes.Protocol.ProtocolTypes;
import com.veldenix.app.classes.SyncResponse;
import com.veldenix.app.classes.Task;
import com.veldenix.app.classes.TaskAssignedUsers;
import com.veldenix.app.classes.TaskAttachment;
import com.veldenix.app.classes.UserProfile;
import com.veldenix.app.classes.Workspace;
import com.veldenix.app.util.Functions;
import com.veldenix.app.util.JSON;
import com.veldenix.app.util.RequestTask;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;

import org.json.JSONObject;

/**
 * Keeps its pass counter in instance fields, so the attempt limit applies over the lifetime of one
 * instance rather than per call to run.
 */
public class SynchronizedIncrementalServiceSet implements Runnable
{
    /**
     * Static, so one Timer is shared by every instance of this class.
     */
    public static Timer timer = new Timer();
    boolean running = false;
    Context context;
    /**
     * Notified at the end of run after the passes; the early return when there is no connection
     * does not call it.
     */
    Callback callback;
    public SynchronizedIncrementalServiceSet(Context context , Callback callback)
    {
        this.context =context;
        this.callback = callback;
    }

    /**
     * The shown run passes false to finished.
     */
    public interface Callback
    {
        void finished(boolean shouldRestartService);
    }



    /**
     * Copies a server ID into other entries for the same record, so entries later in the same list
     * send it instead of 0. Only entries with the same ReferenceID and type, action "Update" and
     * OnlineID 0 change, and only when the new ID is positive. Example: an Insert for task
     * reference 12 gets ID 450; an Update entry for reference 12 with OnlineID 0 becomes 450,
     * while an Update entry for reference 13 is left alone.
     */
    public void UpdateProtocol(List<Protocol> protocols , Protocol.ProtocolTypes type , int protocolOnlineID , int protocolReferenceID)
    {
        for(Protocol pro: protocols)
        {
            if(pro.ReferenceID == protocolReferenceID)
            {
                if(pro.OnlineID == 0 &&  protocolOnlineID>0)
                {
                    if(pro.Action.equals("Update"))
                    {
                        if(pro.Type.equals(type))
                            pro.OnlineID = protocolOnlineID;
                    }
                }
            }
        }

    }

    /**
     * Same matching as UpdateProtocol, but it targets entries with action "Insert", keyed by the
     * attachment's old local ID.
     */
    public void UpdateProtocolAttachment(List<Protocol> protocols , Protocol.ProtocolTypes type , int protocolOnlineID , int attachIdOld)
    {
        for(Protocol pro: protocols)
        {
            if(pro.ReferenceID == attachIdOld)
            {
                if(pro.OnlineID == 0 &&  protocolOnlineID>0)
                {
                    if(pro.Action.equals("Insert"))
                    {
                        if(pro.Type.equals(type))
                            pro.OnlineID = protocolOnlineID;
                    }
                }
            }
        }

    }
    /**
     * Incremented once per completeProtocol call and not reset in the shown code.
     */
    int cntProtocol = 0;
    /**
     * Because run loops while cntProtocol <= 5 and the count is raised before the check, a fresh
     * instance runs at most six passes: passes 1 to 5 continue, and after pass 6 the count is 6
     * and the loop stops.
     */
    int attempsToTry = 5;
    /**
     * Stays null if the package lookup fails, and then appears as "null" in the error reports.
     */
    String version;
    @Override
    public void run()
    {
        // The widget list is told to reload before the connectivity check, so this happens even
        // when offline.
        AppWidgetManager man = AppWidgetManager.getInstance(context);
        ComponentName thisWidget = new ComponentName(context, WidgetProvider.class);
        man.notifyAppWidgetViewDataChanged(AppWidgetManager.getInstance(context).getAppWidgetIds(thisWidget) , R.id.listViewWidget);
        // Offline: returns before locking, so no pass runs and the callback is not called.
        if (!Functions.IsConnected(context))
        {
            return;
        }
        // Held across all passes, so other code locking SynchronizedService.mutex waits until
        // every pass has finished.
        SynchronizedService.mutex.lock();

        try
        {
            // The version name is used only inside the error report texts.
            version= context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }

        // The profile is loaded once and reused by every pass; only the protocol list is reloaded.
        ArrayList<Protocol> allProtocols = new Protocol().Get(context);
        UserProfile profile = new UserProfile().Get(context);
        // do-while runs at least one pass even when the list starts empty; such a pass sends
        // nothing but still raises cntProtocol.
        do
        {
            completeProtocol(profile, allProtocols);
            // Reloaded after each pass, so entries deleted in the pass drop out and kept entries
            // are read again with whatever the pass wrote back.
            allProtocols = new Protocol().Get(context);
        }while (allProtocols.size()>0 && cntProtocol<=attempsToTry);
        SynchronizedService.mutex.unlock();
        running = false;
        callback.finished(false);
    }

    /**
     * One pass over the given list. For each entry it gathers parameters, sends them (or uses the
     * file upload answer for attachments), parses the SyncResponse and on Insert stores the
     * returned ID. It then sends one combined error report, if any, and deletes the entries that
     * succeeded.
     */
    private void completeProtocol(UserProfile profile, ArrayList<Protocol> allProtocols)
    {
        cntProtocol++;
        String langugae = Locale.getDefault().getLanguage();


        List<Protocol> protocolToDelete = new ArrayList<>();
        // One device ID is computed per pass and sent with every entry.
        String uniqueID  = Functions.getUniquePsuedoID();
        StringBuilder failedBulkMessage = new StringBuilder();
        // Indexed over the same list that UpdateProtocol mutates, so an ID written back for an
        // earlier entry is seen by later entries in the same pass.
        for(int i=0; i<allProtocols.size(); i++)
        {
            // These eight keys are put for every entry, so the map is never empty. Delete,
            // UserProfile and WorkspaceToUser entries send only these.
            HashMap<String,String> values = new HashMap<>();
            Protocol pro = allProtocols.get(i);
            values.put("Columns",pro.Columns);
            values.put("ReferenceID",String.valueOf(pro.ReferenceID));
            values.put("Action",pro.Action);
            values.put("OnlineID",String.valueOf(pro.OnlineID));
            values.put("UserID",String.valueOf(pro.UserID));
            values.put("TypeID",String.valueOf(pro.TypeID));
            values.put("Language",langugae);
            values.put("UniqueDeviceID",uniqueID);

            StringBuilder valuesString = new StringBuilder();
            boolean isOperationError = false;
            boolean isSkipOperation = false;
            // becomes true once every record the protocol refers to was found
            boolean performProtocol = false;

            try
            {
                String res = "";
                // A Delete needs no local record, so it skips all lookups and is performed with
                // the base keys alone.
                if(!pro.Action.equals("Delete"))
                {
                    if(pro.Type.equals(ProtocolTypes.Task))
                    {
                        // The Task branch is performed only if the task, its workspace and its
                        // project all exist locally; otherwise performProtocol stays false and the
                        // entry goes to the failure report.
                        Task task = new Task().GetTask(context, pro.ReferenceID);
                        if(task!=null)
                        {
                            if(pro.Action.equals("Update"))
                            {
                                // An Update for a task without an online ID is skipped when its
                                // Hash is null or blank.
                                if(task.OnlineID<=0)
                                {
                                    if(task.Hash==null)
                                    {
                                        isSkipOperation = true;
                                        // continue jumps past the check at the end of the loop, so
                                        // the entry is neither reported nor deleted and is read
                                        // again on the next pass.
                                        continue;
                                    }
                                    if(task.Hash.trim().equals(""))
                                    {
                                        isSkipOperation = true;
                                        continue;
                                    }
                                }
                            }
                            Workspace workspace = new Workspace().GetWorkspace(context, task.WorkspaceID);
                            if(workspace!=null)
                            {
                                Project project = new Project().GetProjectFromID(context,task.ProjectID);
                                if(project!=null)
                                {
                                    performProtocol = true;
                                    // English locale keeps the month and digit output fixed
                                    // regardless of the device language; minutes are the finest
                                    // unit sent.
                                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);

                                    values.put("Status", String.valueOf(task.Status));
                                    values.put("Priority", String.valueOf(task.Priority));
                                    values.put("AssignedUserID", String.valueOf(task.AssignedUserID));
                                    values.put("Headline", String.valueOf(task.Headline));
                                    values.put("Description", String.valueOf(task.Description));
                                    values.put("Hash", String.valueOf(task.Hash));
                                    // Replaces the protocol's OnlineID put earlier with the task's
                                    // current one.
                                    values.put("OnlineID", String.valueOf(task.OnlineID));
                                    if (task.Date != null)
                                    {
                                        String dString = format.format(task.Date);
                                        values.put("Startdate", String.valueOf(dString));
                                    }
                                    if (task.ReminderDate != null && !task.ReminderDate.equals(""))
                                    {
                                        values.put("ReminderDate", String.valueOf(format.format(task.ReminderDate)));
                                    }
                                    if (task.RecurringAlarm != null && !task.RecurringAlarm.equals(""))
                                    {
                                        values.put("ReminderRepetition", task.RecurringAlarm);
                                    }

                                    values.put("SelectedReminder", String.valueOf(task.SelectedReminder));
                                    values.put("SelectedReminderRepetition", String.valueOf(task.SelectedRepetition));
                                    // The server-side IDs of the project and workspace are sent,
                                    // not the local ones.
                                    values.put("ProjectID", String.valueOf(project.OnlineID));
                                    values.put("WorkspaceID", String.valueOf(workspace.OnlineID));
                                }
                            }
                        }
                    }
                    else if(pro.Type.equals(ProtocolTypes.Project))
                    {
                        // A project entry needs its workspace to exist locally; the same Update
                        // and Hash skip as for tasks applies.
                        Project project = new Project().GetProjectFromID(context,pro.ReferenceID);
                        if(project!=null)
                        {
                            if(pro.Action.equals("Update"))
                            {
                                if(project.OnlineID<=0)
                                {
                                    if(project.Hash==null)
                                    {
                                        isSkipOperation = true;
                                        continue;
                                    }
                                    if(project.Hash.trim().equals(""))
                                    {
                                        isSkipOperation = true;
                                        continue;
                                    }
                                }
                            }

                            Workspace workspace = new Workspace().GetWorkspace(context, project.WorkspaceID);
                            if(workspace!=null)
                            {
                                performProtocol = true;
                                // The workspace's online ID is sent under both keys; Description
                                // is always sent empty for projects.
                                values.put("WorkspaceID", String.valueOf(workspace.OnlineID));
                                values.put("OnlineWorkspaceID", String.valueOf(workspace.OnlineID));
                                values.put("Headline", String.valueOf(project.Headline));
                                values.put("Hash", String.valueOf(project.Hash));
                                values.put("OnlineID", String.valueOf(project.OnlineID));
                                values.put("Description", "");
                            }
                        }
                    }
                    else if(pro.Type.equals(ProtocolTypes.Workspace))
                    {
                        // Workspace entries need no parent record, so once the Update skip check
                        // passes they are always performed.
                        Workspace workspace = new Workspace().GetWorkspace(context,pro.ReferenceID);
                        if(workspace!=null)
                        {
                            if(pro.Action.equals("Update"))
                            {
                                if(workspace.OnlineID<=0)
                                {
                                    if(workspace.Hash==null)
                                    {
                                        isSkipOperation = true;
                                        continue;
                                    }
                                    if(workspace.Hash.trim().equals(""))
                                    {
                                        isSkipOperation = true;
                                        continue;
                                    }
                                }
                            }


                            performProtocol = true;
                            boolean isAuthor = true;
                            // Author is "true" only when the workspace belongs to the current
                            // profile. Example: workspace UserID 7 and profile UserID 7 give
                            // "true"; 9 and 7 give "false".
                            if(workspace.UserID!=profile.UserID)
                                isAuthor = false;
                            values.put("Headline", String.valueOf(workspace.Headline));
                            values.put("Author", String.valueOf(isAuthor));
                            values.put("Hash", String.valueOf(workspace.Hash));
                            values.put("OnlineID", String.valueOf(workspace.OnlineID));
                        }
                    }
                    else if(pro.Type.equals(ProtocolTypes.Invitation))
                    {
                        // An invitation is sent with its e-mail and the online ID of its
                        // workspace.
                        Invitations invitation = new Invitations().Get(context,pro.ReferenceID);
                        if(invitation!=null)
                        {
                            Workspace workspace = new Workspace().GetWorkspace(context,invitation.WorkspaceID);
                            if(workspace!=null)
                            {
                                performProtocol = true;
                                values.put("EMail", String.valueOf(invitation.EMail));
                                values.put("OnlineID", String.valueOf(invitation.OnlineID));
                                values.put("WorkspaceID", String.valueOf(workspace.OnlineID));
                            }
                        }
                    }
                    else if(pro.Type.equals(ProtocolTypes.TaskAttachment))
                    {
                        // An attachment Update never sets performProtocol here, so it goes to the
                        // failure report and is kept.
                        if(!pro.Action.equals("Update"))
                        {
                            TaskAttachment attachment = new TaskAttachment().Get(context,pro.ReferenceID);
                            if(attachment!=null)
                            {
                                Task task = new Task().GetTask(context,attachment.TaskID);
                                // The upload needs the task's online ID, so an attachment whose
                                // task is not yet on the server stays for a later pass.
                                if(task!=null && task.OnlineID>0)
                                {
                                    performProtocol = true;
                                    // the upload answer is read as the synchronization response
                                    res = new RequestTask(context).UploadFile(context,attachment.File,attachment.URL,task.OnlineID);
                                }
                            }
                        }
                    }
                    else if(pro.Type.equals(ProtocolTypes.Comment))
                    {
                        Comment comment = new Comment().Get(context,pro.ReferenceID);
                        if(comment!=null)
                        {
                            Task task = new Task().GetTask(context,comment.TaskID);

                            // An Update for a comment whose task exists but has no online ID is
                            // skipped and kept; if the task is missing, the entry goes to the
                            // failure report.
                            if(pro.Action.equals("Update"))
                            {
                                if(task!=null && task.OnlineID<=0)
                                {
                                    isSkipOperation = true;
                                    continue;
                                }
                            }

                            if(task!=null)
                            {
                                performProtocol = true;
                                // Unlike the task dates, comment dates include seconds; the
                                // Calendar round trip yields the same instant as comment.Created.
                                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", new Locale("en","EN"));
                                Calendar cal = Calendar.getInstance(new Locale("en","EN"));
                                cal.setTime(comment.Created);
                                String createDate = format.format(cal.getTime());

                                values.put("AuthorUserID", String.valueOf(comment.authorUserID));
                                values.put("Comment", String.valueOf(comment.Comment));
                                values.put("CommentDate", String.valueOf(createDate));
                                values.put("TaskID", String.valueOf(task.OnlineID));
                                values.put("TaskName", String.valueOf(task.Headline));
                                values.put("TaskHash", String.valueOf(task.Hash));
                            }
                        }
                    }
                    else if(pro.Type.equals(ProtocolTypes.TaskAssignedUser))
                    {
                        // An assigned-user entry needs both the task and its workspace locally and
                        // sends the task's online ID.
                        TaskAssignedUsers taskUser = new TaskAssignedUsers().Get(context,pro.ReferenceID);
                        if(taskUser!=null)
                        {
                            Task task = new Task().GetTask(context,taskUser.TaskID);
                            if(task!=null)
                            {
                                Workspace workspace = new Workspace().GetWorkspace(context,task.WorkspaceID);
                                if(workspace!=null)
                                {
                                    performProtocol = true;
                                    values.put("WorkspaceID", String.valueOf(workspace.OnlineID));
                                    values.put("ByUserID", String.valueOf(taskUser.ByUserID));
                                    values.put("AssignedUserID", String.valueOf(taskUser.UserID));
                                    values.put("TaskID", String.valueOf(task.OnlineID));
                                }
                            }
                        }
                    }
                    else if(pro.Type.equals(ProtocolTypes.Notification))
                    {
                        Notifications notification = new Notifications().GetNotification(context,pro.ReferenceID);
                        if(notification!=null)
                        {
                            Workspace workspace = new Workspace().GetWorkspace(context,notification.WorkspaceID);
                            // A notification needs its workspace to already have an online ID.
                            if(workspace!=null && workspace.OnlineID>0)
                            {
                                performProtocol = true;
                                values.put("NotificationStatus", String.valueOf(notification.NotificationStatus));
                                values.put("WorkspaceID", String.valueOf(workspace.OnlineID));
                            }
                        }
                    }
                    else if(pro.Type.equals(ProtocolTypes.UserProfile))
                    {
                        performProtocol = true;
                    }
                    else if(pro.Type.equals(ProtocolTypes.Invitation))
                    {
                        performProtocol = true;
                    }
                    else if(pro.Type.equals(ProtocolTypes.WorkspaceToUser))
                    {
                        performProtocol = true;
                    }


                }
                else
                {
                    performProtocol = true;
                }

                // This string only feeds the error reports; the request itself is built from the
                // values map. HashMap order is unspecified, so the keys appear in any order.
                // Example: {Action=Insert, TypeID=3} gives "&Action=Insert&TypeID=3", then
                // "Action=Insert&TypeID=3" once the first character is removed.
                for (Map.Entry<String, String> pair : values.entrySet())
                {
                    valuesString.append("&");
                    // A null value still gets its "&", so null entries show up as "&&" in the
                    // text.
                    if (pair != null && pair.getKey() != null && pair.getValue() != null)
                    {
                        try
                        {
                            valuesString.append(URLEncoder.encode(pair.getKey(), "UTF-8"));
                            valuesString.append("=");
                            valuesString.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
                        }
                        catch (UnsupportedEncodingException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
                // Drops the leading "&"; the buffer is never empty because the map holds at least
                // the eight base keys.
                valuesString.deleteCharAt(0);

                if(performProtocol)
                {
                    SyncResponse resp= new SyncResponse();


                    // Every performed entry is sent to the synchronization URL except a non-Delete
                    // attachment, whose upload answer in res already stands in for that reply.
                    if(!(pro.Type.equals(ProtocolTypes.TaskAttachment) && !pro.Action.equals("Delete")))
                    {
                        RequestTask req= new RequestTask(context ,Functions.getAPIUrl_UploadSynchronization(), values, null);
                        res = req.ExecuteSync();
                    }
                    // If the reply is not JSON or lacks "SyncResponse", the error is recorded and
                    // resp stays the new empty object, and processing still continues into the
                    // Insert handling.
                    try
                    {
                        JSONObject obj = new JSONObject(res);
                        JSONObject objTasks = (JSONObject)obj.get("SyncResponse");
                        resp = JSON.fromJson(SyncResponse.class,objTasks);
                    }
                    catch (Exception err)
                    {
                        isOperationError = true;
                        failedBulkMessage.append("Error-SyncIncrementalSet<br />SyncResponse<br />Version: "+version+"<br />Username: "+Functions.getUsername(context)+"<br />Message: "+err.getMessage()+"<br />Stacktrace: "+getStackTrace(err)+"<br />Type: "+pro.TypeID+"<br />Action: "+pro.Action+"<br />Values: "+valuesString.toString()+"<br /><br />");
                    }

                    // only inserts store the online id returned by the server
                    if(pro.Action.equals("Insert"))
                    {
                        // An Insert counts as failed when the server ID is not positive, except
                        // for user profiles, notifications and comments, which are accepted
                        // without an ID.
                        if(resp.ID<=0 && !(pro.Type.equals(ProtocolTypes.UserProfile) ||   pro.Type.equals(ProtocolTypes.Notification) || pro.Type.equals(ProtocolTypes.Comment)))
                        {
                            isOperationError = true;
                            failedBulkMessage.append("Error-SyncIncrementalSet<br />SyncResponseID=0<br />Version: "+version+"<br />Username: "+Functions.getUsername(context)+"<br />Type: "+pro.TypeID+"<br />Action: "+pro.Action+"<br />Values: "+valuesString.toString()+"<br /><br />");
                            isOperationError = true;
                        }
                        else
                        {
                            // The returned ID is written into the matching local record.
                            // Invitations get no ID written here but still run UpdateProtocol.
                            if(pro.Type.equals(ProtocolTypes.Task))
                            {
                                Task task = new Task().GetTask(context,pro.ReferenceID);
                                if(task!=null)
                                {
                                    task.OnlineID = resp.ID;
                                    task.CommitNoProtocol(context);
                                }
                            }
                            else if(pro.Type.equals(ProtocolTypes.Project))
                            {
                                Project project = new Project().GetProjectFromID(context,pro.ReferenceID);
                                if(project!=null)
                                {
                                    project.OnlineID = resp.ID;
                                    project.CommitNoProtocol(context);
                                }
                            }
                            else if(pro.Type.equals(ProtocolTypes.Workspace))
                            {
                                Workspace workspace = new Workspace().GetWorkspace(context,pro.ReferenceID);
                                if(workspace!=null)
                                {
                                    workspace.OnlineID = resp.ID;
                                    workspace.CommitNoProtocol(context);
                                }
                            }
                            else if(pro.Type.equals(ProtocolTypes.Invitation))
                            {

                            }
                            else if(pro.Type.equals(ProtocolTypes.TaskAttachment))
                            {
                                TaskAttachment attachment = new TaskAttachment().Get(context,pro.ReferenceID);
                                if(attachment!=null)
                                {
                                    attachment.OnlineID = resp.ID;
                                    // The server returns relative paths; they are prefixed with
                                    // TaskAttachment.LinkToFile before being stored.
                                    attachment.URL = TaskAttachment.LinkToFile+resp.URL;
                                    attachment.URL_Thumb = TaskAttachment.LinkToFile+resp.URL_Thumb;
                                    attachment.CommitNoProtocol(context);
                                }
                            }
                            else if(pro.Type.equals(ProtocolTypes.Comment))
                            {
                                Comment comment = new Comment().Get(context,pro.ReferenceID);
                                if(comment!=null)
                                {
                                    comment.OnlineID = resp.ID;
                                    comment.CommitNoProtocol(context);
                                }
                            }
                            else if(pro.Type.equals(ProtocolTypes.TaskAssignedUser))
                            {
                                TaskAssignedUsers taskUser = new TaskAssignedUsers().Get(context,pro.ReferenceID);
                                if(taskUser!=null)
                                {
                                    taskUser.OnlineID = resp.ID;
                                    taskUser.CommitNoProtocol(context);
                                }
                            }
                            // Spreads the new ID to matching Update entries still ahead in this
                            // pass's list.
                            UpdateProtocol(allProtocols,pro.Type,resp.ID,pro.ReferenceID);
                        }
                    }

                }
                else
                {
                    // Reached when a referenced record is missing, or when a parent lacks a needed
                    // online ID. The entry is reported and kept for the next pass.
                    failedBulkMessage.append("Error-SyncIncrementalSet<br />SyncResponse-Upload-Failed<br />Version: "+version+"<br />Username: "+Functions.getUsername(context)+"<br />Type: "+pro.TypeID+"<br />Action: "+pro.Action+"<br />Values: "+valuesString.toString()+"<br />Values: "+valuesString.toString()+"<br /><br />");
                    isOperationError = true;
                }
            }
            catch (Exception err)
            {
                failedBulkMessage.append("Error-SyncIncrementalSet<br />SyncResponseAll<br />Version: "+version+"<br />Username: "+Functions.getUsername(context)+"<br />Message: "+err.getMessage()+"<br />Stacktrace: "+getStackTrace(err)+"<br />Type: "+pro.TypeID+"<br />Action: "+pro.Action+"<br />Values: "+valuesString.toString()+"<br /><br />");
                isOperationError = true;
            }

            // Only entries that were performed, not skipped and had no error are deleted; all
            // others remain and are retried on the next pass.
            if(!isOperationError && !isSkipOperation && performProtocol)
            {
                protocolToDelete.add(pro);
            }
        }

        // At most one error report per pass, holding every failed entry joined with "<br />"
        // separators; it is sent before any entry is deleted.
        if(failedBulkMessage.length()>0)
        {
            HashMap<String,String> values = new HashMap<>();
            values.put("Errors",failedBulkMessage.toString());
            new RequestTask(context ,Functions.getAPIUrl_SendError(),values, null).ExecuteSync();
        }

        // Deletion waits until after the loop, so it does not affect the entries being processed
        // in the pass.
        for(Protocol p : protocolToDelete)
        {
            p.Delete(context);
        }
    }

    /**
     * Returns the full printed trace of the throwable, including causes, as text for the error
     * reports.
     */
    public static String getStackTrace(final Throwable throwable)
    {
        final StringWriter sw = new StringWriter();
        final PrintWriter pw = new PrintWriter(sw, true);
        throwable.printStackTrace(pw);
        return sw.getBuffer().toString();
    }

    /**
     * Returns the first entry with matching ReferenceID and TypeID, or null when none matches or
     * the list is empty.
     */
    private Protocol getItem(ArrayList<Protocol> protocols, int referenceID, int typeID)
    {
        for(Protocol pro : protocols)
        {
            if(pro.ReferenceID==referenceID && pro.TypeID == typeID)
                return pro;
        }
        return null;
    }
}
