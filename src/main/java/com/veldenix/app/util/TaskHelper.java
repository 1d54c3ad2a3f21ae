/*
 * Runs the full-screen add/edit task dialog. addTask() or editTask() first resets or seeds the
 * shared selection fields (priority, user, project, schedule and reminder calendars, recurrence,
 * attachment hash) and then calls show(); its priority, user, project and date sub-dialogs write
 * back into those same fields. The attachment button goes through checkPer() to uploadIntent(),
 * which hands a picker intent to Callback.onUpload; the host then passes the result to upload(),
 * which copies the file and redraws the strip. Save builds a Task from the fields, commits it,
 * sets its alarm, links hashed attachments and the assignee, then calls Callback.onSave.
 */
package com.veldenix.app.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.veldenix.app.R;
import com.veldenix.app.activities.UpgradeActivity;
import com.veldenix.app.adapters.PriorityListAdapter;
import com.veldenix.app.adapters.UserListAdapter;
import com.veldenix.app.adapters.UserListRecyclerViewAdapter;
import com.veldenix.app.classes.Alarm;
import com.veldenix.app.classes.Priority;
import com.veldenix.app.classes.Project;
import com.veldenix.app.classes.Protocol;
import com.veldenix.app.classes.Task;
import com.veldenix.app.classes.TaskAssignedUsers;
import com.veldenix.app.classes.TaskAttachment;
import com.veldenix.app.classes.User;
import com.veldenix.app.classes.UserProfile;
import com.veldenix.app.classes.Workspace;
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

public class TaskHelper {

    /**
     * activity themes the dialogs, starts the upgrade activity, requests permissions and opens
     * content streams. context supplies strings and colours and is passed to the model classes'
     * load and commit calls.
     */
    Activity activity;
    Context context;
    /**
     * The helper's own project. Its ID is the default project for new tasks and the sort scope on
     * save, and its WorkspaceID drives the premium check, the saved task's workspace and the ad.
     * addTask() and save dereference it, so it must not be null there.
     */
    Project project;
    /**
     * Users offered in the user dialog. setUserDialog() copies it and save iterates it without a
     * null check, so both paths need a non-null list.
     */
    ArrayList<User> userArrayList;
    FragmentManager fragmentManager;

    /**
     * Selection state that the sub-dialogs edit and that is read only when save is pressed. 0 is
     * the default and -1 is the "no one" row from setUserDialog(); save assigns whichever listed
     * user has this ID, and nobody if none does.
     */
    int selectedUserID = 0;
    int selectedProjectID = 0;
    /**
     * Holds 2, 1, 0 or -1, the IDs setPriorityDialog gives to critical, high, normal and low.
     */
    int selectedPriority = 0;
    /**
     * Whether the task carries a schedule date at all; when false, save leaves task.Date unset
     * whatever scheduleSelectedDate holds.
     */
    boolean selectedScheduleDate = false;
    /**
     * Index into DatePicker.reminderItems. 0 means no reminder and is skipped on save; 5 is shown
     * as the exact reminder time instead of a label.
     */
    int selectedReminderDate = 0;
    String recurringAlarmString = "";
    int selectedRepetition = 0;
    boolean addToList = false;
    /**
     * Request codes the host must match in its result handlers: 2 for the storage permission and
     * 1002 for the file picker.
     */
    int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 2;
    int FILE_SELECT_CODE = 1002;
    ArrayList<Project> projectArrayList;
    Task taskItem;
    ProgressDialog loadingDialog;
    /**
     * Per-session key made by addTask() and editTask(). Attachments committed before the task is
     * saved carry it, and save re-links them to the task's ID through it.
     */
    String hash;
    /**
     * Attachment rows drawn by setAttachments(), reloaded by task ID or by hash after each upload.
     */
    ArrayList<TaskAttachment> taskAttachments;
    Calendar scheduleSelectedDate;
    Calendar reminderSelectedDate;
    /**
     * Views from the currently shown dialog, captured in show(). setAttachments() draws into them
     * and returns early while attachmentsList is still null.
     */
    LinearLayout attachmentsList;
    LinearLayout linearLayoutAttachments;
    /**
     * Kept as a field so that the single-choice listener, which is created before the dialog
     * exists, can dismiss it.
     */
    AlertDialog projectDialog;
    Callback callback;

    /**
     * onUpload gets the picker intent and FILE_SELECT_CODE so the host can start it and later call
     * upload(). onSave follows a successful save, here always with true, true.
     */
    public interface Callback {
        void onUpload(TaskHelper taskHelper, Activity activity, Intent intent, int code);
        void onSave(boolean closeDetails, boolean refresh);
    }

