package com.veldenix.app.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.veldenix.app.R;
import com.veldenix.app.adapters.ProjectListRecylerViewAdapter;
import com.veldenix.app.classes.Project;
import com.veldenix.app.classes.Task;
import com.veldenix.app.classes.User;
import com.veldenix.app.classes.UserProfile;
import com.veldenix.app.classes.Workspace;
import com.veldenix.app.services.KeyboardAttachListener;
import com.veldenix.app.services.SynchronizedIncrementalServiceGet;
import com.veldenix.app.util.Functions;
import com.veldenix.app.util.ThemeHelper;

import java.util.ArrayList;

public class ProjectsActivity extends AppCompatActivity
{
    Context context;
    Activity activity;

    Workspace workspace;
    ProjectListRecylerViewAdapter projectListAdapter;

    // TasksActivity reads these four instead of loading them again.
    public Project selectedProject;
    public ArrayList<Project> projectsArrayList;
    public ArrayList<User> userArrayList;
    public UserProfile me;

    int RedirectTaskID = 0;

    public static ProjectsActivity projectsActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        context = getApplicationContext();

        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        activity = this;

        // GetWorkspace returns null for ID 0, so "nothing chosen yet" and a workspace that no
        // longer exists both go to WorkspaceActivity, which runs the first sync and the choice.
        // The push extras are passed on, since WorkspaceActivity reads the same names.
        workspace = new Workspace().GetWorkspace(context, Functions.getLastWorkspace(context));

        if (workspace == null) {
            Intent myIntent = new Intent(this, WorkspaceActivity.class);
            myIntent.putExtras(getIntent());
            startActivity(myIntent);
            finish();
            return;
        }

        // The theme depends on the workspace and must be set before setContentView.
        setTheme(ThemeHelper.getNoActionBarThemeWithAnimation(Functions.getTheme(context, workspace.ID)));
        setContentView(R.layout.activity_projects);

        projectsActivity = this;

        me = new UserProfile().Get(context);
        userArrayList = new User().Get(context, workspace.ID);

        initToolbar();
        initProjects();
        initAddProject();

