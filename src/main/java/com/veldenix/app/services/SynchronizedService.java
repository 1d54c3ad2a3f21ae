/*
 * Downloads the server's synchronization data and stores it locally, with a static lock so only
 * one run proceeds at a time. run picks the mode from invitationHash: null does no work, an empty
 * string wipes the local tables and calls Insert(Context), and any other value calls
 * Insert(Context, String) with that hash. Both Insert methods commit the returned workspaces,
 * record the sync time and MaxID, and clear the stored invitation hash. The full variant also
 * stores the user profile, asks the widgets to redraw and re-arms reminder alarms. The callback
 * gets the result only after the lock is released.
 */
package com.veldenix.app.services;

import android.content.Context;
import android.content.Intent;

import com.veldenix.app.classes.Alarm;
import com.veldenix.app.classes.Comment;
import com.veldenix.app.classes.Notifications;
import com.veldenix.app.classes.Project;
import com.veldenix.app.classes.Protocol;
import com.veldenix.app.classes.Task;
import com.veldenix.app.classes.TaskAssignedUsers;
import com.veldenix.app.classes.TaskAttachment;
import com.veldenix.app.classes.User;
import com.veldenix.app.classes.UserProfile;
import com.veldenix.app.classes.Workspace;
import com.veldenix.app.util.Functions;
import com.veldenix.app.util.JSON;
import com.veldenix.app.util.RequestTask;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SynchronizedService implements Runnable {


    // Ensures only one synchronization runs at a time
    public static ReentrantLock mutex = new ReentrantLock();
    /**
     * Static, so it is shared by every instance; each run resets it to false before doing anything
     * else.
     */
    public static boolean insertedNotifications;
    Context context;
    SynchronizedService.Callback callback;
    public String invitationHash;
    /**
     * Starts true, so a null invitationHash skips all work and the callback still reports success.
     */
    public boolean everythingOkay = true;


    /**
     * Invoked once per run, on the thread that executed run.
     */
    public interface Callback {
        public void finished(boolean result);
    }

    public SynchronizedService(Context context, SynchronizedService.Callback callback, String invitationHash) {
        this.context = context;
        this.callback = callback;
        this.invitationHash = invitationHash;
    }

    public void run() {
        // Static lock: a second run, from any instance, blocks here until the first reaches its
        // finally block.
        mutex.lock();
        try {

            insertedNotifications = false;


            if (invitationHash != null) {
                // The empty string is the only value that triggers the wipe below; a non-empty
                // hash adds the invitation's data on top of the existing rows.
                if (invitationHash.equals("")) {

                    // Full synchronization: clear all local data first
                    new Protocol().DeleteAll(context);
                    new User().DeleteAll(context);
                    new Workspace().DeleteAll(context);
                    new Task().DeleteAll(context);
                    new Project().DeleteAll(context);
                    new Notifications().DeleteAll(context);
                    new UserProfile().DeleteAll(context);
                    new TaskAttachment().DeleteAll(context);
                    new TaskAssignedUsers().DeleteAll(context);
                    new Comment().DeleteAll(context);


                    // This overload sends the stored last invitation hash, not
                    // this.invitationHash.
                    everythingOkay = Insert(context);

                } else {
                    everythingOkay = Insert(context, this.invitationHash);
                }
            }


        } catch (RuntimeException e) {
            // a failed insert ends the synchronization as failed, not the app
            everythingOkay = false;
        } finally {
            // In finally, so an exception thrown inside the try cannot leave the lock held.
            mutex.unlock();
        }
        // Called outside the lock, so a slow callback does not hold up the next synchronization.
        callback.finished(everythingOkay);
    }


    /**
     * Returns false when the body is not valid JSON or a required key such as Workspaces or MaxID
     * is missing. Exceptions other than JSONException propagate to run, which turns them into a
     * false result.
     */
    public static boolean Insert(Context Context, String InvitationHash) {
        HashMap<String, String> Params = new HashMap<String, String>();
        Params.put("invitationHash", InvitationHash);
        Params.put("WorkspaceID", String.valueOf(1));
        String BodyString = new RequestTask(Context, Functions.getAPIUrl_DownloadFullSynchronization(), Params, null).ExecuteSync();
        try {
            JSONObject JSONResult = new JSONObject(BodyString);
            ArrayList<Workspace> Workspaces = JSON.fromJson(Workspace.class, (JSONArray) JSONResult.get("Workspaces"));
            new Workspace().Commit(Context, Workspaces);
            // With an empty Workspaces array, the stored last workspace is left unchanged.
            if (Workspaces.size() > 0) {
                // Reads the first workspace back from local storage after the commit, so the
                // stored ID is the locally saved one.
                Workspace WorkspaceAfterSync = new Workspace().Get(Context, Workspaces.get(0).ID);
                Functions.setLastWorkspace(Context, WorkspaceAfterSync.ID);
            }


            // Reached only after every read above has succeeded, so a failed parse leaves the
            // previous sync markers in place.
            Functions.setLastSynchronized(Context, new Date());
            Functions.setLastSyncID(Context, JSONResult.getInt("MaxID"));
            Functions.setLastInvitationHash(Context, "");



            return true;
        } catch (JSONException e) {
            return false;
        }
    }


    /**
     * Full download, used after run has cleared every local table. Each getInt, getBoolean or
     * getString below throws JSONException on a missing key, which ends the method with false.
     */
    public static boolean Insert(Context Context) {
        HashMap<String, String> Params = new HashMap<String, String>();
        Params.put("invitationHash", Functions.getLastInvitationHash(Context));
        String BodyString = new RequestTask(Context, Functions.getAPIUrl_DownloadFullSynchronization(), Params, null).ExecuteSync();
        try {
            JSONObject JSONResult = new JSONObject(BodyString);
            ArrayList<Workspace> Workspaces = JSON.fromJson(Workspace.class, (JSONArray) JSONResult.get("Workspaces"));
            new Workspace().Commit(Context, Workspaces);

            Functions.setPremiumUser(Context, JSONResult.getInt("UserType") == 1); //1; Otherwise, user is free user
            Functions.setRedeemUser(Context, JSONResult.getBoolean("UserRedeem"));
            Functions.setProfilePicture(Context, JSONResult.getString("UserProfilePicture"));

            UserProfile p = new UserProfile();
            p.UserID = JSONResult.getInt("UserID");
            p.Picture = JSONResult.getString("UserProfilePicture");
            p.EMail = JSONResult.getString("UserEMail");
            p.Fullname = JSONResult.getString("UserFullName");
            // The signed-in user is saved as a UserProfile row, separate from the preference
            // values set above.
            p.Commit(Context);


            Functions.setLastSynchronized(Context, new Date());
            Functions.setLastSyncID(Context, JSONResult.getInt("MaxID"));
            Functions.setLastInvitationHash(Context, "");

            // WidgetProvider answers UPDATE_WIDGETS by running onUpdate for all of its widgets.
            Intent intent = new Intent(Context, WidgetProvider.class);
            intent.setAction("UPDATE_WIDGETS");
            Context.sendBroadcast(intent);


            // One Calendar is reused across the loop; setTime overwrites it before each Alarm.Set
            // call.
            Calendar date = Calendar.getInstance();


            for (Task item : new Task().GetIncompleteReminderTasks(Context)) {
                // Rows without a reminder date, or with SelectedReminder 0, get no alarm.
                if (item == null || item.ReminderDate == null || item.SelectedReminder == 0)
                    continue;
                date.setTime(item.ReminderDate);
                Alarm.Set(Context, item, item.SelectedReminder, true, date, item.SelectedRepetition);
            }

            return true;
        } catch (JSONException e) {
            return false;
        }
    }

}