    /**
     * Only stores references. Nothing is shown until addTask() or editTask() runs, and show(),
     * upload() and save depend on the fields those two set.
     */
    public TaskHelper(Activity activity, Context context, FragmentManager fragmentManager, Project project, ArrayList<User> userArrayList, ArrayList<Project> projectArrayList, Callback callback) {
        this.activity = activity;
        this.context = context;
        this.project = project;
        this.userArrayList = userArrayList;
        this.fragmentManager = fragmentManager;
        this.callback = callback;
        this.projectArrayList = projectArrayList;
    }

    /**
     * Starts a blank task: priority, user, project, dates, reminder and recurrence go back to
     * defaults, and a fresh Task and an empty attachment list are created before the dialog opens.
     */
    public void addTask() {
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

        taskItem = new Task();
        taskAttachments = new ArrayList<>();

        // The default schedule is the current hour and minute plus one hour, and Calendar.add
        // carries over midnight: at 14:37 it becomes 15:37, and at 23:30 it becomes 00:30 the next
        // day. Seconds and milliseconds keep the values from getInstance().
        SimpleDateFormat sdf = new SimpleDateFormat("HH");
        SimpleDateFormat sdf2 = new SimpleDateFormat("mm");
        Date da = new Date();
        scheduleSelectedDate.set(Calendar.HOUR_OF_DAY, Integer.parseInt(sdf.format(da.getTime())));
        scheduleSelectedDate.set(Calendar.MINUTE, Integer.parseInt(sdf2.format(da.getTime())));
        scheduleSelectedDate.add(Calendar.HOUR_OF_DAY, 1);

        show();
    }

    /**
     * Seeds the selection fields from an existing task, then shows the same dialog as addTask(). A
     * new hash is still made, so attachments added during this edit carry a current key.
     */
    public void editTask(Task task) {
        hash = Functions.md5(new Date().toString());
        addToList = true;

        taskItem = task;

        taskAttachments = new TaskAttachment().GetFromTaskID(context, taskItem.ID);

        selectedUserID = taskItem.UserID;
        selectedPriority = taskItem.Priority;
        recurringAlarmString = taskItem.RecurringAlarm;
        selectedProjectID = taskItem.ProjectID;
        if (taskItem.Date != null) {
            selectedScheduleDate = true;
        } else {
            selectedScheduleDate = false;
        }
        selectedRepetition = task.SelectedRepetition;
        selectedReminderDate = task.SelectedReminder;

        scheduleSelectedDate = Calendar.getInstance();
        reminderSelectedDate = Calendar.getInstance();
        // Without a stored reminder date, the reminder calendar stays at the current moment.
        if (taskItem.ReminderDate != null) {
            reminderSelectedDate.setTime(taskItem.ReminderDate);
        }
        SimpleDateFormat sdf = new SimpleDateFormat("HH");
        SimpleDateFormat sdf2 = new SimpleDateFormat("mm");
        Date da = new Date();
        if (taskItem.Date != null) {
            da = taskItem.Date;
        }
        // The task's date is kept as it is; without one the schedule starts an hour from now, as
        // in addTask().
        if (taskItem.Date != null) {
            scheduleSelectedDate.setTime(da);
        } else {
            scheduleSelectedDate.set(Calendar.HOUR_OF_DAY, Integer.parseInt(sdf.format(da.getTime())));
            scheduleSelectedDate.set(Calendar.MINUTE, Integer.parseInt(sdf2.format(da.getTime())));
            scheduleSelectedDate.add(Calendar.HOUR_OF_DAY, 1);
        }

        // The stored assignment overrides taskItem.UserID only when the assigned user is in
        // userArrayList; otherwise the task's own UserID stays selected.
        TaskAssignedUsers taskAssignedUsers = new TaskAssignedUsers().GetUserFromTask(context, taskItem.ID);
        if (taskAssignedUsers != null && userArrayList != null) {
            for (int i = 0; i < userArrayList.size(); i++) {
                if (taskAssignedUsers.UserID == userArrayList.get(i).UserID) {
                    selectedUserID = taskAssignedUsers.UserID;
                }
            }
        }

        show();
    }

    /**
     * Opens the priority list with the current choice marked. A click stores the chosen ID,
     * relabels and recolours the card, and closes the list; the four colours match the ones show()
     * uses for taskItem.Priority.
     */
    public void setPriorityDialog(MaterialCardView priorityButton, TextView priorityTextView) {
        final Dialog dialog = new Dialog(new ContextThemeWrapper(activity, R.style.DialogLight));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.add_priority_dialog);

