/*
 * Shows a full-screen dialog where the user picks a task's date, time, reminder and repetition,
 * then hands the choices to a DatePickerCallback. show() seeds the instance fields from the
 * optional Task and registers listeners that open nested dialogs: a reminder list, a repetition
 * list, a custom repetition editor, and library date and time pickers. Each listener writes the
 * shared fields scheduleSelectedDate, reminderSelectedDate, selectedReminderDate,
 * selectedReminderRepetition, recurringAlarmString and customAlarm. The main Save button reads
 * them all back, turns a preset reminder into an absolute time and calls onSave, while Cancel
 * calls onDelete. The two static label builders give list positions that serve as option codes
 * everywhere else, and GenerateRepetitionString turns an Alarm into its label.
 */
package com.veldenix.app.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.veldenix.app.R;
import com.veldenix.app.adapters.ReminderListAdapter;
import com.veldenix.app.classes.Alarm;
import com.veldenix.app.classes.Task;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;
import com.sleepbot.datetimepicker.time.RadialPickerLayout;
import com.sleepbot.datetimepicker.time.TimePickerDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the dialog state shared between show() and the anonymous listeners it registers. Those
 * listeners write these fields long after show() returns, and show() resets most of them at the
 * start of each call, so one instance can be shown again.
 */
public class DatePicker {

    Context context;
    Activity activity;
    /**
     * scheduleSelectedDate is the date and time being edited. reminderSelectedDate is the absolute
     * reminder time: the custom reminder pickers set it directly (code 5), and Save derives it
     * from scheduleSelectedDate for codes 1 to 4.
     */
    Calendar scheduleSelectedDate, reminderSelectedDate;
    Task taskItem;
    /**
     * Rule edited by the custom repetition dialog. show() replaces it with a new Alarm, or with
     * one parsed from the task's RecurringAlarm JSON, and the custom Save serializes it into
     * recurringAlarmString.
     */
    Alarm customAlarm;
    /**
     * Positions in reminderItems and repetitionItems: 0 means none, 1 to 4 the fixed presets and 5
     * custom. They reach onSave as its selectedRadio and selectedRadioRep arguments.
     */
    int selectedReminderDate, selectedReminderRepetition;
    Date date, reminderDate;
    /**
     * Serialized repetition rule passed to onSave. It starts as the task's RecurringAlarm, or
     * keeps its earlier value when there is no task. Clearing makes it an empty string, and
     * choosing a preset or saving a custom rule sets it to the string AddRecurringAlarm returns.
     */
    String recurringAlarmString;

    /**
     * Weekday toggles for the custom weekly repetition. Each opening of the custom dialog sets them
     * from customAlarm's days.
     */
    boolean dayMondayActive = false,
            dayTuesdayActive = false,
            dayWednesdayActive = false,
            dayThursdayActive = false,
            dayFridayActive = false,
            daySaturdayActive = false,
            daySundayActive = false;

    /**
     * Set to true by the main Save button just before onSave and passed as that call's saveChanges
     * argument.
     */
    boolean selectedScheduleDate = false;

    /**
     * Receives the outcome: onSave from the main Save button, onDelete from the main Cancel
     * button.
     */
    DatePickerCallback callback;
    /**
     * Hosts the library picker fragments that show() attaches under the tags timepicker,
     * timePicker and datePicker.
     */
    FragmentManager fragmentManager;

    /**
     * Only stores references; nothing is built or shown until show() runs. taskItem may be null
     * for a new entry, and each read of it in this class checks for null first.
     */
    public DatePicker(Context context, Activity activity, FragmentManager fragmentManager, Date date, Date reminderDate, Task taskItem, DatePickerCallback callback) {
        this.context = context;
        this.activity = activity;
        this.date = date;
        this.reminderDate = reminderDate;
        this.taskItem = taskItem;
        this.callback = callback;
        this.fragmentManager = fragmentManager;
    }

    /**
     * Reminder labels, where the position is the code the listeners and Save switch on: 0 none, 1
     * ten minutes, 2 thirty minutes, 3 one hour and 4 one day before, and 5 a custom date and
     * time. Reordering entries would change the meaning of the codes stored on tasks and the
     * offsets Save applies.
     */
    public static ArrayList<String> reminderItems(Context context) {
        ArrayList<String> list = new ArrayList<String>();
        list.add(0, context.getString(R.string.no_reminder));
        list.add(1, context.getString(R.string.ten_minutes_before));
        list.add(2, context.getString(R.string.thirty_minutes_before));
        list.add(3, context.getString(R.string.one_hour_before));
        list.add(4, context.getString(R.string.one_day_before));
        list.add(5, context.getString(R.string.custom));
        return list;
    }

    /**
     * Repetition labels, indexed the same way. The list listener maps 0 to none, 1 to 4 to daily,
     * weekly, monthly and yearly with an interval of 1, and 5 to the custom editor. Entries 1 to 4
     * also fill the custom editor's spinner.
     */
    public static ArrayList<String> repetitionItems(Context context) {
        ArrayList<String> list = new ArrayList<String>();
        list.add(0, context.getString(R.string.no_repetition));
        list.add(1, context.getString(R.string.repetition_option_1));
        list.add(2, context.getString(R.string.repetition_option_2));
        list.add(3, context.getString(R.string.repetition_option_3));
        list.add(4, context.getString(R.string.repetition_option_4));
        list.add(5, context.getString(R.string.custom));
        return list;
    }

