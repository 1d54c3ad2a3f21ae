/*
 * Shows and edits the tasks of one project in three views: open tasks, tasks assigned to the
 * current user, and completed tasks. onCreate takes the project, the workspace's projects and
 * users, and the profile either from the live ProjectsActivity instance or from storage using the
 * ProjectID extra. It then posts the toolbar, header, add-task and list setup so they run after
 * the content view exists. initList binds a RecyclerView adapter to one of the project's cached
 * task lists, chosen by viewType. Task changes are written through the model classes, then the
 * list or its counters are refreshed with reloadTasks, initList or initHeaderButtons. Fields
 * shared by addTaskDialog, its picker dialogs and onActivityResult carry the draft task's choices
 * and its attachment hash; refreshProjectActivity decides whether closing the screen returns
 * RESULT_OK.
 */
package com.veldenix.app.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.Transformation;
import android.view.inputmethod.EditorInfo;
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
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.veldenix.app.R;
import com.veldenix.app.adapters.MoveListAdapter;
import com.veldenix.app.adapters.PriorityListAdapter;
import com.veldenix.app.adapters.SortListAdapter;
import com.veldenix.app.adapters.TasksListRecylerViewAdapter;
import com.veldenix.app.adapters.UserListAdapter;
import com.veldenix.app.classes.Alarm;
import com.veldenix.app.classes.Priority;
import com.veldenix.app.classes.Project;
import com.veldenix.app.classes.Protocol;
import com.veldenix.app.classes.Sort;
import com.veldenix.app.classes.Task;
import com.veldenix.app.classes.TaskAssignedUsers;
import com.veldenix.app.classes.TaskAttachment;
import com.veldenix.app.classes.User;
import com.veldenix.app.classes.UserProfile;
import com.veldenix.app.classes.Workspace;
import com.veldenix.app.services.KeyboardAttachListener;
import com.veldenix.app.services.WidgetProvider;
import com.veldenix.app.util.AdHelper;
import com.veldenix.app.util.AppRater;
import com.veldenix.app.util.DatePicker;
import com.veldenix.app.util.EditText_Hind;
import com.veldenix.app.util.EditText_Medium;
import com.veldenix.app.util.FileUtils;
import com.veldenix.app.util.Functions;
import com.veldenix.app.util.TextView_Hind;
import com.veldenix.app.util.TextView_Medium;
import com.veldenix.app.util.ThemeHelper;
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
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TasksActivity extends AppCompatActivity {

	/**
	 * Set to the newest instance in onCreate and returned by getInstance, so other classes can
	 * reach this screen; it stays null until the first onCreate runs.
	 */
	public static TasksActivity tasksActivity;

	Toolbar toolbar;
	UserProfile me;
	Project project;
	ArrayList<User> userArrayList;
	/**
	 * User picked in setUserDialog: 0 until a choice is made, -1 for the synthetic "no one" row,
	 * otherwise a UserID. On save a task is assigned only when a user in userArrayList has this
	 * ID.
	 */
	int selectedUserID = 0;
	/**
	 * Target list for a new task. addTaskDialog starts it at project.ID and setProjectDialog sets
	 * it to -1 for the "no list" row or to the chosen project's ID.
	 */
	int selectedProjectID = 0;
	/**
	 * Priority ID chosen in setPriorityDialog, one of 2, 1, 0 or -1 (critical to low); 0 is the
	 * default set by addTaskDialog.
	 */
	int selectedPriority = 0;
	/**
	 * True only after the date picker saved with time enabled; the save handler copies
	 * scheduleSelectedDate into task.Date only when this is set.
	 */
	boolean selectedScheduleDate = false;
	Calendar scheduleSelectedDate;
	Calendar reminderSelectedDate;
	/**
	 * Reminder choice from the date picker: 0 means no reminder, 5 shows reminderSelectedDate as a
	 * formatted date, and other values index DatePicker.reminderItems for their label.
	 */
	int selectedReminderDate = 0;
	/**
	 * Key that groups attachments picked before the task exists. onActivityResult commits them
	 * with this Hash and TaskID 0, and the save handler re-links them to the new task through
	 * TaskAttachment.Update.
	 */
	String hash;
	Context context;
	ArrayList<TaskAttachment> taskAttachments;
	LinearLayout linearLayoutAttachments;
	LinearLayout attachmentsList;
	ProjectsActivity projectsActivityInstance;
	ProgressDialog uploadAttachmentDialog;
	Menu globalMenu;
	View taskLayout;
	RecyclerView listViewTasks;
	/**
	 * One of "incomplete", "my" or "complete"; it picks the cached list initList shows, the
	 * selection menu and which swipe callback is attached.
	 */
	String viewType = "incomplete";
	ItemTouchHelper itemTouchHelper;
	RecyclerView.Adapter taskListAdapter;
	RecyclerView.LayoutManager taskLayoutManager;
	Activity activity;
	AlertDialog projectDialog;
	ArrayList<Project> projectArrayList;
	ProgressDialog loadingDialog;
	/**
	 * Request code for the file chooser; onActivityResult matches it with the literal case 1002.
	 */
	int FILE_SELECT_CODE = 1002;
	int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 1;
	/**
	 * True from a long press until disableActionMode; while set, row taps toggle selection instead
	 * of opening a task, and back/home only leave selection.
	 */
	boolean actionModeEnabled = false;
	ActionMode actionMode;
	/**
	 * Same object as one of project.TasksIncomplete, TasksMy or TasksComplete, so swaps and
	 * Checked flags set here change that cached list directly.
	 */
	List<Task> taskList;
	/**
	 * Set by every change made on this screen; back, home and project deletion then return
	 * RESULT_OK so the calling screen can refresh.
	 */
	boolean refreshProjectActivity = false;
	String recurringAlarmString = "";
	int selectedRepetition = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Locks the screen to portrait when the portrait_only resource is true for the current
		// configuration.
		if(getResources().getBoolean(R.bool.portrait_only)){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		context = getApplicationContext();
		// An empty stored auth code starts the intro screen in a cleared task; the rest of
		// onCreate still runs after startActivity.
		String AuthCode = Functions.getAuthCode(context);

		if(AuthCode.equals("")){
			Intent introIntent = new Intent(this, IntroActivity.class);
			introIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(introIntent);
		}

		// Without a ProjectsActivity instance, the project, project list, users and profile are
		// read from storage by ID; otherwise its already loaded objects are shared, so changes to
		// project are seen there too.
		projectsActivityInstance = ProjectsActivity.getInstance();

			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				if (extras.containsKey("ProjectID")) {
					// This local shadows the field of the same name, so the selectedProjectID
					// field keeps its value here.
					int selectedProjectID = getIntent().getIntExtra("ProjectID", 0);

					if (projectsActivityInstance == null) {
						project = new Project().GetProjectFromID(context, selectedProjectID);
						projectArrayList = new Project().Get(context, project.WorkspaceID);
						userArrayList = new User().Get(context, project.WorkspaceID);
						me = new UserProfile().Get(context);
					} else {
						project = projectsActivityInstance.selectedProject;
						projectArrayList = projectsActivityInstance.projectsArrayList;
						userArrayList = projectsActivityInstance.userArrayList;
						me = projectsActivityInstance.me;
					}
				}
			}

		// The theme comes from the project's workspace and is set before setContentView so the
		// layout inflates with it; project must be non-null here, which needs the ProjectID extra
		// or a selected project in ProjectsActivity.
		setTheme(ThemeHelper.getNoActionBarTheme(Functions.getTheme(context, project.WorkspaceID)));
		setContentView(R.layout.activity_tasks);

		activity = this;
		taskLayout = findViewById(R.id.tasksLayout);
		listViewTasks = findViewById(R.id.listviewTasks);
		// Row height is fixed and up to 20 off-screen rows are kept bound, which saves rebinds
		// while scrolling.
		listViewTasks.setHasFixedSize(true);
		listViewTasks.setItemViewCacheSize(20);
		listViewTasks.setDrawingCacheEnabled(true);
		listViewTasks.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
		taskLayoutManager = new LinearLayoutManager(this);
		listViewTasks.setLayoutManager(taskLayoutManager);

		tasksActivity = this;

		// Posted so these steps run after onCreate returns; initToolbar must come first because
		// setHeadline and initTabView use getSupportActionBar.
		new Handler().post(new Runnable() {

			@Override
			public void run() {
				initToolbar();
				setHeadline(project.Headline);
				initHeaderButtons();
				initTabView();
				initAddTask(savedInstanceState);
				initNewTask();
				initList(true);
			}
		});
	}

	@Override
	protected void onSaveInstanceState(@NonNull Bundle outState) {
		outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
		super.onSaveInstanceState(outState);
	}

	public static TasksActivity getInstance(){
		return tasksActivity;
	}

	public void initToolbar(){
		toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
	}

	/**
	 * Sets up the inline quick-add bar: whenever the text is non-blank the send button replaces
	 * the floating button, and the send button, Next or Done commit a task that has only a name.
	 */
	public void initNewTask(){
		// A fresh attachment key from the current time's text form; two calls within the same
		// second give the same hash.
		hash = Functions.md5(new Date().toString());
		final ImageButton newTaskButton = findViewById(R.id.newTaskButton);
		final FloatingActionButton fab = findViewById(R.id.fab);
		final EditText newTaskName = findViewById(R.id.newTaskName);
		newTaskName.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
				if(newTaskName.getText().toString().trim().length() > 0) {
					newTaskButton.setVisibility(View.VISIBLE);
					fab.setVisibility(View.GONE);
				}else{
					newTaskButton.setVisibility(View.GONE);
					fab.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void afterTextChanged(Editable editable) {

			}
		});
		newTaskButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				int error = 0;
				
				// A blank or whitespace-only name only turns the hint red; nothing is stored and
				// the field keeps its text.
				if(newTaskName.getText().toString().trim().length()==0){
					newTaskName.setHintTextColor(ContextCompat.getColor(context, R.color.red));
					error = 1;
				}
				
				if(error==0){
					Functions.setSavedTasks(context);
					AppRater.app_launched(activity);
					// Stores a task with only the trimmed name, in this project and its workspace.
					new Task().CommitQuickAdd(context, newTaskName.getText().toString().trim(), project.ID, project.WorkspaceID);

					newTaskName.setText("");
					newTaskName.setHintTextColor(ContextCompat.getColor(context, R.color.dark_gray));
					
					Toast.makeText(context, getString(R.string.added_task), Toast.LENGTH_SHORT).show();
					
					// Re-reads the project and all three lists, so the new task and the header
					// counters appear before the ad is shown.
					reloadTasks();
					refreshProjectActivity = true;

					new AdHelper(activity).showInterstitial();
				}
			}
		});
		
		newTaskName.setOnEditorActionListener(new OnEditorActionListener() {
		    @Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		        // Returning true consumes the key so the keyboard action does nothing further;
		        // other actions fall through as false.
		        if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE){
		        	// The same as a tap on the add button.
		        	newTaskButton.performClick();

		            return true;
		        }
		        return false;
		    }
		});
	}
	
	/**
	 * Counters come from project's stored counts, so callers re-read project first when counts
	 * change. The active tab gets alpha 1 and a white indicator, the others alpha 0.7 and the
	 * theme color; each click repeats that styling, sets viewType and rebuilds the list with drag
	 * enabled.
	 */
	public void initHeaderButtons(){
		
		TextView countAll = findViewById(R.id.countAll);
		TextView countMy = findViewById(R.id.countMy);
		TextView countComplete = findViewById(R.id.countComplete);
		
		countAll.setText(String.valueOf(project.CountTasksOpen));
		countMy.setText(String.valueOf(project.CountTasksMy));
		countComplete.setText(String.valueOf(project.CountTasksComplete));
		
		final LinearLayout buttonAll = findViewById(R.id.buttonAll);
		final LinearLayout buttonMy = findViewById(R.id.buttonMy);
		final LinearLayout buttonComplete = findViewById(R.id.buttonComplete);

		final LinearLayout indicatorAll = findViewById(R.id.indicatorAll);
		final LinearLayout indicatorMy = findViewById(R.id.indicatorMy);
		final LinearLayout indicatorComplete = findViewById(R.id.indicatorComplete);

		if(viewType.equals("incomplete")){
			buttonAll.setAlpha(1.0f);
			buttonMy.setAlpha(0.7f);
			buttonComplete.setAlpha(0.7f);

			indicatorAll.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
			indicatorMy.setBackgroundColor(Functions.fetchPrimaryColor(activity));
			indicatorComplete.setBackgroundColor(Functions.fetchPrimaryColor(activity));
		}else if(viewType.equals("my")){
			buttonAll.setAlpha(0.7f);
			buttonMy.setAlpha(1.0f);
			buttonComplete.setAlpha(0.7f);

			indicatorAll.setBackgroundColor(Functions.fetchPrimaryColor(activity));
			indicatorMy.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
			indicatorComplete.setBackgroundColor(Functions.fetchPrimaryColor(activity));
		}else if(viewType.equals("complete")){
			buttonAll.setAlpha(0.7f);
			buttonMy.setAlpha(0.7f);
			buttonComplete.setAlpha(1.0f);

			indicatorAll.setBackgroundColor(Functions.fetchPrimaryColor(activity));
			indicatorMy.setBackgroundColor(Functions.fetchPrimaryColor(activity));
			indicatorComplete.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
		}
		
		buttonAll.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				buttonAll.setAlpha(1.0f);
				buttonMy.setAlpha(0.7f);
				buttonComplete.setAlpha(0.7f);

				indicatorAll.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
				indicatorMy.setBackgroundColor(Functions.fetchPrimaryColor(activity));
				indicatorComplete.setBackgroundColor(Functions.fetchPrimaryColor(activity));

				viewType = "incomplete";
				// Rebuilding is posted so the new tab styling is applied before the list is
				// replaced.
				new Handler().post(new Runnable() {

					@Override
					public void run() {
						initList(true);
					}
				});
			}
		});
		
		buttonMy.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				buttonAll.setAlpha(0.7f);
				buttonMy.setAlpha(1.0f);
				buttonComplete.setAlpha(0.7f);

				indicatorAll.setBackgroundColor(Functions.fetchPrimaryColor(activity));
				indicatorMy.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
				indicatorComplete.setBackgroundColor(Functions.fetchPrimaryColor(activity));

				viewType = "my";
				initList(true);
				new Handler().post(new Runnable() {

					@Override
					public void run() {
						initList(true);
					}
				});
			}
		});
		
		buttonComplete.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				buttonAll.setAlpha(0.7f);
				buttonMy.setAlpha(0.7f);
				buttonComplete.setAlpha(1.0f);

				indicatorAll.setBackgroundColor(Functions.fetchPrimaryColor(activity));
				indicatorMy.setBackgroundColor(Functions.fetchPrimaryColor(activity));
				indicatorComplete.setBackgroundColor(ContextCompat.getColor(context, R.color.white));

				viewType = "complete";
				initList(true);
				new Handler().post(new Runnable() {

					@Override
					public void run() {
						initList(true);
					}
				});
			}
		});
	}
	
	/**
	 * Sets the same upper-cased title on the collapsing toolbar and the action bar; it needs
	 * initToolbar to have run so getSupportActionBar is not null.
	 */
	public void setHeadline(String headline){
		CollapsingToolbarLayout collapsingToolbar = findViewById(R.id.collapsing_toolbar);
		collapsingToolbar.setExpandedTitleTextAppearance(R.style.CollapsedAppBarTasks);
		collapsingToolbar.setCollapsedTitleTextAppearance(R.style.CollapsedAppBarTasks);
		collapsingToolbar.setTitle(headline.toUpperCase());
		getSupportActionBar().setTitle(headline.toUpperCase());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Asks for confirmation first; on yes the project is deleted by ID, the remembered
			// last project is cleared, ProjectsActivity loses its selection and the caller gets
			// RESULT_OK.
			case R.id.item_remove_project:

				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which){
							case DialogInterface.BUTTON_POSITIVE:
								Project projectToDelete = new Project();
								projectToDelete.ID = project.ID;
								projectToDelete.Delete(context);
								Functions.setLastProjectWorkspaceID(context, 0);
								Functions.setLastProject(context, 0);
								Functions.setLastProjectHeadline(context, "");
								if (projectsActivityInstance != null) projectsActivityInstance.selectedProject = null;
								Intent returnIntent = new Intent();
								setResult(Activity.RESULT_OK, returnIntent);
								finish();
								overridePendingTransition(0, R.anim.push_left_out);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								break;
						}
					}
				};

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(getString(R.string.delete_list, project.Headline)).setPositiveButton(getString(R.string.yes), dialogClickListener)
						.setNegativeButton(getString(R.string.no), dialogClickListener).show();

				return true;
			case R.id.item_edit_project:
				projectDialog();
				return true;
			case R.id.item_sort_project:
				sortDialog();
				return true;
			case R.id.item_move_project:
				moveDialog();
				return true;
			// Up first leaves selection mode if active; only otherwise does it forget the last
			// project and close, returning RESULT_OK when something changed.
			case android.R.id.home:
				if (actionModeEnabled) {
					disableActionMode();
				} else {
					Functions.setLastProject(context, 0);
					Functions.setLastProjectHeadline(context, "");
					if (refreshProjectActivity) {
						Intent returnIntent = new Intent();
						setResult(Activity.RESULT_OK, returnIntent);
					}
					finish();
					overridePendingTransition(0, R.anim.push_left_out);
				}
				return true;
			// Bulk delete: each checked task is unchecked, re-read by ID and deleted when found.
			// Afterwards the project is re-read so counters update, and the list is rebuilt with
			// false for enableDrag.
			case R.id.menu_remove:
				Map<String, String> params4 = new HashMap<String, String>();
				params4.put("status", String.valueOf(1));
				List<String> taskIds2 = new ArrayList<String>();
				for (int i = 0; i < taskList.size(); i++) {
					if (taskList.get(i).Checked) {
						taskList.get(i).Checked = false;
						taskIds2.add(String.valueOf(taskList.get(i).ID));
						Task task2 = new Task().GetTask(context, taskList.get(i).ID);
						if(task2!=null){
							task2.Delete(context);
						}
					}
				}

				disableActionMode();
				project = new Project().GetProjectFromID(context, project.ID);
				initList(false);
				initHeaderButtons();
				return true;
			// Bulk complete: each checked task gets Status 1 and is committed from the in-memory
			// object, then the same refresh as bulk delete runs.
			case R.id.menu_checked:
				Map<String, String> params = new HashMap<String, String>();
				params.put("status", String.valueOf(1));
				List<String> taskIds = new ArrayList<String>();
				for (int i = 0; i < taskList.size(); i++) {
					if (taskList.get(i).Checked) {
						taskList.get(i).Checked = false;
						taskIds.add(String.valueOf(taskList.get(i).ID));
						taskList.get(i).Status = 1;
						taskList.get(i).Commit(context);
					}
				}

				disableActionMode();
				project = new Project().GetProjectFromID(context, project.ID);
				initList(false);
				initHeaderButtons();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Kept so other code can reach the inflated menu later.
		this.globalMenu = menu;
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_tasks, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu (Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	public void initTabView(){
		// Shows the Up arrow, whose clicks arrive in onOptionsItemSelected as android.R.id.home.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	/**
	 * Lists all workspaces with the project's current one passed to the adapter; picking another
	 * workspace commits the project's new WorkspaceID and marks the caller for refresh, and any
	 * pick closes the dialog.
	 */
	public void moveDialog() {
		final Dialog dialog = new Dialog(new ContextThemeWrapper(activity, R.style.DialogLight));
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.add_move_dialog);

		final List<Workspace> workspaces = new Workspace().Get(context);

		ListView list = dialog.findViewById(R.id.list);
		MoveListAdapter adapter;
		adapter = new MoveListAdapter(context, workspaces, activity, list, project.WorkspaceID);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The int argument is the row position. It indexes
				// workspaces, and the project is committed only when the workspace actually
				// changes.
				if (project.WorkspaceID != workspaces.get(position).ID) {
					project.WorkspaceID = workspaces.get(position).ID;
					project.Commit(context);
					refreshProjectActivity = true;
					Toast.makeText(context, getString(R.string.move_complete), Toast.LENGTH_SHORT).show();
				}
				dialog.dismiss();
			}
		});

		dialog.show();
	}
	
	/**
	 * A row's position in Sort.GetSorts is the sort index stored per project. Picking a different
	 * one saves the old index as the previous sort, drops the three cached lists so they reload in
	 * the new order, rewrites stored sort values through ResetSort and tells the home-screen
	 * widget its list changed.
	 */
	public void sortDialog() {
		final Dialog dialog = new Dialog(new ContextThemeWrapper(activity, R.style.DialogLight));
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.add_sort_dialog);
		
		ListView list = dialog.findViewById(R.id.list);
		SortListAdapter adapter;
		adapter = new SortListAdapter(context, Sort.GetSorts(context), activity, list, Functions.getTasksSort(context, project.ID));
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if(position!=Functions.getTasksSort(context, project.ID)){
					Functions.setTasksPrevSort(context, project.ID, Functions.getTasksSort(context, project.ID));

					// Only the current view's list is reloaded by initList below; the other two
					// stay null until their tab is opened.
					project.TasksIncomplete = null;
					project.TasksMy = null;
					project.TasksComplete = null;

					new Task().ResetSort(context, project.ID, position);
					Functions.setTasksSort(context, project.ID, position);

					initList(false);

					// Notify changes to the widget
					AppWidgetManager mgr = AppWidgetManager.getInstance(context);
					ComponentName cn = new ComponentName(context, WidgetProvider.class);
					mgr.notifyAppWidgetViewDataChanged(mgr.getAppWidgetIds(cn), R.id.listViewWidget);
				}
				dialog.dismiss();
			}
        });
		
		dialog.show();
	}
	
	/**
	 * Works on a copy of userArrayList with a "no one" entry at position 0 and UserID -1, so list
	 * positions index the copy directly and the shared user list is not changed.
	 */
	public void setUserDialog(final TextView_Hind user){
		final Dialog dialog = new Dialog(new ContextThemeWrapper(activity, R.style.DialogLight));
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.add_user_task_dialog);
		
		final User unassignedUser = new User();
		unassignedUser.UserID = -1;
		unassignedUser.Name = getString(R.string.no_one);
		
		final ArrayList<User> userArrayListCopy = new ArrayList<User>(userArrayList);
		userArrayListCopy.add(0, unassignedUser);
		
		ListView list = dialog.findViewById(R.id.list);
		UserListAdapter adapter;
		adapter = new UserListAdapter(context, userArrayListCopy, activity, list, selectedUserID, false, null, null);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				User userItem=userArrayListCopy.get(position);
				// Choosing "no one" stores -1, which the save handler's user search does not
				// match, so the task is left unassigned.
				selectedUserID = userItem.UserID;
				user.setText(userItem.Name);
				dialog.dismiss();
			}
        });
		
		dialog.show();
	}
	
	/**
	 * Row 0 is "no list" and row i+1 stands for projectArrayList index i; the preselected row is
	 * worked out the same way. Example: projects with IDs 7 and 9 and selectedProjectID 9 give
	 * selectedID 2, and clicking row 2 gives currentID 1, the project with ID 9.
	 */
	public void setProjectDialog(final TextView_Hind project) {
		List<String> projectsArray = new ArrayList<String>();
		projectsArray.add(getString(R.string.no_list));
		int selectedID = 0;
		
		if(userArrayList!=null){
			for(int i=0;i<projectArrayList.size();i++){
				projectsArray.add(projectArrayList.get(i).Headline);
				if(projectArrayList.get(i).ID==selectedProjectID) selectedID = i+1;
			}
		}

		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.single_choice, projectsArray);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setSingleChoiceItems(adapter, selectedID, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int id){
				if(id==0){
					selectedProjectID = -1;
					project.setText(getString(R.string.no_list));
				}else{
					int currentID = id-1;
					selectedProjectID = projectArrayList.get(currentID).ID;
					project.setText(projectArrayList.get(currentID).Headline);
				}
				
				// Dismisses through the projectDialog field, which is assigned below before the
				// dialog is shown, so it is set when a row is clicked.
				projectDialog.dismiss();
			}
		});

		projectDialog = builder.create();
		projectDialog.show();
	}
	
	/**
	 * Offers four fixed priorities ordered from critical (2) to low (-1); selectedPriority stores
	 * the Priority ID, not the row position, and the label takes that priority's text, color and
	 * background.
	 */
	public void setPriorityDialog(final TextView_Hind priority) {
		final Dialog dialog = new Dialog(new ContextThemeWrapper(activity, R.style.DialogLight));
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.add_user_task_dialog);

		final ArrayList<Priority> priorityArrayList = new ArrayList<Priority>();
		priorityArrayList.add(new Priority(2, getString(R.string.priority_critical), ContextCompat.getColor(context, R.color.critical), R.drawable.border_radius_critical));
		priorityArrayList.add(new Priority(1, getString(R.string.priority_high), ContextCompat.getColor(context, R.color.high), R.drawable.border_radius_high));
		priorityArrayList.add(new Priority(0, getString(R.string.priority_normal), ContextCompat.getColor(context, R.color.normal), R.drawable.border_radius_normal));
		priorityArrayList.add(new Priority(-1, getString(R.string.priority_low), ContextCompat.getColor(context, R.color.low), R.drawable.border_radius_low));
		
		ListView list = dialog.findViewById(R.id.list);
		PriorityListAdapter adapter;
		adapter = new PriorityListAdapter(context, priorityArrayList, activity, list, selectedPriority);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Priority priorityItem=priorityArrayList.get(position);
				selectedPriority = priorityItem.ID;
				priority.setText(priorityItem.Name);
				priority.setBackgroundResource(priorityItem.Background);
				priority.setTextColor(priorityItem.Color);
				dialog.dismiss();
			}
        });
		
		dialog.show();
	}
	
	/**
	 * On Android 6 and later, when the app also targets 6 or later, asks for read access to
	 * storage if not yet granted; the caller goes on to open the file chooser without waiting for
	 * the answer.
	 */
	private void checkPer() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Functions.targetSdkVersion(context) >= Build.VERSION_CODES.M) {
	        if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
	            if (shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {}
	            requestPermissions(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
	        }
	    }
	}
	
	/**
	 * Full-screen dialog for renaming the project. A blank name marks the field with a red
	 * underline and keeps the dialog open.
	 */
	public void projectDialog(){
		final Dialog dialog = new Dialog(new ContextThemeWrapper(activity, R.style.DialogLight));
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.add_project_dialog);

		TextView_Medium add_or_edit_text = (TextView_Medium) dialog.findViewById(R.id.add_or_edit);
		final ScrollView scrollView = dialog.findViewById(R.id.scrollView);
		final EditText_Hind projectName = (EditText_Hind) dialog.findViewById(R.id.projectName);
		ImageButton edit = dialog.findViewById(R.id.saveProject);

		add_or_edit_text.setText(getString(R.string.edit));

		projectName.setText(project.Headline);
		projectName.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Scrolls to the bottom 200 ms after the click rather than at once.
				scrollView.postDelayed(new Runnable() {
					public void run() {
						scrollView.smoothScrollTo(0, scrollView.getBottom());
					}
				}, 200L);
			}
		});

		edit.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				int error = 0;

				String headline = projectName.getText().toString().trim();

				if (headline.length() == 0) {
					projectName.setBackgroundResource(R.drawable.border_bottom_red);
					error = 1;
				}

				if (error == 0) {
					// The stored project is re-read and committed with only the new headline, then
					// the headline is copied into the in-memory project so its cached task lists
					// stay in place.
					Project storedProject = new Project().GetProjectFromID(context, project.ID);

					storedProject.Headline = headline;
					storedProject.Commit(context);
					project.Headline = storedProject.Headline;
					setHeadline(storedProject.Headline);

					dialog.dismiss();

					refreshProjectActivity = true;
				}
			}
		});

		// The dialog window's attributes are copied, widened to fill the screen with no margins
		// and applied after show.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(dialog.getWindow().getAttributes());
		lp.horizontalMargin = 0.0f;
		lp.verticalMargin = 0.0f;
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.MATCH_PARENT;

		dialog.show();
		dialog.getWindow().setAttributes(lp);

		// When the keyboard opens over the dialog, the form scrolls to its bottom so the name
		// field and save button stay visible.
		new KeyboardAttachListener(activity, new KeyboardAttachListener.KeyBoardAttachCallback() {
            @Override
            public void onShow() {
            	scrollView.smoothScrollTo(0, scrollView.getBottom());
            }

            @Override
            public void onHide() {}
        }, dialog.findViewById(R.id.projectDialog));
        
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}
	
	/**
	 * Rebuilds the attachment strip from taskAttachments. The section is shown once there is at
	 * least one attachment; each entry is a FrameLayout holding either an image or a file icon
	 * with its name, plus an 80x80 delete button at the top right.
	 */
	public void setAttachments(){
		if(taskAttachments.size()>0){
			linearLayoutAttachments.setVisibility(View.VISIBLE);
		}
		
		attachmentsList.removeAllViews();
		for(int i=0;i<taskAttachments.size();i++){
			final TaskAttachment attachment = taskAttachments.get(i);
			
			final FrameLayout frameLayout = new FrameLayout(context);
			LinearLayout.LayoutParams frameParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
			frameLayout.setPadding(0, 0, 20, 0);
			frameLayout.setLayoutParams(frameParams);
			
			ImageView delete = new ImageView(context);
			delete.setVisibility(View.VISIBLE);
			delete.setAdjustViewBounds(true);
			delete.setBackgroundColor(ContextCompat.getColor(context, R.color.black));
			delete.setImageResource(R.drawable.ic_delete_white_36dp);
			delete.setLayoutParams(new FrameLayout.LayoutParams(80, 80, Gravity.RIGHT));
			// Deleting removes the entry's view from the strip and deletes the stored attachment
			// record.
			delete.setOnClickListener(new OnClickListener() {
	            @Override
	            public void onClick(View view) {
	            	attachmentsList.removeView(frameLayout);
	            	attachment.Delete(context);
	            }
	        });
			
			ImageView picture = new ImageView(context);
			picture.setAdjustViewBounds(true);

			boolean isFile = true;
			
			// A local File wins over the remote thumbnail. An image is recognised by ".jpg",
			// ".png", ".jpeg" or ".gif" anywhere in the lower-cased name and is loaded by Picasso
			// at 1024 px wide; a height of 0 keeps the aspect ratio.
			if(attachment.File==null){
				if(attachment.URL_Thumb.toLowerCase().indexOf(".jpg")>-1 || attachment.URL_Thumb.toLowerCase().indexOf(".png")>-1 || attachment.URL_Thumb.toLowerCase().indexOf(".jpeg")>-1 || attachment.URL_Thumb.toLowerCase().indexOf(".gif")>-1){
					Picasso.with(context).load(attachment.URL_Thumb).resize(1024, 0).into(picture);
					isFile = false;
				}
			}else{
				File file = new File(attachment.File);
				if(file.getName().toLowerCase().indexOf(".jpg")>-1 || file.getName().toLowerCase().indexOf(".png")>-1 || file.getName().toLowerCase().indexOf(".jpeg")>-1 || file.getName().toLowerCase().indexOf(".gif")>-1){
					Picasso.with(context).load(file).resize(1024, 0).into(picture);
					isFile = false;
				}
			}

			if(isFile){
				TextView fileName = new TextView(context);

				String fileExtension;
				// The extension runs from the last dot, e.g. "report.final.pdf" gives ".pdf",
				// which picks the icon; local paths reach this only after onActivityResult has
				// checked that they contain a dot.
				if(attachment.File==null){
					fileExtension = attachment.Name.substring(attachment.Name.lastIndexOf("."));
					fileName.setText(attachment.Name);
				}else{
					File file = new File(attachment.File);
					fileExtension = file.getName().substring(file.getName().lastIndexOf("."));

					fileName.setText(file.getName());
				}

				fileName.setGravity(Gravity.CENTER_HORIZONTAL);
				fileName.setTextSize(12);
				fileName.setEllipsize(TextUtils.TruncateAt.END);
				fileName.setLines(1);
				fileName.setTextColor(Color.parseColor("#5a5a5a"));

				LinearLayout linearLayout = new LinearLayout(context);
				android.widget.LinearLayout.LayoutParams linearLayoutParams = new android.widget.LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 140);
				linearLayoutParams.setMargins(0, 0, 0, Functions.dpToPx(5, context));
				linearLayout.setLayoutParams(linearLayoutParams);
				linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);

				ImageView fileImage = new ImageView(context);

				fileImage.setImageResource(FileUtils.GetFileImage(fileExtension));
				android.widget.LinearLayout.LayoutParams layoutParams = new android.widget.LinearLayout.LayoutParams(130, 130);
				frameParams.gravity = Gravity.CENTER_HORIZONTAL;
				fileImage.setLayoutParams(layoutParams);

				linearLayout.addView(fileImage);

				LinearLayout linearLayoutOuter = new LinearLayout(context);
				linearLayoutOuter.setLayoutParams(new LinearLayout.LayoutParams(Functions.dpToPx(100, context), LinearLayout.LayoutParams.MATCH_PARENT));
				linearLayoutOuter.setOrientation(LinearLayout.VERTICAL);
				linearLayoutOuter.setGravity(Gravity.CENTER_VERTICAL);

				linearLayoutOuter.addView(linearLayout);
				linearLayoutOuter.addView(fileName);

				frameLayout.addView(linearLayoutOuter);
			}else {
				frameLayout.addView(picture);
			}

			frameLayout.addView(delete);
			
			attachmentsList.addView(frameLayout);
		}
	}
	
	/**
	 * Returns true when write access is granted or needs no runtime request; otherwise it requests
	 * it with request code 2 and returns false.
	 */
	private boolean checkPerWrite() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Functions.targetSdkVersion(context) >= Build.VERSION_CODES.M) {
	        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
	            if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {}
	            requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
	            return false;
	        } else return true;
	    } else return true;
	}
	
	/**
	 * Resets every draft field, so choices from an earlier dialog do not carry over, and starts a
	 * new attachment hash. The default schedule is the current hour and minute plus one hour:
	 * 14:35 becomes 15:35, and 23:20 rolls to 00:20 of the next day because Calendar.add carries
	 * over.
	 */
	public void addTaskDialog(final Bundle savedInstanceState){
		hash = Functions.md5(new Date().toString());
		selectedPriority = 0;
		selectedUserID = 0;
        selectedProjectID = project.ID;
        scheduleSelectedDate = Calendar.getInstance();
        reminderSelectedDate = Calendar.getInstance();
        selectedReminderDate = 0;
        selectedScheduleDate = false;
		recurringAlarmString = "";
		selectedRepetition = 0;

		SimpleDateFormat dateFormatHour = new SimpleDateFormat("HH");
		SimpleDateFormat dateFormatMinute = new SimpleDateFormat("mm");
		Date now = new Date();
		scheduleSelectedDate.set(Calendar.HOUR_OF_DAY, Integer.parseInt(dateFormatHour.format(now.getTime())));
		scheduleSelectedDate.set(Calendar.MINUTE, Integer.parseInt(dateFormatMinute.format(now.getTime())));
		scheduleSelectedDate.add(Calendar.HOUR_OF_DAY, 1);
		
		final Dialog dialog = new Dialog(new ContextThemeWrapper(activity, R.style.DialogLight));
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.add_task_dialog);
		
		final EditText_Hind description = (EditText_Hind) dialog.findViewById(R.id.description);
		final EditText_Medium headline = (EditText_Medium) dialog.findViewById(R.id.edit_text);
		
		final TextView_Hind user = (TextView_Hind) dialog.findViewById(R.id.user);
		final LinearLayout userLayout = dialog.findViewById(R.id.linearLayoutUser);
		final LinearLayout priorityLayout = dialog.findViewById(R.id.linearLayoutPriority);
		
		userLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setUserDialog(user);
			}
		});

		final TextView_Hind projectText = (TextView_Hind) dialog.findViewById(R.id.project);
		// True whenever the current project has a positive ID, since selectedProjectID was just
		// set to project.ID.
		if(selectedProjectID>0){
			projectText.setText(project.Headline);
		}
		projectText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setProjectDialog(projectText);
			}
		});
		
		final TextView_Hind priorityText = (TextView_Hind) dialog.findViewById(R.id.priority);
		priorityLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setPriorityDialog(priorityText);
			}
		});
		
		linearLayoutAttachments = dialog.findViewById(R.id.linearLayoutAttachments);
		attachmentsList = dialog.findViewById(R.id.attachmentsList);
		
		ImageView attachments = dialog.findViewById(R.id.attachments);
		// Premium and redeem users can add any number of files; others can add more only while
		// fewer than Functions.maxFilesPerTask attachments are loaded. Past the limit the upgrade
		// screen opens with request code 1004, which onActivityResult passes to its default case.
		attachments.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				checkPer();

				if(taskAttachments==null) taskAttachments = new ArrayList<>();

				if (Functions.getPremiumUser(context) || taskAttachments.size() < Functions.maxFilesPerTask || Functions.getRedeemUser(context)) {

					// ACTION_GET_CONTENT with any MIME type and CATEGORY_OPENABLE asks for content
					// that can be opened as a stream, which onActivityResult copies.
					Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
					intent.setType("*/*");
					intent.addCategory(Intent.CATEGORY_OPENABLE);
					try {
						startActivityForResult(Intent.createChooser(intent,"Select a File to Upload"), FILE_SELECT_CODE);
					} catch (ActivityNotFoundException ex) {
						Toast.makeText(activity, "Please install a File Manager.",Toast.LENGTH_SHORT).show();
					}
				}else{
					Intent intent = new Intent(activity, UpgradeActivity.class);
					activity.startActivityForResult(intent, 1004);
				}
			}
		});
		
		final ImageView date = dialog.findViewById(R.id.date);
		date.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				addScheduleDialog(savedInstanceState, date, dialog);
			}
		});
		
		ImageButton save = dialog.findViewById(R.id.save);
		save.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				int error = 0;

				String headlineText = headline.getText().toString().trim();

				// As with quick add, a blank title only turns the hint red and keeps the dialog
				// open.
				if(headlineText.length()==0){
					error = 1;
					headline.setHintTextColor(ContextCompat.getColor(context, R.color.red));
				}

				if(error==0){
					loadingDialog = ProgressDialog.show(activity, "", getString(R.string.please_wait), true);

					Functions.setSavedTasks(context);
					AppRater.app_launched(activity);

					// Finds the chosen user in the workspace list; 0 and -1 match only if a user
					// really has that ID, otherwise the task stays unassigned.
					User user = null;
					for(int i=0;i<userArrayList.size();i++){
						if(userArrayList.get(i).UserID == selectedUserID){
							user = userArrayList.get(i);
							break;
						}
					}
					
					Protocol protocol = new Protocol();
		        	// Records an update of type TaskAttachment through Protocol before the task is
		        	// stored.
		        	protocol.Update(context, Protocol.ProtocolTypes.TaskAttachment);
					
					Task task = new Task();
					// ID 0 marks a new task; task.ID is read after Commit to link the attachments
					// and the assignment.
					task.ID = 0;
					task.Headline = headlineText;
					task.Description = description.getText().toString().trim();
					task.ProjectID = selectedProjectID;
					task.Priority = selectedPriority;
					task.WorkspaceID = project.WorkspaceID;
					task.Duration = 0;
					
					if(selectedScheduleDate) task.Date = scheduleSelectedDate.getTime();
					
					if(selectedReminderDate>0){
						task.SelectedReminder = selectedReminderDate;
						task.ReminderDate = reminderSelectedDate.getTime();
					}
					
					// The sort value comes from project.ID, the list this screen shows, and the
					// chosen priority.
					task.Sort = new Task().GetMinSort(context, project.ID, selectedPriority);
					task.created = new Date();
	
					if(user!=null){
						task.AssignedUserID = user.UserID;
						task.AssignedProfilePicture = user.ProfilePicture;
					}

					task.RecurringAlarm = recurringAlarmString;
					task.SelectedRepetition = selectedRepetition;

					task.Commit(context);

					// Alarms are set from the committed task and the draft's reminder, schedule
					// and repetition; the schedule flag is then cleared for the next dialog.
					Alarm.Set(context, task, selectedReminderDate, selectedScheduleDate, reminderSelectedDate, selectedRepetition);
					selectedScheduleDate = false;
					
					final UserProfile me = new UserProfile().Get(context);

					TaskAttachment attachment = new TaskAttachment();
					// Moves the attachments stored under this dialog's hash onto the new task's
					// ID.
					attachment.Update(context, hash, task.ID);
					
					if(user!=null){
						TaskAssignedUsers taskAssignedUsers = new TaskAssignedUsers();
						taskAssignedUsers.TaskID = task.ID;
						taskAssignedUsers.UserID = selectedUserID;
						// The assigner is the stored profile, read again here into a local that
						// shadows the field me.
						taskAssignedUsers.ByUserID = me.UserID;
						taskAssignedUsers.OnlineID = 0;
						taskAssignedUsers.Commit(context);
					}

					refreshProjectActivity = true;

					reloadTasks();
					
					loadingDialog.dismiss();
					
					dialog.dismiss();

					new AdHelper(activity).showInterstitial();
				}
			}
		});
		
		
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(dialog.getWindow().getAttributes());
		lp.horizontalMargin = 0.0f;
		lp.verticalMargin = 0.0f;
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.MATCH_PARENT;
		
		dialog.show();
    	dialog.getWindow().setAttributes(lp);
		// Focuses the title and keeps the keyboard visible; the same soft-input mode is applied
		// again whenever the title regains focus.
		headline.requestFocus();
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		headline.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);}
			}
		});
	}

	/**
	 * Returns the colorAccent value resolved from the activity's theme; addScheduleDialog uses it
	 * to tint the date button once a date is set.
	 */
	@ColorInt
	private int fetchPrimaryColor() {
		TypedValue typedValue = new TypedValue();
		activity.getTheme().resolveAttribute(R.attr.colorAccent, typedValue, true);
		return typedValue.data;
	}

	/**
	 * Opens the date picker seeded with the draft's schedule and reminder times. Saving copies
	 * every result into the draft fields read by the save handler and shows the date row; deleting
	 * clears the schedule and reminder flags and hides the rows.
	 */
	public void addScheduleDialog(final Bundle savedInstanceState, final ImageView buttonDate, final Dialog dialog){
		final LinearLayout linearLayoutDate = dialog.findViewById(R.id.linearLayoutDate);
		final LinearLayout linearLayoutReminder = dialog.findViewById(R.id.linearLayoutReminder);
		final LinearLayout linearLayoutDateRow = dialog.findViewById(R.id.linearLayoutDateRow);
		
		final TextView_Medium scheduleDate = (TextView_Medium) dialog.findViewById(R.id.scheduleDate);
		final TextView_Hind reminderDate = (TextView_Hind) dialog.findViewById(R.id.reminderDate);
		final LinearLayout scrollView = dialog.findViewById(R.id.scrollView);

		final SimpleDateFormat dateFormat = new SimpleDateFormat("EE, dd. MMMM yyyy HH:mm");

		DatePicker datePicker = new DatePicker(context, activity, getSupportFragmentManager(), scheduleSelectedDate.getTime(), reminderSelectedDate.getTime(), null, new DatePicker.DatePickerCallback() {
			@Override
			public void onSave(final Calendar reminderCalendar, final Calendar scheduleCalendar, boolean timeEnabled, int reminder, int repetition, String recurringAlarm) {
				selectedScheduleDate = timeEnabled;
				selectedReminderDate = reminder;
				reminderSelectedDate = reminderCalendar;
				recurringAlarmString = recurringAlarm;
				selectedRepetition = repetition;

				scheduleSelectedDate = scheduleCalendar;

				if(selectedReminderDate>0){
					linearLayoutReminder.setVisibility(View.VISIBLE);
					linearLayoutDateRow.setVisibility(View.VISIBLE);

					// Reminder 5 displays the picked reminder time itself; other positive values
					// display the matching label from DatePicker.reminderItems.
					if(selectedReminderDate==5){
						reminderDate.setText(dateFormat.format(reminderSelectedDate.getTime())+" "+getString(R.string.oClock));
					}else{
						reminderDate.setText(DatePicker.reminderItems(context).get(selectedReminderDate));
					}
				}

				// The schedule row is shown after any save, including one with time disabled,
				// which leaves selectedScheduleDate false so no date is stored.
				linearLayoutDate.setVisibility(View.VISIBLE);
				linearLayoutDateRow.setVisibility(View.VISIBLE);
				scheduleDate.setText(dateFormat.format(scheduleSelectedDate.getTime())+" "+getString(R.string.oClock));
				buttonDate.setColorFilter(fetchPrimaryColor());

				// The bottom margin grows to 140 dp while the date rows are visible and goes back
				// to 70 dp in onDelete, making room for the extra rows.
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				params.setMargins(0, Functions.dpToPx(20, context), 0, Functions.dpToPx(140, context));
				scrollView.setLayoutParams(params);
			}

			@Override
			public void onDelete() {
				selectedScheduleDate = false;
				selectedReminderDate = 0;

				linearLayoutDate.setVisibility(View.GONE);
				linearLayoutReminder.setVisibility(View.GONE);
				linearLayoutDateRow.setVisibility(View.GONE);
				scheduleDate.setText(getString(R.string.set_date));
				reminderDate.setText(getString(R.string.no_reminder));
				buttonDate.setColorFilter(Color.parseColor("#DCDCDC"));

				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				params.setMargins(0, Functions.dpToPx(20, context), 0, Functions.dpToPx(70, context));
				scrollView.setLayoutParams(params);
			}
		});
		datePicker.show();
	}
	
	/**
	 * The floating button opens the full add-task dialog; the saved state bundle is passed along
	 * to it.
	 */
	public void initAddTask(final Bundle savedInstanceState){
		FloatingActionButton fab = findViewById(R.id.fab);
		fab.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				addTaskDialog(savedInstanceState);
			}
		});
	}
	
	/**
	 * Re-reads the project for fresh counters and rebuilds all three cached lists with the stored
	 * sort, then rebinds the list and header. Nothing is rebuilt when project or me is null.
	 */
	public void reloadTasks(){
		if(project!=null) {
			project = new Project().GetProjectFromID(context, project.ID);
			if(project!=null&&me!=null){
				project.TasksIncomplete = new Task().GetIncomplete(context, project.ID, Sort.GetSort(context, Functions.getTasksSort(context, project.ID)));
				project.TasksComplete = new Task().GetComplete(context, project.ID);
				project.TasksMy = new Task().GetMy(context, project.ID, me.UserID, Sort.GetSort(context, Functions.getTasksSort(context, project.ID)));

				initList(false);
				initHeaderButtons();
			}
		}
	}
	
	public void taskChecked(final Task task, final View view, final ImageView checkerImage) {
		int newStatus = 0;
		
		// Toggles completion. A task with Status 1 is reopened (newStatus = 0); any other status is
		// completed (newStatus = 1). The sound and completedate apply only when completing.
		if(task.Status==1) newStatus = 0; else newStatus = 1;
		
		// Completing plays a short sound when the alarm setting is on and stamps the completion
		// time.
		if (newStatus==1) {
			if(Functions.getAlarm(context)) {
				MediaPlayer mp = MediaPlayer.create(context, R.raw.swipe);
				mp.start();
			}
			task.completedate = new Date();
		}
		
		// A repeating task is not closed: its date moves to the next occurrence, it stays open and
		// is committed. The list is reloaded when the checker's spin ends, so when swiping passes
		// no checkerImage nothing is reloaded here.
		if(Alarm.IsRepetition(task)){
			task.Checked = false;
			task.Date = Alarm.CalculateNextDate(task).getTime();
			task.Status = 0;
			task.Columns = "Status";
			task.Commit(context);

			if(checkerImage!=null) {
				// Spins the checker once around its centre in 200 ms at constant speed.
				RotateAnimation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
				rotate.setInterpolator(new LinearInterpolator());
				rotate.setDuration(200);
				rotate.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						reloadTasks();
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}
				});
				checkerImage.startAnimation(rotate);
				checkerImage.setImageResource(R.drawable.ic_checker_green_36dp);
			}
		}else{
			// A non-repeating task gets its new status, and its row is then collapsed instead of
			// the list being rebuilt; the task stays in taskList.
			task.Status = newStatus;
			task.Columns = "Status";
			task.Commit(context);

			if(checkerImage!=null) {
				RotateAnimation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
				rotate.setInterpolator(new LinearInterpolator());
				rotate.setDuration(200);
				rotate.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {

					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}
				});

				checkerImage.startAnimation(rotate);
				checkerImage.setImageResource(R.drawable.ic_checker_green_36dp);
			}

			final int initialHeight = view.getMeasuredHeight();

			// Shrinks the row's height linearly, e.g. 120 px at interpolatedTime 0.25 becomes 120
			// - 30 = 90 px. At the end the row is hidden and a posted step re-reads the project to
			// refresh the counters.
			Animation a = new Animation() {
				@Override
				protected void applyTransformation(float interpolatedTime, Transformation t) {
					if (interpolatedTime == 1) {
						view.setVisibility(View.GONE);
						new Handler().post(new Runnable() {
							@Override
							public void run() {
								project = new Project().GetProjectFromID(context, project.ID);
								initHeaderButtons();
							}
						});
					} else {
						view.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
						view.requestLayout();
					}
				}

				@Override
				public boolean willChangeBounds() {
					return true;
				}
			};
			a.setDuration(200);
			// Starts after 200 ms so the checker spin finishes before the row begins to collapse.
			a.setStartOffset(200);

			view.startAnimation(a);

		}
		
		refreshProjectActivity = true;
	}

	/**
	 * Loads the cached list for viewType only when it is null, using the stored sort, and then
	 * builds a new adapter with the click, check and long-press callbacks. The == comparisons hold
	 * because viewType is only ever assigned string literals, which Java interns.
	 */
	public void initList(boolean enableDrag) {
		if(viewType=="incomplete"){
			if(project.TasksIncomplete==null) project.TasksIncomplete = new Task().GetIncomplete(context, project.ID, Sort.GetSort(context, Functions.getTasksSort(context, project.ID)));
			taskList = project.TasksIncomplete;
		}else if(viewType=="complete"){
			if(project.TasksComplete==null) project.TasksComplete = new Task().GetComplete(context, project.ID, Sort.GetSort(context, Functions.getTasksSort(context, project.ID)));
			taskList = project.TasksComplete;
		}else if(viewType=="my"){
			if(project.TasksMy==null) project.TasksMy = new Task().GetMy(context, project.ID, me.UserID, Sort.GetSort(context, Functions.getTasksSort(context, project.ID)));
			taskList = project.TasksMy;
		}

		Task.update(context, taskList);
		
		taskListAdapter = new TasksListRecylerViewAdapter(context, taskList, activity, listViewTasks, enableDrag, new TasksListRecylerViewAdapter.TaskListCallback() {
			@Override
			public void onTaskClick(Task task, View view, int position, int count) {
				// Outside selection mode a tap opens the task detail with request code 1000, whose
				// RESULT_OK reloads the list.
				if(!actionModeEnabled){
					Intent detailIntent = new Intent(activity, TaskActivity.class);
					detailIntent.putExtra("TaskID", task.ID);
					startActivityForResult(detailIntent, 1000);
					activity.overridePendingTransition(R.anim.push_left_in, R.anim.fade_out);
				}else{
					if(view!=null){
						// In selection mode the row background follows task.Checked, and the
						// toolbar shows the count with a singular or plural word; a count of 0
						// leaves selection mode.
						if(!task.Checked){
							view.setBackgroundResource(R.drawable.border_bottom_gray_background_white);
						}else{
							view.setBackgroundResource(R.drawable.border_bottom_gray_background_gray);
						}

						String selectedText = "";
						if(count==1){
							selectedText = getString(R.string.task);
						}else{
							selectedText = getString(R.string.tasks);
						}
						toolbar.setTitle(count + " " +selectedText);

						if(count==0) disableActionMode();
					}
				}
			}

			@Override
			public void onTaskCheckClick(Task task, TasksListRecylerViewAdapter adapter, ImageView checkerImage, RelativeLayout view, int position, int count) {
				taskChecked(task, view, checkerImage);
			}

			@Override
			public void onTaskLongClick(Task task, View view, int position, int count) {
				// Returning false from onCreateActionMode makes the framework abort the action
				// mode, so the selection state lives in the replaced toolbar menu and
				// actionModeEnabled. Items from these menus are handled in onOptionsItemSelected.
				actionMode = toolbar.startActionMode(new ActionMode.Callback() {
					@Override
					public boolean onCreateActionMode(ActionMode actionMode, android.view.Menu menu) {

						toolbar.getMenu().clear();
						if(viewType.equals("complete")) {
							toolbar.inflateMenu(R.menu.menu_tasks_selected_complete);
						}else {
							toolbar.inflateMenu(R.menu.menu_tasks_selected);
						}
						actionModeEnabled = true;
						return false;
					}

					@Override
					public boolean onPrepareActionMode(ActionMode actionMode, android.view.Menu menu) {
						return false;
					}

					@Override
					public boolean onActionItemClicked(ActionMode actionMode, android.view.MenuItem menuItem) {
						return false;
					}

					@Override
					public void onDestroyActionMode(ActionMode actionMode) {

					}
				});
				view.setBackgroundResource(R.drawable.border_bottom_gray_background_gray);

				String selectedText = getString(R.string.task);
				toolbar.setTitle("1 " +selectedText);
			}
		});
		listViewTasks.setAdapter(taskListAdapter);

		// Attaching the old helper to a throwaway view detaches it from listViewTasks, so only the
		// new helper below handles swipes and drags.
		if(itemTouchHelper!=null){
			itemTouchHelper.attachToRecyclerView(new DummyView(context));
		}

		// Completed tasks can only be swiped right (which reopens them); the other views can also
		// be dragged up and down to reorder.
		if(viewType.equals("complete")) {
			itemTouchHelper = new ItemTouchHelper(simpleItemTouchCallbackComplete);
		}else {
			itemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
		}
		itemTouchHelper.attachToRecyclerView(listViewTasks);
	}

	/**
	 * Plain RecyclerView used only as the detach target for the old ItemTouchHelper; its override
	 * just calls the parent.
	 */
	private static class DummyView extends RecyclerView {
		public DummyView(Context context) {
			super(context);
		}

		@Nullable
		@Override
		public View findChildViewUnder(float x, float y) {
			return super.findChildViewUnder(x, y);
		}
	}

	/**
	 * Drag flags are 0 here, so only right swipes reach this callback; a swipe toggles the task
	 * with no checker image.
	 */
	ItemTouchHelper.SimpleCallback simpleItemTouchCallbackComplete = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.RIGHT) {
		@Override
		public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
			super.clearView(recyclerView, viewHolder);
		}
		@Override
		public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
			int position = viewHolder.getAdapterPosition();
			taskChecked(taskList.get(position), viewHolder.itemView, null);
		}
		@Override
		public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
			return true;
		}
	};

	/**
	 * Drag and right swipe for the open and own-task views. Each onMove swaps the two tasks in
	 * taskList and tells the adapter; on drop, clearView writes the final positions as Sort
	 * values.
	 */
	ItemTouchHelper.SimpleCallback simpleItemTouchCallback = new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.RIGHT) {
		@Override
		public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
			super.clearView(recyclerView, viewHolder);

			// Persist the new order once a drag has finished
			if (moved) {
				// Leaves selection mode, then stores each task's index as its Sort. Dragging the
				// third task to the top swaps 2 with 1 and then 1 with 0, and the stored sorts
				// become 0, 1, 2 in the new order.
				disableActionMode();
				moved = false;
				for (int i = 0; i < taskList.size(); i++) {
					Task task = taskList.get(i);
					task.Sort = i;
					task.CommitNoProtocol(context);
				}
			}
		}

		// Set by onMove so clearView persists only after an actual drag, not after a swipe or a
		// plain touch.
		boolean moved = false;

		@Override
		public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
			int position = viewHolder.getAdapterPosition();
			taskChecked(taskList.get(position), viewHolder.itemView, null);
		}

		@Override
		public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
			// Rows of different view types are never swapped.
			if (viewHolder.getItemViewType() != target.getItemViewType()) {
				return false;
			}

			Collections.swap(taskList, viewHolder.getAdapterPosition(), target.getAdapterPosition());

			taskListAdapter.notifyItemMoved(viewHolder.getAdapterPosition(), target.getAdapterPosition());

			moved = true;
			return true;
		}
	};
	
	/**
	 * Restores the normal menu and the project title. Backgrounds are reset only for rows
	 * currently attached to the list, while Checked is cleared on every task in taskList.
	 */
	public void disableActionMode(){
		actionModeEnabled = false;
		
		toolbar.getMenu().clear();
		toolbar.inflateMenu(R.menu.menu_tasks);
		toolbar.setTitle(project.Headline);
		
		for(int i=0;i<listViewTasks.getChildCount();i++){
			View view = listViewTasks.getChildAt(i);
			if(view!=null) view.setBackgroundResource(R.drawable.border_bottom_gray_background_white);
		}
		
		for(int i=0;i<taskList.size();i++){
			taskList.get(i).Checked = false;
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back behaves like Up: it first leaves selection mode and otherwise closes with RESULT_OK
		// when something changed.
		if(actionModeEnabled){
			disableActionMode();
		}else{
			if(refreshProjectActivity){
				Intent returnIntent = new Intent();
				setResult(Activity.RESULT_OK, returnIntent);
			}
			finish();
			overridePendingTransition(0, R.anim.push_left_out);
			super.onBackPressed();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
		super.onActivityResult(requestCode, resultCode, returnedIntent);
		switch (requestCode) {
			// Results from the task detail (1000) and request 1001 reload the lists only on
			// RESULT_OK.
			case 1000:{
				if (resultCode == Activity.RESULT_OK) {
					refreshProjectActivity = true;
					reloadTasks();
				}
				break;
			}
			case 1001:{
				if (resultCode == Activity.RESULT_OK) {
					refreshProjectActivity = true;
					reloadTasks();
				}
				break;
			}
			case 1002:{
				if (resultCode == RESULT_OK) {
					// The chosen content is turned into a file path by FileUtils; its extension,
					// taken from the last dot, must pass FileUtils.IsValidFileType.
					String path = FileUtils.getPath(context, returnedIntent.getData());

					// A missing path or a name without extension counts as an invalid file type.
					boolean validFileType = path != null && path.lastIndexOf(".") > -1 && FileUtils.IsValidFileType(path.substring(path.lastIndexOf(".")));
					if(!validFileType) {
						Toast.makeText(context, "No valid file type", Toast.LENGTH_SHORT).show();
						return;
					}

					File file = new File(path);
					if(file.exists()){
						// Sizes are compared in KB and shown in MB rounded to whole numbers: a
						// maxFileSize of 10240 reads "10MB". The check runs only when the path
						// exists as a file.
						long file_size = file.length() / 1024; // Size in KB
						if(file_size>Functions.maxFileSize){
							Toast.makeText(context, "Your file is larger than "+String.format("%.0f", Functions.maxFileSize / 1024d)+"MB", Toast.LENGTH_SHORT).show();
							return;
						}
					}

					final Uri uri = returnedIntent.getData();
		            try {
		            	// Copies the picked content into the app cache under the same file name in
		            	// 1 KB chunks, stopping when read returns no more bytes.
		            	InputStream is = getContentResolver().openInputStream(uri);
						String targetPath = getCacheDir()+"/"+file.getName();
						OutputStream os = new FileOutputStream(new File(targetPath));

						byte[] buffer = new byte[1024];
						int read;
						while ((read = is.read(buffer)) > 0) os.write(buffer, 0, read);

						os.close();
						is.close();
						
						// Stored with TaskID 0 and the dialog's hash until the task is saved; File
						// and Thumb keep the original path and URL holds the cache copy.
						TaskAttachment taskAttachment = new TaskAttachment();
						taskAttachment.TaskID = 0;
						taskAttachment.Hash = hash;
						taskAttachment.File = path;
						taskAttachment.Thumb = path;
						taskAttachment.URL = targetPath;
						taskAttachment.Commit(context);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}

		            // Reloads all attachments for the current hash and redraws the strip so the
		            // new file appears in the open add-task dialog.
		            taskAttachments = new TaskAttachment().GetFromHash(context, hash);
		            setAttachments();
		        }
				break;
			}
			default:break;
		}
	}
}