        ArrayList<Priority> priorities = new ArrayList<>();

        // Click positions index this list: position 0 is critical (ID 2) and position 3 is low (ID
        // -1).
        priorities.add(new Priority(2, context.getString(R.string.priority_critical), ContextCompat.getColor(context, R.color.critical), R.drawable.border_radius_critical));
        priorities.add(new Priority(1, context.getString(R.string.priority_high), ContextCompat.getColor(context, R.color.high), R.drawable.border_radius_high));
        priorities.add(new Priority(0, context.getString(R.string.priority_normal), ContextCompat.getColor(context, R.color.normal), R.drawable.border_radius_normal));
        priorities.add(new Priority(-1, context.getString(R.string.priority_low), ContextCompat.getColor(context, R.color.low), R.drawable.border_radius_low));

        ListView list = dialog.findViewById(R.id.list);
        list.setAdapter(new PriorityListAdapter(context, priorities, activity, list, selectedPriority));
        list.setOnItemClickListener((parent, view, position, id) -> {
            Priority priority = priorities.get(position);
            selectedPriority = priority.ID;
            priorityTextView.setText(priority.Name);
            if (selectedPriority == 2) {
                priorityButton.setCardBackgroundColor(Color.parseColor("#ef605c"));
            } else if (selectedPriority == 1) {
                priorityButton.setCardBackgroundColor(Color.parseColor("#ffbe00"));
            } else if (selectedPriority == 0) {
                priorityButton.setCardBackgroundColor(Color.parseColor("#AEAEAE"));
            } else if (selectedPriority == -1) {
                priorityButton.setCardBackgroundColor(Color.parseColor("#8fc2cc"));
            }
            dialog.dismiss();
        });

