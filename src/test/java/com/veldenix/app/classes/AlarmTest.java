/*
 * Checks Alarm.CalculateNextDate on tasks whose RecurringAlarm string comes from
 * Alarm.AddRecurringAlarm. Results are compared in whole minutes, so leftover seconds of
 * Calendar.getInstance do not matter. at fixes 09:15 on a cleared calendar for the fixed-date
 * cases. The weekly-days case starts from today, with days from Host.weekday, and expects the date
 * two days on.
 */
package com.veldenix.app.classes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;

import static com.veldenix.app.Host.weekday;
import static com.veldenix.app.classes.Alarm.RepetitionTypes.DAILY;
import static com.veldenix.app.classes.Alarm.RepetitionTypes.MONTHLY;
import static com.veldenix.app.classes.Alarm.RepetitionTypes.WEEKLY;
import static com.veldenix.app.classes.Alarm.RepetitionTypes.YEARLY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The next date of a repeating task, as checking it off works it out. */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest {

    /** A task due at the date, repeating as the schedule dialog stores it (days: Calendar's weekday numbers). */
    static Task task(Calendar date, Alarm.RepetitionTypes type, int every, int... days) {
        Alarm alarm = new Alarm();
        alarm.RepetitionType = type;
        alarm.Repetition = every;
        alarm.Days = new ArrayList<>();
        for (int day : days) alarm.Days.add(new Alarm.Day(day));
        Task task = new Task();
        task.Date = date.getTime();
        // The alarm is kept as the string that AddRecurringAlarm returns, the way a task stores
        // it, so CalculateNextDate has to read it back from that string.
        task.RecurringAlarm = new Alarm().AddRecurringAlarm(alarm);
        return task;
    }

    static Calendar at(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        // clear zeroes the seconds and milliseconds, so two calls with the same arguments give the
        // same instant.
        c.clear();
        c.set(year, month, day, 9, 15);
        return c;
    }

    static long next(Task task) {
        assertTrue(Alarm.IsRepetition(task));
        // Dividing by 60000 turns milliseconds into whole minutes for the comparison.
        return Alarm.CalculateNextDate(task).getTimeInMillis() / 60000;
    }

    @Test
    public void dailyWeeklyMonthlyYearlyAndCustomStepsMoveTheDateByTheirInterval() {
        Calendar date = at(2026, Calendar.JANUARY, 31);
        assertEquals(at(2026, Calendar.FEBRUARY, 1).getTimeInMillis() / 60000, next(task(date, DAILY, 1)));
        assertEquals(at(2026, Calendar.FEBRUARY, 7).getTimeInMillis() / 60000, next(task(date, WEEKLY, 1)));
        // One month on from 31 January lands on 28 February, the last day of February 2026, not in
        // March.
        assertEquals(at(2026, Calendar.FEBRUARY, 28).getTimeInMillis() / 60000, next(task(date, MONTHLY, 1)));
        assertEquals(at(2027, Calendar.JANUARY, 31).getTimeInMillis() / 60000, next(task(date, YEARLY, 1)));
        // custom: every 3 days, every 2 weeks, every 3 months, every 2 years
        assertEquals(at(2026, Calendar.FEBRUARY, 3).getTimeInMillis() / 60000, next(task(date, DAILY, 3)));
        assertEquals(at(2026, Calendar.FEBRUARY, 14).getTimeInMillis() / 60000, next(task(date, WEEKLY, 2)));
        // Three months on from 31 January is clamped to 30 April.
        assertEquals(at(2026, Calendar.APRIL, 30).getTimeInMillis() / 60000, next(task(date, MONTHLY, 3)));
        assertEquals(at(2028, Calendar.JANUARY, 31).getTimeInMillis() / 60000, next(task(date, YEARLY, 2)));

        Task once = new Task();
        once.Date = date.getTime();
        once.RecurringAlarm = "";
        // An empty RecurringAlarm counts as no repetition, and CalculateNextDate then returns the
        // task's own date unchanged.
        assertFalse(Alarm.IsRepetition(once));
        assertEquals(date.getTime(), Alarm.CalculateNextDate(once).getTime());
    }

    @Test
    public void weeklyOnChosenDaysMovesToTheNearestOfThemAtTheTasksTime() {
        // expected is cloned from today, so both carry the same seconds, and the minute comparison
        // hides them anyway.
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 9);
        today.set(Calendar.MINUTE, 15);
        Calendar expected = (Calendar) today.clone();
        expected.add(Calendar.DATE, 2);
        assertEquals(expected.getTimeInMillis() / 60000, next(task(today, WEEKLY, 1, weekday(2), weekday(5))));
        // The order of the days in the list must not change the result.
        assertEquals(expected.getTimeInMillis() / 60000, next(task(today, WEEKLY, 1, weekday(5), weekday(2))));
    }
}
