/*
 * Shows one locally stored task, chosen by the "TaskID" intent extra, and lets the user change its
 * headline, description, project, priority, assignee, date, reminder and repetition, add and
 * remove attachments, write and edit comments, mark it done or delete it. Most edits set fields on
 * taskItem or on a Comment, TaskAttachment or TaskAssignedUsers object, call Commit, and then
 * redraw through setData, which rebuilds every dynamic view from taskItem. A connectivity receiver
 * is registered in onCreate and onResume and unregistered in onPause and onStop. When the network
 * comes back, a SynchronizedIncrementalServiceSet runs on a new thread, and its result reloads the
 * task on the UI thread. The reloadPrevious flag records that something changed, so that the home
 * button and back return RESULT_OK to the caller.
 */
package com.veldenix.app.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.veldenix.app.R;
import com.veldenix.app.adapters.CommentsListAdapter;
import com.veldenix.app.adapters.PriorityListAdapter;
import com.veldenix.app.adapters.UserListAdapter;
import com.veldenix.app.classes.Alarm;
import com.veldenix.app.classes.Comment;
import com.veldenix.app.classes.Priority;
import com.veldenix.app.classes.Project;
import com.veldenix.app.classes.Task;
import com.veldenix.app.classes.TaskAssignedUsers;
import com.veldenix.app.classes.TaskAttachment;
import com.veldenix.app.classes.User;
import com.veldenix.app.classes.UserProfile;
import com.veldenix.app.classes.Workspace;
import com.veldenix.app.services.KeyboardAttachListener;
import com.veldenix.app.services.NetworkStateReceiver;
import com.veldenix.app.services.SynchronizedIncrementalServiceSet;
import com.veldenix.app.util.DatePicker;
import com.veldenix.app.util.EditText_Hind;
import com.veldenix.app.util.EditText_Medium;
import com.veldenix.app.util.FileUtils;
import com.veldenix.app.util.Functions;
import com.veldenix.app.util.JSON;
import com.veldenix.app.util.TextView_Hind;
import com.veldenix.app.util.TextView_Medium;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own network listener: NetworkStateReceiver is given this instance and calls
 * networkAvailable and networkUnavailable on it.
 */
public class TaskActivity extends AppCompatActivity implements NetworkStateReceiver.NetworkStateReceiverListener {
    /**
     * Projects of the task's workspace, shown as choices by setProjectDialog. This stays null when
     * the workspace lookup fails.
     */
    ArrayList<Project> projectArrayList;
    /**
     * Kept in a field so that the choice listener inside setProjectDialog can dismiss the dialog
     * it belongs to.
     */
    AlertDialog projectDialog;
    /**
     * Read from the "TaskID" extra. It defaults to 0 when the extra holds no int, and reloadTask
     * reads it again.
     */
    int taskID;
    Context context;
    /**
     * The task on screen. Dialog and menu handlers change its fields and commit them. reloadTask
     * replaces it with a fresh copy from storage.
     */
    Task taskItem;
    /**
     * Set only after setContentView. It stays null when onCreate returned early because the task
     * was missing, and reloadTask relies on that to tell the two cases apart.
     */
    Activity activity;

    String UserProfilePicture;
    int UserID;
    /**
     * Replaced with an md5 of the current date text whenever the task or comment edit dialog
     * opens, and copied onto new attachments. It holds null until one of those dialogs has been
     * opened.
     */
    String hash;
    /**
     * Set in onCreate once the layout exists, and handed out by getInstance. Nothing in this class
     * clears it, so it can still refer to an instance that has finished.
     */
    public static TaskActivity taskActivity;

    boolean sendComment = false;

    /**
     * Request code for the file chooser. It is the only code that onActivityResult handles itself.
     */
    private static final int FILE_SELECT_CODE = 0;
    /**
     * Request code passed with the runtime request for read access to external storage.
     */
    int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 1;

    private ProgressDialog pDialog;
    public static final int progress_bar_type = 0;

    /**
     * Built over taskItem.comments itself, so inserting into that list changes what getView
     * returns for each position.
     */
    CommentsListAdapter commentsListAdapter;
    /**
     * A plain LinearLayout, not a ListView. Comment rows are produced by the adapter's getView and
     * added one by one, because a LinearLayout does not bind an adapter.
     */
    LinearLayout listViewComments;

    /**
     * The project picked in setProjectDialog. editTaskDialog seeds it from the task, and saving
     * writes it to taskItem.ProjectID.
     */
    int selectedProjectID = 0;
    /**
     * Assignee marked in the user dialog; -1 stands for the "no one" entry.
     */
    int selectedUserID = 0;
    int selectedPriority = 0;

    /**
     * Profile of the signed-in user. It supplies the author of new comments and decides which
     * comments can be long-pressed for editing.
     */
    UserProfile me;
    /**
     * Members of the task's workspace. They are used for assignee names, the assignee dialog list
     * and the comment adapter.
     */
    ArrayList<User> workspaceUser;

    Project project;

    /**
     * The check menu item, captured in onPrepareOptionsMenu so that reloadTask can change its icon
     * later.
     */
    MenuItem settingsCheck;

    /**
     * Set true after any change. The home button and back then return RESULT_OK, and without a
     * change the result stays at the default.
     */
    boolean reloadPrevious = false;

    /**
     * Attachment count from the last setData run, compared with Functions.maxFilesPerTask when the
     * attach action is chosen.
     */
    int taskAttachmentSize = 0;

    NetworkStateReceiver networkStateReceiver;
    /**
     * Guards against registering the receiver twice. RegisterNetworkListener sets it, and onPause
     * clears it.
     */
    boolean receiversRegistered = false;

    /**
     * Status picked by the check action: 1 completes the task, 0 reopens it.
     */
    int newStatus;

    /**
     * Loads the task and its workspace data before the layout is set, so that the theme can come
     * from the task's workspace. If the task is not stored locally, a background sync starts and
     * the method returns before setContentView. In that case there is no layout, no menu data and
     * no network receiver, and activity stays null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A boolean resource decides whether the screen is locked to portrait.
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // The application context is used for every storage, preference and library call in this
        // class.
        context = getApplicationContext();
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("TaskID")) {
                taskID = getIntent().getIntExtra("TaskID", 0);

                taskItem = new Task().GetTask(context, taskID);

                // A null task means no local row has this ID. The sync started here ignores its
                // result, so nothing here reloads the screen.
                if (taskItem == null) {
                    initBackgroundServiceIncrement();
                    return;
                }

                // With no workspace, projectArrayList, me and workspaceUser stay null, and only
                // the task itself is shown.
                Workspace workspaceItem = new Workspace().GetWorkspace(context, taskItem.WorkspaceID);
                if (workspaceItem != null) {
                    Task.update(context, taskItem);
                    projectArrayList = new Project().Get(context, workspaceItem.ID);

                    me = new UserProfile().Get(context);

                    workspaceUser = new User().Get(context, workspaceItem.ID);
                }
            }
        }

        // The theme must be applied before setContentView, or the inflated views would not use it.
        setTheme(Functions.getTheme(getApplicationContext(), taskItem.WorkspaceID));
        setContentView(R.layout.activity_task);

        activity = this;

        TaskActivity.taskActivity = this;

        // An empty auth code opens the intro screen in a fresh, cleared task. Nothing returns
        // here, so the rest of the setup still runs on this instance.
        if (Functions.getAuthCode(context).equals("")) {
            Intent intent = new Intent(this, IntroActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }

        ActionBar actionbar = getSupportActionBar();
        actionbar.setDisplayHomeAsUpEnabled(true);
        // A single space leaves the action bar title visibly blank.
        actionbar.setTitle(" ");

        // Fills every view from taskItem through setData.
        initTask();

        // Registering here sets receiversRegistered, so the onResume that follows does not
        // register a second time.
        RegisterNetworkListener();

        // Asks for read access to storage up front, so that picking an attachment later can read
        // the file.
        checkPer();


    }

    /**
     * Unregistering a receiver that is not registered throws IllegalArgumentException. onPause has
     * usually done it already, and the empty catch absorbs that second attempt.
     */
    @Override
    protected void onStop() {

        try {
            if(networkStateReceiver != null)
                unregisterReceiver(networkStateReceiver);
        }catch(Exception e){}
        super.onStop();
    }

