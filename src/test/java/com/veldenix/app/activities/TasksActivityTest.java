/*
 * Robolectric tests for the task list of a project. Each test seeds the shared server store
 * through the inherited logIn and store calls, then reaches TasksActivity the way a user does: the
 * launcher's first workspace opens ProjectsActivity, and its first project opens the list. Helpers
 * read RecyclerView rows after idling the main looper, answer item-picker dialogs and the file
 * chooser, and replay touch gestures for swipes and drags. Assertions check what the screen shows
 * and, polled with await, what the store ends up holding.
 */
package com.veldenix.app.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.veldenix.app.Host;
import com.veldenix.app.R;
import com.veldenix.app.util.Functions;
import com.veldenix.stub.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TasksActivityTest extends Host {

    /**
     * Set by openProject so that reopen can tap the same projects screen again after the list
     * screen is left. It stays null until openProject runs.
     */
    ProjectsActivity projects;

    /** From the launcher: the first sync, the first workspace, its first project. */
    TasksActivity openProject() {
        // The intent comes from tapping the first workspace of the launched screen. setup drives
        // the activity to resumed before it is stored for reopen.
        projects = Robolectric.buildActivity(ProjectsActivity.class, tapFirst(launch(), R.id.listViewWorkspaces, 0)).setup().get();
        return reopen();
    }

    /** Taps the first project of the open projects screen. */
    TasksActivity reopen() {
        // Requires openProject to have set projects. Each call builds a fresh TasksActivity from a
        // new tap, so a test can check what a newly opened list shows.
        TasksActivity activity = Robolectric.buildActivity(TasksActivity.class, tapFirst(projects, R.id.listViewProjects, 0)).setup().get();
        // Idling lets work posted during setup finish before the activity is returned.
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    static RecyclerView list(TasksActivity activity) {
        return activity.findViewById(R.id.listviewTasks);
    }

    static View row(TasksActivity activity, int position) {
        // Idling first applies pending adapter changes and layout.
        // findViewHolderForAdapterPosition returns null for a position that is not laid out, which
        // would fail here with a NullPointerException.
        shadowOf(getMainLooper()).idle();
        return list(activity).findViewHolderForAdapterPosition(position).itemView;
    }

    /** The task names the list shows, top to bottom. */
    static List<String> shown(TasksActivity activity) {
        List<String> names = new ArrayList<>();
        // There is one entry per adapter item, so every position must have a bound row for row to
        // succeed.
        for (int i = 0; i < list(activity).getAdapter().getItemCount(); i++)
            names.add(text(row(activity, i).findViewById(R.id.taskName)));
        return names;
    }

    static void pick(Dialog dialog, int position) {
        ListView list = dialog.findViewById(R.id.list);
        // Clicks the child at position in the dialog's list, passing the position also as the row
        // id. getChildAt counts from the first visible child.
        list.performItemClick(list.getChildAt(position), position, position);
        // Idling lets the click's handling finish, which may close this dialog or open another,
        // before the caller reads ShadowDialog.getLatestDialog.
        shadowOf(getMainLooper()).idle();
    }

    File file(String name) throws IOException {
        // Writes a small text file under the app's files directory. An existing file of the same
        // name is overwritten, so a name can be reused across calls.
        File file = new File(context.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(("contents of " + name).getBytes());
        }
        return file;
    }

    /** Answers the file picker the dialog opened with the file. */
    void choose(TasksActivity activity, File file) {
        // Consumes the next activity started for a result, so the attach click must have started
        // the chooser just before. Otherwise the lookup yields null and .intent fails.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, picker.getAction());
        // Delivers RESULT_OK with a file Uri as the chooser's answer, matched to the request that
        // started it.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    @Test
    public void tasksAddedQuicklyAndThroughTheDialogReachTheServer() throws IOException {
        String token = logIn("ann@example.org");
        int home = server.store.AddWorkspace(token, "Home");
        server.store.AddProject(token, home, "Garden");
        String bob = server.store.CreateUser("bob@example.org", "secret", "Bob");
        // Adding Bob as a member of Home puts him in the assignee list picked below.
        server.store.AddMember(token, home, bob);
        TasksActivity activity = openProject();

        EditText name = activity.findViewById(R.id.newTaskName);
        name.setText("Mow the lawn");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.newTaskButton).getVisibility());
        activity.findViewById(R.id.newTaskButton).performClick();
        // An emptied field shows the quick add took the task.
        assertEquals("", name.getText().toString());

        String[] titles = {"Plant roses", "Fix the fence"};
        // Two tasks go through the dialog. Only the second sets a reminder and a repetition, and
        // each gets one attachment named after its title, e.g. Plant_roses.txt.
        for (int i = 0; i < 2; i++) {
            String title = titles[i];
            activity.findViewById(R.id.fab).performClick();
            Dialog dialog = ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.edit_text)).setText(title);
            ((EditText) dialog.findViewById(R.id.description)).setText("before spring");
            dialog.findViewById(R.id.linearLayoutUser).performClick();
            // Assignee at position 2, which the final assertions expect to be Bob.
            pick(ShadowDialog.getLatestDialog(), 2);
            dialog.findViewById(R.id.linearLayoutPriority).performClick();
            // The priority position follows the loop index, 0 then 1.
            pick(ShadowDialog.getLatestDialog(), i);
            dialog.findViewById(R.id.date).performClick();
            Dialog schedule = ShadowDialog.getLatestDialog();
            if (i == 1) {
                // For the fence task only, reminder position 3 and repetition position 1 are
                // picked, which the store must report back as 3 and 1.
                schedule.findViewById(R.id.reminder).performClick();
                pick(ShadowDialog.getLatestDialog(), 3);
                schedule.findViewById(R.id.repetition).performClick();
                pick(ShadowDialog.getLatestDialog(), 1);
            }
            // Saving the schedule returns to the task dialog, whose attach and save buttons are
            // still reached through the dialog variable.
            schedule.findViewById(R.id.buttonSave).performClick();
            dialog.findViewById(R.id.attachments).performClick();
            choose(activity, file(title.replace(' ', '_') + ".txt"));
            dialog.findViewById(R.id.save).performClick();
        }
        // The two dialog tasks are listed above the quick one, in the order they were saved.
        assertEquals(List.of("Plant roses", "Fix the fence", "Mow the lawn"), shown(activity));

        // The store must hold three tasks but only two files, because the quick task has no
        // attachment.
        await(() -> server.store.Tasks(token).size() == 3 && server.store.Attachments(token).size() == 2);
        Store.Task roses = task(token, "Plant roses");
        assertEquals("before spring", roses.Description);
        assertEquals(2, roses.Priority);
        assertEquals(server.store.User(bob).ID, roses.AssignedUserID);
        assertNotNull(roses.Date);
        Store.Task fence = task(token, "Fix the fence");
        assertEquals(List.of(3, 1), List.of(fence.SelectedReminder, fence.SelectedRepetition));
        // The fence's reminder lies 3,600,000 ms, one hour, before its date.
        assertEquals(fence.Date - 3600 * 1000L, (long) fence.ReminderDate);
        // Each file name maps back to its task's title, e.g. Fix_the_fence.txt gives Fix the
        // fence, so every attachment must point to the task it was chosen for.
        for (Store.Attachment file : server.store.Attachments(token))
            assertEquals(task(token, file.Name.replace(".txt", "").replace('_', ' ')).ID, file.TaskID);
    }

    @Test
    public void blankTitlesAreRefusedAndTasksAddedWithTheKeyboardComeNewestFirst() throws InterruptedException {
        String token = logIn("ann@example.org");
        server.store.AddProject(token, server.store.AddWorkspace(token, "Home"), "Garden");
        TasksActivity activity = openProject();

        EditText name = activity.findViewById(R.id.newTaskName);
        name.setText("   ");
        // A whitespace-only title counts as blank: the done action refuses it and turns the hint
        // red instead of adding a task.
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(activity.getColor(R.color.red), name.getCurrentHintTextColor());
        activity.findViewById(R.id.fab).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.save).performClick();
        // The dialog stays open after save with an empty title.
        assertTrue(dialog.isShowing());
        dialog.dismiss();
        // Neither path added a row.
        assertEquals(0, list(activity).getAdapter().getItemCount());

        name.setText("Mow the lawn");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Keeps the two keyboard additions over a second apart before their newest-first order is
        // checked.
        Thread.sleep(1100);
        name.setText("Water the roses");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(List.of("Water the roses", "Mow the lawn"), shown(activity));
        await(() -> server.store.Tasks(token).size() == 2);
    }

    /** A finger on the list from (x0, y0) to (x1, y1); held first for a drag. */
    static void touch(RecyclerView list, float x0, float y0, float x1, float y1, boolean hold) {
        // Sends a down event, ten evenly spaced moves 20 ms apart, then an up event, all sharing
        // the down time. For example, from x 10 to 710 the fifth move lands at 10 + 700 × 5 / 10 =
        // 360.
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x0, y0, 0));
        // Holding for the long-press timeout plus 100 ms lets the press count as long before the
        // finger moves.
        if (hold) shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        for (int i = 1; i <= 10; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
            list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x1, y1, 0));
        // A second of idle lets the gesture's animations and updates settle before the caller
        // reads rows.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    static void swipe(TasksActivity activity, int position) {
        View row = row(activity, position);
        // Swipes horizontally through the row's vertical centre, from 10 px inside the left edge
        // to 10 px inside the right edge, without holding.
        float y = row.getTop() + row.getHeight() / 2f;
        touch(list(activity), 10, y, list(activity).getWidth() - 10, y, false);
    }

    @Test
    public void taskCompletedWithItsCheckIsReopenedBySwipingIt() {
        String token = logIn("ann@example.org");
        int garden = server.store.AddProject(token, server.store.AddWorkspace(token, "Home"), "Garden");
        server.store.AddTask(token, garden, "Mow the lawn");
        server.store.AddTask(token, garden, "Water the roses");
        TasksActivity activity = openProject();

        // The check on the first row completes it: the store reports Status 1 and the done count
        // becomes 1.
        row(activity, 0).findViewById(R.id.checkButton).performClick();
        await(() -> task(token, "Mow the lawn").Status == 1);
        assertEquals("1", text(activity, R.id.countComplete));
        // The done tab then shows only the completed task.
        activity.findViewById(R.id.buttonComplete).performClick();
        assertEquals(List.of("Mow the lawn"), shown(activity));

        // Swiping the completed row reopens it, setting Status back to 0, and the all tab lists
        // both tasks again.
        swipe(activity, 0);
        await(() -> task(token, "Mow the lawn").Status == 0);
        assertEquals("0", text(activity, R.id.countComplete));
        activity.findViewById(R.id.buttonAll).performClick();
        assertEquals(List.of("Mow the lawn", "Water the roses"), shown(activity));
    }

    @Test
    public void completedDailyTaskMovesToItsNextDate() {
        String token = logIn("ann@example.org");
        int garden = server.store.AddProject(token, server.store.AddWorkspace(token, "Home"), "Garden");
        int water = server.store.AddTask(token, garden, "Water the roses");
        // Sets a start of 2030-05-01 08:00 and repetition fields that make the task repeat, as the
        // next assertions rely on.
        server.store.Apply(token, Map.of("TypeID", "1", "Action", "Update", "OnlineID", String.valueOf(water), "Headline", "Water the roses",
                "Startdate", "2030-05-01 08:00", "ReminderRepetition", "{\"Type\":1,\"Repetition\":1}", "SelectedReminderRepetition", "1"));
        // The start is read in milliseconds from the store before the screen opens.
        long first = task(token, "Water the roses").Date;
        TasksActivity activity = openProject();
        assertTrue(text(row(activity, 0).findViewById(R.id.startdate)).contains("01. May 2030"));

        row(activity, 0).findViewById(R.id.checkButton).performClick();
        // Checking the repeating task moves its date on by 86,400,000 ms, one day, and leaves it
        // open with Status 0, so the row shows 2 May.
        await(() -> task(token, "Water the roses").Date == first + 24 * 3600 * 1000L);
        assertEquals(0, task(token, "Water the roses").Status);
        assertTrue(text(row(activity, 0).findViewById(R.id.startdate)).contains("02. May 2030"));
    }

    @Test
    public void orderSetByDraggingIsKeptWhenTheListIsOpenedAgain() {
        String token = logIn("ann@example.org");
        int garden = server.store.AddProject(token, server.store.AddWorkspace(token, "Home"), "Garden");
        for (String title : new String[] {"Mow the lawn", "Water the roses", "Rake the leaves"}) server.store.AddTask(token, garden, title);
        TasksActivity activity = openProject();

        View first = row(activity, 0), second = row(activity, 1);
        float x = first.getWidth() / 2f;
        // Long-presses the first row's centre and drags it to 2 px below the second row's bottom.
        // The two rows trade places and the third stays put.
        touch(list(activity), x, first.getTop() + first.getHeight() / 2f, x, second.getBottom() + 2, true);
        assertEquals(List.of("Water the roses", "Mow the lawn", "Rake the leaves"), shown(activity));

        // Leaving and reopening through the kept projects screen still shows the dragged order, so
        // the order must have been saved and not only displayed.
        activity.onBackPressed();
        assertEquals(List.of("Water the roses", "Mow the lawn", "Rake the leaves"), shown(reopen()));
    }

    static Toolbar toolbar(TasksActivity activity) {
        return activity.findViewById(R.id.toolbar);
    }

    @Test
    public void selectedTasksAreDeletedOrCompletedTogether() {
        String token = logIn("ann@example.org");
        int garden = server.store.AddProject(token, server.store.AddWorkspace(token, "Home"), "Garden");
        for (String title : new String[] {"Mow the lawn", "Water the roses", "Rake the leaves", "Cut the hedge"}) server.store.AddTask(token, garden, title);
        TasksActivity activity = openProject();

        // A long click starts selection with the first row, a plain click adds the second, and the
        // toolbar title shows the count.
        row(activity, 0).performLongClick();
        row(activity, 1).performClick();
        assertEquals("2 " + activity.getString(R.string.tasks), toolbar(activity).getTitle().toString());
        // Removing deletes both selected tasks from the list and the store, and the two remaining
        // tasks move up to positions 0 and 1.
        toolbar(activity).getMenu().performIdentifierAction(R.id.menu_remove, 0);
        assertEquals(List.of("Rake the leaves", "Cut the hedge"), shown(activity));
        await(() -> server.store.Tasks(token).size() == 2);

        row(activity, 0).performLongClick();
        row(activity, 1).performClick();
        // Marking the new pair done empties the list, since completed tasks leave the open tab.
        toolbar(activity).getMenu().performIdentifierAction(R.id.menu_checked, 0);
        assertEquals(0, list(activity).getAdapter().getItemCount());
        await(() -> task(token, "Rake the leaves").Status == 1 && task(token, "Cut the hedge").Status == 1);
    }

    @Test
    public void projectMenuRenamesSortsMovesAndDeletesTheProject() {
        String token = logIn("ann@example.org");
        int home = server.store.AddWorkspace(token, "Home");
        int work = server.store.AddWorkspace(token, "Work");
        int garden = server.store.AddProject(token, home, "Garden");
        for (String title : new String[] {"Weed the beds", "Apples", "Mow the lawn"}) server.store.AddTask(token, garden, title);
        TasksActivity activity = openProject();

        shadowOf(activity).clickMenuItem(R.id.item_edit_project);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.projectName)).setText("Backyard");
        dialog.findViewById(R.id.saveProject).performClick();
        // The action bar shows the new project name in upper case.
        assertEquals("BACKYARD", activity.getSupportActionBar().getTitle());
        await(() -> server.store.Projects(token).get(0).Headline.equals("Backyard"));

        shadowOf(activity).clickMenuItem(R.id.item_sort_project);
        // The sort option at position 4 orders the tasks by title, Apples first.
        pick(ShadowDialog.getLatestDialog(), 4);
        assertEquals(List.of("Apples", "Mow the lawn", "Weed the beds"), shown(activity));

        shadowOf(activity).clickMenuItem(R.id.item_move_project);
        // Move option position 1 is the second workspace, Work, and the name set above must
        // survive the move.
        pick(ShadowDialog.getLatestDialog(), 1);
        await(() -> server.store.Projects(token).get(0).WorkspaceID == work);
        assertEquals("Backyard", server.store.Projects(token).get(0).Headline);

        shadowOf(activity).clickMenuItem(R.id.item_remove_project);
        // Deleting asks first, with the project's name in the message.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Backyard"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        // After confirming, the screen finishes with RESULT_OK for its caller.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        await(() -> server.store.Projects(token).isEmpty());
    }

    @Test
    public void projectIsDeletedAlsoWhenTheProjectsScreenIsGone() {
        String token = logIn("ann@example.org");
        server.store.AddProject(token, server.store.AddWorkspace(token, "Home"), "Garden");
        ActivityController<ProjectsActivity> lists = Robolectric.buildActivity(ProjectsActivity.class, tapFirst(launch(), R.id.listViewWorkspaces, 0)).setup();
        // The intent that opens the list is captured before the projects screen goes away.
        Intent open = tapFirst(lists.get(), R.id.listViewProjects, 0);
        // the system ends the screen below, as it may while the list is shown
        lists.pause().stop().destroy();
        TasksActivity activity = Robolectric.buildActivity(TasksActivity.class, open).setup().get();
        shadowOf(getMainLooper()).idle();
        shadowOf(activity).clickMenuItem(R.id.item_remove_project);
        // Confirming still finishes the list screen and deletes the project from the store.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        await(() -> server.store.Projects(token).isEmpty());
    }

    @Test
    public void tappedTaskOpensItsDetailsAndTheListReloadsOnReturnAlsoAfterAFileIsAttached() throws IOException {
        String token = logIn("ann@example.org");
        int garden = server.store.AddProject(token, server.store.AddWorkspace(token, "Home"), "Garden");
        server.store.AddTask(token, garden, "Mow the lawn");
        TasksActivity activity = openProject();

        row(activity, 0).performClick();
        // Tapping the row starts TaskActivity for a result, and its request code is kept to answer
        // the list later.
        ShadowActivity.IntentForResult details = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(TaskActivity.class.getName(), details.intent.getComponent().getClassName());
        TaskActivity task = Robolectric.buildActivity(TaskActivity.class, details.intent).setup().get();
        shadowOf(task).clickMenuItem(R.id.menu_attach_file);
        Intent picker = shadowOf(task).getNextStartedActivityForResult().intent;
        // The details screen's attach menu opens the chooser, which is answered with plan.pdf.
        shadowOf(task).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file("plan.pdf"))));
        // the screen restarts itself; the host hands the new screen's result to the list when the restart forwards it
        Intent restart = shadowOf(task).getNextStartedActivity();
        assertTrue(task.isFinishing());
        // The forward-result flag passes the restarted screen's result on to the list instead of
        // to the finishing screen.
        assertEquals(Intent.FLAG_ACTIVITY_FORWARD_RESULT, restart.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        TaskActivity restarted = Robolectric.buildActivity(TaskActivity.class, restart).setup().get();
        shadowOf(restarted).clickMenuItem(R.id.menu_check);
        // Hands the restarted screen's result code to the list under the original request code,
        // with no data.
        activity.onActivityResult(details.requestCode, shadowOf(restarted).getResultCode(), null);

        // The list has reloaded: the completed task left the open tab, the done count is 1, and
        // its row there shows the attachment icon.
        assertEquals(0, list(activity).getAdapter().getItemCount());
        assertEquals("1", text(activity, R.id.countComplete));
        activity.findViewById(R.id.buttonComplete).performClick();
        assertEquals(View.VISIBLE, row(activity, 0).findViewById(R.id.attachmentIcon).getVisibility());
        await(() -> task(token, "Mow the lawn").Status == 1 && server.store.Attachments(token).size() == 1);
    }

    @Test
    public void tabsListOpenMineAndDoneWithTheirCounts() {
        String token = logIn("ann@example.org");
        int garden = server.store.AddProject(token, server.store.AddWorkspace(token, "Home"), "Garden");
        int mow = server.store.AddTask(token, garden, "Mow the lawn");
        // Assigns the first task to Ann herself, so it counts under the mine tab.
        server.store.Apply(token, Map.of("TypeID", "7", "Action", "Insert", "TaskID", String.valueOf(mow), "AssignedUserID", String.valueOf(server.store.User(token).ID)));
        server.store.AddComment(token, mow, "the front only");
        server.store.Upload(token, server.store.AddTask(token, garden, "Water the roses"), "plan.txt", "water".getBytes());
        // The third task is updated with status 1, so it counts only as done.
        server.store.UpdateTask(token, server.store.AddTask(token, garden, "Rake the leaves"), "Rake the leaves", 1);
        TasksActivity activity = openProject();

        // Counts for the all, mine and done tabs: two open tasks, one of them Ann's, and one done.
        assertEquals(List.of("2", "1", "1"), List.of(text(activity, R.id.countAll), text(activity, R.id.countMy), text(activity, R.id.countComplete)));
        assertEquals(List.of("Mow the lawn", "Water the roses"), shown(activity));
        // The comment icon shows on the commented task, and the attachment icon shows only on the
        // task with the upload.
        assertEquals(View.VISIBLE, row(activity, 0).findViewById(R.id.commentImage).getVisibility());
        assertEquals(View.GONE, row(activity, 0).findViewById(R.id.attachmentIcon).getVisibility());
        assertEquals(View.VISIBLE, row(activity, 1).findViewById(R.id.attachmentIcon).getVisibility());
        activity.findViewById(R.id.buttonMy).performClick();
        assertEquals(List.of("Mow the lawn"), shown(activity));
        activity.findViewById(R.id.buttonComplete).performClick();
        assertEquals(List.of("Rake the leaves"), shown(activity));
    }

    @Test
    public void attachmentsMustHaveAKnownTypeAndFreeUsersAreSentToUpgradeAtTheLimit() throws IOException {
        String token = logIn("ann@example.org");
        server.store.AddProject(token, server.store.AddWorkspace(token, "Home"), "Garden");
        TasksActivity activity = openProject();
        activity.findViewById(R.id.fab).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        LinearLayout attached = dialog.findViewById(R.id.attachmentsList);

        // Neither a .exe file nor an extensionless file in external storage is accepted. Each
        // gives the same toast and adds nothing.
        for (File bad : new File[] {file("setup.exe"), new File(Environment.getExternalStorageDirectory(), "setup")}) {
            dialog.findViewById(R.id.attachments).performClick();
            choose(activity, bad);
            assertEquals("No valid file type", ShadowToast.getTextOfLatestToast());
        }
        // Each accepted file adds one child to the dialog's attachment list, up to the free
        // per-task limit.
        for (int i = 1; i <= Functions.maxFilesPerTask; i++) {
            dialog.findViewById(R.id.attachments).performClick();
            choose(activity, file("plan" + i + ".pdf"));
            assertEquals(i, attached.getChildCount());
        }
        // At the limit, a free user is sent to UpgradeActivity instead of the chooser.
        dialog.findViewById(R.id.attachments).performClick();
        assertEquals(UpgradeActivity.class.getName(), shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // Once the user is premium, the same dialog accepts another file and the list grows to
        // four.
        Functions.setPremiumUser(context, true);
        dialog.findViewById(R.id.attachments).performClick();
        choose(activity, file("plan4.pdf"));
        assertEquals(4, attached.getChildCount());
    }
}
