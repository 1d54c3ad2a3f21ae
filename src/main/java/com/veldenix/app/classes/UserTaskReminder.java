/*
 * Data holder for one task reminder: task, user, date, repetition and the chosen options.
 */
package com.veldenix.app.classes;

import java.util.Date;

public class UserTaskReminder {

    public int ID;
    public int TaskID;
    public int UserID;
    public Date ReminderDate;
    public String ReminderRepetition;
    public int SelectedReminder;
    public int SelectedReminderRepetition;
    public Date Created;
}