        initPushExtras(getIntent());
    }

    /**
     * Started SINGLE_TOP|CLEAR_TOP from a push notification, a running instance gets the extras
     * here instead of in onCreate.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        setIntent(intent);

        initPushExtras(intent);
    }

    @Override
    protected void onDestroy()
    {
        projectsActivity = null;

        super.onDestroy();
    }

    public static ProjectsActivity getInstance() {
        return projectsActivity;
    }

    /**
     * "Update" starts an incremental pull. The redirect follows WorkspaceActivity: TaskID is the
     * online ID and only counts together with WorkspaceID > 0 and RedirectToTask = true.
     */
    public void initPushExtras(Intent intent)
    {
        if (intent.getBooleanExtra("Update", false)) {
            initBackgroundServiceIncrementGet();
        }

        if (intent.getIntExtra("WorkspaceID", 0) > 0) {
            int TaskID = intent.getIntExtra("TaskID", 0);

            if (intent.getBooleanExtra("RedirectToTask", false) && TaskID > 0) {
                Task task = new Task().GetTaskFromOnlineID(context, TaskID);

                // A task that is not stored yet is parked until the next pull brings it in.
                if (task == null) {
                    RedirectTaskID = TaskID;
                }
                else
                {
                    Intent myIntent = new Intent(activity, TaskActivity.class);
                    myIntent.putExtra("TaskID", task.ID);
                    activity.startActivityForResult(myIntent, 1000);
                    activity.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
                }
            }
        }
    }

    public void initBackgroundServiceIncrementGet()
    {
        // The callback fires on the worker thread, so the result is posted to the UI thread.
        new Thread(new SynchronizedIncrementalServiceGet(context, 1050, (result, didChange) -> {
            runOnUiThread(() -> {
                onReceiveIncrementalGetResult(result, didChange);
            });
        })).start();
    }

    /**
     * Runs on the UI thread. When nothing changed it does nothing. Otherwise members and projects
     * are reloaded, any open TasksActivity or TaskActivity is refreshed and a parked redirect is
     * completed once its task is stored.
     */
    public void onReceiveIncrementalGetResult(int result, boolean didChange)
    {
        if (didChange)
        {
            userArrayList = new User().Get(context, workspace.ID);

            initProjects();

            TasksActivity tasksActivity = TasksActivity.getInstance();

            if (tasksActivity != null) tasksActivity.reloadTasks();

            TaskActivity taskActivity = TaskActivity.getInstance();

            if (taskActivity != null) taskActivity.reloadTask();

            if(RedirectTaskID > 0) {
                Task task = new Task().GetTaskFromOnlineID(context, RedirectTaskID);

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

    public void initToolbar()
    {
        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        getSupportActionBar().setTitle(workspace.Headline);
    }

    /**
     * Rebuilds the grid from storage on every call. Project.Get already sorts by critical tasks.
     */
    public void initProjects()
    {
        RecyclerView listView = findViewById(R.id.listViewProjects);
        listView.setLayoutManager(new GridLayoutManager(context, 2));
        projectsArrayList = new Project().Get(context, workspace.ID);

        projectListAdapter =
                new ProjectListRecylerViewAdapter(activity, projectsArrayList, activity, new ProjectListRecylerViewAdapter.ProjectListCallback() {
                    @Override
                    public void onProjectClick(Project project, int position)
                    {
                        // Re-read by ID, which also fills the complete and "my" counts that
                        // TasksActivity shows in its header.
                        selectedProject = new Project().GetProjectFromID(context, project.ID);

                        Intent intent = new Intent(ProjectsActivity.this, TasksActivity.class);
                        intent.putExtra("ProjectID", project.ID);
                        activity.startActivityForResult(intent, 1003);
                        activity.overridePendingTransition(R.anim.push_left_in, R.anim.fade_out);
                    }
                });

        listView.setAdapter(projectListAdapter);
    }

    public void initAddProject()
    {
        FloatingActionButton fab = findViewById(R.id.fab);

        fab.setOnClickListener(view -> projectDialog());
    }

    /**
     * The add counterpart of TasksActivity.projectDialog. A blank name only marks the field red
     * and the dialog stays open. The new project belongs to the current workspace.
     */
    public void projectDialog()
    {
        final Dialog dialog = new Dialog(new ContextThemeWrapper(activity, R.style.DialogLight));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.add_project_dialog);

        TextView add_or_edit_text = dialog.findViewById(R.id.add_or_edit);
        final ScrollView scrollView = dialog.findViewById(R.id.scrollView);
        final EditText projectName = dialog.findViewById(R.id.projectName);
        ImageButton save = dialog.findViewById(R.id.saveProject);

        add_or_edit_text.setText(getString(R.string.add_project));

        projectName.setOnClickListener(v -> {
            // The 200 ms delay lets the keyboard start opening before scrolling the name field
            // into view.
            scrollView.postDelayed(() -> scrollView.smoothScrollTo(0, scrollView.getBottom()), 200L);
        });

        save.setOnClickListener(view -> {
            String headline = projectName.getText().toString().trim();

            if (headline.length() == 0) {
                projectName.setBackgroundResource(R.drawable.border_bottom_red);
                return;
            }

            // Commit assigns the new ID and queues the upload.
            Project project = new Project();
            project.WorkspaceID = workspace.ID;
            project.Headline = headline;
            project.Description = "";
            project.UserID = me.UserID;
            project.Commit(context);

            initProjects();

            dialog.dismiss();
        });

        // Full-screen window attributes are applied right after show().
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.horizontalMargin = 0.0f;
        lp.verticalMargin = 0.0f;
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;

        dialog.show();
        dialog.getWindow().setAttributes(lp);

        new KeyboardAttachListener(activity, new KeyboardAttachListener.KeyBoardAttachCallback() {
            @Override
            public void onShow() {
                scrollView.smoothScrollTo(0, scrollView.getBottom());
            }

            @Override
            public void onHide() {}
        }, dialog.findViewById(R.id.projectDialog));

        if (projectName.requestFocus()) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode)
        {
            // 1003 is TasksActivity, 1000 a task opened from a push. RESULT_OK means something
            // changed, so the grid and its counts are rebuilt.
            case 1000:
            case 1003: {
                if (resultCode == RESULT_OK)
                {
                    initProjects();
                }
            }
            break;
        }
    }
}
