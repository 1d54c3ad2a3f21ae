/*
 * Robolectric tests of task reminders. Each test inserts a task into the test server's store
 * through an Insert change map and launches the app, which downloads the task and sets an
 * AlarmManager alarm 10 minutes before the due time. Alarms are then fired through the shadow, and
 * the tests check the notification, the schedule screen, the remaining alarms and what the store
 * records. Times are compared in whole minutes, and onServer maps a local instant to the store's
 * value. opened pops started activities until it finds one of the wanted class and builds it.
 * fired chains task, launch, fire and opened for the schedule-screen tests.
 */
package com.veldenix.app.services;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.app.Dialog;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import com.veldenix.app.Host;
import com.veldenix.app.R;
import com.veldenix.app.activities.ScheduleActivity;
import com.veldenix.app.activities.TaskActivity;
import com.veldenix.app.classes.Task;
import com.veldenix.stub.Store;
import com.prolificinteractive.materialcalendarview.CalendarDay;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SchedulerTest extends Host {

    String token;
    int project;

    /**
     * Runs before each test, so every task below belongs to the Garden project in a fresh
     * workspace of a logged-in user.
     */
    @Before
    public void account() {
        token = logIn("ann@example.org");
        project = server.store.AddProject(token, server.store.AddWorkspace(token, "Home"), "Garden");
    }

    /** A task made on the server, due at the given time with a reminder 10 minutes before; repetition: its index and the app's JSON. */
    int task(String headline, Calendar due, int repetition, String alarm) {
        SimpleDateFormat minute = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        Map<String, String> p = new HashMap<>();
        // These keys make up the insert request that the store's Apply takes. ReminderDate is 10
        // minutes before Startdate, SelectedReminderRepetition carries the repetition index and
        // ReminderRepetition its JSON, which is empty for a task that doesn't repeat.
        p.put("TypeID", "1");
        p.put("Action", "Insert");
        p.put("ProjectID", String.valueOf(project));
        p.put("Headline", headline);
        p.put("Startdate", minute.format(due.getTime()));
        p.put("ReminderDate", minute.format(due.getTimeInMillis() - 10 * 60000));
        p.put("SelectedReminder", "1");
        p.put("SelectedReminderRepetition", String.valueOf(repetition));
        p.put("ReminderRepetition", alarm);
        // Returns the id the store assigns, which tests pass to stored.
        return server.store.Apply(token, p);
    }

    /**
     * Seconds and milliseconds are zeroed, so due times sit on whole minutes, like the minute
     * format sent to the store.
     */
    static Calendar inHours(int hours) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.HOUR_OF_DAY, hours);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    /** The server keeps the app's local minutes as UTC ones. */
    static long onServer(Long time) {
        // getOffset is taken at that instant, so daylight saving counts; at UTC+2 the value moves
        // two hours earlier.
        return time - TimeZone.getDefault().getOffset(time);
    }

    /**
     * Gives null when the store has no task with that id.
     */
    Store.Task stored(int id) {
        for (Store.Task t : server.store.Tasks(token)) if (t.ID == id) return t;
        return null;
    }

    ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    /** Minutes of the pending alarms, earliest first. */
    List<Long> alarmMinutes() {
        List<Long> list = new ArrayList<>();
        // triggerAtTime is in milliseconds; dividing by 60000 gives minutes, and sort(null) orders
        // them naturally.
        for (ShadowAlarmManager.ScheduledAlarm a : alarms().getScheduledAlarms()) list.add(a.triggerAtTime / 60000);
        list.sort(null);
        return list;
    }

    NotificationManager manager() {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    List<Notification> notifications() {
        return shadowOf(manager()).getAllNotifications();
    }

    /** Fires the earliest alarm, as the device does at its time. */
    void fire() {
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        await(() -> true);
    }

    /** Builds the next screen of this class that the app started. */
    <T extends android.app.Activity> T opened(Class<T> type) {
        Intent intent;
        // Skips activities started for other classes; if none matches, getNextStartedActivity runs
        // dry, intent becomes null and getComponent throws, which fails the test.
        do intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (!intent.getComponent().getClassName().equals(type.getName()));
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void reminderShowsItsNotificationWithCheckAndSnoozeAndOpensTheScheduleScreen() {
        Calendar due = inHours(2);
        task("Water the roses", due, 0, "");
        launch();
        // The only alarm pending after launch is the reminder, 10 minutes before the due time.
        assertEquals(due.getTimeInMillis() - 10 * 60000, alarms().peekNextScheduledAlarm().triggerAtTime);

        fire();
        Notification n = notifications().get(0);
        assertEquals("Water the roses", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("scheduler", n.getChannelId());
        // The channel's sound must be the app's raw alarm resource, addressed through an
        // android.resource URI.
        assertEquals(Uri.parse("android.resource://com.veldenix.app/" + R.raw.alarm), manager().getNotificationChannel("scheduler").getSound());
        assertEquals("Done", n.actions[0].title);
        assertEquals("Snooze", n.actions[1].title);

        List<MediaPlayer> players = new ArrayList<>();
        // The create listener records each MediaPlayer the schedule screen makes, so the player of
        // the alarm sound can be checked.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        ScheduleActivity screen = opened(ScheduleActivity.class);
        assertEquals("Water the roses", text(screen, R.id.headline));
        // the alarm sounds once its player is ready
        assertTrue(players.get(0).isPlaying());
        // The window flag lets the screen show over the lock screen.
        assertTrue((screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) != 0);
        screen.findViewById(R.id.headline).performClick();
        Intent task = shadowOf(screen).getNextStartedActivity();
        assertEquals(TaskActivity.class.getName(), task.getComponent().getClassName());
        // The TaskID extra is the local id, looked up in the app's own database.
        assertEquals("Water the roses", new Task().GetTask(context, task.getIntExtra("TaskID", 0)).Headline);
    }

    @Test
    public void snoozeFromTheNotificationRingsAgainInFiveMinutesAndTellsTheServer() throws Exception {
        int roses = task("Water the roses", inHours(2), 0, "");
        launch();
        fire();
        // now is read before the Snooze action, so the new alarm must fall between 5 and 6 minutes
        // later.
        long now = System.currentTimeMillis();
        notifications().get(0).actions[1].actionIntent.send();
        await(() -> true);

        assertTrue(notifications().isEmpty());
        long at = alarms().peekNextScheduledAlarm().triggerAtTime;
        assertTrue(at >= now + 5 * 60000 && at < now + 6 * 60000);
        // The store gets the snooze time cut to the whole minute and shifted as onServer does.
        await(() -> stored(roses).ReminderDate == onServer(at - at % 60000));
    }

    @Test
    public void checkFromTheNotificationCompletesItsOwnTaskOnTheServer() throws Exception {
        int roses = task("Water the roses", inHours(2), 0, "");
        int cat = task("Feed the cat", inHours(3), 0, "");
        launch();
        fire();
        // Two fires give both reminders in due order, roses two hours ahead and then the cat three
        // hours ahead.
        fire();
        assertEquals(2, notifications().size());

        // Only the roses notification's Done action is sent; the cat task must stay open and its
        // notification must remain.
        for (Notification n : notifications())
            if (n.extras.getString(Notification.EXTRA_TITLE).equals("Water the roses")) n.actions[0].actionIntent.send();
        await(() -> stored(roses).Status == 1);
        assertEquals(0, stored(cat).Status);
        assertEquals(1, notifications().size());
        assertEquals("Feed the cat", notifications().get(0).extras.getString(Notification.EXTRA_TITLE));
    }

    /** Fires the reminder of a new task and opens the screen the alarm brings up. */
    ScheduleActivity fired(Calendar due) {
        task("Water the roses", due, 0, "");
        launch();
        fire();
        return opened(ScheduleActivity.class);
    }

    @Test
    public void snoozeOnTheScheduleScreenRingsAgainInFifteenMinutes() {
        ScheduleActivity screen = fired(inHours(2));
        screen.findViewById(R.id.buttonSnooze).performClick();
        // Idling one second lets the snooze options appear before the fifteen-minute option is
        // checked for visibility.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View fifteen = screen.findViewById(R.id.buttonSnoozeOption3);
        assertEquals(View.VISIBLE, fifteen.getVisibility());

        long now = System.currentTimeMillis();
        fifteen.performClick();
        long at = alarms().peekNextScheduledAlarm().triggerAtTime;
        assertTrue(at >= now + 15 * 60000 && at < now + 16 * 60000);
        assertTrue(notifications().isEmpty());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void rescheduleOnTheScheduleScreenMovesTheTaskAndItsReminderAWeek() throws Exception {
        Calendar due = inHours(2);
        ScheduleActivity screen = fired(due);
        screen.findViewById(R.id.buttonNewSchedule).performClick();
        await(() -> true);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The due date moves seven days and keeps its time; tapDay picks that day in the dialog's
        // calendar view.
        due.add(Calendar.DATE, 7);
        tapDay(dialog.getWindow().getDecorView(), CalendarDay.from(due));
        dialog.findViewById(R.id.buttonSave).performClick();

        // The new alarm keeps the 10-minute lead on the moved due time.
        assertEquals(due.getTimeInMillis() - 10 * 60000, alarms().peekNextScheduledAlarm().triggerAtTime);
        assertTrue(screen.isFinishing());
        int id = server.store.Tasks(token).get(0).ID;
        // The store must hold both the moved date and the moved reminder, each shifted as onServer
        // does.
        await(() -> stored(id).Date == onServer(due.getTimeInMillis()));
        assertEquals(onServer(due.getTimeInMillis() - 10 * 60000), (long) stored(id).ReminderDate);
    }

    @Test
    public void completeOnTheScheduleScreenClosesTheTaskOnTheServer() {
        ScheduleActivity screen = fired(inHours(2));
        screen.findViewById(R.id.buttonCheck).performClick();
        assertTrue(notifications().isEmpty());
        assertTrue(screen.isFinishing());
        await(() -> server.store.Tasks(token).get(0).Status == 1);
    }

    @Test
    public void weeklyReminderOnTwoDaysIsSetForBothAndTheScreenListsThem() {
        // reminder is the time of the first alarm, 10 minutes before due.
        Calendar due = inHours(2), reminder = inHours(2);
        reminder.add(Calendar.MINUTE, -10);
        // Type 2 with repetition 1 is the weekly form, here on weekday(5) and weekday(2).
        String weekly = "{\"Type\":2,\"Repetition\":1,\"Days\":[{\"day\":" + weekday(5) + "},{\"day\":" + weekday(2) + "}]}";
        task("Water the roses", due, 2, weekly);
        launch();
        fire();

        List<Long> expected = new ArrayList<>();
        String dates = "";
        // Each chosen day gets an alarm at the reminder's clock time that many days from today.
        // Inserting at index 0 puts the 2-day alarm ahead of the 5-day one, matching the sorted
        // order of alarmMinutes.
        for (int days : new int[] {5, 2}) {
            Calendar next = Calendar.getInstance();
            next.add(Calendar.DATE, days);
            next.set(Calendar.HOUR_OF_DAY, reminder.get(Calendar.HOUR_OF_DAY));
            next.set(Calendar.MINUTE, reminder.get(Calendar.MINUTE));
            expected.add(0, next.getTimeInMillis() / 60000);
            // Dates are cut to whole minutes, and the replaceAll below sets the seconds printed by
            // the screen to 00, so both sides print alike.
            dates += new Date(next.getTimeInMillis() / 60000 * 60000) + "\n";
        }
        assertEquals(expected, alarmMinutes());
        assertEquals(dates, text(opened(ScheduleActivity.class), R.id.nextDates).replaceAll(":\\d\\d ", ":00 "));
    }

    @Test
    public void weeklyDaysLeaveTheNextTasksReminderAndRemovingTheDateCancelsThemAll() {
        String weekly = "{\"Type\":2,\"Repetition\":1,\"Days\":[{\"day\":" + weekday(5) + "},{\"day\":" + weekday(2) + "}]}";
        task("Water the roses", inHours(2), 2, weekly);
        Calendar cat = inHours(3);
        task("Feed the cat", cat, 0, "");
        launch();
        fire();
        // After the weekly reminder fires, three alarms are pending: one for each chosen day, plus
        // the cat task's reminder.
        assertEquals(3, alarmMinutes().size());

        opened(ScheduleActivity.class).findViewById(R.id.buttonNewSchedule).performClick();
        await(() -> true);
        // Cancel in the reschedule dialog removes the date and every alarm of the roses task,
        // leaving only the cat's reminder.
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonCancel).performClick();
        assertEquals(List.of(cat.getTimeInMillis() / 60000 - 10), alarmMinutes());
    }

    @Test
    public void bootSetsEveryReminderAgain() {
        Calendar once = inHours(3);
        Calendar daily = inHours(-27);
        task("Water the roses", once, 0, "");
        task("Feed the cat", daily, 1, "{\"Type\":1,\"Repetition\":1,\"Days\":[]}");
        launch();
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Every alarm is cancelled by hand, so only the boot broadcast can set them again.
        for (ShadowAlarmManager.ScheduledAlarm a : alarms().getScheduledAlarms()) manager.cancel(a.operation);
        assertTrue(alarms().getScheduledAlarms().isEmpty());

        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        await(() -> true);
        long day = 24 * 60;
        // The daily task was due 27 hours ago: one day on is still 3 hours in the past, so its
        // reminder is expected two days on, 21 hours from now, minus 10 minutes.
        assertEquals(List.of(once.getTimeInMillis() / 60000 - 10, daily.getTimeInMillis() / 60000 - 10 + 2 * day), alarmMinutes());
    }

    @Test
    public void alarmOfADeletedTaskShowsNothingAndIsReportedToTheServer() {
        int online = task("Water the roses", inHours(2), 0, "");
        launch();
        Task roses = new Task().GetTaskFromOnlineID(context, online);
        // The task is deleted locally and its removal reaches the store first, so the alarm that
        // fires afterwards finds no task.
        roses.Delete(context);
        await(() -> server.store.Tasks(token).isEmpty());
        fire();
        assertTrue(notifications().isEmpty());
        // The store's error log must hold a line naming the user and the task's local id.
        assertTrue(server.store.Errors().contains("ann@example.org: Error Scheduler Service, Task = null, TaskID=" + roses.ID));
    }
}
