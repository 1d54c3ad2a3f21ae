/*
 * Exercises the task screen against Host's server. It covers the details shown, edits to title,
 * description, list, priority and assignee, and schedules with reminders and repetitions. It also
 * covers completing, deleting, comments (including one written offline) and attachments with their
 * viewer. seed puts a workspace, a list, a member and a task into server.store. Each test then
 * reaches TaskActivity through launch and openTask and acts on the screen or its dialogs. Views
 * are checked at once, but server.store is awaited, because changes reach the server
 * asynchronously.
 */
package com.veldenix.app.activities;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.veldenix.app.Host;
import com.veldenix.app.R;
import com.veldenix.app.classes.Task;
import com.veldenix.app.classes.TaskAttachment;
import com.veldenix.app.util.Functions;
import com.veldenix.stub.Store;
import com.prolificinteractive.materialcalendarview.CalendarDay;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Base64;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TaskActivityTest extends Host {

    /**
     * Image bytes used twice: as an upload made directly in the store, and as the content of a
     * local file the screen attaches.
     */
    static final byte[] PNG = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");

    /**
     * token is Ann's auth code from logIn and bob is the token CreateUser returns for Bob. home,
     * garden and task hold the IDs the store returns in seed.
     */
    String token, bob;
    int home, garden, task;

    /** A new process reads the server's address once; here each test's stand-in has a port of its own. */
    @Before
    public void serverAddress() {
        // The prefix is built from getBaseURL, so attachment links point at the server this test
        // runs against.
        TaskAttachment.LinkToFile = Functions.getBaseURL() + "/app/project/";
    }

    /** Ann's workspace Home with Bob as member, list Garden and one task in it. */
    void seed() {
        token = logIn("ann@example.org");
        bob = server.store.CreateUser("bob@example.org", "secret", "Bob");
        home = server.store.AddWorkspace(token, "Home");
        // Making Bob a member lets him appear as an assignee choice and lets him post the comment
        // in openedTaskShowsItsDetails.
        server.store.AddMember(token, home, bob);
        garden = server.store.AddProject(token, home, "Garden");
        task = server.store.AddTask(token, garden, "Mow the lawn");
    }

    /** Picasso hands finished pictures over in batches, after 200 ms of the device's clock. */
    static void awaitPictures(BooleanSupplier shown) {
        await(() -> {
            // Each check moves the main looper's clock forward by 200 ms. Without this, a
            // held-back batch of pictures would never be delivered before shown is tested.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return shown.getAsBoolean();
        });
    }

    @Test
    public void openedTaskShowsItsDetails() {
        seed();
        // These fields are applied to the store as an Update of the seeded task. Priority 2 shows
        // as "Critical", and SelectedReminder 1 shows as "10 minutes before", matching a
        // ReminderDate ten minutes before Startdate.
        Map<String, String> details = new HashMap<>();
        details.put("TypeID", "1");
        details.put("Action", "Update");
        details.put("OnlineID", String.valueOf(task));
        details.put("ProjectID", String.valueOf(garden));
        details.put("Headline", "Mow the lawn");
        details.put("Description", "Front and back");
        details.put("Priority", "2");
        details.put("AssignedUserID", String.valueOf(server.store.User(bob).ID));
        details.put("Startdate", "2031-05-06 10:00");
        details.put("ReminderDate", "2031-05-06 09:50");
        details.put("SelectedReminder", "1");
        server.store.Apply(token, details);
        server.store.AddComment(bob, task, "Blades are sharp");
        // Two uploads: the PDF gets a named tile, and the PNG gets a picture tile whose ImageView
        // must receive a drawable.
        server.store.Upload(token, task, "plan.pdf", "%PDF-1.4".getBytes(StandardCharsets.UTF_8));
        server.store.Upload(token, task, "lawn.png", PNG);

        TaskActivity activity = openTask(launch());
        assertEquals("Mow the lawn", text(activity, R.id.headline));
        assertEquals("Front and back", text(activity, R.id.description));
        assertEquals("Critical|", text(activity, R.id.priority));
        assertEquals("Bob|", text(activity, R.id.user));
        assertEquals("10 minutes before", text(activity, R.id.reminder));
        assertTrue(text(activity, R.id.date).contains("2031"));
        ViewGroup tiles = activity.findViewById(R.id.attachmentsList);
        // The tiles' text holds only the PDF's name. The picture is checked through the first
        // child of the first tile instead.
        assertEquals("plan.pdf|", text(tiles));
        ImageView picture = (ImageView) ((ViewGroup) tiles.getChildAt(0)).getChildAt(0);
        awaitPictures(() -> picture.getDrawable() != null);
        String comments = text(activity, R.id.comments);
        // A comment row starts with its author, Bob, and ends with the comment text, with other
        // text in between.
        assertTrue(comments, comments.startsWith("Bob|") && comments.endsWith("|Blades are sharp|"));
    }

    @Test
    public void editedTitleDescriptionAndListReachTheServerButABlankTitleIsRefused() {
        seed();
        int kitchen = server.store.AddProject(token, home, "Kitchen");
        TaskActivity activity = openTask(launch());
        shadowOf(activity).clickMenuItem(R.id.menu_edit);
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView list = dialog.findViewById(R.id.project);
        // The edit dialog opens with the task's current list, Garden, already shown.
        assertEquals("Garden", list.getText().toString());

        EditText title = dialog.findViewById(R.id.edit_text);
        // With a title of one space, save leaves the dialog showing, so nothing has been applied.
        title.setText(" ");
        dialog.findViewById(R.id.save).performClick();
        assertTrue(dialog.isShowing());

        title.setText("Mow the lawn twice");
        ((EditText) dialog.findViewById(R.id.description)).setText("Front first");
        list.performClick();
        // The list picker is a separate AlertDialog, so it is reached through ShadowAlertDialog,
        // not through the edit dialog.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("Kitchen", list.getText().toString());
        dialog.findViewById(R.id.save).performClick();
        assertEquals("Mow the lawn twice", text(activity, R.id.headline));
        assertEquals("Front first", text(activity, R.id.description));
        // The list change is awaited first. Once the store shows Kitchen, the headline and
        // description from the same save are read without waiting again.
        await(() -> server.store.Tasks(token).get(0).ProjectID == kitchen);
        assertEquals("Mow the lawn twice", server.store.Tasks(token).get(0).Headline);
        assertEquals("Front first", server.store.Tasks(token).get(0).Description);
    }

    /** Taps the row of the dialog list that the screen's view opens. */
    static void choose(Activity activity, int opener, int row) {
        // opener is a row on the task screen. Its tap opens a dialog whose ListView has the id
        // R.id.list.
        activity.findViewById(opener).performClick();
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.list);
        shadowOf(list).performItemClick(row);
    }

    @Test
    public void priorityChangedTwiceAndTheAssigneeReachTheServer() {
        seed();
        TaskActivity activity = openTask(launch());
        // Row 0 shows "Critical" and stores Priority 2, while row 3 shows "Low" and stores -1. The
        // rows run from high to low while the stored value falls.
        choose(activity, R.id.linearLayoutPriority, 0);
        assertEquals("Critical|", text(activity, R.id.priority));
        await(() -> server.store.Tasks(token).get(0).Priority == 2);
        choose(activity, R.id.linearLayoutPriority, 3);
        assertEquals("Low|", text(activity, R.id.priority));
        // Each change is awaited separately, so the second upload is shown to replace the first.
        await(() -> server.store.Tasks(token).get(0).Priority == -1);

        // the rows: "No one", then the workspace's members
        choose(activity, R.id.linearLayoutUser, 2);
        assertEquals("Bob|", text(activity, R.id.user));
        // The store keeps user IDs, so Bob's ID is looked up from his token for the comparison.
        await(() -> server.store.Tasks(token).get(0).AssignedUserID == server.store.User(bob).ID);
    }

    @Test
    public void weeklyReminderSetsItsAlarmAndRemovingItCancelsIt() throws Exception {
        seed();
        TaskActivity activity = openTask(launch());
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        shadowOf(activity).clickMenuItem(R.id.menu_calendar);
        Dialog schedule = ShadowDialog.getLatestDialog();
        // Idling lets the calendar view finish setting up before a day is tapped on it.
        shadowOf(Looper.getMainLooper()).idle();
        Calendar day = Calendar.getInstance();
        // A day two days ahead keeps the reminder in the future.
        day.add(Calendar.DATE, 2);
        tapDay(schedule.findViewById(R.id.calendarView), CalendarDay.from(day));
        schedule.findViewById(R.id.reminder).performClick();
        // Reminder row 1 is "10 minutes before" and repetition row 2 is "Weekly", as the
        // assertions after save confirm.
        shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list)).performItemClick(1);
        schedule.findViewById(R.id.repetition).performClick();
        shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list)).performItemClick(2);
        schedule.findViewById(R.id.buttonSave).performClick();

        assertEquals("10 minutes before", text(activity, R.id.reminder));
        assertEquals("Weekly", text(activity, R.id.repetition));
        Calendar reminder = (Calendar) day.clone();
        reminder.set(Calendar.HOUR_OF_DAY, 0);
        // No time of day is chosen, so the alarm is the day at 00:00 less ten minutes. A lenient
        // Calendar rolls MINUTE -10 back, so a chosen 8th gives 23:50 on the 7th.
        reminder.set(Calendar.MINUTE, -10);
        reminder.set(Calendar.SECOND, 0);
        reminder.set(Calendar.MILLISECOND, 0);
        assertEquals(reminder.getTimeInMillis(), shadowOf(alarms).getNextScheduledAlarm().triggerAtTime);
        // SelectedRepetition 2 matches the Weekly row. The saved RecurringAlarm text must also
        // contain "Type".
        await(() -> server.store.Tasks(token).get(0).SelectedRepetition == 2);
        Store.Task saved = server.store.Tasks(token).get(0);
        assertEquals(1, saved.SelectedReminder);
        assertTrue(saved.RecurringAlarm.contains("Type"));

        shadowOf(activity).clickMenuItem(R.id.menu_calendar);
        // Cancel in the schedule dialog removes the schedule. The date row hides, the alarm is
        // cancelled, and the store ends with a null Date and an empty RecurringAlarm.
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonCancel).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.linearLayoutDate).getVisibility());
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
        await(() -> server.store.Tasks(token).get(0).Date == null);
        assertEquals("", server.store.Tasks(token).get(0).RecurringAlarm);
    }

    /** The custom repetition dialog, the last row of the schedule dialog's repetition list. */
    static Dialog custom(Dialog schedule) {
        schedule.findViewById(R.id.repetition).performClick();
        shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list)).performItemClick(5);
        // Idling lets the custom dialog open, so getLatestDialog returns it rather than the list
        // it was picked from.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void customWeeklyRepetitionWaitsForItsCountAndKeepsOnlyTheDaysShown() {
        seed();
        TaskActivity activity = openTask(launch());
        shadowOf(activity).clickMenuItem(R.id.menu_calendar);
        Dialog schedule = ShadowDialog.getLatestDialog();
        Dialog custom = custom(schedule);
        ((Spinner) custom.findViewById(R.id.spinner)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        custom.findViewById(R.id.dayMonday).performClick();
        // the weekly count is still empty
        custom.findViewById(R.id.buttonSave).performClick();
        // With the count still empty, save keeps the dialog showing. Cancel then throws away the
        // Monday choice.
        assertTrue(custom.isShowing());
        custom.findViewById(R.id.buttonCancel).performClick();

        // A new custom dialog is opened. The summary's "Weekly on Tue" shows that only the day
        // tapped here was kept, with no Monday from the cancelled dialog.
        custom = custom(schedule);
        custom.findViewById(R.id.dayTuesday).performClick();
        custom.findViewById(R.id.buttonSave).performClick();
        assertEquals("Weekly on Tue", text(schedule.findViewById(R.id.repetition)));
    }

    @Test
    public void completedTaskIsReopened() {
        seed();
        TaskActivity activity = openTask(launch());
        // The first intent is kept so the screen can be rebuilt after menu_check finishes it.
        Intent again = activity.getIntent();
        // The first pass marks the task done (Status 1) and the second reopens it (Status 0). Each
        // pass ends with the screen finishing with RESULT_OK.
        for (int status : new int[] {1, 0}) {
            shadowOf(activity).clickMenuItem(R.id.menu_check);
            assertTrue(activity.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
            await(() -> server.store.Tasks(token).get(0).Status == status);
            activity = Robolectric.buildActivity(TaskActivity.class, again).setup().get();
        }
    }

    @Test
    public void deletedTaskIsGoneFromTheServer() {
        seed();
        TaskActivity activity = openTask(launch());
        shadowOf(activity).clickMenuItem(R.id.menu_remove_task);
        // The positive button confirms the deletion. The main looper is idled before the screen's
        // finishing state is checked.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        await(() -> server.store.Tasks(token).isEmpty());
    }

    @Test
    public void ownCommentsAreAddedEditedAndDeletedButAnEmptyOneIsNot() {
        seed();
        TaskActivity activity = openTask(launch());
        EditText field = activity.findViewById(R.id.edit_text_comment);
        // The middle text is only spaces and must be dropped, so two rows and two stored comments
        // are expected.
        for (String words : new String[] {"Blades sharpened", "  ", "Bag emptied"}) {
            field.setText(words);
            activity.findViewById(R.id.send).performClick();
        }
        ViewGroup rows = activity.findViewById(R.id.comments);
        assertEquals(2, rows.getChildCount());
        await(() -> server.store.Comments(token).size() == 2);
        // Index 0 of the store's comments is the first one sent, and its author is Ann.
        assertEquals(server.store.User(token).ID, server.store.Comments(token).get(0).UserID);

        // the older comment is now the second row
        rows.getChildAt(1).performLongClick();
        // A long press opens an edit dialog. Saving changes the row in place and the stored text
        // of the first comment.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.description)).setText("Blades sharpened twice");
        dialog.findViewById(R.id.save).performClick();
        // The newer comment's text comes before the edited, older one in the rows' joined text.
        assertTrue(text(rows), text(rows).matches(".*\\|Bag emptied\\|.*\\|Blades sharpened twice\\|"));
        await(() -> server.store.Comments(token).get(0).Comment.equals("Blades sharpened twice"));

        rows.getChildAt(1).performLongClick();
        // Remove asks for confirmation in an AlertDialog. Afterwards one row is left, and the
        // store keeps only "Bag emptied".
        ShadowDialog.getLatestDialog().findViewById(R.id.remove).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, rows.getChildCount());
        await(() -> server.store.Comments(token).size() == 1);
        assertEquals("Bag emptied", server.store.Comments(token).get(0).Comment);
    }

    @Test
    public void attachedImageAndPdfOpenAndOneIsDeletedButAFourthNeedsAnUpgrade() throws Exception {
        seed();
        // An attachment with no extension, put on the server directly, makes a third one alongside
        // the two attached below.
        server.store.Upload(token, task, "notes", "cut the hedge".getBytes(StandardCharsets.UTF_8));
        TaskActivity activity = openTask(launch());
        File folder = new File(Environment.getExternalStorageDirectory(), "Download");
        // mkdirs creates the Download folder so the files below can be written there.
        folder.mkdirs();
        shadowOf(activity).clickMenuItem(R.id.menu_attach_file);
        // A picked file named "plan", with no extension, is refused with a toast before anything
        // is stored.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(folder, "plan"))));
        assertEquals("No valid file type", ShadowToast.getTextOfLatestToast());
        byte[] pdf = "%PDF-1.4 plan".getBytes(StandardCharsets.UTF_8);
        // Each pass writes a file, picks it through the attach menu, and feeds the picker's result
        // back. It then waits for the upload and moves on to the screen the restart intent builds.
        for (String name : new String[] {"photo.png", "plan.pdf"}) {
            File file = new File(folder, name);
            Files.write(file.toPath(), name.endsWith(".png") ? PNG : pdf);
            shadowOf(activity).clickMenuItem(R.id.menu_attach_file);
            Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
            shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
            // Copied into a local because activity is reassigned in the loop and the lambda needs
            // an effectively final value.
            int taskID = activity.taskID;
            // the screen restarts itself once the file is stored; the upload gives it its address on the server
            await(() -> new TaskAttachment().GetFromTaskID(context, taskID).stream().allMatch(a -> a.URL.startsWith("http")));
            activity = Robolectric.buildActivity(TaskActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        }
        // The store now holds three attachments: notes plus the two files attached in the loop.
        assertEquals(3, server.store.Attachments(token).size());
        shadowOf(activity).clickMenuItem(R.id.menu_attach_file);
        // With three attachments, a further attach opens UpgradeActivity instead of the file
        // picker.
        assertEquals(UpgradeActivity.class.getName(), shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // newest first: the PDF, the image, the notes
        ViewGroup tiles = activity.findViewById(R.id.attachmentsList);
        // The image tile carries no text, so the joined text holds only the PDF's and the notes'
        // names.
        assertEquals("plan.pdf|notes|", text(tiles));
        ViewGroup image = (ViewGroup) tiles.getChildAt(1);
        image.getChildAt(0).performClick();
        AttachmentActivity viewer = Robolectric.buildActivity(AttachmentActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        // The viewer tags each pager page gallery_item_N. Page 1 is the image, so its caption
        // reads "2/3".
        View page = viewer.findViewById(R.id.view_pager).findViewWithTag("gallery_item_1");
        assertEquals("2/3", text(viewer, R.id.galleryCaption));
        page.findViewById(R.id.loadHD).performClick();
        // The label changes to "HD loaded" only after the larger picture arrives, so the wait
        // advances the picture clock.
        awaitPictures(() -> text(page.findViewById(R.id.loadHD)).equals("HD loaded"));

        // the first tap asks for the permission, the next one opens the file
        View pdfTile = ((ViewGroup) ((ViewGroup) tiles.getChildAt(0)).getChildAt(0)).getChildAt(0);
        pdfTile.performClick();
        allow(activity);
        pdfTile.performClick();
        Intent view = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // the host starts the provider the manifest declares
        Robolectric.buildContentProvider(FileProvider.class).create(context.getPackageManager().resolveContentProvider("com.veldenix.app.provider", 0));
        // Reading through the content URI returns the exact bytes written, so the URI the intent
        // carries points at the stored PDF.
        assertArrayEquals(pdf, context.getContentResolver().openInputStream(view.getData()).readAllBytes());
        // the viewer's page of the PDF opens it too, letting the app it starts read it
        ViewGroup pdfPage = viewer.findViewById(R.id.view_pager).findViewWithTag("gallery_item_0").findViewById(R.id.fileView);
        ((ViewGroup) pdfPage.getChildAt(0)).getChildAt(1).performClick();
        view = shadowOf(viewer).getNextStartedActivityForResult().intent;
        // Only the read-grant bit is masked out, so other flags on the intent do not matter.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // A long press on the image tile reveals a delete control as its second child. After the
        // tap, the store keeps notes and plan.pdf, in that order.
        image.getChildAt(0).performLongClick();
        image.getChildAt(1).performClick();
        await(() -> server.store.Attachments(token).size() == 2);
        assertEquals("notes", server.store.Attachments(token).get(0).Name);
        assertEquals("plan.pdf", server.store.Attachments(token).get(1).Name);

        // with no app for the type the tap only says so
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // checkActivities(true) makes starting an activity fail when nothing resolves the intent,
        // so the tap falls back to the toast.
        pdfTile.performClick();
        assertEquals("No app found to open this file.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void olderCommentIsTheOneEditedAfterANewOneIsSent() {
        seed();
        // This older comment is created on the server before the screen opens. The comment sent
        // afterwards then pushes it to row 1.
        server.store.AddComment(token, task, "Blades sharpened");
        TaskActivity activity = openTask(launch());
        ((EditText) activity.findViewById(R.id.edit_text_comment)).setText("Bag emptied");
        activity.findViewById(R.id.send).performClick();
        ((ViewGroup) activity.findViewById(R.id.comments)).getChildAt(1).performLongClick();
        // The edit dialog is filled with the text of the older comment, not the one just sent.
        assertEquals("Blades sharpened", text(ShadowDialog.getLatestDialog().findViewById(R.id.description)));
    }

    @Test
    public void listPickedInACancelledEditIsNotSavedForATaskWithoutList() {
        seed();
        launch();
        // the widget's add button; row 0 of the list dialog is "no list"
        Robolectric.buildActivity(AddTaskActivity.class, new Intent(context, AddTaskActivity.class).putExtra("ProjectID", garden)).setup();
        Dialog add = ShadowDialog.getLatestDialog();
        ((EditText) add.findViewById(R.id.edit_text)).setText("Rake the leaves");
        add.findViewById(R.id.project).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        add.findViewById(R.id.save).performClick();
        // A ProjectID of -1 stands for no list. The new task is the only one without a list, so
        // index 0 is it.
        int id = new Task().Get(context, -1).get(0).ID;

        TaskActivity activity = Robolectric.buildActivity(TaskActivity.class, new Intent(context, TaskActivity.class).putExtra("TaskID", id)).setup().get();
        shadowOf(activity).clickMenuItem(R.id.menu_edit);
        Dialog edit = ShadowDialog.getLatestDialog();
        edit.findViewById(R.id.project).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // A list is picked and then the edit is cancelled. The later save of a new edit must still
        // leave ProjectID at -1.
        edit.cancel();
        shadowOf(activity).clickMenuItem(R.id.menu_edit);
        ShadowDialog.getLatestDialog().findViewById(R.id.save).performClick();
        assertEquals(-1, new Task().GetTask(context, id).ProjectID);
    }

    @Test
    public void commentWrittenOfflineIsUploadedWhenTheNetworkReturnsAlsoAfterAPause() {
        seed();
        WorkspaceActivity launcher = launch();
        TaskActivity activity = openTask(launcher);
        // Pausing the launcher and then the task screen, and resuming the screen, checks that the
        // upload still follows the network's return after a pause.
        launcher.onPause();
        awaitUploaded();
        activity.onPause();
        activity.onResume();

        // With the network off, the sent comment stays local, so the store has no comments yet.
        online(false);
        ((EditText) activity.findViewById(R.id.edit_text_comment)).setText("Done offline");
        activity.findViewById(R.id.send).performClick();
        await(() -> true);
        assertTrue(server.store.Comments(token).isEmpty());

        online(true);
        // The CONNECTIVITY_ACTION broadcast announces the network's return, after which the
        // pending comment must reach the store.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        await(() -> server.store.Comments(token).size() == 1);
    }
}
