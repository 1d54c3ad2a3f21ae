/*
 * Handles reminder broadcasts for one task, named by the integer extra under NOTIFICATION_ID. With
 * action SNOOZE it moves the reminder forward by the configured snooze minutes, stores it and
 * re-arms the alarm. With CHECK it completes the task, or rolls a repeating task to its next date,
 * then reloads open task screens and removes the notification. Any other action posts the reminder
 * notification with check and snooze buttons, schedules the next repetition and starts
 * ScheduleActivity with the computed times. All three paths key their PendingIntents and the
 * notification on task.ID, which is what ties the steps together.
 */
package com.veldenix.app.services;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.veldenix.app.R;
import com.veldenix.app.activities.ProjectsActivity;
import com.veldenix.app.activities.ScheduleActivity;
import com.veldenix.app.activities.TaskActivity;
import com.veldenix.app.activities.TasksActivity;
import com.veldenix.app.classes.Alarm;
import com.veldenix.app.classes.Snooze;
import com.veldenix.app.classes.Task;
import com.veldenix.app.util.Functions;
import com.veldenix.app.util.JSON;
import com.veldenix.app.util.RequestTask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Scheduler extends BroadcastReceiver {

    /**
     * Every Intent built here carries the task ID under this key.
     */
    public static String NOTIFICATION_ID = "notification-id";
    public static String NOTIFICATION = "notification";

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        // A missing extra gives 0, which goes to GetTask like any other ID.
        int tempTaskID = intent.getIntExtra(NOTIFICATION_ID, 0);
        Task task = new Task().GetTask(context, tempTaskID);
        // An unknown task is reported through RequestTask.ExecuteSync, and the broadcast ends
        // there.
        if (task == null) {
            HashMap<String, String> parameters = new HashMap<String, String>();
            parameters.put("Errors", "Error Scheduler Service, Task = null, TaskID=" + tempTaskID);
            RequestTask requestTask = new RequestTask(context, Functions.getAPIUrl_SendError(), parameters, null);
            requestTask.ExecuteSync();
            return;
        }
        // Repeat Alarm
        if ("SNOOZE".equals(action)) {
            // Snooze needs a reminder date. Without one the tap does nothing and the notification
            // stays.
            if (task.ReminderDate != null) {
                Intent notificationIntent = new Intent(context, Scheduler.class);
                notificationIntent.putExtra(NOTIFICATION_ID, task.ID);
                // This PendingIntent carries no action, so it matches the one the default branch
                // uses for repetitions. Setting it replaces that pending alarm, and when it fires
                // the default branch posts the notification again.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, task.ID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                Calendar calendar = Calendar.getInstance();
                Snooze snooze = Snooze.GetSnooze(context, Functions.getSnooze(context));
                // The delay counts from now, not from the old reminder. For example, MinutesToAdd
                // 10 at 14:03 stores a ReminderDate of 14:13.
                calendar.add(Calendar.MINUTE, snooze.MinutesToAdd);
                task.ReminderDate = calendar.getTime();
                // Stored so that later readers of ReminderDate see the snoozed time, such as
                // BootLoader and the weekly scheduling below, which takes its hour and minute from
                // it.
                task.Commit(context);
                AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                // am.set is inexact on newer platforms and may be deferred while the device idles,
                // unlike setAndAllowWhileIdle in the default branch.
                am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
                NotificationManager notificationManager = ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
                // The notification was posted under task.ID, so this removes it.
                notificationManager.cancel(task.ID);
            }
        }
        // Check Task
        else if ("CHECK".equals(action)) {
            // A repeating task stays open: Date moves to the next occurrence from
            // Alarm.CalculateNextDate and Status returns to 0, while completedate still records
            // this check. A one-off task gets Checked true and Status 1.
            if (Alarm.IsRepetition(task)) {
                task.Checked = false;
                task.completedate = new java.util.Date();
                task.Date = Alarm.CalculateNextDate(task).getTime();
                task.Status = 0;
                task.Columns = "Status";
                task.Commit(context);
            } else {
                task.Checked = true;
                task.completedate = new java.util.Date();
                task.Status = 1;
                task.Columns = "Status";
                task.Commit(context);
            }
            // The swipe sound plays only when the alarm preference is on, and the player releases
            // itself once playback completes.
            if (Functions.getAlarm(context) == true) {
                MediaPlayer mPlayer = MediaPlayer.create(context, R.raw.swipe);
                mPlayer.setOnCompletionListener(MediaPlayer::release);
                mPlayer.start();
            }
            // Update activities
            ProjectsActivity.getInstance();
            // Each screen is reloaded only when getInstance returns a non-null instance.
            TasksActivity tasksActivity = TasksActivity.getInstance();
            if (tasksActivity != null)
                tasksActivity.reloadTasks();
            TaskActivity taskActivity = TaskActivity.getInstance();
            if (taskActivity != null)
                taskActivity.reloadTask();
            // Hide notification
            NotificationManager notificationManager = ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
            notificationManager.cancel(task.ID);

        } else {
            // The notification text formats task.Date. A task without one is therefore reported,
            // and gets no notification, no new alarm and no activity start.
            if (task.Date == null) {
                HashMap<String, String> parameters = new HashMap<String, String>();
                parameters.put("Errors", "Error Scheduler Service, TaskID=" + tempTaskID + ", Date = null");
                RequestTask requestTask = new RequestTask(context, Functions.getAPIUrl_SendError(), parameters, null);
                requestTask.ExecuteSync();
                return;
            }

            String NOTIFICATION_CHANNEL_ID = "scheduler";
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Notification channels exist only from Android O. Re-creating an existing channel ID
            // does not change its sound, so sound changes reach only a new channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "scheduler", NotificationManager.IMPORTANCE_DEFAULT);
                // From O the channel's sound is played, not the one set on the builder below.
                notificationChannel.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.alarm), Notification.AUDIO_ATTRIBUTES_DEFAULT);

                notificationManager.createNotificationChannel(notificationChannel);
            }

            // With no Locale given, day and month names follow the device's default locale.
            SimpleDateFormat dateFormatView = new SimpleDateFormat("EE, dd. MMMM yyyy HH:mm");

            Intent snoozeIntent = new Intent(context, Scheduler.class);
            snoozeIntent.setAction("SNOOZE");
            snoozeIntent.putExtra(NOTIFICATION_ID, task.ID);
            // Snooze and check share request code task.ID and differ only by action, which keeps
            // them separate PendingIntents, and apart from other tasks' notifications.
            PendingIntent snoozePendingIntent = PendingIntent.getBroadcast(context, task.ID, snoozeIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            Intent checkIntent = new Intent(context, Scheduler.class);
            checkIntent.setAction("CHECK");
            checkIntent.putExtra(NOTIFICATION_ID, task.ID);
            PendingIntent checkPendingIntent = PendingIntent.getBroadcast(context, task.ID, checkIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            // The body text and the expanded text are the same: the task date plus the localized
            // o'clock suffix.
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                            .setSmallIcon(R.drawable.ic_check_white_36dp)
                            .setContentTitle(task.Headline)
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(dateFormatView.format(task.Date) + " " + context.getString(R.string.oClock)))
                            .setColor(ContextCompat.getColor(context, R.color.blue))
                            .addAction(R.drawable.ic_check_black_36dp, context.getString(R.string.checked), checkPendingIntent)
                            .addAction(R.drawable.ic_snooze_black_36dp, context.getString(R.string.snooze), snoozePendingIntent)
                            .setContentText(dateFormatView.format(task.Date) + " " + context.getString(R.string.oClock));

            Intent resultIntent = new Intent(context, TaskActivity.class);
            // Together these flags let an existing TaskActivity at the top of its stack receive
            // these extras through onNewIntent instead of a new instance being created.
            resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            resultIntent.putExtra("Update", true);

            resultIntent.putExtra("RedirectToTask", true);
            resultIntent.putExtra("TaskID", task.ID);
            resultIntent.putExtra("WorkspaceID", task.WorkspaceID);

            // Activity and broadcast PendingIntents are kept apart, so reusing task.ID here
            // replaces neither the snooze nor the check intent.
            PendingIntent resultPendingIntent =
                    PendingIntent.getActivity(
                            context,
                            task.ID,
                            resultIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT
                    );
            mBuilder.setContentIntent(resultPendingIntent);
            // Switch the ringer to normal mode; failures are ignored
            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // The ringer is set to normal only from Android N, and only when notification policy
            // access is granted.
            try {
                NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && nm.isNotificationPolicyAccessGranted())
                    am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
            } catch (Exception e) {
            }


            // The pattern waits 1000 ms, then vibrates for 1000 ms. The three zero entries add no
            // time.
            mBuilder.setVibrate(new long[]{1000, 1000, 0, 0, 0});

            // Alarm sound
            mBuilder.setSound(Uri.parse("android.resource://" + context.getPackageName()
                    + "/" + R.raw.alarm));

            // Builds the notification and issues it.
            Notification n = mBuilder.build();
            // Re-posting under the same task.ID while the notification is still shown will not
            // sound or vibrate again.
            n.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
            notificationManager.notify(task.ID, n);


            // Wake screen
            Intent redirectIntent = new Intent(context, ScheduleActivity.class);
            // NEW_TASK is required because the activity is started from a receiver's context, not
            // from an activity.
            redirectIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            redirectIntent.putExtra("TaskID", task.ID);
            // Set the repetition alarm
            Intent notificationIntent = new Intent(context, Scheduler.class);
            notificationIntent.putExtra(NOTIFICATION_ID, task.ID);
            // This has the same identity as the snooze PendingIntent, so a set below replaces the
            // pending alarm of this task. Weekly days each get data "day:"+x under request code
            // task.ID, as in Alarm.Set, and times records each computed value.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, task.ID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            ArrayList<String> times = new ArrayList<>();
            try {
                // A repetition is scheduled only for a task with non-empty RecurringAlarm JSON and
                // a reminder date. Otherwise times stays empty.
                if (task.RecurringAlarm != null && !task.RecurringAlarm.equals("") && task.ReminderDate != null) {
                    Alarm alarm = JSON.fromJson(Alarm.class, new JSONObject(task.RecurringAlarm));
                    AlarmManager am2 = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(task.ReminderDate);
                    // The next time counts from now, not from the reminder. For example, type
                    // HOURS with Repetition 2, fired at 09:00, gives 11:00.
                    Calendar calendarRepetitionNext = Calendar.getInstance();
                    // A type matching none of these branches, or a Repetition of 0, leaves
                    // calendarRepetitionNext at its creation time. The strict test below then
                    // fails and nothing is scheduled.
                    if (alarm.Type == Alarm.GetRepetitionID(Alarm.RepetitionTypes.MINUTES)) {
                        calendarRepetitionNext.add(Calendar.MINUTE, alarm.Repetition);
                    } else if (alarm.Type == Alarm.GetRepetitionID(Alarm.RepetitionTypes.HOURS)) {
                        calendarRepetitionNext.add(Calendar.HOUR_OF_DAY, alarm.Repetition);
                    } else if (alarm.Type == Alarm.GetRepetitionID(Alarm.RepetitionTypes.DAILY)) {
                        calendarRepetitionNext.add(Calendar.DAY_OF_MONTH, alarm.Repetition);
                    } else if (alarm.Type == Alarm.GetRepetitionID(Alarm.RepetitionTypes.WEEKLY)) {
                        Calendar calendarCurrent = Calendar.getInstance();
                        List<Alarm.Day> days = alarm.Days;
                        if (days.size() > 0) {
                            for (int x = 0; x < days.size(); x++) {
                                Alarm.Day day = days.get(x);
                                Calendar calendar1 = Alarm.GetNextDayOfWeek(day.day);
                                // A weekday that is today or already past this week is pushed by
                                // Repetition minus one weeks. Repetition 2 adds 7 days; Repetition
                                // 1 adds nothing.
                                if (calendarCurrent.get(Calendar.DAY_OF_WEEK) >= day.day) {
                                    calendar1.add(Calendar.DAY_OF_MONTH, (alarm.Repetition * 7) - 7);
                                }
                                // Hour and minute come from the stored ReminderDate. Seconds and
                                // milliseconds keep calendar1's values.
                                calendar1.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE));
                                calendar1.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY));
                                // The distinct data URI gives each weekday its own PendingIntent
                                // under the same request code, so one day's alarm does not replace
                                // another's.
                                pendingIntent = PendingIntent.getBroadcast(context, task.ID, new Intent(notificationIntent).setData(Uri.parse("day:" + x)), PendingIntent.FLAG_UPDATE_CURRENT);
                                // From Android M, setAndAllowWhileIdle lets the alarm fire while
                                // the device is idle.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    am2.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar1.getTimeInMillis(), pendingIntent);
                                } else {
                                    am2.set(AlarmManager.RTC_WAKEUP, calendar1.getTimeInMillis(), pendingIntent);
                                }
                                times.add(String.valueOf(calendar1.getTimeInMillis()));
                            }
                        } else
                            calendarRepetitionNext.add(Calendar.WEEK_OF_YEAR, alarm.Repetition);
                    } else if (alarm.Type == Alarm.GetRepetitionID(Alarm.RepetitionTypes.MONTHLY)) {
                        calendarRepetitionNext.add(Calendar.MONTH, alarm.Repetition);
                    } else if (alarm.Type == Alarm.GetRepetitionID(Alarm.RepetitionTypes.YEARLY)) {
                        calendarRepetitionNext.add(Calendar.YEAR, alarm.Repetition);
                    }
                    // When weekly days are set, calendarRepetitionNext stays at its creation time,
                    // so this test fails and nothing more is added to times.
                    if (calendarRepetitionNext.getTimeInMillis() > Calendar.getInstance().getTimeInMillis()) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            am2.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendarRepetitionNext.getTimeInMillis(), pendingIntent);
                        } else {
                            am2.set(AlarmManager.RTC_WAKEUP, calendarRepetitionNext.getTimeInMillis(), pendingIntent);
                        }
                        // Times are epoch milliseconds as strings, in the order they were
                        // scheduled.
                        times.add(String.valueOf(calendarRepetitionNext.getTimeInMillis()));
                    }
                }
            } catch (JSONException ex) {
            }

            // nextDates is an empty list when no repetition was scheduled or the JSON failed to
            // parse.
            redirectIntent.putStringArrayListExtra("nextDates", times);

            // Wake up activity
            context.startActivity(redirectIntent);

        }
    }
}