    /**
     * The flag is cleared inside the try, after the unregister call, so it stays set if
     * unregistering throws.
     */
    @Override
    protected void onPause() {
        super.onPause();

        try {
            if(networkStateReceiver != null)
                unregisterReceiver(networkStateReceiver);
            receiversRegistered = false;
        }catch(Exception e){}

    }
    /**
     * Called on the UI thread after a sync. It re-reads the task and has three outcomes: it
     * finishes when the task is gone, recreates the activity when the first onCreate built no
     * screen, and otherwise reloads the workspace lists and redraws through setData.
     */
    public void reloadTask() {
        taskItem = new Task().GetTask(context, taskID);

        if(taskItem == null){
            finish();
        }
        else if (activity == null) {
            // onCreate found no task and set no layout; built again, the screen shows it.
            recreate();
        }
        else {
            Task.update(context, taskItem);
            Workspace workspaceItem = new Workspace().GetWorkspace(context, taskItem.WorkspaceID);
            Task.update(context, taskItem);
            if (workspaceItem != null) {
                projectArrayList = new Project().Get(context, workspaceItem.ID);

                me = new UserProfile().Get(context);

                workspaceUser = new User().Get(context, workspaceItem.ID);

                // The menu item is only switched to the done icon here; an open task keeps
                // whatever icon the item already has.
                if (settingsCheck != null) {
                    if (taskItem.Status == 1)
                        settingsCheck.setIcon(R.drawable.ic_checker_reverse_36dp);
                }
            }
            setData();
        }

    }

