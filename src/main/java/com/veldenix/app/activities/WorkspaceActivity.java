/*
 * Entry screen after login that lists the user's workspaces, keeps the local database in step with
 * the server, and lets the user add a workspace. onCreate sends users without an auth code to the
 * intro screen. Otherwise it adds any missing table columns, reads launch extras, wires the
 * drawer, button and toolbar, and starts three background threads: a full sync, an incremental
 * push and an incremental pull. Each thread's callback is marshalled back with runOnUiThread, and
 * those callbacks rebuild the list through initWorkspaces. The fields workspace,
 * workspaceArrayList, me and RedirectTaskID are shared between these callbacks, the add dialog and
 * the button handler. A static reference to the instance lets other screens reach it.
 */
package com.veldenix.app.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.messaging.FirebaseMessaging;
import com.veldenix.app.FCM.FirebaseInstanceIDService;
import com.veldenix.app.R;
import com.veldenix.app.adapters.WorkspaceListRecyclerViewAdapter;
import com.veldenix.app.classes.Notifications;
import com.veldenix.app.classes.User;
import com.veldenix.app.classes.UserProfile;
import com.veldenix.app.classes.Workspace;
import com.veldenix.app.services.KeyboardAttachListener;
import com.veldenix.app.services.NetworkStateReceiver;
import com.veldenix.app.services.SynchronizedIncrementalServiceGet;
import com.veldenix.app.services.SynchronizedIncrementalServiceSet;
import com.veldenix.app.services.SynchronizedService;
import com.veldenix.app.services.WidgetProvider;
import com.veldenix.app.util.DBHandler;
import com.veldenix.app.util.Functions;
import com.veldenix.app.util.InAppHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class WorkspaceActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener, NetworkStateReceiver.NetworkStateReceiverListener 
{
    DrawerLayout mDrawerLayout;

    /**
     * Application context, used for preferences, database and broadcasts; windows such as dialogs
     * are built on the activity instead.
     */
    Context context;
    Activity activity;

    ArrayList<Workspace> workspaceArrayList;

    /**
     * Current workspace. It is set from the launch extras, from the first stored workspace after a
     * full sync, or from the last saved dialog. The add button reads its OnlineID for the premium
     * check.
     */
    Workspace workspace;
    WorkspaceListRecyclerViewAdapter workspaceListAdapter;
    ProgressDialog loadingDialog;

    NetworkStateReceiver networkStateReceiver;
    UserProfile me;
    /**
     * True while networkStateReceiver is registered, so onResume registers it again only after
     * onPause or onStop removed it.
     */
    boolean receiversRegistered = false;

    InAppHelper mHelper;

    boolean RedirectToTask = false;

    /**
     * Online ID of a task named in a notification that was not yet in the local store. It stays
     * set until an incremental pull brings the task in and opens it.
     */
    int RedirectTaskID = 0;

    /**
     * Set in onCreate only after the auth check passes, so it stays null until an authenticated
     * instance exists and then points at the most recently created one.
     */
    public static WorkspaceActivity workspaceActivity;

    String ITEM_SKU = "veldenix_premium";

    /**
     * Display prices filled asynchronously by initInAppHelper; they remain empty strings for
     * premium users or until the store answers.
     */
    public static String aboSoloPrice = "";
    public static String aboTeam2Price = "";
    public static String aboTeam5Price = "";
    public static String aboTeam15Price = "";

    /**
     * Palette handed out in turn by initWorkspaces. Its counter wraps when it reaches length-1, so
     * with these 45 entries only positions 0 to 43 are ever assigned.
     */
    String[] arrColors = new String[] {"#8AC5FF", "#FFB200", "#36E278", "#E84E4E", "#36E2BF", "#C58AFF", "#00DCFF", "#B5E236", "#C57EE8", "#E2C536", "#8AC5FF", "#FFB200", "#36E278", "#E84E4E", "#36E2BF", "#C58AFF", "#00DCFF", "#B5E236", "#C57EE8", "#E2C536",  "#8AC5FF", "#FFB200", "#36E278", "#E84E4E", "#36E2BF", "#C58AFF", "#00DCFF", "#B5E236", "#C57EE8", "#E2C536",  "#8AC5FF", "#FFB200", "#36E278", "#E84E4E", "#36E2BF", "#C58AFF", "#00DCFF", "#B5E236", "#C57EE8", "#E2C536", "#8AC5FF", "#FFB200", "#36E278", "#E84E4E", "#36E2BF"};

    int Theme;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Without an auth code the intro screen is started with a cleared task and onCreate
        // returns before any layout, field or service is set up.
        context = getApplicationContext();

        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        if (Functions.getAuthCode(context).equals("")) {
            Intent myIntent = new Intent(this, IntroActivity.class);
            myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            this.startActivity(myIntent);
            return;
        }

        activity = this;

        me = new UserProfile().Get(context);

        setContentView(R.layout.activity_workspace);

        workspaceActivity = this;

        // Each call adds the column only if it is absent, so repeating this on every launch is
        // harmless. They run before any stored data is read in this method.
        addColumnInTable("tblTasks", "Sort", "INTEGER DEFAULT 0");
        addColumnInTable("tblTasks", "SelectedReminder", "INTEGER DEFAULT 0");
        addColumnInTable("tblTasks", "SelectedRepetition", "INTEGER DEFAULT 0");
        addColumnInTable("tblTasks", "ReminderDate", "DATETIME DEFAULT NULL");
        addColumnInTable("tblTasks", "Date", "DATETIME DEFAULT NULL");
        addColumnInTable("tblTasks", "RecurringAlarm", "TEXT");
        addColumnInTable("tblTasks", "Hash", "TEXT");
        addColumnInTable("tblProjects", "Hash", "TEXT");
        addColumnInTable("tblProjects", "Completed", "INTEGER DEFAULT 0");
        addColumnInTable("tblWorkspaces", "Hash", "TEXT");

        // TaskID from the extras is a server-side task ID; initRedirectToTask maps it to a local
        // task.
        Bundle b = getIntent().getExtras();

        int TaskID = 0;

        if (b != null)
        {
            if(b.containsKey("TaskID")) {
                TaskID = b.getInt("TaskID", 0);
            }

            if (b.containsKey("WorkspaceID"))
            {
                int WorkspaceID = b.getInt("WorkspaceID", 0);
                if (WorkspaceID > 0) {
                    try {
                        workspace = new Workspace().Get(context, WorkspaceID);
                    } catch (Exception e) {}
                }
            }
        }

        // These need setContentView to have run, since they look up views in the activity layout.
        initInAppHelper();
        initDrawerLayout();
        initAddProject();
        initToolbar();

        RegisterNetworkListener();

        // Starting the pull thread before initRedirectToTask is safe: its callback is posted to
        // the main thread and cannot run until onCreate returns, by which time RedirectTaskID is
        // already set.
        initBackgroundService(false, 0);
        initBackgroundServiceIncrement();
        initBackgroundServiceIncrementGet();

        initRedirectToTask(TaskID);

        // Requests the messaging token on every creation; a failed request is ignored and no retry
        // is made here.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(@NonNull Task<String> task) {
                if (task.isSuccessful())
                {
                    // send it to server
                    FirebaseInstanceIDService.sendToServer(context, task.getResult());
                }
            }
        });
    }

    /**
     * Reads one row to learn the table's column set from the cursor. getColumnIndex returns -1 for
     * a column the table lacks, and only then is ALTER TABLE issued with the given type clause.
     * Any failure, such as a missing table, is swallowed, so the table is simply left as it was.
     */
    private void addColumnInTable(String tblTitle, String ColumnTitle, String Type)
    {
        try {
            DBHandler.initializeInstance(context);
            DBHandler dbHandler = DBHandler.getInstance();
            SQLiteDatabase database = dbHandler.openDatabase();

            Cursor data = database.rawQuery("SELECT * FROM " + tblTitle + " LIMIT 1", null);

            int columnIndex = data.getColumnIndex(ColumnTitle);

            if (columnIndex == -1) {
                database.execSQL("ALTER TABLE " + tblTitle + " ADD COLUMN " + ColumnTitle + " " + Type + ";");
            }

            if (data != null) {
                data.close();
            }

            DBHandler.getInstance().closeDatabase();
        } catch(Exception e) { }
    }

    /**
     * Price queries are made only when the local premium flag is off. Each reported SKU stores its
     * price in the matching static field, and unknown SKUs are ignored.
     */
    public void initInAppHelper()
    {
        mHelper = new InAppHelper(this);

        if(!Functions.getPremiumUserLocal(context)) {
            // Formats the price by dropping ",00" and then all whitespace, e.g. "12,00 USD"
            // becomes "12 USD" and then "12USD"; a price like "12,50 USD" keeps its decimals as
            // "12,50USD".
            mHelper.checkInApp((SKU, Price) -> {
                if(SKU.equals(mHelper.ITEM_SKU_SOLO))
                    aboSoloPrice = Price.replace(",00", "").replaceAll("\\s+","");
                else if(SKU.equals(mHelper.ITEM_SKU_TEAM2))
                    aboTeam2Price = Price.replace(",00", "").replaceAll("\\s+","");
                else if(SKU.equals(mHelper.ITEM_SKU_TEAM5))
                    aboTeam5Price = Price.replace(",00", "").replaceAll("\\s+","");
                else if(SKU.equals(mHelper.ITEM_SKU_TEAM15))
                    aboTeam15Price = Price.replace(",00", "").replaceAll("\\s+","");
            });
        }
    }

    /**
     * Listens for connectivity broadcasts so that networkAvailable can start an incremental push.
     */
    public void RegisterNetworkListener()
    {
        networkStateReceiver = new NetworkStateReceiver();
        networkStateReceiver.addListener(this);
        this.registerReceiver(networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        receiversRegistered = true;
    }

    /**
     * didChange forces a full sync even when the synchronized flag is already set. Without it, an
     * already synchronized install skips the server and only builds the list from the local store.
     */
    public void initBackgroundService(boolean didChange, int WorkspaceID)
    {
        if (Functions.getSynchronized(context) && !didChange) {
            initWorkspaces();
            return;
        }

        try {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
                loadingDialog = null;
            }

            // Shows an indeterminate progress dialog that cannot be cancelled; any earlier one is
            // dismissed first so two never stack. A failure to show it does not stop the sync.
            loadingDialog = ProgressDialog.show(activity,
                    "",
                    getString(R.string.sync_text), true,
                    false);
        } catch (Exception e) { }

        // The full sync runs on its own thread, passing the last invitation hash. Its boolean
        // result is posted back to the main thread.
        new Thread(new SynchronizedService(context, result -> runOnUiThread(() -> onReceiveResult_SynchronizedService(result)), Functions.getLastInvitationHash(context))).start();
    }

    /**
     * Skipped while an onboarding screen is already alive, so repeated list rebuilds with no
     * workspaces do not stack onboarding screens. Its result arrives in onActivityResult under
     * 1009.
     */
    public void initOnBoarding()
    {
        if(OnboardingActivity.getInstance() == null) {
            Intent myIntent = new Intent(this, OnboardingActivity.class);
            activity.startActivityForResult(myIntent, 1009);
        }
    }

    /**
     * Handles the full sync result on the UI thread. On failure the user of a screen still open can
     * retry or log out. On success the first stored workspace becomes current and the list is built.
     */
    public void onReceiveResult_SynchronizedService(boolean result)
    {
        // The progress dialog is dismissed only while the screen is still active.
        try {
            if(!activity.isFinishing()) {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
            }
        } catch (Exception e) { }

        if (!result)
        {
            // A screen that was left or closed has no window for the dialog.
            if (activity.isFinishing() || activity.isDestroyed()) return;
            new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.DialogLight))
                    .setTitle(getString(R.string.error))
                    .setMessage(getString(R.string.error_synchronization))
                    .setPositiveButton(getString(R.string.try_again), (dialog, which) -> initBackgroundService(false, 0))
                    .setNegativeButton(getString(R.string.logout), (dialog, which) -> {
                        // Logging out clears the stored auth code, last workspace and project,
                        // sync state, saved-task count and invitation hash, so the next launch
                        // starts from an empty session.
                        Functions.setAuthCode(context, "");
                        Functions.setLastWorkspaceHeadline(context, "");
                        Functions.setLastWorkspace(getApplicationContext(), 0);
                        Functions.setLastProjectHeadline(getApplicationContext(), "");
                        Functions.setLastProject(getApplicationContext(), 0);
                        Functions.setSynchronized(context, false);
                        Functions.setLastSynchronized(context, null);
                        Functions.setShowApprater(context, true);
                        Functions.setSavedTasks(context, 0);
                        Functions.setLastInvitationHash(context, "");

                        // Tells the widget provider to redraw, so widgets stop showing the
                        // logged-out account.
                        Intent intent = new Intent(context, WidgetProvider.class);
                        intent.setAction("UPDATE_WIDGETS");
                        context.sendBroadcast(intent);

                        Intent myIntent = new Intent(WorkspaceActivity.this, LoginActivity.class);
                        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                        WorkspaceActivity.this.startActivity(myIntent);
                    })
                    .show();
        }
        else
        {
            // Marking the install synchronized makes later initBackgroundService(false, …) calls
            // skip the server.
            Functions.setSynchronized(context, true);

            ArrayList<Workspace> workspaces = new Workspace().Get(context);

            if (workspaces != null && workspaces.size() > 0) {
                // The first workspace in storage order, not the alphabetical first shown in the
                // list, becomes current and is saved as the last workspace.
                workspace = new Workspace().Get(context).get(0);
                Functions.setLastWorkspace(context, workspace.ID);
            }

            me = new UserProfile().Get(context);

            initWorkspaces();
        }
    }

    public void initBackgroundServiceIncrementGet()
    {
        // Incremental pull on its own thread; both its result and its change flag are handed to
        // the main thread.
        new Thread(new SynchronizedIncrementalServiceGet(context, 1050, (result, didChange) -> {
            runOnUiThread(() -> {
                onReceiveIncrementalGetResult(result, didChange);
            });
        })).start();
    }

    /**
     * Does nothing unless the pull reported a change. The result value itself is not examined
     * here.
     */
    public void onReceiveIncrementalGetResult(int result, boolean didChange)
    {
        if (didChange)
        {
            // Re-reads the current workspace by its local ID so that edits pulled from the server
            // replace the stale copy.
            if (workspace != null && workspace.ID > 0) workspace = new Workspace().GetWorkspace(context, workspace.ID);

            initWorkspaces();

            // Other open screens are refreshed through their static instances; each is skipped
            // when that screen is not alive.
            TasksActivity tasksActivity = TasksActivity.getInstance();

            if (tasksActivity != null) tasksActivity.reloadTasks();

            TaskActivity taskActivity = TaskActivity.getInstance();

            if (taskActivity != null) taskActivity.reloadTask();

            // Completes a notification redirect deferred by initRedirectToTask. If the task is
            // still not stored locally, the ID is kept for the next change.
            if(RedirectTaskID > 0) {
                com.veldenix.app.classes.Task task = new com.veldenix.app.classes.Task().GetTaskFromOnlineID(context, RedirectTaskID);

                if(task != null) {
                    Intent myIntent = new Intent(activity, TaskActivity.class);
                    myIntent.putExtra("TaskID", task.ID);
                    activity.startActivityForResult(myIntent, 1000);
                    activity.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
                    RedirectTaskID = 0;
                }
            }
        }
    }

    /**
     * A redirect happens only when the launch intent carries a positive WorkspaceID,
     * RedirectToTask is true and the task ID is positive.
     */
    public void initRedirectToTask(int TaskID)
    {
        if(getIntent().getIntExtra("WorkspaceID", 0) > 0) {
            RedirectToTask = getIntent().getBooleanExtra("RedirectToTask", false);

            if (RedirectToTask && TaskID > 0) {
                com.veldenix.app.classes.Task task = new com.veldenix.app.classes.Task().GetTaskFromOnlineID(context, TaskID);

                // The task is not stored locally yet, so its online ID is parked for
                // onReceiveIncrementalGetResult to open after the next pull.
                if (task == null) {
                    RedirectTaskID = TaskID;
                }
                else
                {
                    // TaskActivity receives the local ID, not the online ID that came in the
                    // intent.
                    Intent myIntent = new Intent(activity, TaskActivity.class);
                    myIntent.putExtra("TaskID", task.ID);
                    activity.startActivityForResult(myIntent, 1000);
                    activity.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
                }
            }
        }
    }

    @Override
    protected void onStop()
    {
        // onPause has usually unregistered the receiver already. Android then throws on the second
        // unregister, and the catch absorbs it.
        try {
            if (networkStateReceiver != null) {
                this.unregisterReceiver(networkStateReceiver);
                receiversRegistered = false;
            }
        } catch (Exception e) {}

        super.onStop();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Unregistering here pairs with the re-registration in onResume, so broadcasts are only
        // handled while the screen is in the foreground.
        try {
            if (networkStateReceiver != null) {
                this.unregisterReceiver(networkStateReceiver);
                receiversRegistered = false;
            }
        } catch (Exception e) {}
    }

    public void initToolbar()
    {
        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(false);
        ab.setHomeButtonEnabled(true);
        // The home button shows this icon, and onOptionsItemSelected turns a tap on it into a
        // drawer toggle.
        ab.setHomeAsUpIndicator(R.drawable.ic_sort_white_36dp);
    }

    public void initDrawerLayout()
    {
        mDrawerLayout = findViewById(R.id.drawer_layout);
    }

    /**
     * Rebuilds the list from the local store on every call, with a new adapter each time. Colours
     * and member counts are assigned in storage order, before sorting, so a workspace's colour
     * follows its storage position, not its place on screen.
     */
    public void initWorkspaces()
    {
        RecyclerView listView = findViewById(R.id.listViewWorkspaces);
        listView.setLayoutManager(new LinearLayoutManager(context));
        listView.setNestedScrollingEnabled(false);
        workspaceArrayList = new Workspace().Get(context);

        int ColorPos = 0;

        for (int i=0;i< workspaceArrayList.size();i++) {
            workspaceArrayList.get(i).Color = arrColors[ColorPos];
            // The member count is the number of stored users linked to the workspace's local ID.
            workspaceArrayList.get(i).Members = new User().Get(context, workspaceArrayList.get(i).ID).size();

            ColorPos = ColorPos + 1;
            // Wraps one entry before the end of the palette. For example, the 45th workspace
            // (index 44) gets position 0 again.
            if (ColorPos >= arrColors.length-1) {
                ColorPos = 0;
            }
        }

        // String.compareTo is case-sensitive, so capitalised names sort before lowercase ones,
        // e.g. "Zeta" comes before "alpha".
        Collections.sort(workspaceArrayList, new Comparator<Workspace>() {
            @Override
            public int compare(Workspace obj1, Workspace obj2) {
                // ## Ascending order
                return obj1.Headline.compareTo(obj2.Headline);
            }
        });

        workspaceListAdapter =
                new WorkspaceListRecyclerViewAdapter(context, workspaceArrayList, this, new WorkspaceListRecyclerViewAdapter.WorkspaceListCallback() {
                    @Override
                    public void onWorkspaceClick(Workspace workspace, final int position)
                    {
                        // The intent carries no extras, so the chosen workspace is recorded only
                        // through the stored last-workspace setting.
                        Functions.setLastWorkspace(context, workspace.ID);

                        Intent intent = new Intent(WorkspaceActivity.this, ProjectsActivity.class);
                        startActivity(intent);
                        activity.overridePendingTransition(R.anim.push_left_in, R.anim.fade_out);
                    }

                    @Override
                    public void onWorkspaceLongClick(final Workspace workspace, final int pos)
                    {
                    }
                });

        listView.setAdapter(workspaceListAdapter);

        // With no workspaces at all, onboarding is started instead of showing an empty list.
        if (workspaceArrayList.size() == 0) {
            initOnBoarding();
        }
    }

    /**
     * ID 0 creates a workspace and a positive ID renames the existing one. Headline prefills the
     * name field, and firstWorkspace swaps the title for an intro text and plays a closing
     * animation after saving.
     */
    public void workspaceDialog(int ID, String Headline, boolean enableKeyboard, boolean firstWorkspace)
    {
        // With no workspaces, onboarding is used instead of this dialog.
        if(workspaceArrayList.size() == 0) {
            Intent myIntent = new Intent(this, OnboardingActivity.class);
            activity.startActivityForResult(myIntent, 1009);
        }
        else
        {
            final Dialog dialog = new Dialog(new ContextThemeWrapper(this, R.style.DialogLight));

            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            dialog.setContentView(R.layout.add_workspace_dialog);

            RelativeLayout start = dialog.findViewById(R.id.start);

            TextView add_or_edit = dialog.findViewById(R.id.add_or_edit);

            TextView firstWorkspaceText = dialog.findViewById(R.id.firstWorkspaceText);

            ScrollView scrollView = dialog.findViewById(R.id.scrollView);

            EditText workspaceName = dialog.findViewById(R.id.workspaceName);

            RelativeLayout startIcon = dialog.findViewById(R.id.startIcon);
            TextView startText = dialog.findViewById(R.id.startText);

            ImageButton saveWorkspace = dialog.findViewById(R.id.saveWorkspace);

            workspaceName.setText(Headline);

            if (firstWorkspace)
            {
                firstWorkspaceText.setVisibility(View.VISIBLE);

                add_or_edit.setVisibility(View.GONE);
            }
            else
            {
                add_or_edit.setText((ID > 0 ? getString(R.string.edit) : getString(R.string.add_workspace)));
            }

            saveWorkspace.setOnClickListener(view -> {

                boolean Error = false;


                // A name that is blank after trimming marks the field red and leaves the dialog
                // open, with nothing saved.
                String name = workspaceName.getText().toString().trim();

                if (name.length() == 0) {
                    Error = true;
                    workspaceName.setBackgroundResource(R.drawable.border_bottom_red);
                }

                if (!Error) {
                    if (getCurrentFocus() != null) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }

                    // The profile is reloaded if it is missing. If it is still missing, a toast
                    // asks for a new login and nothing is saved.
                    if (me == null) me = new UserProfile().Get(context);

                    if (me == null) {
                        Toast.makeText(context, "An error occurred - Please try to login again.", Toast.LENGTH_LONG).show();
                        return;
                    }

                    int OnlineID = 0;

                    // When editing, the stored OnlineID is carried over so the renamed workspace
                    // keeps its server link. A new workspace starts at 0.
                    if (ID > 0) {
                        OnlineID = new Workspace().GetWorkspace(context, ID).OnlineID;
                    }

                    Workspace workspace = new Workspace();
                    workspace.ID = ID;
                    workspace.Headline = name;
                    workspace.Author = true;
                    workspace.OnlineID = OnlineID;
                    workspace.UserID = me.UserID;
                    workspace.Commit(context);

                    // A new workspace gets the current user as its own, authoring member, linked
                    // through workspace.ID as it stands after Commit.
                    if (ID == 0) {

                        UserProfile me = new UserProfile().Get(context);

                        User user = new User();
                        user.Author = true;
                        user.Name = me.Fullname;
                        user.UserID = me.UserID;
                        user.WorkspaceID = workspace.ID;
                        user.ProfilePicture = me.Picture;
                        user.Own = true;
                        user.Commit(context);

                    }

                    // The in-memory list is appended to or renamed in place, not re-sorted or
                    // re-coloured. Full ordering returns on the next initWorkspaces.
                    if (ID == 0) {
                        workspaceArrayList.add(workspaceArrayList.size(), workspace);
                    } else {
                        for (int i = 0; i < workspaceArrayList.size(); i++) {
                            if (workspaceArrayList.get(i).ID == ID) {
                                workspaceArrayList.get(i).Headline = name;
                            }
                        }
                    }

                    workspaceListAdapter.notifyDataSetChanged();

                    this.workspace = workspace;

                    // Deletes any notification row for this workspace and stores a fresh one with
                    // status -1, so each workspace ends up with one such row here.
                    new Notifications().Delete(context, workspace.ID);
                    Notifications notifications = new Notifications();
                    notifications.ID = 0;
                    notifications.Workspace = this.workspace.Headline;
                    notifications.OnlineID = 0;
                    notifications.WorkspaceID = workspace.ID;
                    notifications.NotificationStatus = -1;
                    notifications.Commit(context);
                    Functions.setLastWorkspace(context, workspace.ID);

                    // For a first workspace the form is hidden and the start panel shown. The icon
                    // slides down from 20 px above while fading in, from 500 to 800 ms. The text
                    // does the same from 700 to 1000 ms. The dialog closes 1500 ms after the text
                    // finishes, about 2.5 s after the tap.
                    if(firstWorkspace) {
                        scrollView.setVisibility(View.GONE);
                        start.setVisibility(View.VISIBLE);

                        AnimationSet as = new AnimationSet(true);
                        as.setStartOffset(500);

                        TranslateAnimation anim = new TranslateAnimation(
                                0, 0,
                                -20, 0);
                        anim.setDuration(300);
                        as.addAnimation(anim);

                        AlphaAnimation anim2 = new AlphaAnimation(0.0f, 1.0f);
                        anim2.setDuration(300);

                        as.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                startIcon.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });

                        as.addAnimation(anim2);
                        startIcon.setAnimation(as);

                        AnimationSet as2 = new AnimationSet(true);
                        as2.setStartOffset(700);

                        TranslateAnimation anim_2 = new TranslateAnimation(
                                0, 0,
                                -20, 0);
                        anim_2.setDuration(300);
                        as2.addAnimation(anim_2);

                        AlphaAnimation anim2_2 = new AlphaAnimation(0.0f, 1.0f);
                        anim2_2.setDuration(300);

                        as2.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                startText.setVisibility(View.VISIBLE);

                                // Handler() binds to the looper of the current thread, here the
                                // main thread that ran the animation callback.
                                new android.os.Handler().postDelayed(
                                        () -> dialog.dismiss(),
                                        1500);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });

                        as2.addAnimation(anim2_2);
                        startText.setAnimation(as2);
                    }
                    else
                    {
                        dialog.dismiss();
                    }
                }
            });
            // Nothing is shown once the activity is finishing, since its window can no longer host
            // a dialog.
            if (!activity.isFinishing()) {
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                lp.copyFrom(dialog.getWindow().getAttributes());

                lp.horizontalMargin = 0;
                lp.verticalMargin = 0;
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                lp.height = WindowManager.LayoutParams.MATCH_PARENT;

                dialog.show();

                // The full-screen size is applied after show(), so it takes effect on the
                // now-attached window.
                dialog.getWindow().setAttributes(lp);

                // When the soft keyboard appears, the form scrolls to its bottom so its lower part
                // stays in view.
                KeyboardAttachListener keyboardAttachListener = new KeyboardAttachListener(activity, new KeyboardAttachListener.KeyBoardAttachCallback() {
                    @Override
                    public void onShow() {
                        scrollView.smoothScrollTo(0,scrollView.getBottom());
                    }

                    @Override
                    public void onHide() {}
                }, dialog.findViewById(R.id.workspaceDialog));

                // The soft keyboard is forced open only when the name field actually took focus.
                if (workspaceName.requestFocus()) {
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        }
    }

    /**
     * The floating button adds a workspace by opening workspaceDialog with ID 0.
     */
    public void initAddProject()
    {
        FloatingActionButton fab = findViewById(R.id.fab);

        fab.setOnClickListener(view -> {
            // Premium status is checked against the current workspace's OnlineID, or 0 when there
            // is none. Non-premium users without a redeem flag whose list already holds
            // maxWorkspaces entries are sent to the upgrade screen instead; a size equal to the
            // limit counts as full.
            if (!Functions.getPremiumUser(context, workspace != null ? workspace.OnlineID : 0)) {

                if (workspaceArrayList.size() >= Functions.maxWorkspaces && !Functions.getRedeemUser(context)) {
                    Intent myIntent = new Intent(activity, UpgradeActivity.class);
                    activity.startActivityForResult(myIntent, 1004);
                    activity.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
                    return;
                }
            }

            workspaceDialog(0, "", true, false);
        });
    }

    /**
     * Incremental push on its own thread; its result is not used. It also runs each time the
     * network comes back.
     */
    public void initBackgroundServiceIncrement()
    {
        new Thread(new SynchronizedIncrementalServiceSet(context, result -> {
        })).start();
    }

    @Override
    public void onRefresh()
    {

    }

    /**
     * Back first closes an open drawer. The default back action runs only when no drawer was open.
     */
    @Override
    public void onBackPressed()
    {
        if (toggleDrawerLayout(true)) {
            super.onBackPressed();
        }
    }

    // Returns false when an open drawer was closed, true otherwise
    public boolean toggleDrawerLayout(boolean onlyClose)
    {
        // DrawerLayout throws when no drawer sits at the left gravity. The catch then repeats the
        // same close-or-open logic on the right side.
        try {
            if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
                mDrawerLayout.closeDrawer(Gravity.LEFT);
                return false;
            }
            if (!onlyClose) {
                mDrawerLayout.openDrawer(Gravity.LEFT);
            }
        } catch (Exception e) {
            if (mDrawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                mDrawerLayout.closeDrawer(Gravity.RIGHT);
                return false;
            }
            if (!onlyClose) {
                mDrawerLayout.openDrawer(Gravity.RIGHT);
            }
        }
        // Also returned after opening a drawer, so only a close yields false.
        return true;
    }

    /**
     * Registers the receiver again after onPause or onStop removed it.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        if (!receiversRegistered) {
            RegisterNetworkListener();
        }
    }

    /**
     * Only 1009 (onboarding) and 1006 are handled here; results from other request codes, such as
     * the task and upgrade screens, are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode)
        {
            case 1009: {
                // A completed onboarding rebuilds the list and then opens the projects screen
                // directly.
                if (resultCode == RESULT_OK)
                {
                    initWorkspaces();
                    Intent intent = new Intent(this, ProjectsActivity.class);
                    startActivity(intent);
                    activity.overridePendingTransition(R.anim.push_left_in, R.anim.fade_out);
                }
            }
            break;

            // Recreates the screen for this request whatever its result code.
            case 1006: {
                activity.recreate();
            }
            break;
        }
    }

    /**
     * Lets other screens reach the live list screen; callers must handle null before an
     * authenticated onCreate has run.
     */
    public static WorkspaceActivity getInstance() {
        return workspaceActivity;
    }

    /**
     * Connectivity coming back starts an incremental push.
     */
    @Override
    public void networkAvailable()
    {
        initBackgroundServiceIncrement();
    }

    @Override
    public void networkUnavailable()
    {

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_workspace, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The home button toggles the drawer open or closed. Every item, handled or not, reports true,
     * so no selection falls through to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item)
    {
        switch(item.getItemId()) {
            case android.R.id.home: {
                toggleDrawerLayout(false);
                return true;
            }
        }
        return true;
    }
}
