/*
 * Schedules task reminders through AlarmManager and computes repeat dates from a recurrence rule
 * stored as JSON in Task.RecurringAlarm. AddRecurringAlarm writes that JSON, and Set,
 * CalculateNextDate and IsRepetition parse it back, reading Type as the numeric id from
 * GetRepetitionID. Set always calls Cancel first and then registers either a one-time alarm or the
 * next computed occurrence. Every PendingIntent targets Scheduler with request code task.ID, and
 * weekly rules with selected days get one alarm per day, told apart by intent data.
 */
package com.veldenix.app.classes;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import com.veldenix.app.services.Scheduler;
import com.veldenix.app.util.JSON;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Alarm {

    public long Start;
    public long End;
    /**
     * Numeric repetition id from 1 (daily) to 6 (hours). Set and CalculateNextDate compare against
     * this value, not against RepetitionType.
     */
    public int Type;
    public RepetitionTypes RepetitionType;
    /**
     * Interval count in the unit chosen by Type; for example, 2 with weekly means every second
     * week.
     */
    public int Repetition;
    public int EndNumbers;
    public List<Day> Days;
    public int MonthType;

    /**
     * Builds the JSON from the alarm passed in, not from this instance. Type is written as
     * GetRepetitionID(RepetitionType), so RepetitionType must be non-null. A null Days list is
     * replaced on the passed alarm by an empty one and written as an empty array. A JSONException
     * is swallowed, and whatever was put so far is returned.
     */
    public String AddRecurringAlarm(Alarm alarm){

        JSONObject object = new JSONObject();
        try {
            object.put("Start", alarm.Start);
            object.put("End", alarm.End);
            object.put("EndNumbers", alarm.EndNumbers);
            object.put("Type", alarm.GetRepetitionID(alarm.RepetitionType));
            object.put("RepetitionType", alarm.RepetitionType);
            object.put("Repetition", alarm.Repetition);
            object.put("MonthType", alarm.MonthType);

            JSONArray days = new JSONArray();
            if(alarm.Days == null)
                alarm.Days = new ArrayList<>();
            for(int d = 0; d < alarm.Days.size(); d++){
                JSONObject day = new JSONObject();
                day.put("day", alarm.Days.get(d).day);
                days.put(day);
            }
            object.put("Days", days);

        } catch (JSONException e) {

        }

        return object.toString();

    }

    /**
     * Rebuilds the same PendingIntents that Set used, with the Scheduler target and request code
     * task.ID, so the system matches them: the plain one and one per weekly day index, told apart
     * by their data. Extras play no part in that match.
     */
    public static void Cancel( Context context, Task task ) {
        Intent alarmIntent = new Intent(context, Scheduler.class);
        alarmIntent.putExtra("notification-id", task.ID);
        PendingIntent pending_intent = PendingIntent.getBroadcast(context, task.ID, alarmIntent,PendingIntent.FLAG_UPDATE_CURRENT);
        pending_intent.cancel();

        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarm.cancel(pending_intent);
        // Seven indices cover a weekly rule with up to seven selected days, because Set numbers
        // them by list position, from 0 to size minus 1.
        for (int idx = 0; idx < 7; idx++)
            alarm.cancel(PendingIntent.getBroadcast(context, task.ID, new Intent(alarmIntent).setData(Uri.parse("day:" + idx)), PendingIntent.FLAG_UPDATE_CURRENT));
    }

    /**
     * before is only tested for being positive, withDate enables the one-time path, reminder
     * supplies the date and time of day, and a selectedRepetition above zero allows the recurring
     * path. The monthly and yearly branches change reminder's year and month in place, so the
     * caller's Calendar is altered.
     */
    public static void Set( Context context, Task task, int before, boolean withDate, Calendar reminder, int selectedRepetition ){

        // Any alarm already registered under task.ID, weekly days included, is cleared first, so
        // rescheduling replaces it instead of adding another.
        Cancel(context, task);

        Intent alarmIntent = new Intent(context, Scheduler.class);
        alarmIntent.putExtra("notification-id", task.ID);
        PendingIntent significantTimePendingIntent = PendingIntent.getBroadcast(context, task.ID, alarmIntent,  PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // The one-time path needs before > 0, withDate true and a reminder still in the future.
        if ( before > 0 && withDate && reminder.getTimeInMillis() > Calendar.getInstance().getTimeInMillis() ) {

            // From API level 23 (M), setAndAllowWhileIdle lets the alarm fire even while the
            // device is idle in Doze.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, reminder.getTimeInMillis(), significantTimePendingIntent);
            else
                alarmManager.set(AlarmManager.RTC_WAKEUP, reminder.getTimeInMillis(), significantTimePendingIntent);


        }

        /*Start Recurring alarm*/
        else if ( selectedRepetition > 0 && task.RecurringAlarm != "") {
            try {

                // Any exception during parsing or computing is caught below and leaves no alarm
                // set, since Cancel has already run.
                Alarm alarm = JSON.fromJson(Alarm.class, new JSONObject(task.RecurringAlarm));
                // Every recurring calculation starts from the current time, not from the task's
                // date.
                Calendar nextReminder = Calendar.getInstance();


                // Minutes and hours step forward from now; for example, Repetition 15 at 10:00
                // gives 10:15.
                if( alarm.Type == GetRepetitionID(RepetitionTypes.MINUTES))
                    nextReminder.add(Calendar.MINUTE, alarm.Repetition);
                else if (  alarm.Type == GetRepetitionID(RepetitionTypes.HOURS) )
                    nextReminder.add(Calendar.HOUR_OF_DAY, alarm.Repetition);
                else if (  alarm.Type == GetRepetitionID(RepetitionTypes.DAILY) ) {

                    // Both strings are hour:minute without zero padding, which checktimings parses
                    // with HH:mm. If the reminder's time of day is earlier than now, the alarm
                    // moves Repetition days ahead; otherwise it stays today. Reminder 08:30 at
                    // 10:00 with Repetition 1 gives tomorrow 08:30, while reminder 18:00 gives
                    // today 18:00.
                    String alarmNew = reminder.get(Calendar.HOUR_OF_DAY)+":"+reminder.get(Calendar.MINUTE);
                    String alarmChange =  nextReminder.get(Calendar.HOUR_OF_DAY)+":"+nextReminder.get(Calendar.MINUTE);
                    boolean isenableAlarm = checktimings(alarmNew,alarmChange);
                    if(isenableAlarm){
                        nextReminder.add(Calendar.DATE, alarm.Repetition);
                    }
                    nextReminder.set(Calendar.HOUR_OF_DAY,reminder.get(Calendar.HOUR_OF_DAY));
                    nextReminder.set(Calendar.MINUTE,reminder.get(Calendar.MINUTE));
                }
                else if (  alarm.Type == GetRepetitionID(RepetitionTypes.WEEKLY) ) {

                    // With selected days, one alarm is registered per day under request code
                    // task.ID with data "day:"+idx, so no other task's alarm is replaced. The
                    // method then returns early and skips the shared scheduling step below.
                    List<Alarm.Day> days = alarm.Days;

                    if (days.size() > 0) {

                        for(int idx=0; idx < days.size(); idx++){

                            Alarm.Day day = days.get(idx);
                            // GetNextDayOfWeek returns the matching weekday strictly after today,
                            // so a day equal to today is a week away. Repetition 1 adds nothing
                            // more, and Repetition 2 adds seven days.
                            nextReminder = GetNextDayOfWeek(day.day);
                            nextReminder.add(Calendar.DATE, (alarm.Repetition* 7) - 7);
                            nextReminder.set(Calendar.MINUTE,reminder.get(Calendar.MINUTE));
                            nextReminder.set(Calendar.HOUR_OF_DAY,reminder.get(Calendar.HOUR_OF_DAY));

                            AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

                            significantTimePendingIntent = PendingIntent.getBroadcast(context, task.ID, new Intent(alarmIntent).setData(Uri.parse("day:" + idx)),  PendingIntent.FLAG_UPDATE_CURRENT);
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                manager.set(AlarmManager.RTC_WAKEUP, nextReminder.getTimeInMillis(), significantTimePendingIntent);

                            }else {
                                manager.set(AlarmManager.RTC_WAKEUP, nextReminder.getTimeInMillis(), significantTimePendingIntent);

                            }
                            Toast.makeText(context, "next-alarm-" + nextReminder.getTime(), Toast.LENGTH_LONG).show();
                        }
                        return;
                    }
                    else {
                        // With no selected days, the reminder's day of the month is put on now.
                        // The result moves Repetition weeks ahead when the reminder is earlier
                        // than that point, and the time of day then comes from reminder.
                        nextReminder.set(Calendar.DATE, reminder.get(Calendar.DATE));
                        if(reminder.getTimeInMillis() < nextReminder.getTimeInMillis())
                            nextReminder.add(Calendar.WEEK_OF_YEAR, alarm.Repetition);

                        nextReminder.set(Calendar.HOUR_OF_DAY,reminder.get(Calendar.HOUR_OF_DAY));
                        nextReminder.set(Calendar.MINUTE,reminder.get(Calendar.MINUTE));
                    }
                }
                else if (  alarm.Type == GetRepetitionID(RepetitionTypes.MONTHLY) ) {


                    // The reminder is moved into the current year and month and compared with
                    // today at the reminder's time; if it is earlier, the month advances by
                    // Repetition before the day is set. Example: reminder on day 5 at 09:00, today
                    // the 20th, Repetition 1: day 5 of this month is earlier, so the result is day
                    // 5 of next month at 09:00.
                    reminder.set(Calendar.YEAR,nextReminder.get(Calendar.YEAR));
                    reminder.set(Calendar.MONTH,nextReminder.get(Calendar.MONTH));
                    nextReminder.set(Calendar.HOUR_OF_DAY,reminder.get(Calendar.HOUR_OF_DAY));
                    nextReminder.set(Calendar.MINUTE,reminder.get(Calendar.MINUTE));
                    if(reminder.getTimeInMillis() < nextReminder.getTimeInMillis())
                    nextReminder.add(Calendar.MONTH, alarm.Repetition);
                    nextReminder.set(Calendar.DATE, reminder.get(Calendar.DATE));


                }
                else if (  alarm.Type == GetRepetitionID(RepetitionTypes.YEARLY) ) {

                    // The same scheme by year: reminder is moved into the current year, and if it
                    // lies before today at its time, the year advances by Repetition before the
                    // day and month are copied from reminder.
                    reminder.set(Calendar.YEAR,nextReminder.get(Calendar.YEAR));
                    nextReminder.set(Calendar.HOUR_OF_DAY,reminder.get(Calendar.HOUR_OF_DAY));
                    nextReminder.set(Calendar.MINUTE,reminder.get(Calendar.MINUTE));
                    if(reminder.getTimeInMillis() < nextReminder.getTimeInMillis())
                    nextReminder.add(Calendar.YEAR, alarm.Repetition);
                    nextReminder.set(Calendar.DATE, reminder.get(Calendar.DATE));
                    nextReminder.set(Calendar.MONTH, reminder.get(Calendar.MONTH));


                }
                // Only a future time is registered, and it uses the plain request-code intent; a
                // past time schedules nothing.
                if(nextReminder.getTimeInMillis() > Calendar.getInstance().getTimeInMillis()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextReminder.getTimeInMillis(), significantTimePendingIntent);
                    else
                        alarmManager.set(AlarmManager.RTC_WAKEUP, nextReminder.getTimeInMillis(), significantTimePendingIntent);


                }
            }

            catch (Exception e) {

            }
        }
    }

    /**
     * True only when RecurringAlarm is non-empty, parses as JSON, and has a Type that is one of
     * the ids 1 to 6. A Type of 0 or a JSONException gives false.
     */
    public static boolean IsRepetition(Task task) {
        boolean valid = false;

        try {
            if (task.RecurringAlarm != null && task.RecurringAlarm.length() > 0) {
                Alarm alarm = JSON.fromJson(Alarm.class, new JSONObject(task.RecurringAlarm));

                if (alarm.Type == GetRepetitionID(RepetitionTypes.MINUTES)
                        || alarm.Type == GetRepetitionID(RepetitionTypes.HOURS)
                        || alarm.Type == GetRepetitionID(RepetitionTypes.DAILY)
                        || alarm.Type == GetRepetitionID(RepetitionTypes.WEEKLY)
                        || alarm.Type == GetRepetitionID(RepetitionTypes.YEARLY)
                        || alarm.Type == GetRepetitionID(RepetitionTypes.MONTHLY))
                    valid = true;

            }

        } catch (JSONException e) {
        }
        return valid;
    }

    /**
     * Returns the occurrence after task.Date by adding Repetition units of the rule's type; for
     * example, daily with Repetition 2 turns 09:00 on day 3 into 09:00 on day 5. task.Date must be
     * non-null. A JSONException or an unknown Type returns task.Date unchanged.
     */
    public static Calendar CalculateNextDate( Task task ){
        Calendar nextDate = Calendar.getInstance();
        Calendar current =  Calendar.getInstance();
        nextDate.setTime(task.Date);
        current.setTime(task.Date);
        try {

            Alarm alarm = JSON.fromJson(Alarm.class, new JSONObject(task.RecurringAlarm));


            if (alarm.Type == GetRepetitionID(RepetitionTypes.MINUTES))
                nextDate.add(Calendar.MINUTE, alarm.Repetition);
            else if (alarm.Type == GetRepetitionID(RepetitionTypes.HOURS))
                nextDate.add(Calendar.HOUR_OF_DAY, alarm.Repetition);
            else if (alarm.Type == GetRepetitionID(RepetitionTypes.DAILY))
                nextDate.add(Calendar.DATE, alarm.Repetition);
            else if (alarm.Type == GetRepetitionID(RepetitionTypes.WEEKLY)) {

                // With selected days, candidates are counted from today, not from task.Date.
                Calendar today = Calendar.getInstance();
                List<Alarm.Day> days = alarm.Days;

                if (days.size() > 0) {

                    // The nearest configured day determines the result
                    for (int idx = 0; idx < days.size(); idx++) {

                        Alarm.Day day = days.get(idx);
                        Calendar nextWeek = GetNextDayOfWeek(day.day);
                        // Extra weeks are added only when the weekday number is not after today's.
                        // For example, today 4 and day 2 with Repetition 2 gives the next day 2
                        // plus seven days.
                        if (today.get(Calendar.DAY_OF_WEEK) >= day.day)
                            nextWeek.add(Calendar.DATE, (alarm.Repetition * 7) - 7);
                        // The time of day comes from task.Date.
                        nextWeek.set(Calendar.MINUTE, current.get(Calendar.MINUTE));
                        nextWeek.set(Calendar.HOUR_OF_DAY, current.get(Calendar.HOUR_OF_DAY));
                        // The first candidate seeds nextDate, and later ones replace it only when
                        // they are earlier.
                        if (idx == 0 || nextWeek.before(nextDate))
                            nextDate = nextWeek;
                    }
                } else nextDate.add(Calendar.WEEK_OF_YEAR, alarm.Repetition);
            } else if (alarm.Type == GetRepetitionID(RepetitionTypes.MONTHLY))
                nextDate.add(Calendar.MONTH, alarm.Repetition);
            else if (alarm.Type == GetRepetitionID(RepetitionTypes.YEARLY))
                nextDate.add(Calendar.YEAR, alarm.Repetition);
        } catch (JSONException e) {
        }

        return  nextDate;
    }

    /**
     * Parses both strings as HH:mm and returns true only when the first is strictly earlier. Equal
     * times or a ParseException give false.
     */
    public static boolean checktimings(String myTime_Str, String afterTime_Str) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
        try {
            // Get Date objects out of the string
            Date time1 = dateFormat.parse(myTime_Str);
            Date time2 = dateFormat.parse(afterTime_Str);

            return time1.before(time2);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return false;
    }


    public enum RepetitionTypes {
        DAILY,
        WEEKLY,
        MONTHLY,
        YEARLY,
        MINUTES,
        HOURS
    }

    /**
     * Maps the stored ids 1 to 6 back to RepetitionTypes; any other id returns null.
     */
    public static RepetitionTypes GetRepetition( int id ) {
        if ( id == 1)
            return RepetitionTypes.DAILY;
        else if ( id == 2 )
            return RepetitionTypes.WEEKLY;
        else if ( id == 3 )
            return RepetitionTypes.MONTHLY;
        else if ( id == 4 )
            return RepetitionTypes.YEARLY;
        else if ( id == 5 )
            return RepetitionTypes.MINUTES;
        else if ( id == 6 )
            return RepetitionTypes.HOURS;

        return null;
    }

    /**
     * Inverse of GetRepetition. type must be non-null, because equals is called on it.
     */
    public static int GetRepetitionID( RepetitionTypes type ) {
        if ( type.equals(RepetitionTypes.DAILY))
            return 1;
        else if ( type.equals(RepetitionTypes.WEEKLY) )
            return 2;
        else if ( type.equals(RepetitionTypes.MONTHLY) )
            return 3;
        else if ( type.equals(RepetitionTypes.YEARLY) )
            return 4;
        else if ( type.equals(RepetitionTypes.MINUTES) )
            return 5;
        else if ( type.equals(RepetitionTypes.HOURS) )
            return 6;

        return 0;
    }

    /**
     * A selected weekday held as a number. The default 0 matches no weekday, and the DAYS
     * constructor stores Monday as 1 through Sunday as 7.
     */
    public static class Day {

        public Day(int day) {
            this.day = day;
        }
        public Day(DAYS day) {
            this.day = GetDayID(day);
        }
        public Day(){}

        public int day = 0;
    };



    public enum DAYS {
        MONDAY,
        TUESDAY,
        WEDNESDAY,
        THURSDAY,
        FRIDAY,
        SATURDAY,
        SUNDAY
    }

    /**
     * Reverse of GetDayID; ids outside 1 to 7 return null.
     */
    private static DAYS GetDay( int id ) {
        if ( id == 1)
            return DAYS.MONDAY;
        else if ( id == 2 )
            return DAYS.TUESDAY;
        else if ( id == 3 )
            return DAYS.WEDNESDAY;
        else if ( id == 4 )
            return DAYS.THURSDAY;
        else if ( id == 5 )
            return DAYS.FRIDAY;
        else if ( id == 6 )
            return DAYS.SATURDAY;
        else if ( id == 7 )
            return DAYS.SUNDAY;

        return null;
    }

    public static int GetDayID( DAYS type ) {
        if ( type.equals(DAYS.MONDAY))
            return 1;
        else if ( type.equals(DAYS.TUESDAY) )
            return 2;
        else if ( type.equals(DAYS.WEDNESDAY) )
            return 3;
        else if ( type.equals(DAYS.THURSDAY) )
            return 4;
        else if ( type.equals(DAYS.FRIDAY) )
            return 5;
        else if ( type.equals(DAYS.SATURDAY) )
            return 6;
        else if ( type.equals(DAYS.SUNDAY) )
            return 7;

        return 0;
    }

    /**
     * Takes day in Calendar.DAY_OF_WEEK numbering and returns now moved to the next such day,
     * always one to seven days ahead, keeping the current time of day. Example: today is Wednesday
     * (4); day 2 gives -2 plus 7, so five days ahead, and day 4 gives seven days.
     */
    public static Calendar GetNextDayOfWeek(int day) {
        Calendar date = Calendar.getInstance();

        int weekday = date.get(Calendar.DAY_OF_WEEK);
        int days = (day - weekday);
        if (days <= 0) {
            days += 7;
        }
        date.add(Calendar.DATE, days);
        return date;
    }

}