    /**
     * Gives other classes the instance that last got past the early return in onCreate.
     */
    public static TaskActivity getInstance() {
        return taskActivity;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_task, menu);
        return true;
    }
    /**
     * Runs before the menu is shown and captures the check item. taskItem is null when onCreate
     * returned early, so the icon is only changed for a loaded task.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        settingsCheck = menu.findItem(R.id.menu_check);

        if(taskItem != null)
        if (taskItem.Status == 1)
            settingsCheck.setIcon(R.drawable.ic_checker_reverse_36dp);

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Creates a new receiver on each call, replacing the earlier reference, and listens for
     * connectivity broadcasts. The receiver calls back networkAvailable or networkUnavailable on
     * this activity.
     */
    public void RegisterNetworkListener() {

        networkStateReceiver = new NetworkStateReceiver();
        networkStateReceiver.addListener(this, this.context);
        registerReceiver(networkStateReceiver, new IntentFilter(android.net.ConnectivityManager.CONNECTIVITY_ACTION));

        receiversRegistered = true;

    }


    /**
     * Handles the action bar: home closes the screen, attach opens a file chooser or the upgrade
     * screen, calendar opens the date dialog, check toggles completion, edit opens the task
     * dialog, and remove asks before deleting.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                // Without a change, no result is set, and the caller receives the default
                // RESULT_CANCELED.
                if (reloadPrevious) {

                    Intent returnIntent = new Intent();
                    setResult(RESULT_OK, returnIntent);
                }
                finish();
                // The exit animation is set right after finish so that it applies to this closing
                // transition.
                overridePendingTransition(0, R.anim.push_left_out);
                return true;
            case R.id.menu_attach_file:
                // The permission request is not waited on; the chooser below opens in the same
                // call either way.
                checkPer();

                // Users who are not premium and already have attachments at or above the limit go
                // to the upgrade screen, unless they are redeem users. For example, with a limit
                // of 3 and three attachments shown, a plain user is sent to UpgradeActivity with
                // request code 1004, while a redeem user still gets the chooser.
                if(!Functions.getPremiumUser(context) && taskAttachmentSize >= Functions.maxFilesPerTask)
                {
                    if(!Functions.getRedeemUser(context))
                    {
                            Intent intent = new Intent(activity, UpgradeActivity.class);
                            activity.startActivityForResult(intent, 1004);
                            overridePendingTransition(0, R.anim.push_left_out);
                    }
                    else
                    {
                        // Any MIME type is accepted. CATEGORY_OPENABLE limits results to URIs that
                        // openInputStream can read, which onActivityResult needs for its copy.
                        Intent target = new Intent(Intent.ACTION_GET_CONTENT);
                        target.setType("*/*");
                        target.addCategory(Intent.CATEGORY_OPENABLE);

                        try {
                            startActivityForResult(
                                    Intent.createChooser(target, "Select a File to Upload"),
                                    FILE_SELECT_CODE);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(this, "Please install a File Manager.",
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                else {
                    Intent target = new Intent(Intent.ACTION_GET_CONTENT);
                    target.setType("*/*");
                    target.addCategory(Intent.CATEGORY_OPENABLE);

                    try {
                        startActivityForResult(
                                Intent.createChooser(target, "Select a File to Upload"),
                                FILE_SELECT_CODE);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(this, "Please install a File Manager.",
                                Toast.LENGTH_SHORT).show();
                    }
                }


                return true;
            case R.id.menu_calendar:
                setCalendarDialog();
                return true;
            case R.id.menu_check:

                // Toggle rule: an open task becomes 1 and a done task becomes 0. The sound plays
                // only when completing a task and only if the alarm preference is on.
                newStatus = 1;

                if(taskItem.Status == 1)
                {
                    newStatus = 0;
                    item.setIcon(R.drawable.ic_checker_grey_36dp);

                }
                else {

                    if(Functions.getAlarm(context)) {
                        MediaPlayer mp = MediaPlayer.create(context, R.raw.swipe);
                        mp.start();
                    }

                    item.setIcon(R.drawable.ic_checker_green_36dp);
                }

                // A repeating task is never stored as done. Its date moves to the next occurrence
                // and Status stays 0. newStatus still reads 1 in that case, so the completed toast
                // below is shown anyway.
                if(Alarm.IsRepetition(taskItem))
                {
                    taskItem.Checked = false;
                    taskItem.Date = Alarm.CalculateNextDate(taskItem).getTime();
                    taskItem.Status = 0;
                    taskItem.Columns = "Status";
                    taskItem.Commit(context);
                }
                else {
                    taskItem.Status = newStatus;
                    taskItem.Columns = "Status";
                    taskItem.Commit(context);
                }

                // newStatus is only ever 0 or 1 at this point, so both branches return RESULT_OK
                // and the screen always closes after the check action.
                if(newStatus == 1)
                {
                    Toast.makeText(context, getString(R.string.completed_task), Toast.LENGTH_LONG).show();

                    Intent intent = new Intent();
                    setResult(RESULT_OK, intent);

                    finish();
                }
                else if (newStatus == 0) {
                    Intent intent = new Intent();
                    setResult(RESULT_OK, intent);

                    finish();
                }

                overridePendingTransition(0, R.anim.push_left_out);

                return true;
            case R.id.menu_edit:
                editTaskDialog();
                return true;

            case R.id.menu_remove_task:
                // One listener serves both buttons and tells them apart by the which argument; the
                // negative button does nothing.
                DialogInterface.OnClickListener deleteClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:

                                // After the delete, RESULT_OK goes back to the caller and the
                                // screen closes.
                                taskItem.Delete(context);
                                Intent intent = new Intent();

                                setResult(RESULT_OK, intent);
                                finish();
                                overridePendingTransition(0, R.anim.push_left_out);

                                break;
                            case DialogInterface.BUTTON_NEGATIVE:

                                break;
                        }
                    }
                };

                // The confirmation message includes the task headline through the string
                // resource's format argument.
                new AlertDialog.Builder(this).setMessage(getString(R.string.delete_task, taskItem.Headline)).setPositiveButton(getString(R.string.yes), deleteClickListener)
                        .setNegativeButton(getString(R.string.no), deleteClickListener).show();

                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The runtime request only happens on Android 6 or later, and only if the app targets that
     * level. Below that, the permission comes from the install-time grant. The request is sent
     * whether or not a rationale would be shown.
     */
    private void checkPer() {

        boolean android6 = android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;

        if (android6) {
            if (Functions.targetSdkVersion(context) >= Build.VERSION_CODES.M) {
                int permissionCheck = checkSelfPermission("android.permission.READ_EXTERNAL_STORAGE");
                if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                    shouldShowRequestPermissionRationale("android.permission.READ_EXTERNAL_STORAGE");
                    requestPermissions(new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
                }
            }
        }


    }
    /**
     * Request code for the runtime request for write access to storage.
     */
    int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 2;

    /**
     * Returns false when a request for write access has just been started, and the caller then
     * skips its action. The user has to tap again after granting. It returns true on older
     * platforms or when access is already granted.
     */
    private boolean checkPerWrite() {

        boolean android6 = android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;

        if (android6) {
            if (Functions.targetSdkVersion(context) >= Build.VERSION_CODES.M) {
                int permissionCheck = checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE");
                if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                    shouldShowRequestPermissionRationale("android.permission.WRITE_EXTERNAL_STORAGE");
                    requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);

                    return false;
                }
            }
        }

        return true;

    }

    /**
     * Handles only the file chooser result. It checks the file type and size, copies the content
     * into the cache directory, stores a TaskAttachment, and restarts the activity. Other request
     * codes go straight to super.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case FILE_SELECT_CODE:
                if (resultCode == RESULT_OK) {
                    // Resolve the local path of the selected file
                    final String path = FileUtils.getPath(context, data.getData());
                    // A URI that cannot be resolved to a path ends handling quietly, with no copy
                    // and no restart.
                    if (path == null) {
                        return;
                    }

                    boolean validFileType = false;

                    // The extension keeps its dot, for example "/storage/docs/report.pdf" gives
                    // ".pdf". A path without any dot gives "", which IsValidFileType then judges.
                    final String ext = path.lastIndexOf(".") > -1 ? path.substring(path.lastIndexOf(".")) : "";
                    validFileType = FileUtils.IsValidFileType(ext);

                    if(validFileType == false) {
                        Toast.makeText(context, "No valid file type", Toast.LENGTH_SHORT).show();
                        return;
                    }


                    File file = new File(path);
                    // The size check only applies when the path exists as a plain file. Otherwise
                    // the copy below goes ahead from the URI without a size limit.
                    if(file.exists()) {
                        // Size is in whole KiB, so Functions.maxFileSize is in KiB as well. For
                        // example, a 5,242,880-byte file gives 5120. The message converts the
                        // limit to MB: a limit of 10240 reads "10MB".
                        long size = file.length() / 1024;
                        if (size > Functions.maxFileSize) {
                            Toast.makeText(context, "Your file is larger than " + String.format("%.0f", Functions.maxFileSize / 1024.0) + "MB", Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }

                    final Uri uri = data.getData();

                    try {
                        // The bytes are read through the content resolver from the chosen URI, not
                        // from the resolved path.
                        InputStream in = getContentResolver().openInputStream(uri);

                        String fileName = file.getName();

                        // The copy goes into the app cache under the original file name, so a
                        // second file with the same name overwrites the earlier copy.
                        String strFilePath = getCacheDir() + "/" + fileName;

                        OutputStream os = new FileOutputStream(new File(strFilePath));

                        byte buffer[] = new byte[1024];
                        int length;

                        // Copies in 1 KiB chunks until read returns 0 or -1 at the end of the
                        // stream.
                        while ( (length = in.read(buffer))>0) {
                            os.write(buffer, 0, length);
                        }

                        os.close();
                        in.close();

                        // The original path goes into both File and Thumb, and the cache copy's
                        // path into URL. setData later tests URL for image extensions to pick a
                        // preview for local attachments.
                        TaskAttachment taskAttachment = new TaskAttachment();
                        taskAttachment.TaskID = taskID;
                        taskAttachment.Hash = hash;
                        taskAttachment.File = path;
                        taskAttachment.Thumb = path;
                        taskAttachment.URL = strFilePath;
                        taskAttachment.Commit(context);



                    } catch (FileNotFoundException e) {
                        // A failed copy is only logged, and the restart below still runs.
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // The activity restarts itself to show the new attachment list. This also
                    // happens when the copy failed and nothing was committed. The new screen hands
                    // its result to the one that opened this one, so it starts before this finishes.
                    startActivity(getIntent().addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT));
                    finish();
                }
                break;
        }
        // Every result code also reaches the superclass handler, including the file chooser
        // result.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Offers four fixed priorities in a light dialog. A tap stores the chosen one, recomputes the
     * sort, redraws and marks the screen as changed.
     */
    public void setPriorityDialog()
    {
        final Dialog d = new Dialog(new ContextThemeWrapper(activity, R.style.DialogLight));
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);


        d.setContentView(R.layout.add_user_task_dialog);



        final ArrayList<Priority> priorityArrayList = new ArrayList<>();
        // IDs run from 2 for critical down to -1 for low, in list order. The adapter receives the
        // current priority so that it can mark that row.
        priorityArrayList.add(new Priority(2, getString(R.string.priority_critical), ContextCompat.getColor(context, R.color.critical), R.drawable.border_radius_critical));
        priorityArrayList.add(new Priority(1, getString(R.string.priority_high), ContextCompat.getColor(context, R.color.high), R.drawable.border_radius_high));
        priorityArrayList.add(new Priority(0, getString(R.string.priority_normal), ContextCompat.getColor(context, R.color.normal), R.drawable.border_radius_normal));
        priorityArrayList.add(new Priority(-1, getString(R.string.priority_low), ContextCompat.getColor(context, R.color.low), R.drawable.border_radius_low));

        ListView lv = d.findViewById(R.id.list);

        lv.setAdapter(new PriorityListAdapter(context, priorityArrayList, activity, lv, taskItem.Priority));


        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long rowId) {
                // The row position indexes the list above: tapping the third row, for example,
                // gives ID 0, the normal priority.
                Priority priorityItem = priorityArrayList.get(position);

                taskItem.PriorityName = priorityItem.Name;
                taskItem.Priority = priorityItem.ID;
                taskItem.Columns = "Priority";
                // Sort is recomputed from GetMinSort for the task's project on every priority
                // change.
                taskItem.Sort = new Task().GetMinSort(context, taskItem.ProjectID, 0);
                taskItem.Commit(context);

                // Redraws the priority label and the rest of the screen from the updated task.
                initTask();



                d.dismiss();
                reloadPrevious = true;
            }
        });

        d.show();
    }

    /**
     * Lets the user assign the task to one workspace member or to no one. Any earlier assignment
     * is removed first, so a pick replaces it rather than adding to it.
     */
    public void setUserDialog()
    {

        final Dialog taskDialog = new Dialog(new ContextThemeWrapper(activity, R.style.DialogLight));
        taskDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);


        taskDialog.setContentView(R.layout.add_user_task_dialog);


        // Starts at -1, the "no one" entry. Only the first assigned user counts, and only while
        // that user is still a workspace member.
        selectedUserID = -1;

        if(workspaceUser != null) {
            for (int i = 0; i < workspaceUser.size(); i++) {


                if (taskItem.Users != null && taskItem.Users.size() > 0) {
                    if (taskItem.Users.get(0).UserID == workspaceUser.get(i).UserID) {
                        selectedUserID = taskItem.Users.get(0).UserID;
                    }
                }


            }
        }

        // The "no one" entry with ID -1 goes first, so dialog positions are one ahead of
        // workspaceUser. Position 0 means no one, and position 1 means workspaceUser.get(0).
        User no = new User();
        no.UserID = -1;
        no.Name = getString(R.string.no_one);
        // A copy is made so that the sentinel entry never ends up in workspaceUser.
        final ArrayList<User> usr = new ArrayList<>(workspaceUser);
        usr.add(0, no);


        ListView lv = taskDialog.findViewById(R.id.list);


        UserListAdapter userListAdapter = new UserListAdapter(context, usr, activity, lv, selectedUserID, false, null, null);

        lv.setAdapter(userListAdapter);


        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long rowId) {
                User userItem = usr.get(position);

                reloadPrevious = true;

                // Existing assignment rows are deleted before the new one is written.
                new TaskAssignedUsers().DeleteFromTask(context, taskItem.ID);

                // Only a real user ID above 0 creates an assignment row, recorded as made by the
                // current user. The sentinel resets AssignedUserID to 0 and clears the picture.
                if(userItem.UserID >0) {


                    TaskAssignedUsers taskAssignedUsers = new TaskAssignedUsers();
                    taskAssignedUsers.TaskID = taskItem.ID;
                    taskAssignedUsers.UserID = userItem.UserID;
                    taskAssignedUsers.ByUserID = me.UserID;
                    taskAssignedUsers.OnlineID = 0;
                    taskAssignedUsers.Commit(context);

                    taskItem.AssignedUserID = userItem.UserID;
                    taskItem.AssignedProfilePicture = userItem.ProfilePicture;
                    taskItem.Columns = "AssignedUserID";
                    taskItem.Commit(context);

                }
                else{

                    taskItem.AssignedUserID = 0;
                    taskItem.AssignedProfilePicture ="";
                    taskItem.Columns = "AssignedUserID";
                    taskItem.Commit(context);

                }

                // The in-memory Users list now holds just the picked entry, which is the sentinel
                // when no one was chosen.
                taskItem.Users = new ArrayList<>();
                taskItem.Users.add(userItem);
                taskDialog.dismiss();
                initTask();
            }
        });

        taskDialog.show();

    }

    /**
     * Builds the priority label with a style for each priority value. A value outside 2 to -1
     * keeps the low style it started with.
     */
    public TextView_Hind setPriority(Task taskItem)
    {
        ContextThemeWrapper ctw = new ContextThemeWrapper( activity, R.style.priority_low);

        if(taskItem.Priority == 2) {
            ctw = new ContextThemeWrapper( activity, R.style.priority_critical);
        }
        else if(taskItem.Priority == 1) {
            ctw = new ContextThemeWrapper( activity, R.style.priority_high);
        }
        else if(taskItem.Priority == 0) {
            ctw = new ContextThemeWrapper( activity, R.style.priority_normal);
        }
        else if(taskItem.Priority == -1) {
            ctw = new ContextThemeWrapper( activity, R.style.priority_low);
        }
        TextView_Hind textView = new TextView_Hind(ctw);
        // getDimension returns pixels, and dividing by density turns them back into dp, which
        // setTextSize then takes as sp. For example, 14dp at density 3 gives 42 / 3 = 14. The int
        // cast drops any fraction.
        textView.setTextSize((int) (this.getResources().getDimension(R.dimen.task_row_font_size) / getResources().getDisplayMetrics().density));
        textView.setText(taskItem.PriorityName);

        return  textView;
    }

    /**
     * Shows the name of the assigned user, read from storage rather than from taskItem.Users. If
     * the assigned user is not in workspaceUser, the text stays empty. With no assignment, it
     * shows the "assign" prompt.
     */
    public TextView_Hind setUser(Task taskItem)
    {
        ContextThemeWrapper ctw = new ContextThemeWrapper( activity, R.style.user);

        TextView_Hind textView = new TextView_Hind(ctw);

        TaskAssignedUsers taskAssignedUsers = new TaskAssignedUsers().GetUserFromTask(context, taskItem.ID);

        if(taskAssignedUsers != null) {

                for(int i = 0; i < workspaceUser.size(); i++)
                {
                    if(taskAssignedUsers.UserID == workspaceUser.get(i).UserID)
                        textView.setText(workspaceUser.get(i).Name);
                }
            textView.setSingleLine(true);
            textView.setEllipsize(TextUtils.TruncateAt.END);
        }
        else
            textView.setText(getString(R.string.assign));
        textView.setTextSize((int) (this.getResources().getDimension(R.dimen.task_row_font_size) / getResources().getDisplayMetrics().density));


        return  textView;
    }

    /**
     * get the accent color of the current theme
     *
     * @return color code
     */

        private int fetchPrimaryColor()

        {
            // With resolveRefs set to true, theme references are followed, so data holds the final
            // color value when the attribute resolves to a color.
            TypedValue typedValue = new TypedValue();

            activity.getTheme().resolveAttribute(R.attr.colorAccent, typedValue, true);
            return typedValue.data;
        }

        /**
         * Index i is the label for SelectedReminder == i. setData shows labels 1 to 4 directly.
         * For 5 it shows the formatted ReminderDate when one is set and falls back to this label
         * when it is not.
         */
        public ArrayList<String> reminderItems()
        {
            ArrayList<String> items = new ArrayList<>();

            items.add(0, getString(R.string.no_reminder));
            items.add(1, getString(R.string.ten_minutes_before));
            items.add(2, getString(R.string.thirty_minutes_before));
            items.add(3, getString(R.string.one_hour_before));
            items.add(4, getString(R.string.one_day_before));
            items.add(5, getString(R.string.custom));

            return items;
        }

        /**
         * The labels are at indexes 0 to 5. Index 5 comes from a string resource, while 0 to 4 are
         * fixed text in the code.
         */
        public ArrayList<String> repetitionItems()
        {
            ArrayList<String> items = new ArrayList<>();

            items.add(0, "Keine Wiederholung");
            items.add(1, "T\u00e4glich");
            items.add(2, "W\u00f6chentlich");
            items.add(3, "Monatlich");
            items.add(4, "J\u00e4hrlich");
            items.add(5, getString(R.string.custom));

            return items;
        }

        /**
         * Opens the shared DatePicker with the task's current date and reminder. Its callback
         * either stores the new date, reminder and repetition and schedules the alarm, or clears
         * all of them and cancels the alarm. Both paths redraw.
         */
        public void setCalendarDialog()
        {
            DatePicker datePicker = new DatePicker(context, activity, getSupportFragmentManager(), taskItem.Date, taskItem.ReminderDate, taskItem, new DatePicker.DatePickerCallback() {
                @Override
                public void onSave(Calendar calendarReminder, Calendar calendarDate, boolean hasTime, int selectedReminder, int selectedRepetition, String recurringAlarm) {

                    if (taskItem != null) {
                        taskItem.Date = calendarDate.getTime();
                        taskItem.SelectedReminder = selectedReminder;
                        taskItem.ReminderDate = calendarReminder.getTime();
                        taskItem.RecurringAlarm = recurringAlarm;
                        taskItem.SelectedRepetition = selectedRepetition;
                        taskItem.CommitNoProtocol(context);

                        taskItem.Commit(context);

                    }
                    // The alarm is scheduled after the task has been stored, using the reminder
                    // index and repetition chosen in the picker.
                    Alarm.Set(context, taskItem, selectedReminder, hasTime, calendarReminder, selectedRepetition);
                    reloadPrevious = true;
                    setData();
                }

                @Override
                public void onDelete() {
                    if (taskItem != null) {
                        // Removing the date also resets the reminder and repetition to 0 and
                        // empties RecurringAlarm, so setData then hides both rows.
                        taskItem.Date = null;
                        taskItem.SelectedReminder = 0;
                        taskItem.SelectedRepetition = 0;
                        taskItem.ReminderDate = null;
                        taskItem.RecurringAlarm = "";
                        taskItem.Commit(context);
                        Alarm.Cancel(context, taskItem);
                    }

                    reloadPrevious = true;
                    setData();
                }
            });
            datePicker.show();
        }

        /**
         * Rebuilds every dynamic part of the screen from taskItem. It can run again after each
         * change because it empties each container and replaces each click listener before adding
         * views.
         */
        public void setData() {
            final TextView_Medium headline = (TextView_Medium) findViewById(R.id.headline);
            final TextView_Hind description = (TextView_Hind) findViewById(R.id.description);

            final LinearLayout priority = findViewById(R.id.priority);
            priority.removeAllViews();

            LinearLayout priorityLinearLayout = findViewById(R.id.linearLayoutPriority);

            priorityLinearLayout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    setPriorityDialog();
                }
            });
            // Priority and assignee containers hold one generated label each, replaced on every
            // call.
            priority.addView(setPriority(taskItem));

            final LinearLayout user = findViewById(R.id.user);
            user.removeAllViews();

            LinearLayout userLinearLayout = findViewById(R.id.linearLayoutUser);

            userLinearLayout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    setUserDialog();
                }
            });
            user.addView(setUser(taskItem));


            final ArrayList<String> reminderItems = reminderItems();

            LinearLayout linearLayoutDate = findViewById(R.id.linearLayoutDate);
            LinearLayout linearLayoutRepetition = findViewById(R.id.linearLayoutRepetition);
            TextView_Medium date = (TextView_Medium) findViewById(R.id.date);
            TextView_Hind reminder = (TextView_Hind) findViewById(R.id.reminder);
            TextView_Hind repetition = (TextView_Hind) findViewById(R.id.repetition);

            // Pattern: short weekday, day, full month name, year, then 24-hour time. It uses the
            // default locale and is followed by the oClock string.
            SimpleDateFormat sdf = new SimpleDateFormat("EE, dd. MMMM yyyy HH:mm");

            if (taskItem.Date != null) {
                date.setText(sdf.format(taskItem.Date) + " " + getString(R.string.oClock));

                linearLayoutDate.setVisibility(View.VISIBLE);

                // A custom reminder (index 5) with a stored time shows that time. Any other
                // positive index shows its label, and 0 shows nothing new.
                if (taskItem.ReminderDate != null && taskItem.SelectedReminder == 5) {

                    reminder.setText(sdf.format(taskItem.ReminderDate) + " " + getString(R.string.oClock));
                } else if (taskItem.SelectedReminder > 0) {
                    reminder.setText(reminderItems.get(taskItem.SelectedReminder));
                }

            } else {
                linearLayoutDate.setVisibility(View.GONE);
            }


            JSONObject jsonObject = null;

            // The repetition row is hidden by default and shown only when RecurringAlarm parses
            // into an Alarm. Unparsable JSON is logged and leaves the row hidden.
            linearLayoutRepetition.setVisibility(View.GONE);

            if (taskItem.RecurringAlarm != null && taskItem.RecurringAlarm != "") {


                try {
                    jsonObject = new JSONObject(taskItem.RecurringAlarm);

                    Alarm alarm = JSON.fromJson(Alarm.class, jsonObject);

                    if (alarm != null) {


                        repetition.setText(DatePicker.GenerateRepetitionString(context, alarm, taskItem.SelectedRepetition));

                        linearLayoutRepetition.setVisibility(View.VISIBLE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }


            linearLayoutDate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setCalendarDialog();
                }
            });


            headline.setText(taskItem.Headline);
            description.setText(taskItem.Description);
            // Web URLs in the description become tappable links.
            Linkify.addLinks(description, Linkify.WEB_URLS);

            LinearLayout attachments = findViewById(R.id.attachments);
            final LinearLayout attachmentsList = findViewById(R.id.attachmentsList);
            attachmentsList.removeAllViews();

            taskAttachmentSize = taskItem.attachments.size();

            // The attachments section is only ever made visible here, never hidden.
            if (taskItem.attachments.size() > 0)
                attachments.setVisibility(View.VISIBLE);

            for (int i = 0; i < taskItem.attachments.size(); i++) {
                final TaskAttachment taskAttachment = taskItem.attachments.get(i);

                // Each attachment sits in a FrameLayout, so the trash icon added last can lie over
                // its top right corner.
                final FrameLayout frame = new FrameLayout(context);

                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                );
                frame.setPadding(0, 0, 50, 0);

                frame.setLayoutParams(layoutParams);

                final ImageView trash = new ImageView(context);
                // The trash icon stays hidden until a long press on the attachment toggles it.
                trash.setVisibility(View.GONE);
                trash.setAdjustViewBounds(true);
                trash.setBackgroundColor(ContextCompat.getColor(context, R.color.black));
                trash.setImageResource(R.drawable.ic_delete_white_36dp);
                trash.setLayoutParams(new FrameLayout.LayoutParams(80, 80, Gravity.RIGHT));

                trash.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Removes the view and the stored row. taskItem.attachments and
                        // taskAttachmentSize keep the old count until the next reload.
                        attachmentsList.removeView(frame);
                        taskAttachment.Delete(context);
                    }
                });

                ImageView attachment = new ImageView(context);
                attachment.setAdjustViewBounds(true);

                // The captured index lets the attachment viewer open at this item. Position and
                // task ID travel inside a bundle under "extra".
                final int position = i;
                attachment.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        Bundle b = new Bundle();
                        b.putInt("StartPosition", position);
                        b.putInt("TaskID", taskItem.ID);
                        Intent intent = new Intent(TaskActivity.this, AttachmentActivity.class);
                        intent.putExtra("extra", b);
                        startActivity(intent);
                    }
                });

                boolean isFile = false;

                // A remote attachment (URL starting with "http") is tested through URL_Thumb, and
                // a local one through URL, its cache copy. The test is a substring match on the
                // lowercased text, so "photo.JPG" counts as ".jpg". Picasso scales the image to
                // 1024 px wide, and the height of 0 keeps the aspect ratio.
                if (taskAttachment.URL.startsWith("http")) {
                    if (taskAttachment.URL_Thumb.toLowerCase().indexOf(".jpg") > -1 || taskAttachment.URL_Thumb.toLowerCase().indexOf(".png") > -1 || taskAttachment.URL_Thumb.toLowerCase().indexOf(".jpeg") > -1 || taskAttachment.URL_Thumb.toLowerCase().indexOf(".gif") > -1) {
                        Picasso.with(context).load(taskAttachment.URL_Thumb).resize(1024, 0).into(attachment);
                    } else {
                        isFile = true;
                    }
                } else {
                    File imgFile = new File(taskAttachment.File);
                    if (taskAttachment.URL.toLowerCase().contains(".jpg")
                            || taskAttachment.URL.toLowerCase().indexOf(".png") > -1
                            || taskAttachment.URL.toLowerCase().indexOf(".jpeg") > -1
                            || taskAttachment.URL.toLowerCase().indexOf(".gif") > -1) {
                        Picasso.with(context).load(taskAttachment.URL).resize(1024, 0).into(attachment);
                    } else {
                        isFile = true;
                    }
                }

                // Anything that is not an image gets a file-type icon with its name below.
                if (isFile) {
                    final TextView tv = new TextView(context);
                    String ext;
                    // A null File marks a remote attachment, whose name and extension come from
                    // Name; a Name without a dot gives an empty extension. A local attachment
                    // takes both from its file name.
                    if (taskAttachment.File == null) {
                        ext = taskAttachment.Name.lastIndexOf(".") > -1 ? taskAttachment.Name.substring(taskAttachment.Name.lastIndexOf(".")) : "";
                        tv.setText(taskAttachment.Name);
                    } else {
                        File file = new File(taskAttachment.File);

                        ext = file.getName().substring(file.getName().lastIndexOf("."));
                        tv.setText(file.getName());
                    }

                    tv.setGravity(Gravity.CENTER_HORIZONTAL);
                    tv.setTextSize(12);
                    tv.setEllipsize(TextUtils.TruncateAt.END);
                    tv.setLines(2);

                    tv.setTextColor(Color.parseColor("#5a5a5a"));

                    // A long press on the name toggles the trash icon, just as a long press on an
                    // image does.
                    tv.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {

                            if (trash.getVisibility() == View.VISIBLE)
                                trash.setVisibility(View.GONE);
                            else
                                trash.setVisibility(View.VISIBLE);
                            return false;
                        }
                    });

                    LinearLayout linearLayout = new LinearLayout(context);
                    // Tapping the icon downloads a remote attachment into the public Downloads
                    // folder and opens a local one in another app. Both need write access first.
                    linearLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (checkPerWrite()) {

                                if (taskAttachment.File == null) {
                                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(taskAttachment.URL));
                                    request.setTitle(taskAttachment.Name);
                                    request.allowScanningByMediaScanner();
                                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                                    // Only the last path segment of Name is kept, so "docs/a.pdf"
                                    // is saved as "a.pdf".
                                    String fileName = new File(taskAttachment.Name).getName();
                                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
                                    DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                                    manager.enqueue(request);
                                } else {


                                    File file = new File(taskAttachment.File);

                                    String ext = file.getName().substring(file.getName().lastIndexOf("."));

                                    Intent intent = new Intent();
                                    intent.setAction(android.content.Intent.ACTION_VIEW);

                                    String mime = FileUtils.getRightMimeFromExtension(ext);

                                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {

                                        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                                        // For example, a package named "com.veldenix.app" gives the
                                        // authority "com.veldenix.app.provider".
                                        Uri contentUri = FileProvider.getUriForFile(
                                                context,
                                                context
                                                        .getApplicationContext()
                                                        .getPackageName() + ".provider", file);

                                        intent.setDataAndType(contentUri, mime);
                                    } else {

                                        Uri uri = Uri.fromFile(file);

                                        intent.setDataAndType(uri, mime);
                                    }

                                    try {
                                        // Request code 10 has no case in onActivityResult, so its
                                        // result only reaches the superclass.
                                        startActivityForResult(intent, 10);
                                    } catch (ActivityNotFoundException e) {
                                        Toast.makeText(context, "No app found to open this file.", Toast.LENGTH_SHORT).show();
                                    }

                                }
                            }
                        }
                    });

                    // Fixed pixel sizes: the icon row is 140 px high with a 130 px icon, inside a
                    // column 100dp wide.
                    LinearLayout.LayoutParams layoutParamsLayout = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            140
                    );

                    layoutParamsLayout.setMargins(0, 0, 0, Functions.dpToPx(10, context));

                    linearLayout.setLayoutParams(layoutParamsLayout);

                    linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);

                    // A fresh ImageView replaces the earlier one, so the viewer click listener set
                    // above never reaches file attachments; their taps go to the download-or-open
                    // handler instead.
                    attachment = new ImageView(context);
                    attachment.setImageResource(FileUtils.GetFileImage(ext));

                    LinearLayout.LayoutParams layoutParamsImage = new LinearLayout.LayoutParams(
                            130,
                            130
                    );
                    layoutParams.gravity = Gravity.CENTER_HORIZONTAL;

                    attachment.setLayoutParams(layoutParamsImage);

                    linearLayout.addView(attachment);

                    LinearLayout ll = new LinearLayout(context);

                    LinearLayout.LayoutParams layoutParamsLinear = new LinearLayout.LayoutParams(
                            Functions.dpToPx(100, context),
                            ViewGroup.LayoutParams.MATCH_PARENT
                    );

                    ll.setLayoutParams(layoutParamsLinear);
                    ll.setOrientation(LinearLayout.VERTICAL);
                    ll.setGravity(Gravity.CENTER_VERTICAL);

                    ll.addView(linearLayout);
                    ll.addView(tv);

                    frame.addView(ll);
                } else {

                    // Returning true consumes the long press, so releasing the finger does not
                    // also open the viewer.
                    attachment.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            if (trash.getVisibility() == View.VISIBLE)
                                trash.setVisibility(View.GONE);
                            else
                                trash.setVisibility(View.VISIBLE);
                            return true;
                        }
                    });

                    frame.addView(attachment);
                }
                // Added last so that it is drawn on top of the attachment.
                frame.addView(trash);
                attachmentsList.addView(frame);
            }

            // Comments are shown in list order, and new ones are inserted at index 0, so the
            // newest appears first.
            commentsListAdapter = new CommentsListAdapter(this, taskItem.comments, this, workspaceUser);
            listViewComments = findViewById(R.id.comments);
            listViewComments.removeAllViews();

            int count = commentsListAdapter.getCount();

            if (count > 0)
                listViewComments.setVisibility(View.VISIBLE);

            for (int i = 0; i < count; i++) {
                View view = commentsListAdapter.getView(i, null, null);
                final Comment rowComment = taskItem.comments.get(i);
                // Only the current user's own comments open the edit dialog on a long press.
                view.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // The row's index moves when a new comment is sent, so it is looked up now.
                        if (me.UserID == rowComment.UserID)
                            editCommentDialog(rowComment, taskItem.comments.indexOf(rowComment));
                        return false;
                    }
                });
                listViewComments.addView(view);
            }

            final ScrollView scrollView = findViewById(R.id.scrollView);
            // When the soft keyboard appears, the page scrolls to the end of the comment list.
            final KeyboardAttachListener keyboardListener = new KeyboardAttachListener(activity, new KeyboardAttachListener.KeyBoardAttachCallback() {
                        @Override
                        public void onShow() {
                            scrollView.smoothScrollTo(0, listViewComments.getBottom());
                        }

                        @Override
                        public void onHide() {

                        }
                    }, findViewById(R.id.activity_task)
            );

            // Sends the trimmed text as a new comment. Empty text is ignored.
            ImageView send = findViewById(R.id.send);
            send.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    EditText comment = findViewById(R.id.edit_text_comment);
                    final String str = comment.getText().toString().trim();
                    if (str.length() > 0) {

                        // The comment is stored before it is shown, with the current user as
                        // author and the current time as its creation time.
                        final Comment newComment = new Comment();
                        newComment.Comment = str;
                        newComment.TaskID = taskItem.ID;
                        newComment.UserID = me.UserID;
                        newComment.authorUserID = me.UserID;
                        newComment.Picture = me.Picture;
                        newComment.Name = me.Fullname;
                        newComment.Created = new Date();
                        newComment.Commit(context);



                        Functions.hideSoftKeyboard(activity);
                        listViewComments.setVisibility(View.VISIBLE);
                        listViewComments.setFocusable(false);

                        // Inserting at 0 makes the adapter's position 0 the new comment, so
                        // getView(0) builds its row without rebuilding the others.
                        taskItem.comments.add(0, newComment);

                        final View item = commentsListAdapter.getView(0, null, null);
                        // The row stays invisible until the fade's end callback shows it.
                        item.setVisibility(View.INVISIBLE);
                        // No ownership check is needed here, because the current user wrote this
                        // comment.
                        item.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                editCommentDialog(newComment, taskItem.comments.indexOf(newComment));
                                return false;
                            }
                        });
                        listViewComments.addView(item, 0);
                        comment.clearFocus();
                        commentsListAdapter.notifyDataSetChanged();
                        comment.setText("");

                        final ScrollView sv = findViewById(R.id.scrollView);
                        // Posting defers the scroll until after the layout pass that includes the
                        // new row.
                        sv.post(new Runnable() {
                            @Override
                            public void run() {
                                sv.smoothScrollTo(0, listViewComments.getTop());

                                // The row slides in from 100 px to the left while fading from 0 to
                                // 1, both over 500 ms.
                                TranslateAnimation translateAnimation = new TranslateAnimation(-100, 0, 0, 0);
                                translateAnimation.setDuration(500);
                                AlphaAnimation animation = new AlphaAnimation(0, 1);
                                animation.setDuration(500);

                                animation.setAnimationListener(new Animation.AnimationListener() {
                                    @Override
                                    public void onAnimationStart(Animation animation) {

                                    }

                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        item.setVisibility(View.VISIBLE);
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {

                                    }
                                });

                                AnimationSet animationSet = new AnimationSet(true);
                                animationSet.addAnimation(animation);
                                animationSet.addAnimation(translateAnimation);

                                item.setAnimation(animationSet);
                            }
                        });

                    }
                }
            });
        }

        /**
         * Re-registers the receiver that onPause removed. On the first start, onCreate has already
         * registered it, so nothing happens.
         */
        @Override
        public void onResume() {
        super.onResume();

        // receiversRegistered is set in RegisterNetworkListener and cleared in onPause.
        if (!receiversRegistered) {
            RegisterNetworkListener();
        }
    }

        /**
         * Sets RESULT_OK only when something changed, then closes with the slide-out animation.
         */
        @Override
        public void onBackPressed() {
        if (reloadPrevious) {

            Intent returnIntent = new Intent();
            setResult(RESULT_OK, returnIntent);
        }
        finish();
        overridePendingTransition(0, R.anim.push_left_out);
        super.onBackPressed();
    }

        /**
         * Only delegates to setData, which performs the whole redraw.
         */
        public void initTask() {
        setData();
    }

        /**
         * Lists project headlines and checks the row whose ID equals selectedProjectID. When
         * nothing matches, for example when the ID is 0, the first row is checked. A pick updates
         * the field and the label but not the task; the edit dialog's save writes it.
         */
        public void setProjectDialog(final TextView_Hind project) {
        final List<String> projects = new ArrayList<>();

        int position = 0;
        if (projectArrayList != null) {
            for (int i = 0; i < projectArrayList.size(); i++) {
                projects.add(projectArrayList.get(i).Headline);

                if (projectArrayList.get(i).ID == selectedProjectID)
                    position = i;
            }
        }
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(context, R.layout.single_choice, projects);
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setSingleChoiceItems(adapter, position, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                selectedProjectID = projectArrayList.get(which).ID;
                project.setText(projectArrayList.get(which).Headline);
                projectDialog.dismiss();
            }
        });


        projectDialog = builder.create();

        projectDialog.show();
    }
        /**
         * Opens a full-screen dialog, based on the add-task layout, for headline, description and
         * project. Save rejects an empty headline by turning its hint red, and otherwise commits
         * the three fields and redraws.
         */
        public void editTaskDialog() {

        hash = Functions.md5(new Date().toString());

        final Dialog d = new Dialog(new ContextThemeWrapper(activity, R.style.DialogLight));
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);


        d.setContentView(R.layout.add_task_dialog);


        // The layout is shared with task creation: the add row is shown and the footer row hidden.
        RelativeLayout addTask = d.findViewById(R.id.addToList);
        addTask.setVisibility(View.VISIBLE);

        final EditText_Medium headline = (EditText_Medium) d.findViewById(R.id.edit_text);
        headline.setText(taskItem.Headline);

        final EditText_Hind description = (EditText_Hind) d.findViewById(R.id.description);
        description.setText(taskItem.Description);

        final TextView_Hind project = (TextView_Hind) d.findViewById(R.id.project);

        // A pick from an earlier, cancelled dialog does not carry over.
        selectedProjectID = taskItem.ProjectID;
        if (taskItem.ProjectID > 0) {
            if(projectArrayList != null) {
                for (int i = 0; i < projectArrayList.size(); i++) {
                    if (taskItem.ProjectID == projectArrayList.get(i).ID) {
                        project.setText(projectArrayList.get(i).Headline);
                        selectedProjectID = projectArrayList.get(i).ID;
                    }
                }
            }
        }

        project.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setProjectDialog(project);
            }
        });

        final LinearLayout scrollView = d.findViewById(R.id.scrollView);
        ViewTreeObserver observer = scrollView.getViewTreeObserver();
        // Sets a bottom margin once, after the first layout, then removes itself so it never runs
        // again.
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                layout.setMargins(0, 0, 0, Functions.dpToPx(20, context));

                scrollView.setLayoutParams(layout);

                scrollView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });

        RelativeLayout footer = d.findViewById(R.id.footerRow);
        footer.setVisibility(View.GONE);


        final ImageButton save = d.findViewById(R.id.save);

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final String str = headline.getText().toString().trim();

                if (str.length() <= 0) {
                    headline.setHintTextColor(ContextCompat.getColor(context, R.color.red));
                } else {
                    if (str.length() > 0) {

                        // Commit runs on the UI thread, between showing and dismissing the
                        // progress dialog.
                        ProgressDialog loading = ProgressDialog.show(activity, "", getString(R.string.please_wait), true);


                        taskItem.Headline = str;
                        taskItem.Description = description.getText().toString().trim();
                        taskItem.ProjectID = selectedProjectID;

                        // Columns names the fields this save changes.
                        taskItem.Columns = "Headline,Description,ProjectID";
                        taskItem.Commit(context);

                        loading.dismiss();
                        d.dismiss();

                        reloadPrevious = true;

                        setData();


                    }
                }
            }
        });


        // Attributes are copied from the dialog window and widened to fill the screen. They are
        // applied after show, to the window that now exists.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(d.getWindow().getAttributes());
        lp.horizontalMargin = 0f;
        lp.verticalMargin = 0f;
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;


        d.show();
        d.getWindow().setAttributes(lp);
        // Once the headline gets focus, the keyboard is forced to stay visible for this dialog.
        headline.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });
    }

        /**
         * Position is the comment's index in taskItem.comments when the dialog opened. Delete and
         * save both rebuild every comment row, so new long-press listeners look indexes up again.
         */
        public void editCommentDialog(final Comment comment, final int Position) {

        hash = Functions.md5(new Date().toString());

        final Dialog d = new Dialog(new ContextThemeWrapper(activity, R.style.DialogLight));
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);

        d.setContentView(R.layout.add_comment_dialog);


        final EditText_Hind description = (EditText_Hind) d.findViewById(R.id.description);
        description.setText(comment.Comment);

        final ImageButton delete = d.findViewById(R.id.remove);

        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogInterface.OnClickListener deleteClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                d.dismiss();
                                comment.Delete(context);

                                Toast.makeText(activity, getString(R.string.deleted_comment), Toast.LENGTH_SHORT).show();

                                // Removing by index shifts later comments down. For example,
                                // deleting index 1 of three moves the old index 2 to 1.
                                taskItem.comments.remove(Position);
                                commentsListAdapter = new CommentsListAdapter(context, taskItem.comments, activity, workspaceUser);

                                listViewComments = findViewById(R.id.comments);
                                listViewComments.removeAllViews();

                                int count = commentsListAdapter.getCount();

                                // The list is only ever made visible here, so it stays visible
                                // when its last comment is deleted.
                                if (count > 0)
                                    listViewComments.setVisibility(View.VISIBLE);

                                for (int i = 0; i < count; i++) {
                                    View view = commentsListAdapter.getView(i, null, null);
                                    final Comment rowComment = taskItem.comments.get(i);
                                    view.setOnLongClickListener(new View.OnLongClickListener() {
                                        @Override
                                        public boolean onLongClick(View v) {
                                            if (me.UserID == rowComment.UserID)
                                                editCommentDialog(rowComment, taskItem.comments.indexOf(rowComment));
                                            return false;
                                        }
                                    });
                                    listViewComments.addView(view);
                                }
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:

                                break;
                        }
                    }
                };

                new AlertDialog.Builder(activity).setMessage(getString(R.string.delete_comment)).setPositiveButton(getString(R.string.yes), deleteClickListener)
                        .setNegativeButton(getString(R.string.no), deleteClickListener).show();
            }
        });

        final ImageButton save = d.findViewById(R.id.save);

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final String str = description.getText().toString().trim();

                if (str.length() <= 0) {
                    description.setHintTextColor(ContextCompat.getColor(context, R.color.red));
                } else {
                    if (str.length() > 0) {

                        comment.Comment = str;
                        comment.Commit(context);



                        Functions.hideSoftKeyboard(activity);
                        d.dismiss();
                        // The edited object is put back at its own index, which keeps the comment
                        // order unchanged.
                        taskItem.comments.remove(Position);
                        taskItem.comments.add(Position, comment);
                        commentsListAdapter = new CommentsListAdapter(context, taskItem.comments, activity, workspaceUser);

                        listViewComments = findViewById(R.id.comments);
                        listViewComments.removeAllViews();

                        int count = commentsListAdapter.getCount();

                        if (count > 0)
                            listViewComments.setVisibility(View.VISIBLE);

                        for (int i = 0; i < count; i++) {
                            View view = commentsListAdapter.getView(i, null, null);
                            final Comment rowComment = taskItem.comments.get(i);
                            view.setOnLongClickListener(new View.OnLongClickListener() {
                                @Override
                                public boolean onLongClick(View v) {
                                    if (me.UserID == rowComment.UserID)
                                        editCommentDialog(rowComment, taskItem.comments.indexOf(rowComment));
                                    return false;
                                }
                            });
                            listViewComments.addView(view);
                        }
                    }
                }
            }
        });


        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(d.getWindow().getAttributes());
        lp.horizontalMargin = 0f;
        lp.verticalMargin = 0f;
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;


        d.show();
        d.getWindow().setAttributes(lp);
        description.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });
    }


    /**
     * Runs a sync on a new thread with a callback that ignores the outcome, so this path never
     * reloads the screen.
     */
    public void initBackgroundServiceIncrement() {
        Thread thread = new Thread(
                new SynchronizedIncrementalServiceSet
                        (
                                context,
                                (isSuccessful) -> {
                                }
                        )
        );
        thread.start();
    }

    /**
     * The sync calls this from its own thread. reloadTask touches views, so it runs on the UI
     * thread, and only when refreshView is true.
     */
    public void onReceiveIncrementalResult(boolean refreshView){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(refreshView){
                    reloadTask();
                }
            }
        });
    }

    /**
     * Each connectivity-available broadcast starts a separate sync thread. Its result comes back
     * through onReceiveIncrementalResult.
     */
    @Override
    public void networkAvailable() {
        Thread thread = new Thread
                (
                        new SynchronizedIncrementalServiceSet
                                (
                                        context,
                                        this::onReceiveIncrementalResult
                                )
                );
        thread.start();
    }

    /**
     * Losing the network changes nothing on this screen.
     */
    @Override
    public void networkUnavailable() {

    }
}