    /**
     * Builds a readable label for an alarm rule. Type 0 reads as no repetition. Otherwise
     * Alarm.GetRepetition maps Type to a kind; an interval of 1 gives the plain preset label, and
     * any other interval gives a formatted label with the number. For example, a weekly rule with
     * Repetition 2 and Days Monday and Friday fills every_x_weeks_on with 2 and the two short day
     * names joined by a comma and space. A Type matching no kind falls back to repetitionItems at
     * selectedRadio, which must therefore be 0 to 5.
     */
    public static String GenerateRepetitionString(Context context, Alarm alarm, int selectedRadio) {
        String repetitionStringDynamic;
        // Type 0 is handled before the lookup, so GetRepetition only ever receives a nonzero Type
        // here.
        if (alarm.Type == 0) {
            repetitionStringDynamic = repetitionItems(context).get(0);
        } else {
            if (Alarm.GetRepetition(alarm.Type).equals(Alarm.RepetitionTypes.DAILY)) {
                if (alarm.Repetition == 1) {
                    repetitionStringDynamic = context.getString(R.string.repetition_option_1);
                } else {
                    repetitionStringDynamic = context.getString(R.string.every_x_days, String.valueOf(alarm.Repetition));
                }
            } else if (Alarm.GetRepetition(alarm.Type).equals(Alarm.RepetitionTypes.WEEKLY)) {
                List<String> days = new ArrayList<>();
                List<Alarm.Day> daysRepetition = new ArrayList<>();
                // One Calendar is moved to each stored day, a Calendar.DAY_OF_WEEK value where 1
                // is Sunday, to read its short name in the default locale. The names follow the
                // order of alarm.Days, which the custom Save fills Monday first and Sunday last.
                Calendar calendar = Calendar.getInstance();
                // A weekly rule is expected to carry a Days list. When it is empty the label
                // leaves out the days, so Repetition 3 gives every_x_weeks filled with 3.
                if (alarm.Days.size() > 0) {
                    for (int i = 0; i < alarm.Days.size(); i++) {
                        calendar.set(Calendar.DAY_OF_WEEK, alarm.Days.get(i).day);
                        days.add(calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault()));
                    }
                    String daysString = TextUtils.join(", ", days);
                    if (alarm.Repetition == 1) {
                        repetitionStringDynamic = context.getString(R.string.every_x_week_on, daysString);
                    } else {
                        repetitionStringDynamic = context.getString(R.string.every_x_weeks_on, String.valueOf(alarm.Repetition), daysString);
                    }
                } else {
                    if (alarm.Repetition == 1) {
                        repetitionStringDynamic = context.getString(R.string.repetition_option_2);
                    } else {
                        repetitionStringDynamic = context.getString(R.string.every_x_weeks, String.valueOf(alarm.Repetition));
                    }
                }
            } else if (Alarm.GetRepetition(alarm.Type).equals(Alarm.RepetitionTypes.MONTHLY)) {
                if (alarm.Repetition == 1) {
                    repetitionStringDynamic = context.getString(R.string.repetition_option_3);
                } else {
                    repetitionStringDynamic = context.getString(R.string.every_x_months, String.valueOf(alarm.Repetition));
                }
            } else if (Alarm.GetRepetition(alarm.Type).equals(Alarm.RepetitionTypes.YEARLY)) {
                if (alarm.Repetition == 1) {
                    repetitionStringDynamic = context.getString(R.string.repetition_option_4);
                } else {
                    repetitionStringDynamic = context.getString(R.string.every_x_years, String.valueOf(alarm.Repetition));
                }
            } else {
                repetitionStringDynamic = repetitionItems(context).get(selectedRadio);
            }
        }
        return repetitionStringDynamic;
    }

    /**
     * Builds the main dialog, seeds state from taskItem, wires every listener and shows the dialog
     * full screen. It returns at once; results arrive later through callback when the main Save or
     * Cancel is tapped. Each call creates new dialogs and resets the calendars, the two codes and
     * customAlarm, so choices from an earlier showing do not carry over.
     */
    public void show() {

        // Pattern for absolute reminder times. A reminder at 09:05 shows the short weekday, day,
        // full month and year, then 09:05 followed by the oClock string.
        SimpleDateFormat prettyDateTime = new SimpleDateFormat("EE, dd. MMMM yyyy HH:mm");

        // Captured by the listeners below; positions in these lists are the codes stored in
        // selectedReminderDate and selectedReminderRepetition.
        final ArrayList<String> reminderItems = reminderItems(context);
        final ArrayList<String> repetitionItems = repetitionItems(context);

        final Dialog dialog = new Dialog(new ContextThemeWrapper(activity, R.style.DialogLight));

        // Android accepts requestWindowFeature only before content is set, so the title is dropped
        // ahead of setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.add_schedule_dialog);

        SimpleDateFormat inputDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);
        SimpleDateFormat prettyDate = new SimpleDateFormat("EE, dd. MMMM yyyy");
        SimpleDateFormat inputHours = new SimpleDateFormat("HH", Locale.ENGLISH);
        SimpleDateFormat inputMinutes = new SimpleDateFormat("mm", Locale.ENGLISH);

        final TextView tvChoosedDate = dialog.findViewById(R.id.tvChoosedDate);
        final TextView tvChooseTime = dialog.findViewById(R.id.tvChooseTime);
        // Both calendars start at the current moment; the task's own dates overwrite them below
        // when present.
        scheduleSelectedDate = Calendar.getInstance();
        if (taskItem != null)
            recurringAlarmString = taskItem.RecurringAlarm;
        reminderSelectedDate = Calendar.getInstance();
        selectedReminderDate = 0;
        selectedReminderRepetition = 0;

        // The stored reminder code is taken only for tasks that have a Date, while the repetition
        // code is taken for any task.
        if (taskItem != null && taskItem.Date != null)
            selectedReminderDate = taskItem.SelectedReminder;
        if (taskItem != null)
            selectedReminderRepetition = taskItem.SelectedRepetition;

        final Date selectedDate = new Date();
        final TextView tvScheduleReminder = dialog.findViewById(R.id.reminder);
        final TextView tvScheduleRepetition = dialog.findViewById(R.id.repetition);

        // Default rule for the custom editor. If the task has a stored rule it replaces this
        // below; when parsing throws a JSONException, the stack trace is printed and this new
        // Alarm stays.
        customAlarm = new Alarm();

        // With a task date, the time label shows the hour and minute zero-padded, so 7:05 reads
        // 07:05 followed by the oClock string; without one it shows the set_time prompt.
        if (taskItem != null && taskItem.Date != null) {
            scheduleSelectedDate.setTime(taskItem.Date);
            tvChooseTime.setText(String.format("%02d", scheduleSelectedDate.get(Calendar.HOUR_OF_DAY)) + ":" + String.format("%02d", scheduleSelectedDate.get(Calendar.MINUTE)) + " " + context.getString(R.string.oClock));
        } else {
            tvChooseTime.setText(context.getString(R.string.set_time));
        }

        // Code 5 means the task stores an absolute reminder time, so that time is shown and copied
        // into reminderSelectedDate. Any other code shows the preset label at that position, so
        // the stored code must be 0 to 5.
        if (taskItem != null && taskItem.ReminderDate != null && taskItem.SelectedReminder == 5) {
            tvScheduleReminder.setText(prettyDateTime.format(taskItem.ReminderDate.getTime()) + " " + context.getString(R.string.oClock));
            reminderSelectedDate.setTime(taskItem.ReminderDate);
        } else {
            tvScheduleReminder.setText(reminderItems.get(selectedReminderDate));
        }

        // A repetition code above 0 is labelled through GenerateRepetitionString from the parsed
        // rule, so custom intervals and weekdays appear in the label. The task's code is passed as
        // the fallback index for a Type that matches no kind.
        if (taskItem != null && taskItem.SelectedRepetition > 0) {
            if (taskItem.RecurringAlarm != null) {
                try {
                    // The stored text is parsed into a JSONObject, and JSON.fromJson turns that
                    // into an Alarm.
                    customAlarm = JSON.fromJson(Alarm.class, new JSONObject(taskItem.RecurringAlarm));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            tvScheduleRepetition.setText(GenerateRepetitionString(context, customAlarm, taskItem.SelectedRepetition));
        } else if (taskItem != null) {
            // Reached only when the task's code is not above 0; code 0 shows the no_repetition
            // label.
            tvScheduleRepetition.setText(repetitionItems.get(taskItem.SelectedRepetition));
        } else {
            tvScheduleRepetition.setText(repetitionItems.get(0));
        }

        tvChoosedDate.setText(prettyDate.format(scheduleSelectedDate.getTime()));

        List<CalendarDay> calendarDays = new ArrayList<>();
        calendarDays.add(CalendarDay.from(new Date()));

        MaterialCalendarView calendarView = dialog.findViewById(R.id.calendarView);
        // Selects and scrolls to the starting date, so an edited task opens on its own month with
        // its day marked.
        calendarView.setDateSelected(scheduleSelectedDate, true);
        calendarView.setCurrentDate(scheduleSelectedDate);

        // On a new day, the hour and minute are kept only when the task already had a date.
        // Otherwise they become 00:00 and the time label returns to its prompt, even if a time was
        // picked earlier in this dialog. For example, a task at 14:30 and a tap on the 12th gives
        // the 12th at 14:30.
        calendarView.setOnDateChangedListener(new OnDateSelectedListener() {
            @Override
            public void onDateSelected(@NonNull MaterialCalendarView widget, @Nullable CalendarDay date, boolean selected) {
                int selectedHour = 0;
                int selectedMinute = 0;

                if (taskItem != null && taskItem.Date != null) {
                    selectedHour = scheduleSelectedDate.get(Calendar.HOUR_OF_DAY);
                    selectedMinute = scheduleSelectedDate.get(Calendar.MINUTE);
                } else {
                    tvChooseTime.setText(context.getString(R.string.set_time));
                }
                // The calendar's day replaces scheduleSelectedDate with a new Calendar, which is
                // why the hour and minute read just before are set back onto it.
                scheduleSelectedDate = date.getCalendar();
                scheduleSelectedDate.set(Calendar.HOUR_OF_DAY, selectedHour);
                scheduleSelectedDate.set(Calendar.MINUTE, selectedMinute);

                tvChoosedDate.setText(prettyDate.format(scheduleSelectedDate.getTime()));
            }
        });

        // Opens the library time picker at the current hour and minute. The chosen time is written
        // into scheduleSelectedDate, leaving its day alone, and the label is rebuilt zero-padded.
        tvChooseTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TimePickerDialog tpd = TimePickerDialog.newInstance(new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(RadialPickerLayout radialPickerLayout, int hourOfDay, int minute) {
                        scheduleSelectedDate.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        scheduleSelectedDate.set(Calendar.MINUTE, minute);
                        tvChooseTime.setText(String.format("%02d", hourOfDay) + ":" + String.format("%02d", minute) + " " + context.getString(R.string.oClock));
                    }
                }, scheduleSelectedDate.get(Calendar.HOUR_OF_DAY), scheduleSelectedDate.get(Calendar.MINUTE), true, true);
                // Each tap builds a new picker; the isAdded check avoids showing a fragment that
                // is already attached.
                if (!tpd.isAdded()) {
                    tpd.setVibrate(false);
                    // With this off, tapping a minute does not close the picker at once.
                    tpd.setCloseOnSingleTapMinute(false);
                    tpd.show(fragmentManager, "timepicker");
                }

            }
        });

        // Opens the reminder list with the current code handed to ReminderListAdapter along with
        // the list view. A tap stores the position in selectedReminderDate, updates the label and
        // closes the list.
        tvScheduleReminder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Dialog reminderDialog = new Dialog(new ContextThemeWrapper(activity, R.style.DialogLight));

                reminderDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                reminderDialog.setContentView(R.layout.add_reminder_dialog);

                final ListView mListView = reminderDialog.findViewById(R.id.list);
                ReminderListAdapter adapter = new ReminderListAdapter(context, reminderItems, activity, mListView, selectedReminderDate);
                mListView.setAdapter(adapter);
                mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        selectedReminderDate = i;
                        // Position 0 shows the set_reminder prompt rather than the no_reminder
                        // label.
                        if (i == 0) {
                            tvScheduleReminder.setText(context.getString(R.string.set_reminder));
                        } else if (i == 5) {
                            final DatePickerDialog dpd = new DatePickerDialog();
                            dpd.setVibrate(false);
                            dpd.setOnDateSetListener(new DatePickerDialog.OnDateSetListener() {
                                @Override
                                public void onDateSet(DatePickerDialog dialog, final int year, final int monthOfYear, final int dayOfMonth) {
                                    TimePickerDialog tpd = TimePickerDialog.newInstance(new TimePickerDialog.OnTimeSetListener() {
                                        @Override
                                        public void onTimeSet(RadialPickerLayout radialPickerLayout, int hourOfDay, int minute) {
                                            reminderSelectedDate.set(Calendar.YEAR, year);
                                            reminderSelectedDate.set(Calendar.MONTH, monthOfYear);
                                            reminderSelectedDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                                            reminderSelectedDate.set(Calendar.HOUR_OF_DAY, hourOfDay);
                                            reminderSelectedDate.set(Calendar.MINUTE, minute);
                                            // Seconds are zeroed so the reminder lands on the
                                            // minute; Save also zeroes milliseconds for any code
                                            // above 0.
                                            reminderSelectedDate.set(Calendar.SECOND, 0);
                                            tvScheduleReminder.setText(prettyDateTime.format(reminderSelectedDate.getTime()) + " " + context.getString(R.string.oClock));
                                        }
                                    }, scheduleSelectedDate.get(Calendar.HOUR_OF_DAY), scheduleSelectedDate.get(Calendar.MINUTE), true, true);
                                    if (!tpd.isAdded()) {
                                        tpd.setVibrate(false);
                                        tpd.setCloseOnSingleTapMinute(false);
                                        tpd.show(fragmentManager, "timePicker");
                                    }
                                }
                            });

                            // Only the date picker is shown here; the time picker appears from
                            // inside its callback.
                            dpd.show(fragmentManager, "datePicker");
                        } else {
                            tvScheduleReminder.setText(reminderItems.get(i));
                        }
                        // The list closes after any choice, including 5, while the picker
                        // fragments stay open on their own.
                        reminderDialog.dismiss();
                    }
                });

                reminderDialog.show();
            }
        });

        // Opens the repetition list. Presets 1 to 4 build a separate Alarm with an interval of 1
        // and store its serialized string at once, and 5 opens the custom editor, which writes
        // customAlarm and recurringAlarmString only on its own Save. Presets leave customAlarm
        // untouched, so the editor reopens with the last custom rule.
        tvScheduleRepetition.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Dialog repetitionDialog = new Dialog(new ContextThemeWrapper(activity, R.style.DialogLight));

                repetitionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                // Reuses the reminder list layout and adapter, now fed the repetition labels and
                // the current repetition code.
                repetitionDialog.setContentView(R.layout.add_reminder_dialog);

                final ListView repetitionListView = repetitionDialog.findViewById(R.id.list);
                ReminderListAdapter repetitionAdapter = new ReminderListAdapter(context, repetitionItems, activity, repetitionListView, selectedReminderRepetition);
                repetitionListView.setAdapter(repetitionAdapter);
                repetitionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, final int i, long l) {
                        selectedReminderRepetition = i;
                        // Filled and serialized only by the preset branches.
                        Alarm alarmItem = new Alarm();

                        if (i == 0) {
                            tvScheduleRepetition.setText(repetitionItems.get(0));
                            // Clearing stores an empty string, which is what onSave then receives
                            // as the rule.
                            recurringAlarmString = "";
                        } else if (i == 1) {
                            alarmItem.RepetitionType = Alarm.RepetitionTypes.DAILY;
                            alarmItem.Repetition = 1;
                            recurringAlarmString = alarmItem.AddRecurringAlarm(alarmItem);
                            tvScheduleRepetition.setText(repetitionItems.get(i));
                        } else if (i == 2) {
                            alarmItem.RepetitionType = Alarm.RepetitionTypes.WEEKLY;
                            alarmItem.Repetition = 1;
                            recurringAlarmString = alarmItem.AddRecurringAlarm(alarmItem);
                            tvScheduleRepetition.setText(repetitionItems.get(i));
                        } else if (i == 3) {
                            alarmItem.RepetitionType = Alarm.RepetitionTypes.MONTHLY;
                            alarmItem.Repetition = 1;
                            recurringAlarmString = alarmItem.AddRecurringAlarm(alarmItem);
                            tvScheduleRepetition.setText(repetitionItems.get(i));
                        } else if (i == 4) {
                            alarmItem.RepetitionType = Alarm.RepetitionTypes.YEARLY;
                            alarmItem.Repetition = 1;
                            recurringAlarmString = alarmItem.AddRecurringAlarm(alarmItem);
                            tvScheduleRepetition.setText(repetitionItems.get(i));
                        } else if (i == 5) {
                            // This local dialog shadows the main dialog variable, so the editor's
                            // Save and Cancel below close only the editor.
                            final Dialog dialog = new Dialog(new ContextThemeWrapper(activity, R.style.DialogLight));

                            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            dialog.setContentView(R.layout.add_repetition_dialog);

                            // The spinner lists the four preset labels, so spinner position p
                            // stands for repetition code p + 1; position 1 is weekly.
                            List<String> repetitionOptionsCustomStrings = new ArrayList<>();
                            repetitionOptionsCustomStrings.add(repetitionItems.get(1));
                            repetitionOptionsCustomStrings.add(repetitionItems.get(2));
                            repetitionOptionsCustomStrings.add(repetitionItems.get(3));
                            repetitionOptionsCustomStrings.add(repetitionItems.get(4));

                            // spinner_repetition styles the closed spinner and
                            // spinner_repetition_drop_down_item the entries of the open list.
                            ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(activity, R.layout.spinner_repetition, repetitionOptionsCustomStrings);

                            dataAdapter.setDropDownViewResource(R.layout.spinner_repetition_drop_down_item);

                            // One input row per kind; only the row of the selected kind is
                            // visible, and the editor's Save reads only that row's text field.
                            final LinearLayout linearLayoutDaily = dialog.findViewById(R.id.linearLayoutDaily);
                            final LinearLayout linearLayoutWeekly = dialog.findViewById(R.id.linearLayoutWeekly);
                            final LinearLayout linearLayoutMonthly = dialog.findViewById(R.id.linearLayoutMonthly);
                            final LinearLayout linearLayoutYearly = dialog.findViewById(R.id.linearLayoutYearly);

                            final EditText_Hind editTextRepetitionDaily = dialog.findViewById(R.id.editTextRepetitionDaily);
                            final EditText_Hind editTextRepetitionWeekly = dialog.findViewById(R.id.editTextRepetitionWeekly);
                            final EditText_Hind editTextRepetitionMonthly = dialog.findViewById(R.id.editTextRepetitionMonthly);
                            final EditText_Hind editTextRepetitionYearly = dialog.findViewById(R.id.editTextRepetitionYearly);

                            final Button dayMonday = dialog.findViewById(R.id.dayMonday);
                            final Button dayTuesday = dialog.findViewById(R.id.dayTuesday);
                            final Button dayWednesday = dialog.findViewById(R.id.dayWednesday);
                            final Button dayThursday = dialog.findViewById(R.id.dayThursday);
                            final Button dayFriday = dialog.findViewById(R.id.dayFriday);
                            final Button daySaturday = dialog.findViewById(R.id.daySaturday);
                            final Button daySunday = dialog.findViewById(R.id.daySunday);


                            // These IDs are looked up in the editor's own layout, so the buttons
                            // are separate from the main dialog's buttons with the same IDs.
                            final Button cancelRepetition = dialog.findViewById(R.id.buttonCancel);
                            Button saveRepetition = dialog.findViewById(R.id.buttonSave);

                            // Day buttons get localized short weekday names by moving one Calendar
                            // to each weekday in turn, so the labels match those
                            // GenerateRepetitionString produces.
                            Calendar calendar = Calendar.getInstance();
                            calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                            dayMonday.setText(calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault()));
                            calendar.set(Calendar.DAY_OF_WEEK, Calendar.TUESDAY);
                            dayTuesday.setText(calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault()));
                            calendar.set(Calendar.DAY_OF_WEEK, Calendar.WEDNESDAY);
                            dayWednesday.setText(calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault()));
                            calendar.set(Calendar.DAY_OF_WEEK, Calendar.THURSDAY);
                            dayThursday.setText(calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault()));
                            calendar.set(Calendar.DAY_OF_WEEK, Calendar.FRIDAY);
                            dayFriday.setText(calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault()));
                            calendar.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
                            daySaturday.setText(calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault()));
                            calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
                            daySunday.setText(calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault()));

                            // The day flags are instance fields; they are cleared here, as the
                            // new buttons show no day, and this loop sets those of customAlarm.
                            dayMondayActive = dayTuesdayActive = dayWednesdayActive = dayThursdayActive = dayFridayActive = daySaturdayActive = daySundayActive = false;
                            // Days holds Calendar.DAY_OF_WEEK numbers, so 1 lights Sunday, 2
                            // Monday and so on up to 7 Saturday; any other value is ignored. Lit
                            // buttons get white text on the blue circle, while the others keep the
                            // look from the layout.
                            if (customAlarm.Days != null) {

                                for (int j = 0; j < customAlarm.Days.size(); j++) {
                                    Alarm.Day item = customAlarm.Days.get(j);

                                    if (item.day == 1) {
                                        daySundayActive = true;
                                        daySunday.setTextColor(Color.parseColor("#FFFFFF"));
                                        // View.setBackground exists from API 16 (JELLY_BEAN);
                                        // older devices get the same drawable through
                                        // setBackgroundResource.
                                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                                            daySunday.setBackground(ContextCompat.getDrawable(context, R.drawable.circle_indicator_blue));
                                        } else {
                                            daySunday.setBackgroundResource(R.drawable.circle_indicator_blue);
                                        }
                                    } else if (item.day == 2) {
                                        dayMondayActive = true;
                                        dayMonday.setTextColor(Color.parseColor("#FFFFFF"));
                                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                                            dayMonday.setBackground(ContextCompat.getDrawable(context, R.drawable.circle_indicator_blue));
                                        } else {
                                            dayMonday.setBackgroundResource(R.drawable.circle_indicator_blue);
                                        }
                                    } else if (item.day == 3) {
                                        dayTuesdayActive = true;
                                        dayTuesday.setTextColor(Color.parseColor("#FFFFFF"));
                                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                                            dayTuesday.setBackground(ContextCompat.getDrawable(context, R.drawable.circle_indicator_blue));
                                        } else {
                                            dayTuesday.setBackgroundResource(R.drawable.circle_indicator_blue);
                                        }
                                    } else if (item.day == 4) {
                                        dayWednesdayActive = true;
                                        dayWednesday.setTextColor(Color.parseColor("#FFFFFF"));
                                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                                            dayWednesday.setBackground(ContextCompat.getDrawable(context, R.drawable.circle_indicator_blue));
                                        } else {
                                            dayWednesday.setBackgroundResource(R.drawable.circle_indicator_blue);
                                        }
                                    } else if (item.day == 5) {
                                        dayThursdayActive = true;
                                        dayThursday.setTextColor(Color.parseColor("#FFFFFF"));
                                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                                            dayThursday.setBackground(ContextCompat.getDrawable(context, R.drawable.circle_indicator_blue));
                                        } else {
                                            dayThursday.setBackgroundResource(R.drawable.circle_indicator_blue);
                                        }
                                    } else if (item.day == 6) {
                                        dayFridayActive = true;
                                        dayFriday.setTextColor(Color.parseColor("#FFFFFF"));
                                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                                            dayFriday.setBackground(ContextCompat.getDrawable(context, R.drawable.circle_indicator_blue));
                                        } else {
                                            dayFriday.setBackgroundResource(R.drawable.circle_indicator_blue);
                                        }
                                    } else if (item.day == 7) {
                                        daySaturdayActive = true;
                                        daySaturday.setTextColor(Color.parseColor("#FFFFFF"));
                                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                                            daySaturday.setBackground(ContextCompat.getDrawable(context, R.drawable.circle_indicator_blue));
                                        } else {
                                            daySaturday.setBackgroundResource(R.drawable.circle_indicator_blue);
                                        }
                                    }

                                }

                            }

                            // Each day button flips its flag and restyles itself: white on a blue
                            // circle when active, gray text on a gray circle when not. Only the
                            // flags are read by the editor's Save; the styling mirrors them.
                            dayMonday.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    dayMondayActive = !dayMondayActive;
                                    if (dayMondayActive) {
                                        dayMonday.setTextColor(Color.parseColor("#FFFFFF"));
                                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                                            dayMonday.setBackground(ContextCompat.getDrawable(context, R.drawable.circle_indicator_blue));
                                        } else {
                                            dayMonday.setBackgroundResource(R.drawable.circle_indicator_blue);
                                        }
                                    } else {
                                        dayMonday.setTextColor(Color.parseColor("#8C8C8C"));
                                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                                            dayMonday.setBackground(ContextCompat.getDrawable(context, R.drawable.circle_indicator_gray));
                                        } else {
                                            dayMonday.setBackgroundResource(R.drawable.circle_indicator_gray);
                                        }
                                    }
                                }
                            });

                            dayTuesday.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    dayTuesdayActive = !dayTuesdayActive;
                                    if (dayTuesdayActive) {
                                        dayTuesday.setTextColor(Color.parseColor("#FFFFFF"));
                                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                                            dayTuesday.setBackground(ContextCompat.getDrawable(context, R.drawable.circle_indicator_blue));
                                        } else {
                                            dayTuesday.setBackgroundResource(R.drawable.circle_indicator_blue);
                                        }
                                    } else {
                                        dayTuesday.setTextColor(Color.parseColor("#8C8C8C"));
                                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                                            dayTuesday.setBackground(ContextCompat.getDrawable(context, R.drawable.circle_indicator_gray));
                                        } else {
                                            dayTuesday.setBackgroundResource(R.drawable.circle_indicator_gray);
                                        }
                                    }
                                }
                            });

                            dayWednesday.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    dayWednesdayActive = !dayWednesdayActive;
                                    if (dayWednesdayActive) {
                                        dayWednesday.setTextColor(Color.parseColor("#FFFFFF"));
                                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                                            dayWednesday.setBackground(ContextCompat.getDrawable(context, R.drawable.circle_indicator_blue));
                                        } else {
                                            dayWednesday.setBackgroundResource(R.drawable.circle_indicator_blue);
                                        }
                                    } else {
                                        dayWednesday.setTextColor(Color.parseColor("#8C8C8C"));
                                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                                            dayWednesday.setBackground(ContextCompat.getDrawable(context, R.drawable.circle_indicator_gray));
                                        } else {
                                            dayWednesday.setBackgroundResource(R.drawable.circle_indicator_gray);
                                        }
                                    }
                                }
                            });

                            dayThursday.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    dayThursdayActive = !dayThursdayActive;
                                    if (dayThursdayActive) {
                                        dayThursday.setTextColor(Color.parseColor("#FFFFFF"));
                                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                                            dayThursday.setBackground(ContextCompat.getDrawable(context, R.drawable.circle_indicator_blue));
                                        } else {
                                            dayThursday.setBackgroundResource(R.drawable.circle_indicator_blue);
                                        }
                                    } else {
                                        dayThursday.setTextColor(Color.parseColor("#8C8C8C"));
                                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                                            dayThursday.setBackground(ContextCompat.getDrawable(context, R.drawable.circle_indicator_gray));
                                        } else {
                                            dayThursday.setBackgroundResource(R.drawable.circle_indicator_gray);
                                        }
                                    }
                                }
                            });

                            dayFriday.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    dayFridayActive = !dayFridayActive;
                                    if (dayFridayActive) {
                                        dayFriday.setTextColor(Color.parseColor("#FFFFFF"));
                                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                                            dayFriday.setBackground(ContextCompat.getDrawable(context, R.drawable.circle_indicator_blue));
                                        } else {
                                            dayFriday.setBackgroundResource(R.drawable.circle_indicator_blue);
                                        }
                                    } else {
                                        dayFriday.setTextColor(Color.parseColor("#8C8C8C"));
                                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                                            dayFriday.setBackground(ContextCompat.getDrawable(context, R.drawable.circle_indicator_gray));
                                        } else {
                                            dayFriday.setBackgroundResource(R.drawable.circle_indicator_gray);
                                        }
                                    }
                                }
                            });

                            daySaturday.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    daySaturdayActive = !daySaturdayActive;
                                    if (daySaturdayActive) {
                                        daySaturday.setTextColor(Color.parseColor("#FFFFFF"));
                                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                                            daySaturday.setBackground(ContextCompat.getDrawable(context, R.drawable.circle_indicator_blue));
                                        } else {
                                            daySaturday.setBackgroundResource(R.drawable.circle_indicator_blue);
                                        }
                                    } else {
                                        daySaturday.setTextColor(Color.parseColor("#8C8C8C"));
                                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                                            daySaturday.setBackground(ContextCompat.getDrawable(context, R.drawable.circle_indicator_gray));
                                        } else {
                                            daySaturday.setBackgroundResource(R.drawable.circle_indicator_gray);
                                        }
                                    }
                                }
                            });

                            // Sunday is stored as day 1 on Save even though its button comes last
                            // in the row.
                            daySunday.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    daySundayActive = !daySundayActive;
                                    if (daySundayActive) {
                                        daySunday.setTextColor(Color.parseColor("#FFFFFF"));
                                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                                            daySunday.setBackground(ContextCompat.getDrawable(context, R.drawable.circle_indicator_blue));
                                        } else {
                                            daySunday.setBackgroundResource(R.drawable.circle_indicator_blue);
                                        }
                                    } else {
                                        daySunday.setTextColor(Color.parseColor("#8C8C8C"));
                                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                                            daySunday.setBackground(ContextCompat.getDrawable(context, R.drawable.circle_indicator_gray));
                                        } else {
                                            daySunday.setBackgroundResource(R.drawable.circle_indicator_gray);
                                        }
                                    }
                                }
                            });

                            // The editor opens on the kind of customAlarm: the spinner position
                            // and the visible row follow it, and the matching text field shows the
                            // interval.
                            int spinnerPosition = 0;

                            linearLayoutDaily.setVisibility(View.GONE);
                            linearLayoutWeekly.setVisibility(View.GONE);
                            linearLayoutMonthly.setVisibility(View.GONE);
                            linearLayoutYearly.setVisibility(View.GONE);

                            // Keeps the text field from starting at 0 or a negative interval; this
                            // also changes customAlarm itself before any Save.
                            if (customAlarm.Repetition <= 0) {
                                customAlarm.Repetition = 1;
                            }

                            // A new rule has Type 0, which GenerateRepetitionString reads as no
                            // repetition, so it is raised to 1 before the lookup below.
                            if (customAlarm.Type == 0) {
                                customAlarm.Type = 1;
                            }

                            // A Type that matches none of the four kinds leaves every row hidden
                            // and the spinner at position 0.
                            if (Alarm.GetRepetition(customAlarm.Type).equals(Alarm.RepetitionTypes.DAILY)) {
                                spinnerPosition = 0;
                                editTextRepetitionDaily.setText(String.valueOf(customAlarm.Repetition));
                                linearLayoutDaily.setVisibility(View.VISIBLE);
                            } else if (Alarm.GetRepetition(customAlarm.Type).equals(Alarm.RepetitionTypes.WEEKLY)) {
                                spinnerPosition = 1;
                                editTextRepetitionWeekly.setText(String.valueOf(customAlarm.Repetition));
                                linearLayoutWeekly.setVisibility(View.VISIBLE);
                            } else if (Alarm.GetRepetition(customAlarm.Type).equals(Alarm.RepetitionTypes.MONTHLY)) {
                                spinnerPosition = 2;
                                editTextRepetitionMonthly.setText(String.valueOf(customAlarm.Repetition));
                                linearLayoutMonthly.setVisibility(View.VISIBLE);
                            } else if (Alarm.GetRepetition(customAlarm.Type).equals(Alarm.RepetitionTypes.YEARLY)) {
                                spinnerPosition = 3;
                                editTextRepetitionYearly.setText(String.valueOf(customAlarm.Repetition));
                                linearLayoutYearly.setVisibility(View.VISIBLE);
                            }

                            final Spinner spinner = dialog.findViewById(R.id.spinner);
                            spinner.setAdapter(dataAdapter);
                            spinner.setSelection(spinnerPosition);

                            // Switching kind hides all rows, shows the chosen one, and writes both
                            // RepetitionType, which the editor's Save branches on, and the numeric
                            // Type from Alarm.GetRepetitionID, which GenerateRepetitionString
                            // branches on. Intervals are not copied between rows; each text field
                            // keeps its own value.
                            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                                    linearLayoutDaily.setVisibility(View.GONE);
                                    linearLayoutWeekly.setVisibility(View.GONE);
                                    linearLayoutMonthly.setVisibility(View.GONE);
                                    linearLayoutYearly.setVisibility(View.GONE);

                                    if (i == 0) {
                                        customAlarm.RepetitionType = Alarm.RepetitionTypes.DAILY;
                                        customAlarm.Type = Alarm.GetRepetitionID(Alarm.RepetitionTypes.DAILY);
                                        linearLayoutDaily.setVisibility(View.VISIBLE);
                                    } else if (i == 1) {
                                        customAlarm.RepetitionType = Alarm.RepetitionTypes.WEEKLY;
                                        customAlarm.Type = Alarm.GetRepetitionID(Alarm.RepetitionTypes.WEEKLY);
                                        linearLayoutWeekly.setVisibility(View.VISIBLE);
                                    } else if (i == 2) {
                                        customAlarm.RepetitionType = Alarm.RepetitionTypes.MONTHLY;
                                        customAlarm.Type = Alarm.GetRepetitionID(Alarm.RepetitionTypes.MONTHLY);
                                        linearLayoutMonthly.setVisibility(View.VISIBLE);
                                    } else if (i == 3) {
                                        customAlarm.RepetitionType = Alarm.RepetitionTypes.YEARLY;
                                        customAlarm.Type = Alarm.GetRepetitionID(Alarm.RepetitionTypes.YEARLY);
                                        linearLayoutYearly.setVisibility(View.VISIBLE);
                                    }
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> adapterView) {

                                }
                            });

                            saveRepetition.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Each branch reads only the text field of the selected type.
                                    // If that field is empty or not a whole number, nothing is
                                    // saved and the dialog stays open. For daily, monthly and
                                    // yearly, Days is left as it was.
                                    try {
                                        if (customAlarm.RepetitionType.equals(Alarm.RepetitionTypes.DAILY)) {
                                            customAlarm.Repetition = Integer.parseInt(editTextRepetitionDaily.getText().toString());
                                        } else if (customAlarm.RepetitionType.equals(Alarm.RepetitionTypes.WEEKLY)) {
                                            // Active days are collected Monday to Saturday, then
                                            // Sunday, so Monday and Sunday give days 2 then 1,
                                            // which is also the order of names in the label. No
                                            // active day stores an empty list.
                                            customAlarm.Repetition = Integer.parseInt(editTextRepetitionWeekly.getText().toString());
                                            List<Alarm.Day> daysRep = new ArrayList<>();

                                            if (dayMondayActive) {
                                                daysRep.add(new Alarm.Day(2));
                                            }
                                            if (dayTuesdayActive) {
                                                daysRep.add(new Alarm.Day(3));
                                            }
                                            if (dayWednesdayActive) {
                                                daysRep.add(new Alarm.Day(4));
                                            }
                                            if (dayThursdayActive) {
                                                daysRep.add(new Alarm.Day(5));
                                            }
                                            if (dayFridayActive) {
                                                daysRep.add(new Alarm.Day(6));
                                            }
                                            if (daySaturdayActive) {
                                                daysRep.add(new Alarm.Day(7));
                                            }
                                            if (daySundayActive) {
                                                daysRep.add(new Alarm.Day(1));
                                            }

                                            customAlarm.Days = daysRep;
                                        } else if (customAlarm.RepetitionType.equals(Alarm.RepetitionTypes.MONTHLY)) {
                                            customAlarm.Repetition = Integer.parseInt(editTextRepetitionMonthly.getText().toString());
                                        } else if (customAlarm.RepetitionType.equals(Alarm.RepetitionTypes.YEARLY)) {
                                            customAlarm.Repetition = Integer.parseInt(editTextRepetitionYearly.getText().toString());
                                        }
                                    } catch (NumberFormatException e) {
                                        return;
                                    }

                                    // The label is rebuilt from the edited rule; the task's code
                                    // is only the fallback index for an unmatched Type.
                                    // selectedReminderRepetition stays 5 from the list tap.
                                    tvScheduleRepetition.setText(GenerateRepetitionString(context, customAlarm, taskItem == null ? 0 : taskItem.SelectedRepetition));
                                    // A new Alarm serializes customAlarm. The edits stay in
                                    // customAlarm, so reopening the editor within this dialog
                                    // shows them.
                                    recurringAlarmString = new Alarm().AddRecurringAlarm(customAlarm);
                                    dialog.dismiss();
                                }
                            });

                            // Cancel closes only the editor. Kind changes from the spinner and the
                            // interval raise above stay in customAlarm, but recurringAlarmString
                            // and the label keep their earlier values.
                            cancelRepetition.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    dialog.dismiss();
                                }
                            });

                            // The editor's window attributes are copied from its own window,
                            // margins zeroed and width set to MATCH_PARENT, then applied after
                            // show().
                            WindowManager.LayoutParams wmlpRepetition = new WindowManager.LayoutParams();
                            wmlpRepetition.copyFrom(dialog.getWindow().getAttributes());
                            wmlpRepetition.horizontalMargin = 0;
                            wmlpRepetition.verticalMargin = 0;
                            wmlpRepetition.width = WindowManager.LayoutParams.MATCH_PARENT;

                            dialog.show();
                            dialog.getWindow().setAttributes(wmlpRepetition);
                        } else {
                            tvScheduleRepetition.setText(repetitionItems.get(i));
                        }
                        // The list closes after every choice, including 5, leaving the custom
                        // editor open by itself.
                        repetitionDialog.dismiss();
                    }
                });

                repetitionDialog.show();
            }
        });

        // The main Save turns a preset reminder into an absolute time and hands all state to the
        // callback.
        Button saveScheduleButton = dialog.findViewById(R.id.buttonSave);
        saveScheduleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedScheduleDate = true;

                // Presets 1 to 4 are offsets applied to a clone, so scheduleSelectedDate itself is
                // unchanged. With the schedule at 09:00, code 2 gives 08:30 and code 4 gives 09:00
                // on the day before. Code 5 keeps the time picked in the reminder pickers, and
                // code 0 passes reminderSelectedDate as it stands.
                if (selectedReminderDate > 0) {
                    if (selectedReminderDate == 1) {
                        reminderSelectedDate = (Calendar) scheduleSelectedDate.clone();
                        reminderSelectedDate.add(Calendar.MINUTE, -10);
                    } else if (selectedReminderDate == 2) {
                        reminderSelectedDate = (Calendar) scheduleSelectedDate.clone();
                        reminderSelectedDate.add(Calendar.MINUTE, -30);
                    } else if (selectedReminderDate == 3) {
                        reminderSelectedDate = (Calendar) scheduleSelectedDate.clone();
                        // Calendar.add rolls across day boundaries, so 00:20 minus one hour
                        // becomes 23:20 on the previous day.
                        reminderSelectedDate.add(Calendar.HOUR_OF_DAY, -1);
                    } else if (selectedReminderDate == 4) {
                        reminderSelectedDate = (Calendar) scheduleSelectedDate.clone();
                        reminderSelectedDate.add(Calendar.DAY_OF_MONTH, -1);
                    }
                    reminderSelectedDate.set(Calendar.SECOND, 0);
                    reminderSelectedDate.set(Calendar.MILLISECOND, 0);
                }
                // The dialog is dismissed before the callback runs, so onSave sees it already
                // closed.
                dialog.dismiss();

                // Arguments follow the interface order: reminder time, schedule time, saveChanges
                // flag, reminder code, repetition code and serialized rule.
                callback.onSave(reminderSelectedDate, scheduleSelectedDate, selectedScheduleDate, selectedReminderDate, selectedReminderRepetition, recurringAlarmString);
            }
        });

        Button cancelScheduleButton = dialog.findViewById(R.id.buttonCancel);
        // The main Cancel closes the dialog and calls onDelete with no state.
        cancelScheduleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                callback.onDelete();
            }
        });

        // Clearing the time sets 00:00 on the current day; the date stays and is still passed on
        // Save.
        ImageView removeDate = dialog.findViewById(R.id.removeTime);
        removeDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                scheduleSelectedDate.set(Calendar.HOUR_OF_DAY, 0);
                scheduleSelectedDate.set(Calendar.MINUTE, 0);
                tvChooseTime.setText(context.getString(R.string.set_time));
            }
        });

        // Clearing the reminder sets the code to 0, so Save skips the offset step and passes
        // reminderSelectedDate unchanged.
        ImageView removeReminder = dialog.findViewById(R.id.removeReminder);
        removeReminder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedReminderDate = 0;
                tvScheduleReminder.setText(context.getString(R.string.set_reminder));
            }
        });

        // Clearing repetition resets the code and the rule string but leaves customAlarm, so the
        // custom editor still opens with the last rule.
        ImageView removeRepetition = dialog.findViewById(R.id.removeRepetition);
        removeRepetition.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedReminderRepetition = 0;
                recurringAlarmString = "";
                tvScheduleRepetition.setText(repetitionItems.get(0));

            }
        });

        // The main dialog fills the whole screen; its window attributes are copied, widened and
        // heightened to MATCH_PARENT, and applied after show().
        WindowManager.LayoutParams wmlpSchedule = new WindowManager.LayoutParams();
        wmlpSchedule.copyFrom(dialog.getWindow().getAttributes());
        wmlpSchedule.horizontalMargin = 0;
        wmlpSchedule.verticalMargin = 0;
        wmlpSchedule.width = WindowManager.LayoutParams.MATCH_PARENT;
        wmlpSchedule.height = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.show();
        dialog.getWindow().setAttributes(wmlpSchedule);
    }

    /**
     * Implemented by the code that calls show(). onSave receives the reminder and schedule
     * Calendars, the saveChanges flag, the reminder and repetition codes 0 to 5, and the
     * serialized rule, which may be null, empty or an AddRecurringAlarm string. onDelete is called
     * by the main Cancel button.
     */
    public interface DatePickerCallback {
        void onSave(Calendar reminderSelectedDate, Calendar scheduleSelectedDate, boolean saveChanges, int selectedRadio, int selectedRadioRep, String recurringAlarm);

        void onDelete();
    }

}