        dialog.show();
    }

    /**
     * Shows a copy of userArrayList with a "no one" entry inserted at position 0, so the shared
     * list itself is not changed. Choosing that entry sets selectedUserID to -1.
     */
    public void setUserDialog(TextView userTextView) {
        final Dialog dialog = new Dialog(new ContextThemeWrapper(activity, R.style.DialogLight));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.add_user_task_dialog);

        User noOne = new User();
        noOne.UserID = -1;
        noOne.Name = context.getString(R.string.no_one);

        ArrayList<User> users = new ArrayList<>(userArrayList);
        users.add(0, noOne);

        RecyclerView recyclerView = dialog.findViewById(R.id.list);
        UserListRecyclerViewAdapter userListAdapter = new UserListRecyclerViewAdapter(context, users, activity, selectedUserID, false, new UserListAdapter.UserListCallback() {
            @Override
            public void onClick(User user, int position) {
                // The position indexes the padded list, so position 0 is the "no one" entry and
                // position n is userArrayList entry n-1.
                User u = users.get(position);
                selectedUserID = u.UserID;
                userTextView.setText(u.Name);
                dialog.dismiss();
            }

            @Override
            public void onRemove(User user, int position) {

            }
        }, null, R.layout.user_item_simple);

        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(userListAdapter);

        dialog.show();
    }

    /**
     * Either sends the user to the upgrade screen or hands a file-picker intent to the host; it
     * never starts the picker itself.
     */
    public void uploadIntent() {
        if (taskAttachments == null) {
            taskAttachments = new ArrayList<>();
        }

        int workspaceOnlineID = 0;
        if (project != null) {
            Workspace workspace = new Workspace();
            workspace = workspace.GetWorkspace(context, project.WorkspaceID);
            workspaceOnlineID = workspace.OnlineID;
        }

        // The upgrade screen opens only when all three conditions hold: no premium for the
        // workspace, at least Functions.maxFilesPerTask attachments already listed, and no redeem
        // status. If the limit were 3, a free user with 3 attachments would get UpgradeActivity
        // with request code 1004, and one with 2 would get the picker.
        if (!Functions.getPremiumUser(context, workspaceOnlineID) && taskAttachments.size() >= Functions.maxFilesPerTask && !Functions.getRedeemUser(context)) {
            Intent intent = new Intent(activity, UpgradeActivity.class);
            activity.startActivityForResult(intent, 1004);
        } else {
            // Accepts any MIME type. CATEGORY_OPENABLE restricts choices to content that can be
            // opened as a stream, which upload() reads through the content resolver.
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("*/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);

            // The host starts the intent inside onUpload. If it lets ActivityNotFoundException
            // propagate, the exception is caught here and becomes a toast.
            try {
                callback.onUpload(this, activity, intent, FILE_SELECT_CODE);
            }
            catch (ActivityNotFoundException ex) {
                Toast.makeText(activity, "Please install a File Manager.",
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Opens DatePicker seeded with the current schedule and reminder times and taskItem. Its
     * callbacks write the results into the shared selection fields and update the passed dialog's
     * date rows and toolbar icon.
     */
    public void addScheduleDialog(ImageView toolbarDate, Dialog dialog) {
        LinearLayout linearLayoutDate = dialog.findViewById(R.id.linearLayoutDate);
        LinearLayout linearLayoutReminder = dialog.findViewById(R.id.linearLayoutReminder);
        LinearLayout linearLayoutDateRow = dialog.findViewById(R.id.linearLayoutDateRow);
        TextView dateText = dialog.findViewById(R.id.scheduleDate);
        TextView reminderText = dialog.findViewById(R.id.reminderDate);
        SimpleDateFormat format = new SimpleDateFormat("EE, dd. MMMM yyyy HH:mm");

        DatePicker datePicker = new DatePicker(context, activity, fragmentManager, scheduleSelectedDate.getTime(), reminderSelectedDate.getTime(), taskItem, new DatePicker.DatePickerCallback() {
            @Override
            public void onSave(Calendar _reminderDate, Calendar _scheduleDate, boolean _withDate, int _reminder, int _selectedRepetition, String _alarmString) {
                selectedScheduleDate = _withDate;
                selectedReminderDate = _reminder;
                reminderSelectedDate = _reminderDate;
                recurringAlarmString = _alarmString;
                selectedRepetition = _selectedRepetition;
                scheduleSelectedDate = _scheduleDate;

                // The reminder row appears only for a reminder index above 0. Index 5 prints the
                // chosen reminder time with the o'clock suffix; any other index prints its label
                // from DatePicker.reminderItems, so index 2 shows that list's third entry.
                if (selectedReminderDate > 0) {
                    linearLayoutReminder.setVisibility(LinearLayout.VISIBLE);
                    linearLayoutDateRow.setVisibility(LinearLayout.VISIBLE);
                    if (selectedReminderDate == 5) {
                        reminderText.setText(format.format(reminderSelectedDate.getTime()) + " " + context.getString(R.string.oClock));
                    } else {
                        reminderText.setText(DatePicker.reminderItems(context).get(selectedReminderDate));
                    }
                }

                linearLayoutDate.setVisibility(LinearLayout.VISIBLE);
                linearLayoutDateRow.setVisibility(LinearLayout.VISIBLE);
                dateText.setText(format.format(scheduleSelectedDate.getTime()) + " " + context.getString(R.string.oClock));
                // Tints the toolbar date icon with the theme colour while a date is set; onDelete
                // turns it back to grey.
                toolbarDate.setColorFilter(fetchPrimaryColor());
            }

            @Override
            public void onDelete() {
                // Only the flags are cleared. The calendars, the recurrence string and the
                // repetition keep their values, and save still writes the recurrence while these
                // flags make it skip the date and the reminder.
                selectedScheduleDate = false;
                selectedReminderDate = 0;
                linearLayoutDate.setVisibility(LinearLayout.GONE);
                linearLayoutReminder.setVisibility(LinearLayout.GONE);
                linearLayoutDateRow.setVisibility(LinearLayout.GONE);
                dateText.setText(context.getString(R.string.set_date));
                reminderText.setText(context.getString(R.string.no_reminder));
                toolbarDate.setColorFilter(Color.parseColor("#8c8c8c"));
            }
        });

        datePicker.show();
    }

    /**
     * Rebuilds the attachment strip from taskAttachments. Each entry becomes a frame holding
     * either an image preview or a file-type icon with its name, with a delete button on top.
     */
    public void setAttachments() {
        if (taskAttachments.size() > 0) {
            linearLayoutAttachments.setVisibility(LinearLayout.VISIBLE);
        }
        // Returns while no dialog has been shown, since show() is what captures attachmentsList.
        if (attachmentsList == null) {
            return;
        }

        // Clearing first means that repeated calls, such as the one after each upload, redraw the
        // strip instead of appending duplicates.
        attachmentsList.removeAllViews();

        if (taskAttachments == null) {
            return;
        }

        for (int i = 0; i < taskAttachments.size(); i++) {
            TaskAttachment attachment = taskAttachments.get(i);
            FrameLayout frameLayout = new FrameLayout(context);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            frameLayout.setPadding(0, 0, 20, 0);
            frameLayout.setLayoutParams(params);

            ImageView closeButton = new ImageView(context);
            closeButton.setVisibility(FrameLayout.VISIBLE);
            closeButton.setAdjustViewBounds(true);
            closeButton.setBackgroundColor(ContextCompat.getColor(context, R.color.black));
            closeButton.setImageResource(R.drawable.ic_delete_white_36dp);
            FrameLayout.LayoutParams buttonparam = new FrameLayout.LayoutParams(80, 80, Gravity.RIGHT);
            closeButton.setLayoutParams(buttonparam);
            // Removes the view and deletes the attachment record at once, with no confirmation.
            // taskAttachments keeps the entry until upload() reloads the list, so uploadIntent()
            // still counts it.
            closeButton.setOnClickListener(v -> {
                attachmentsList.removeView(frameLayout);
                attachment.Delete(context);
            });

            ImageView imageView = new ImageView(context);
            imageView.setAdjustViewBounds(true);

            // Images get a preview, any other file an icon with its name
            boolean isFile = true;

            // Attachments without a local File are matched by their thumbnail URL, and local ones
            // by file name. The test is a substring match on the lowercased text, so "scan.PNG"
            // counts as an image, and so does "photo.png.pdf".
            if (attachment.File == null) {
                if (attachment.URL_Thumb.toLowerCase().contains(".jpg") || attachment.URL_Thumb.toLowerCase().contains(".png") || attachment.URL_Thumb.toLowerCase().contains(".jpeg") || attachment.URL_Thumb.toLowerCase().contains(".gif")) {
                    isFile = false;

                    // The width is 1024 pixels; a height of 0 lets Picasso keep the aspect ratio.
                    Picasso.get().load(attachment.URL_Thumb).resize(1024, 0).into(imageView);
                }
            } else {
                File file = new File(attachment.File);
                if (file.getName().toLowerCase().contains(".jpg") || file.getName().toLowerCase().contains(".png") || file.getName().toLowerCase().contains(".jpeg") || file.getName().toLowerCase().contains(".gif")) {
                    isFile = false;

                    Picasso.get().load(file).resize(1024, 0).into(imageView);
                }
            }

            if (isFile) {
                TextView fileNameText = new TextView(context);

                String fileExtension = "";
                if (attachment.File == null) {
                    // The extension, including its dot, picks the file-type icon; a name without
                    // a dot has none.
                    fileExtension = attachment.Name.lastIndexOf(".") > -1 ? attachment.Name.substring(attachment.Name.lastIndexOf(".")) : "";
                    fileNameText.setText(attachment.Name);
                } else {
                    File file = new File(attachment.File);

                    // For a local file, the extension is taken from the last dot of its name with
                    // the dot included, for example ".pdf" for report.pdf.
                    fileExtension = file.getName().substring(file.getName().lastIndexOf("."));
                    fileNameText.setText(file.getName());
                }

                fileNameText.setGravity(Gravity.CENTER_HORIZONTAL);
                fileNameText.setTextSize(12.0f);
                fileNameText.setEllipsize(TextUtils.TruncateAt.END);
                fileNameText.setLines(1);
                fileNameText.setTextColor(Color.parseColor("#5a5a5a"));

                // The icon row is 140 pixels tall and holds a 130 by 130 pixel icon, with a 5 dp
                // gap before the name. The column around icon and name is 100 dp wide and centred
                // vertically.
                LinearLayout fileLayout = new LinearLayout(context);
                LinearLayout.LayoutParams parentParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        140);
                parentParams.setMargins(0, 0, 0, Functions.dpToPx(5, context));
                fileLayout.setLayoutParams(parentParams);
                fileLayout.setGravity(Gravity.CENTER_HORIZONTAL);

                ImageView fileImageView = new ImageView(context);
                fileImageView.setImageResource(FileUtils.GetFileImage(fileExtension));

                LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(
                        130,
                        130);
                params.gravity = Gravity.CENTER_HORIZONTAL;
                fileImageView.setLayoutParams(imageParams);
                fileLayout.addView(fileImageView);

                LinearLayout vlayout = new LinearLayout(context);
                LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
                        Functions.dpToPx(100, context),
                        LinearLayout.LayoutParams.MATCH_PARENT);
                vlayout.setLayoutParams(params2);
                vlayout.setOrientation(LinearLayout.VERTICAL);
                vlayout.setGravity(Gravity.CENTER_VERTICAL);

                vlayout.addView(fileLayout);
                vlayout.addView(fileNameText);
                frameLayout.addView(vlayout);
            } else {
                frameLayout.addView(imageView);
            }
            // Added last so that the delete button draws over the preview or icon.
            frameLayout.addView(closeButton);
            attachmentsList.addView(frameLayout);
        }
    }

    /**
     * Single-choice list of project headlines with selectedProjectID preselected; if no project
     * matches, index 0 is marked. With project IDs 4, 7 and 9 and a selection of 7, row 1 is
     * checked. A click stores that project's ID and headline.
     */
    public void setProjectDialog(TextView projectTextView) {
        List<CharSequence> items = new ArrayList<>();

        int index = 0;
        if (projectArrayList != null) {
            for (int i = 0; i < projectArrayList.size(); i++) {
                items.add(projectArrayList.get(i).Headline);

                if (projectArrayList.get(i).ID == selectedProjectID) {
                    index = i;
                }
            }
        }

        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<>(
                context, R.layout.single_choice, items);
        final AlertDialog.Builder b = new AlertDialog.Builder(activity);
        b.setSingleChoiceItems(adapter, index, (dialog1, which) -> {
            selectedProjectID = projectArrayList.get(which).ID;
            projectTextView.setText(projectArrayList.get(which).Headline);
            projectDialog.dismiss();
        });
        projectDialog = b.create();
        projectDialog.show();
    }

    public void show() {
        final Dialog dialog = new Dialog(new ContextThemeWrapper(activity, R.style.DialogLight));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.add_task_dialog);

        if (addToList) {
            RelativeLayout addToListLayout = dialog.findViewById(R.id.addToList);
            addToListLayout.setVisibility(RelativeLayout.VISIBLE);
        }

        EditText headlineEditText = dialog.findViewById(R.id.edit_text);
        headlineEditText.setText(taskItem.Headline);

        EditText descriptionEditText = dialog.findViewById(R.id.description);
        descriptionEditText.setText(taskItem.Description);

        LinearLayout linearLayoutPriority = dialog.findViewById(R.id.linearLayoutPriority);
        MaterialCardView priorityButton = dialog.findViewById(R.id.priorityButton);
        TextView priorityTextView = dialog.findViewById(R.id.priority);
        linearLayoutPriority.setOnClickListener(v -> setPriorityDialog(priorityButton, priorityTextView));
        // The card colour comes from the task's stored priority, using the same four colours as
        // setPriorityDialog; any other value keeps the layout's colour.
        if (taskItem.Priority == 2) {
            priorityButton.setCardBackgroundColor(Color.parseColor("#ef605c"));
        } else if (taskItem.Priority == 1) {
            priorityButton.setCardBackgroundColor(Color.parseColor("#ffbe00"));
        } else if (taskItem.Priority == 0) {
            priorityButton.setCardBackgroundColor(Color.parseColor("#AEAEAE"));
        } else if (taskItem.Priority == -1) {
            priorityButton.setCardBackgroundColor(Color.parseColor("#8fc2cc"));
        }
        // The priority and user labels are filled only for tasks that already have an ID above 0;
        // new tasks keep the layout's default text.
        if (taskItem.ID > 0) {
            priorityTextView.setText(taskItem.PriorityName);
        }

        LinearLayout linearLayoutUser = dialog.findViewById(R.id.linearLayoutUser);
        MaterialCardView userButton = dialog.findViewById(R.id.userButton);
        TextView userTextView = dialog.findViewById(R.id.user);
        linearLayoutUser.setOnClickListener(v -> setUserDialog(userTextView));
        if (taskItem.ID > 0) {
            // The label is looked up again from the stored assignment, independently of the
            // selectedUserID that editTask() set.
            TaskAssignedUsers taskAssignedUsers = new TaskAssignedUsers().GetUserFromTask(context, taskItem.ID);
            if (taskAssignedUsers != null && userArrayList != null) {
                for (int i = 0; i < userArrayList.size(); i++) {
                    if (taskAssignedUsers.UserID == userArrayList.get(i).UserID) {
                        userTextView.setText(userArrayList.get(i).Name);
                    }
                }
            }
        }

        final TextView projectTextView = dialog.findViewById(R.id.project);
        // Also syncs selectedProjectID to the task's project when that project is in
        // projectArrayList.
        if (taskItem.ProjectID > 0) {
            if (projectArrayList != null) {
                for (int i = 0; i < projectArrayList.size(); i++) {
                    if (taskItem.ProjectID == projectArrayList.get(i).ID) {
                        projectTextView.setText(projectArrayList.get(i).Headline);
                        selectedProjectID = projectArrayList.get(i).ID;
                    }
                }
            }
        }
        projectTextView.setOnClickListener(v -> setProjectDialog(projectTextView));

        // Both views must be stored before setAttachments() runs, because it draws into them.
        linearLayoutAttachments = dialog.findViewById(R.id.linearLayoutAttachments);
        attachmentsList = dialog.findViewById(R.id.attachmentsList);
        setAttachments();

        ImageView attachmentsButton = dialog.findViewById(R.id.attachments);
        attachmentsButton.setOnClickListener(view -> checkPer());

        ImageView toolbarDate = dialog.findViewById(R.id.date);
        toolbarDate.setOnClickListener(view -> addScheduleDialog(toolbarDate, dialog));

        MaterialCardView saveButton = dialog.findViewById(R.id.save);
        saveButton.setOnClickListener(view -> {
            // An empty or whitespace-only headline only turns the hint red; nothing is saved and
            // the dialog stays open.
            String inputString = headlineEditText.getText().toString().trim();
            if (inputString.length() <= 0) {
                headlineEditText.setHintTextColor(ContextCompat.getColor(context, R.color.red));
            } else if (inputString.length() > 0) {
                loadingDialog = ProgressDialog.show(activity, "", context.getString(R.string.please_wait), true);

                Functions.setSavedTasks(context);
                AppRater.app_launched(activity);

                // Finds the chosen user object. It stays null when no listed user has
                // selectedUserID, and then the task is saved unassigned.
                User user = null;
                for (int i = 0; i < userArrayList.size(); i++) {
                    if (userArrayList.get(i).UserID == selectedUserID) {
                        user = userArrayList.get(i);
                        break;
                    }
                }

                Protocol protocol = new Protocol();
                protocol.Update(context, Protocol.ProtocolTypes.TaskAttachment);

                // A fresh Task is filled from the dialog. The ID copied from taskItem lets an edit
                // keep its ID, and task.ID after Commit is what the attachment and user steps
                // below use.
                Task task = new Task();
                task.ID = taskItem != null ? taskItem.ID : 0;
                task.Headline = inputString;
                task.Description = descriptionEditText.getText().toString().trim();
                task.ProjectID = selectedProjectID;
                task.Priority = selectedPriority;
                task.WorkspaceID = project.WorkspaceID;
                task.Duration = 0.0;

                // The date is written only when a schedule is set, and the reminder only for an
                // index above 0.
                if (selectedScheduleDate) {
                    task.Date = scheduleSelectedDate.getTime();
                }

                if (selectedReminderDate > 0) {
                    task.SelectedReminder = selectedReminderDate;
                    task.ReminderDate = reminderSelectedDate.getTime();
                }

                // Sort comes from GetMinSort for the helper's project and the chosen priority.
                task.Sort = new Task().GetMinSort(context, project.ID, selectedPriority);
                task.created = new Date();
                if (user != null) {
                    task.AssignedUserID = user.UserID;
                    task.AssignedProfilePicture = user.ProfilePicture;
                }
                task.RecurringAlarm = recurringAlarmString;
                task.SelectedRepetition = selectedRepetition;

                // Columns is reassigned before each later Commit on this task, so every Commit
                // gets its own column list.
                task.Columns = "Headline,Description,ProjectID";
                task.Commit(context);

                // The alarm uses the raw selection values, so it is set before
                // selectedScheduleDate is reset.
                Alarm.Set(context, task, selectedReminderDate, selectedScheduleDate, reminderSelectedDate, selectedRepetition);
                selectedScheduleDate = false;

                UserProfile userProfile = new UserProfile().Get(context);

                // Attachments added before saving are linked via the hash
                TaskAttachment taskAttachment = new TaskAttachment();
                taskAttachment.Update(context, hash, task.ID);

                // Assignment rows for this task are deleted first, so the single new row below
                // replaces any earlier assignment.
                TaskAssignedUsers taskAssignedUsers2 = new TaskAssignedUsers();
                taskAssignedUsers2.DeleteFromTask(context, task.ID);

                // A real user gets an assignment row recorded as made by the current profile with
                // OnlineID 0, and the task's assignee columns are committed. Otherwise the
                // assignee is cleared to 0 with an empty picture.
                if (user != null && user.UserID > 0) {
                    TaskAssignedUsers taskAssignedUsers = new TaskAssignedUsers();
                    taskAssignedUsers.TaskID = task.ID;
                    taskAssignedUsers.UserID = user.UserID;
                    taskAssignedUsers.ByUserID = userProfile.UserID;
                    taskAssignedUsers.OnlineID = 0;
                    taskAssignedUsers.Commit(context);

                    task.AssignedUserID = user.UserID;
                    task.AssignedProfilePicture = user.ProfilePicture;
                    task.Columns = "AssignedUserID";
                    task.Commit(context);
                } else {
                    task.AssignedUserID = 0;
                    task.AssignedProfilePicture = "";
                    task.Columns = "AssignedUserID";
                    task.Commit(context);
                }

                task.Users = new ArrayList<>();
                task.Users.add(user);
                // The host is told to close details and refresh before the progress dialog and the
                // task dialog are dismissed.
                callback.onSave(true, true);
                loadingDialog.dismiss();
                dialog.dismiss();

                // showInterstitial is called with the online ID of the project's workspace.
                AdHelper adHelper = new AdHelper(activity);
                Workspace workspace = new Workspace();
                workspace = workspace.GetWorkspace(context, project.WorkspaceID);
                adHelper.showInterstitial(workspace.OnlineID);
            }
        });

        // Makes the dialog fill the screen: the window attributes are copied, widened to
        // MATCH_PARENT both ways and applied after show(), over a transparent window background.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.horizontalMargin = 0;
        lp.verticalMargin = 0;
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;

        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.show();
        dialog.getWindow().setAttributes(lp);

        headlineEditText.requestFocus();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    /**
     * Called by the host with the picked file's path and the picker result. It checks type and
     * size, copies the content into the cache, commits a TaskAttachment under the hash and redraws
     * the strip; a null path is ignored silently.
     */
    public void upload(String path, Intent data) {
        if (path == null) {
            return;
        }
        // The extension keeps its dot, for example ".pdf", and is checked against the allowed file
        // types before anything is read. A path without a dot has none and is refused.
        String ext = path.lastIndexOf(".") > -1 ? path.substring(path.lastIndexOf(".")) : "";
        if (FileUtils.IsValidFileType(ext)) {
            File file = new File(path);
            if (file.exists()) {
                // Integer division happens before the double conversion, giving whole KiB rounded
                // down, so 1,500 bytes becomes 1. maxFileSize is compared in the same unit and
                // shown in MB: a limit of 10240 would print "10MB". The size check is skipped when
                // no file exists at path.
                double fileSize = file.length() / 1024;
                int maxFileSize = Functions.maxFileSize;

                if (fileSize > maxFileSize) {
                    Toast.makeText(context, "Your file is larger than " + String.format("%.0f", (maxFileSize / 1024.0d)) + "MB", Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            // The bytes come from the intent's content URI, not from path, so data must be
            // non-null here.
            Uri uri = data.getData();

            String tempFile;
            try {
                // Copy the selected content into the app's cache directory
                InputStream inputStream = activity.getContentResolver().openInputStream(uri);

                // The cache copy is named after the path's last segment, so a later file with the
                // same name overwrites it.
                tempFile = activity.getCacheDir() + "/" + file.getName();
                OutputStream outputStream = new FileOutputStream(new File(tempFile));
                byte[] buffer = new byte[1024];

                int length;
                while ((length = inputStream.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, length);
                }

                outputStream.close();
                inputStream.close();

                // TaskID is the ID taskItem holds at upload time, and the hash is what save later
                // uses to link the row to the saved task. File and Thumb keep the original path,
                // and URL points at the cache copy.
                TaskAttachment taskAttachment = new TaskAttachment();
                taskAttachment.TaskID = taskItem.ID;
                taskAttachment.Hash = hash;
                taskAttachment.File = path;
                taskAttachment.Thumb = path;
                taskAttachment.URL = tempFile;
                taskAttachment.Commit(context);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Saved tasks reload by task ID and new ones by hash, so attachments picked before the
            // first save already show in the strip.
            if (taskItem.ID > 0) {
                taskAttachments = new TaskAttachment().GetFromTaskID(context, taskItem.ID);
            } else {
                taskAttachments = new TaskAttachment().GetFromHash(context, hash);
            }
            setAttachments();
        } else {
            Toast.makeText(context, "No valid file type", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Resolves colorAccent on the activity theme and returns the resolved data, which tints the
     * date icon.
     */
    private int fetchPrimaryColor() {
        TypedValue typedValue = new TypedValue();
        activity.getTheme().resolveAttribute(R.color.colorAccent, typedValue, true);
        return typedValue.data;
    }

    /**
     * Storage permission gate for attachments. On API 23 and above with a target SDK of 23 or
     * higher, a missing permission is requested with code 2 and the picker is not opened here, so
     * continuing after a grant is up to the host's permission result handler. A granted
     * permission, or an older device, goes straight to uploadIntent().
     */
    private void checkPer() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Functions.targetSdkVersion(context) >= Build.VERSION_CODES.M) {
                if (activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    // Both branches make the same request, so the rationale answer changes nothing
                    // here.
                    if (!activity.shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        activity.requestPermissions(
                                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
                    } else {
                        activity.requestPermissions(
                                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
                    }
                } else if (activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    uploadIntent();
                }
            }
        } else {
            uploadIntent();
        }
    }

}
