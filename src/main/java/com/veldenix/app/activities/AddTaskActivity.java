/*
 * Creates one task through a full-screen dialog, shown only when the activity starts with a
 * ProjectID extra and a logged-in auth code. onCreate loads that project, the projects and users
 * of its workspace, and the profile, then calls addTaskDialog. addTaskDialog resets the selection
 * fields and wires the controls: the user, list and priority pickers write selectedUserID,
 * selectedProjectID and selectedPriority; the date picker callback writes the schedule, reminder
 * and repetition fields; picked files return through onActivityResult, which stores each as a
 * TaskAttachment tagged with the dialog's hash. Saving builds and commits a Task from those
 * fields, sets its alarm, moves the hash's attachments to the task, records any assignment,
 * refreshes widgets and finishes; dismissing the dialog also finishes the activity.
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
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.veldenix.app.R;
import com.veldenix.app.adapters.PriorityListAdapter;
import com.veldenix.app.adapters.UserListAdapter;
import com.veldenix.app.classes.Alarm;
import com.veldenix.app.classes.Priority;
import com.veldenix.app.classes.Project;
import com.veldenix.app.classes.Protocol;
import com.veldenix.app.classes.Task;
import com.veldenix.app.classes.TaskAssignedUsers;
import com.veldenix.app.classes.TaskAttachment;
import com.veldenix.app.classes.User;
import com.veldenix.app.classes.UserProfile;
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
import java.util.Date;
import java.util.List;

public class AddTaskActivity extends AppCompatActivity {

    /**
     * Holds the application context set in onCreate and is used for data access, toasts and view
     * creation; activity holds this instance for dialogs and for starting other activities.
     */
    Context context;
    Activity activity;

    /**
     * Kept as a field because the single-choice listener is built before the dialog exists and
     * must dismiss it after a choice.
     */
    AlertDialog projectDialog;

    ProgressDialog loadingDialog;


    /**
     * Both views are looked up in addTaskDialog, so setAttachments only works after that dialog
     * has been built.
     */
    LinearLayout linearLayoutAttachments;
    LinearLayout attachmentsList;

    /**
     * Set to an MD5 of the current date string when the dialog opens; attachments picked before
     * saving are stored under this value with TaskID 0 and are moved to the real task on save.
     */
    String hash = "";

    /**
     * Both lists come from the launch project's workspace in onCreate and stay null when no
     * ProjectID extra was passed.
     */
    ArrayList<User> userArrayList;
    ArrayList<Project> projectArrayList;

    UserProfile me;
    Project project;

    /**
     * Stays null until the first attach tap or file pick, and is reloaded from the database by
     * hash after each pick.
     */
    ArrayList<TaskAttachment> taskAttachments;

    /**
     * Holds the ID of the chosen Priority from setPriorityDialog: 2 critical, 1 high, 0 normal, -1
     * low.
     */
    int selectedPriority = 0;
    /**
     * Is 0 until a user is picked; -1 is the "no one" entry, which matches no user in
     * userArrayList at save time.
     */
    int selectedUserID = 0;
    /**
     * Starts as the launch project's ID; -1 means the "no list" entry was chosen.
     */
    int selectedProjectID = 0;
    /**
     * True only after the date picker saves with a schedule date; the schedule calendar is copied
     * to the task only when this is set.
     */
    boolean selectedScheduleDate = false;
    /**
     * 0 means no reminder; a positive value is the picker's reminder choice, where 5 shows the
     * exact reminder time and other values index DatePicker.reminderItems.
     */
    int selectedReminderDate = 0;
    Calendar reminderSelectedDate;
    Calendar scheduleSelectedDate;

    /**
     * This request code is used only by checkPer; checkPerWrite passes 2 instead.
     */
    int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 1;

    /**
     * Matches the literal 1002 handled in onActivityResult, so both must change together.
     */
    int FILE_SELECT_CODE = 1002;

    /**
     * Both repetition fields are filled only by the date picker's onSave and are copied unchanged
     * onto the task.
     */
    String recurringAlarmString = "";
    int selectedRepetition = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A resource bool locks the screen to portrait where the layout asks for it.
        boolean portrait = getResources().getBoolean(R.bool.portrait_only);
        if (portrait) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // The theme is applied before setContentView so the inflated layout picks up its
        // attributes.
        setTheme(ThemeHelper.getNoActionBarTheme(Functions.getTheme(getApplicationContext())));

        setContentView(R.layout.activity_add_task);

        activity = this;
        context = getApplicationContext();

        // With no stored auth code the activity shows a toast and returns without building the
        // dialog.
        String authCode = Functions.getAuthCode(context);
        if (authCode.equals("")) {
            Toast.makeText(context, "NOT_LOGGED_IN", Toast.LENGTH_SHORT).show();
            return;
        }

        Bundle extras = this.getIntent().getExtras();
        if (extras != null) {
            // Without a ProjectID extra nothing loads and no dialog is shown.
            if (extras.containsKey("ProjectID")) {
                int projectID = extras.getInt("ProjectID", 0);

                // Looks the project up by its online ID; a null result means the local data no
                // longer holds it, so the activity closes.
                project = new Project().GetProjectFromOnlineID(context, projectID);

                if (project == null) {
                    Toast.makeText(context, "PLEASE RELOAD YOUR WIDGET", Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }

                // Projects and users are limited to the launch project's workspace, so the pickers
                // only offer entries from that workspace.
                projectArrayList = new Project().Get(context, project.WorkspaceID);
                userArrayList = new User().Get(context, project.WorkspaceID);

                me = new UserProfile().Get(context);

                addTaskDialog();
            }
        }
    }

    public void setUserDialog(final TextView_Hind user) {
        // Reuses the add_user_task_dialog layout with a light theme and no title bar.
        final Dialog dialog = new Dialog(new ContextThemeWrapper(activity, R.style.DialogLight));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.add_user_task_dialog);

        final User noOne = new User();
        noOne.UserID = -1;
        noOne.Name = getString(R.string.no_one);

        // Works on a copy so the "no one" entry at index 0 never reaches userArrayList, which the
        // save handler searches by ID.
        final ArrayList<User> userArrayListCopy = new ArrayList<>(userArrayList);
        userArrayListCopy.add(0, noOne);

        ListView list = dialog.findViewById(R.id.list);
        // selectedUserID is passed so the adapter can mark the current choice.
        list.setAdapter(new UserListAdapter(context, userArrayListCopy, activity, list, selectedUserID, false, null, null));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // List positions line up with the copy, so position 0 is the "no one" entry with
                // UserID -1.
                User userItem = userArrayListCopy.get(position);
                selectedUserID = userItem.UserID;
                user.setText(userItem.Name);

                dialog.dismiss();
            }
        });

        dialog.show();
    }

    public void setProjectDialog(final TextView_Hind project) {
        // Item 0 is always "no list", so a project at index i in projectArrayList appears at i +
        // 1; for example the third project (index 2) is item 3.
        List<String> items = new ArrayList<>();
        int selected = 0;
        items.add(getString(R.string.no_list));

        if (userArrayList != null) {

            for (int i = 0; i < projectArrayList.size(); i++) {
                items.add(projectArrayList.get(i).Headline);

                if (projectArrayList.get(i).ID == selectedProjectID) {
                    // Preselects the row of the currently chosen project; if none matches,
                    // selected stays 0 and "no list" is checked.
                    selected = i + 1;
                }
            }
        }


        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, R.layout.single_choice, items);

        AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);
        builderSingle.setSingleChoiceItems(adapter, selected, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    selectedProjectID = -1;
                    project.setText(getString(R.string.no_list));
                } else {
                    // Undoes the one-row shift from the "no list" entry: choosing item 3 reads
                    // projectArrayList index 2.
                    int index = which - 1;
                    selectedProjectID = projectArrayList.get(index).ID;
                    project.setText(projectArrayList.get(index).Headline);
                }

                projectDialog.dismiss();
            }
        });

        projectDialog = builderSingle.create();
        projectDialog.show();
    }

    public void setPriorityDialog(final TextView_Hind priority) {

        final Dialog dialog = new Dialog(new ContextThemeWrapper(activity, R.style.DialogLight));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.add_user_task_dialog);

        // Builds the fixed four priorities each time, pairing each ID with its label, colour and
        // background drawable.
        final ArrayList<Priority> priorityArrayList = new ArrayList<>();
        priorityArrayList.add(new Priority(2, getString(R.string.priority_critical), ContextCompat.getColor(context, R.color.critical), R.drawable.border_radius_critical));
        priorityArrayList.add(new Priority(1, getString(R.string.priority_high), ContextCompat.getColor(context, R.color.high), R.drawable.border_radius_high));
        priorityArrayList.add(new Priority(0, getString(R.string.priority_normal), ContextCompat.getColor(context, R.color.normal), R.drawable.border_radius_normal));
        priorityArrayList.add(new Priority(-1, getString(R.string.priority_low), ContextCompat.getColor(context, R.color.low), R.drawable.border_radius_low));

        ListView list = dialog.findViewById(R.id.list);
        list.setAdapter(new PriorityListAdapter(context, priorityArrayList, activity, list, selectedPriority));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Priority priorityItem = priorityArrayList.get(position);
                selectedPriority = priorityItem.ID;
                priority.setText(priorityItem.Name);
                // The chosen priority's background and text colour are applied to the field along
                // with its name.
                priority.setBackgroundResource(priorityItem.Background);
                priority.setTextColor(priorityItem.Color);

                dialog.dismiss();
            }
        });

        dialog.show();
    }

    private void checkPer() {

        // Asks for read access to external storage only on runtime-permission systems and when the
        // app targets them; the request is asynchronous, so the file picker opens without waiting
        // for the answer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Functions.targetSdkVersion(context) >= Build.VERSION_CODES.M) {
                if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE);
                    requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                            MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
                }
            }
        }
    }

    public void addTaskDialog() {

        // A fresh hash per dialog keeps attachments picked in this dialog apart from those of
        // other add-task sessions until the task is saved.
        hash = Functions.md5(new Date().toString());

        // Every dialog starts from defaults: normal priority, no user, the launch project, no date,
        // no reminder.
        selectedPriority = 0;
        selectedUserID = 0;
        // The picker and the save handler read these fields, so they are reset here before any
        // control is wired.
        selectedProjectID = project.ID;
        scheduleSelectedDate = Calendar.getInstance();
        reminderSelectedDate = Calendar.getInstance();
        selectedReminderDate = 0;
        selectedScheduleDate = false;

        final Dialog dialog = new Dialog(new ContextThemeWrapper(activity, R.style.DialogLight));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.add_task_dialog);


        final EditText_Hind description = dialog.findViewById(R.id.description);
        final EditText_Medium headline = dialog.findViewById(R.id.edit_text);
        final TextView_Hind user = dialog.findViewById(R.id.user);

        LinearLayout linearLayoutUser = dialog.findViewById(R.id.linearLayoutUser);
        linearLayoutUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setUserDialog(user);
            }
        });

        final TextView_Hind projectText = dialog.findViewById(R.id.project);
        // The list field keeps its layout default text unless a positive project ID is selected.
        if (selectedProjectID > 0) {
            projectText.setText(project.Headline);
        }

        projectText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setProjectDialog(projectText);
            }
        });

        TextView_Hind priority = dialog.findViewById(R.id.priority);
        priority.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tapped view is the priority field itself, so setPriorityDialog restyles it
                // directly.
                setPriorityDialog((TextView_Hind) v);
            }
        });

        // Stored in fields for setAttachments, which onActivityResult calls after a file is
        // picked.
        linearLayoutAttachments = dialog.findViewById(R.id.linearLayoutAttachments);
        attachmentsList = dialog.findViewById(R.id.attachmentsList);

        ImageView attachments = dialog.findViewById(R.id.attachments);
        attachments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                checkPer();

                // Created here so the limit check below can read its size before any file has been
                // picked.
                if (taskAttachments == null) {
                    taskAttachments = new ArrayList<>();
                }

                // Free users who are not redeem users and already have maxFilesPerTask attachments
                // are sent to UpgradeActivity instead of the file picker.
                if (!Functions.getPremiumUser(context) && taskAttachments.size() >= Functions.maxFilesPerTask) {
                    boolean isRedeem = Functions.getRedeemUser(context);
                    if (!isRedeem) {
                        Intent intent = new Intent(activity, UpgradeActivity.class);
                        activity.startActivityForResult(intent, 1004);
                        activity.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
                        return;
                    }
                }

                // Opens the system chooser for any openable content; the result comes back to
                // onActivityResult with FILE_SELECT_CODE.
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                //sets the select file to all types of files
                intent.setType("*/*");
                //allows to select data and return it
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                try {
                    //starts new activity to select file and return data
                    startActivityForResult(Intent.createChooser(intent, "Select a File to Upload"), FILE_SELECT_CODE);
                } catch (android.content.ActivityNotFoundException ex) {
                    // Starting the chooser throws ActivityNotFoundException when no app can handle
                    // the request, so the user gets a toast instead.
                    Toast.makeText(activity, "Please install a File Manager.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        final ImageView date = dialog.findViewById(R.id.date);
        date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the add-task dialog so the date picker callback can find and update its
                // date and reminder rows.
                addScheduleDialog(null, date, dialog);
            }
        });

        ImageButton save = dialog.findViewById(R.id.save);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String headlineText = headline.getText().toString().trim();
                // An empty or all-whitespace headline only turns the hint red and leaves the
                // dialog open.
                if (headlineText.length() <= 0) {
                    headline.setHintTextColor(ContextCompat.getColor(context, R.color.red));
                    return;
                }

                if (headlineText.length() > 0) {

                    // An indeterminate progress dialog covers the save, which runs on the UI
                    // thread and is dismissed just before finish().
                    loadingDialog = ProgressDialog.show(activity, "",
                            getString(R.string.please_wait), true);

                    Functions.setSavedTasks(context);

                    AppRater.app_launched(activity);

                    // Resolves the chosen ID to a User; the loop leaves user null when no entry
                    // has that ID, as for the default 0 or the -1 "no one" entry, and then no
                    // assignment is stored.
                    User user = null;
                    for (int i = 0; i < userArrayList.size(); i++) {
                        User thisUser = userArrayList.get(i);
                        if (thisUser.UserID == selectedUserID) {
                            user = userArrayList.get(i);
                            break;
                        }
                    }

                    new Protocol().Update(context, Protocol.ProtocolTypes.TaskAttachment);

                    // ID 0 marks a new task; the attachment and assignment records below use
                    // task.ID as it stands after Commit.
                    final Task task = new Task();
                    task.ID = 0;
                    task.Headline = headlineText;
                    task.Description = description.getText().toString().trim();
                    task.ProjectID = selectedProjectID;
                    task.Priority = selectedPriority;
                    task.WorkspaceID = project.WorkspaceID;
                    // Date and reminder are copied only when the picker set them, so an untouched
                    // dialog saves a task with neither.
                    if (selectedScheduleDate == true) {
                        task.Date = scheduleSelectedDate.getTime();
                    }
                    if (selectedReminderDate > 0) {
                        task.SelectedReminder = selectedReminderDate;
                        task.ReminderDate = reminderSelectedDate.getTime();
                    }


                    task.created = new Date();
                    task.Duration = 0.0;

                    // Sort comes from GetMinSort for the launch project and the chosen priority.
                    task.Sort = new Task().GetMinSort(context, project.ID, selectedPriority);

                    if (user != null) {
                        task.AssignedUserID = user.UserID;
                        task.AssignedProfilePicture = user.ProfilePicture;
                    }

                    task.RecurringAlarm = recurringAlarmString;
                    task.SelectedRepetition = selectedRepetition;

                    task.Commit(context);

                    // Receives the same reminder, schedule and repetition values stored on the
                    // task, after the task is committed.
                    Alarm.Set(context, task, selectedReminderDate, selectedScheduleDate, reminderSelectedDate, selectedRepetition);


                    UserProfile me = new UserProfile().Get(context);

                    // Moves every attachment stored under this dialog's hash onto the new task ID.
                    new TaskAttachment().Update(context, hash, task.ID);

                    if (user != null) {
                        TaskAssignedUsers taskAssignedUsers = new TaskAssignedUsers();
                        taskAssignedUsers.TaskID = task.ID;
                        taskAssignedUsers.UserID = selectedUserID;
                        // The assignment records the current profile as the assigning user, read
                        // again here before being stored.
                        taskAssignedUsers.ByUserID = me.UserID;
                        taskAssignedUsers.OnlineID = 0;
                        taskAssignedUsers.Commit(context);
                    }

                    // Tells every WidgetProvider instance that its list view data changed so the
                    // new task appears there.
                    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                    ComponentName thisWidget = new ComponentName(context, WidgetProvider.class);
                    int[] appWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(thisWidget);
                    appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.listViewWidget);

                    AdHelper adHelper = new AdHelper(activity);
                    adHelper.showInterstitial();
                    // finish() runs after the progress dialog is dismissed; the dismiss listener
                    // below also finishes when the task dialog closes.
                    loadingDialog.dismiss();
                    finish();
                }
            }
        });


        // Copies the window's current attributes and widens them to fill the screen with no
        // margins.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        lp.copyFrom(window.getAttributes());
        //This makes the dialog take up the full width
        lp.horizontalMargin = 0;
        lp.verticalMargin = 0;
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        dialog.show();
        // The attributes are applied after show(), once the dialog's window has been set up.
        window.setAttributes(lp);

        // Closing the dialog in any way, including back or after saving, also finishes the
        // activity, so it never stays open without its dialog.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });

        headline.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Asks for the soft keyboard whenever the headline gains focus.
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                }
            }
        });
    }

    private int fetchPrimaryColor() {
        // Resolves the theme's colorAccent attribute and returns its data, which holds the colour
        // when the attribute resolves to a colour value.
        TypedValue typedValue = new TypedValue();
        activity.getTheme().resolveAttribute(R.attr.colorAccent, typedValue, true);
        return typedValue.data;
    }

    /**
     * Opens the shared DatePicker seeded with the current schedule and reminder calendars and
     * updates the add-task dialog from its callback; savedInstanceState is not read.
     */
    public void addScheduleDialog(Bundle savedInstanceState, final ImageView dateIcon, final Dialog dialog) {
        final LinearLayout linearLayoutDate = dialog.findViewById(R.id.linearLayoutDate);
        final LinearLayout linearLayoutReminder = dialog.findViewById(R.id.linearLayoutReminder);
        final LinearLayout linearLayoutDateRow = dialog.findViewById(R.id.linearLayoutDateRow);


        final TextView_Medium scheduleDate = dialog.findViewById(R.id.scheduleDate);
        final TextView_Hind reminderDate = dialog.findViewById(R.id.reminderDate);

        final LinearLayout scrollView = dialog.findViewById(R.id.scrollView);


        // Uses the default locale for day and month names, for example a weekday, day, month name,
        // year and 24-hour time.
        final SimpleDateFormat sdfScheduleDate = new SimpleDateFormat("EE, dd. MMMM yyyy HH:mm");


        DatePicker datePicker = new DatePicker(context, activity, getSupportFragmentManager(), scheduleSelectedDate.getTime(), reminderSelectedDate.getTime(), null, new DatePicker.DatePickerCallback() {

            @Override
            public void onSave(Calendar reminderCalendar, Calendar scheduleCalendar, boolean scheduleDateSet, int reminderSelection, int selectedRepetition, String recurringAlarm) {

                // Copies every value from the picker into the activity fields that the save
                // handler reads.
                selectedScheduleDate = scheduleDateSet;
                selectedReminderDate = reminderSelection;
                reminderSelectedDate = reminderCalendar;
                recurringAlarmString = recurringAlarm;
                AddTaskActivity.this.selectedRepetition = selectedRepetition;
                scheduleSelectedDate = scheduleCalendar;


                if (selectedReminderDate > 0) {
                    linearLayoutReminder.setVisibility(View.VISIBLE);
                    linearLayoutDateRow.setVisibility(View.VISIBLE);
                    // Reminder choice 5 is shown as the formatted reminder time; other positive
                    // choices show the matching label from DatePicker.reminderItems.
                    if (selectedReminderDate == 5) {
                        reminderDate.setText(sdfScheduleDate.format(reminderSelectedDate.getTime()) + " " + getString(R.string.oClock));
                    } else {
                        reminderDate.setText(DatePicker.reminderItems(context).get(selectedReminderDate));
                    }
                }


                // The schedule row is always shown after saving in the picker, even when
                // scheduleDateSet is false.
                linearLayoutDate.setVisibility(View.VISIBLE);
                linearLayoutDateRow.setVisibility(View.VISIBLE);

                scheduleDate.setText(sdfScheduleDate.format(scheduleSelectedDate.getTime()) + " " + getString(R.string.oClock));


                // Tints the date icon with the accent colour to show a date is set; onDelete
                // returns it to light grey.
                dateIcon.setColorFilter(fetchPrimaryColor());

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // The bottom margin grows to 140 dp while the date rows are visible and drops back
                // to 70 dp in onDelete, keeping room below the scrolling content.
                params.setMargins(0, Functions.dpToPx(20, context), 0, Functions.dpToPx(140, context));
                scrollView.setLayoutParams(params);

            }

            @Override
            public void onDelete() {
                // Clearing only resets the flags; the calendars and repetition fields keep their
                // old values but are ignored by the save handler while both flags are off.
                selectedScheduleDate = false;
                selectedReminderDate = 0;


                linearLayoutDate.setVisibility(View.GONE);
                linearLayoutReminder.setVisibility(View.GONE);
                linearLayoutDateRow.setVisibility(View.GONE);


                scheduleDate.setText(getString(R.string.set_date));
                reminderDate.setText(getString(R.string.no_reminder));

                dateIcon.setColorFilter(Color.parseColor("#DCDCDC"));

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(0, Functions.dpToPx(20, context), 0, Functions.dpToPx(70, context));
                scrollView.setLayoutParams(params);
            }
        });

        datePicker.show();
    }

    /**
     * Rebuilds the attachment strip from taskAttachments, with one tile per attachment holding
     * either an image preview or a file icon and name, plus a delete button.
     */
    public void setAttachments() {


        // Only shows the section; it is never hidden again here when the list is empty.
        if (taskAttachments.size() > 0) {
            linearLayoutAttachments.setVisibility(View.VISIBLE);
        }

        // Clears the old tiles first, so calling this again after each pick does not duplicate
        // them.
        attachmentsList.removeAllViews();

        for (int i = 0; i < taskAttachments.size(); i++) {

            final TaskAttachment attachment = taskAttachments.get(i);

            final FrameLayout frameLayout = new FrameLayout(context);
            LinearLayout.LayoutParams frameLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
            frameLayout.setPadding(0, 0, 20, 0);
            frameLayout.setLayoutParams(frameLayoutParams);

            final ImageView delete = new ImageView(context);
            delete.setVisibility(View.VISIBLE);
            delete.setAdjustViewBounds(true);
            delete.setBackgroundColor(ContextCompat.getColor(context, R.color.black));
            delete.setImageResource(R.drawable.ic_delete_white_36dp);
            // An 80 by 80 pixel button pinned to the tile's right, drawn over the content because
            // it is added to the FrameLayout last.
            FrameLayout.LayoutParams deleteParams = new FrameLayout.LayoutParams(80, 80, Gravity.RIGHT);
            delete.setLayoutParams(deleteParams);
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removes the tile and deletes the stored record, but taskAttachments keeps
                    // the entry until it is reloaded by hash on the next pick.
                    attachmentsList.removeView(frameLayout);
                    attachment.Delete(context);
                }
            });

            ImageView imageView = new ImageView(context);

            boolean isFile = true;
            imageView.setAdjustViewBounds(true);

            // Remote attachments are judged by the extension in URL_Thumb and previewed from that
            // thumbnail; local ones are judged by the file name and loaded from URL, the cached
            // copy.
            if (attachment.URL.startsWith("http")) {
                if (attachment.URL_Thumb.toLowerCase().indexOf(".jpg") > -1 || attachment.URL_Thumb.toLowerCase().indexOf(".png") > -1 || attachment.URL_Thumb.toLowerCase().indexOf(".jpeg") > -1 || attachment.URL_Thumb.toLowerCase().indexOf(".gif") > -1) {
                    // A target height of 0 lets Picasso scale the height to keep the aspect ratio
                    // at 1024 pixels wide.
                    Picasso.with(context).load(attachment.URL_Thumb).resize(1024, 0).into(imageView);
                    isFile = false;
                }
            } else {
                File imgFile = new File(attachment.File);
                if (imgFile.getName().toLowerCase().indexOf(".jpg") > -1 || imgFile.getName().toLowerCase().indexOf(".png") > -1 || imgFile.getName().toLowerCase().indexOf(".jpeg") > -1 || imgFile.getName().toLowerCase().indexOf(".gif") > -1) {
                    Picasso.with(context).load(attachment.URL).resize(1024, 0).into(imageView);
                    isFile = false;
                }
            }

            // Files that are not jpg, png, jpeg or gif get an icon chosen by extension and their
            // name under it.
            if (isFile) {
                String extension = "";
                String fileName = "";
                // The name and extension come from Name when there is no local path, otherwise
                // from the local file; for example report.pdf yields the extension .pdf.
                if (attachment.File == null) {
                    extension = attachment.Name.substring(attachment.Name.lastIndexOf("."));
                    fileName = attachment.Name;
                } else {
                    File file = new File(attachment.File);
                    extension = file.getName().substring(file.getName().lastIndexOf("."));
                    fileName = file.getName();
                }

                TextView fileNameText = new TextView(context);
                fileNameText.setText(fileName);
                fileNameText.setGravity(Gravity.CENTER_HORIZONTAL);
                fileNameText.setTextSize(12);
                fileNameText.setEllipsize(TextUtils.TruncateAt.END);
                // The name is cut to one line with an ellipsis so long names keep the tile height
                // fixed.
                fileNameText.setLines(1);
                fileNameText.setTextColor(Color.parseColor("#5a5a5a"));

                LinearLayout fileLayout = new LinearLayout(context);
                LinearLayout.LayoutParams fileLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 140);
                fileLayoutParams.setMargins(0, 0, 0, Functions.dpToPx(5, context));
                fileLayout.setLayoutParams(fileLayoutParams);
                fileLayout.setGravity(Gravity.CENTER_HORIZONTAL);

                ImageView fileIcon = new ImageView(context);

                fileIcon.setImageResource(FileUtils.GetFileImage(extension));

                LinearLayout.LayoutParams imageViewParams = new LinearLayout.LayoutParams(130, 130);
                frameLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
                fileIcon.setLayoutParams(imageViewParams);

                fileLayout.addView(fileIcon);

                LinearLayout imageViewlayout = new LinearLayout(context);
                // Each file tile is 100 dp wide, stacking the icon row above the name and centring
                // them vertically.
                imageViewlayout.setLayoutParams(new LinearLayout.LayoutParams(Functions.dpToPx(100, context), LinearLayout.LayoutParams.MATCH_PARENT));
                imageViewlayout.setOrientation(LinearLayout.VERTICAL);
                imageViewlayout.setGravity(Gravity.CENTER_VERTICAL);

                imageViewlayout.addView(fileLayout);
                imageViewlayout.addView(fileNameText);
                frameLayout.addView(imageViewlayout);
            } else {
                frameLayout.addView(imageView);
            }


            frameLayout.addView(delete);
            attachmentsList.addView(frameLayout);
        }
    }

    private boolean checkPerWrite() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Functions.targetSdkVersion(context) >= Build.VERSION_CODES.M) {
                if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            2);
                    return false;
                }
            }
        }

        return true;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // Handles the result of the chooser started with FILE_SELECT_CODE; a cancelled pick
            // leaves everything unchanged.
            case 1002:
                if (resultCode == RESULT_OK) {
                    // Resolves the content URI to a file path through FileUtils.getPath; the
                    // extension is taken from the last dot, so /sdcard/a.b/report.pdf gives .pdf.
                    String filePath = FileUtils.getPath(context, data.getData());

                    // a missing path or a name without extension counts as an invalid file type
                    String extension = filePath != null && filePath.lastIndexOf(".") > -1
                            ? filePath.substring(filePath.lastIndexOf(".")) : "";
                    // Only extensions accepted by FileUtils.IsValidFileType are stored; anything
                    // else shows a toast and is dropped.
                    boolean validFile = extension.length() > 0 && FileUtils.IsValidFileType(extension);
                    if (!validFile) {
                        Toast.makeText(context, "No valid file type", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    File file = new File(filePath);

                    if (file != null && file.exists()) {

                        // The size check runs only when the path points to an existing file; the
                        // integer division gives whole KB, so 5,000,000 bytes is 4882 KB.
                        long sizeInKB = file.length() / 1024;
                        if (sizeInKB > Functions.maxFileSize) {

                            // The limit is stored in KB and shown in MB; a limit of 10240 would
                            // print 10MB.
                            String fileSizeMax = String.format("%.0f", (double)Functions.maxFileSize / 1024);
                            Toast.makeText(context, "Your file is larger than " + fileSizeMax + "MB", Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }

                    Uri uri = data.getData();

                    // Copies the picked content through the content resolver, 1 KB at a time, into
                    // the app cache under the picked file's name, so the attachment keeps working
                    // from that copy.
                    try {
                        InputStream inputStream = this.getContentResolver().openInputStream(uri);
                        OutputStream output = new FileOutputStream(new File(this.getCacheDir() + "/" + file.getName()));
                        byte[] buffer = new byte[1024];
                        int size = 0;
                        while ((size = inputStream.read(buffer)) > 0) {
                            output.write(buffer, 0, size);
                        }
                        output.close();
                        inputStream.close();

                        // TaskID 0 and the dialog's hash mark the record as pending; the save
                        // handler assigns it to the new task by that hash.
                        TaskAttachment taskAttachment = new TaskAttachment();
                        taskAttachment.TaskID = 0;
                        taskAttachment.Hash = hash;
                        taskAttachment.File = filePath;
                        taskAttachment.Thumb = filePath;
                        taskAttachment.URL = this.getCacheDir() + "/" + file.getName();
                        taskAttachment.Commit(context);

                    } catch (FileNotFoundException e) {
                        // A failed copy is only logged, and the list below is reloaded either way.
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // Reloads every attachment stored under this dialog's hash, so the strip shows
                    // all files picked so far, not just the newest.
                    taskAttachments = new TaskAttachment().GetFromHash(context, hash);
                    setAttachments();
                }
                break;
        }
    }
}
