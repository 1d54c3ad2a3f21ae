/*
 * Re-arms reminder alarms whenever this receiver gets a broadcast. It loads the incomplete
 * reminder tasks and passes each one that has a reminder date and a nonzero selected reminder to
 * Alarm.Set, along with its repetition setting.
 */
package com.veldenix.app.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.veldenix.app.classes.Alarm;
import com.veldenix.app.classes.Task;

import java.util.ArrayList;
import java.util.Calendar;

public class BootLoader extends BroadcastReceiver {
    public BootLoader() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
// Set the alarm here.
        Calendar cal = Calendar.getInstance();
        ArrayList<Task> tasks = new Task().GetIncompleteReminderTasks(context);
        for (int x = 0; x < tasks.size(); x++) {
            Task task = tasks.get(x);
            if (task != null && task.ReminderDate != null && task.SelectedReminder != 0) {
                // One Calendar serves the whole loop, and setTime overwrites it for each task.
                cal.setTime(task.ReminderDate);
                Alarm.Set(context, task, task.SelectedReminder, true, cal, task.SelectedRepetition);
            }
        }
    }


}
