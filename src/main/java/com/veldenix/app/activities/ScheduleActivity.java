/*
 * Shows a full-screen reminder for one task, loaded through the TaskID extra, and lets the user
 * complete it, pick a new date through a date picker, or snooze it by one of five options.
 * onCreate sets up the window so it can appear over the lock screen, starts preparing the alarm
 * sound in the background and loads the task. init() runs only when a task was found: it fills the
 * views, wires the buttons and, if the alarm setting is on, vibrates and starts the sound once it
 * is ready. Each action path cancels the notification whose id equals the task ID and then
 * finishes. Completing and rescheduling also ask any open task screens to reload.
 */
package com.veldenix.app.activities;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.drawable.DrawableCompat;

import com.veldenix.app.R;
import com.veldenix.app.classes.Alarm;
import com.veldenix.app.classes.Snooze;
import com.veldenix.app.classes.Task;
import com.veldenix.app.services.Scheduler;
import com.veldenix.app.util.DatePicker;
import com.veldenix.app.util.Functions;
import com.veldenix.app.util.TextView_Hind;
import com.veldenix.app.util.TextView_Medium;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class ScheduleActivity extends AppCompatActivity {

	Activity activity;
	Context context;
	MediaPlayer mp;
	/**
	 * Stays 0 unless the TaskID extra is present; the task is looked up only for a positive value.
	 */
	int taskID;
	Task task;
	boolean selectedScheduleDate = false;
	int selectedReminderDate = 0;
	Calendar scheduleSelectedDate;
	Calendar reminderSelectedDate;
	/**
	 * Upcoming occurrence times as millisecond timestamps in string form, taken from the nextDates
	 * extra and parsed with Long.parseLong in init().
	 */
	ArrayList<String> nextDates;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// requestWindowFeature must run before setContentView. The flags below let the reminder
		// show over the keyguard, switch the display on and keep it on while the screen is open.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Window window = getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// finally change the color
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(getResources().getColor(R.color.blue));
		}

		setContentView(R.layout.activity_schedule);

		context = getApplicationContext();
		activity = this;

		// The player is only started from init(), once prepared, and only when the alarm setting
		// is on. It is released when playback completes or the screen is destroyed.
		mp = new MediaPlayer();
		try {
			// If the sound resource can't be opened, the error is only logged and prepareAsync is
			// still called.
			mp.setDataSource(context, Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.alarm));
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Releases the player after a single play, so the sound does not loop.
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				mp.reset();
			    mp.release();
			}
		});
		// Preparation runs in the background and returns at once; init() attaches the listener
		// that starts playback when it finishes.
		mp.prepareAsync();

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			if (extras.containsKey("TaskID"))
				taskID = extras.getInt("TaskID");
			if (taskID > 0) {
				task = new Task().GetTask(context, taskID);
			}
			try {
				// An absent key leaves the field null; any exception while reading it is
				// swallowed.
				this.nextDates = extras.getStringArrayList("nextDates");
			} catch (Exception e) {}
		}

		// Without a task no button is wired and nothing plays, so the page stays static.
		if (task == null) return;
		init();

	}

	public void init() {
		TextView_Hind nextDates = findViewById(R.id.nextDates);
		Calendar calendar = Calendar.getInstance();
		String dates = "";
		// Each timestamp becomes one line of Date.toString() output in the default time zone, in
		// the order the extra lists them.
		for (int i =0; i < this.nextDates.size(); i++) {
			calendar.setTime(new Date(Long.parseLong(this.nextDates.get(i))));
			dates += calendar.getTime() + "\n";
		}
		nextDates.setText(dates);

		TextView_Medium headline = findViewById(R.id.headline);
		TextView_Hind description = findViewById(R.id.description);
		Button buttonCheck = findViewById(R.id.buttonCheck);
		Button buttonNewSchedule = findViewById(R.id.buttonNewSchedule);
		Button buttonSnooze = findViewById(R.id.buttonSnooze);
		ImageButton close = findViewById(R.id.close);
		Button buttonSnoozeOption1 = findViewById(R.id.buttonSnoozeOption1);
		Button buttonSnoozeOption2 = findViewById(R.id.buttonSnoozeOption2);
		Button buttonSnoozeOption3 = findViewById(R.id.buttonSnoozeOption3);
		Button buttonSnoozeOption4 = findViewById(R.id.buttonSnoozeOption4);
		Button buttonSnoozeOption5 = findViewById(R.id.buttonSnoozeOption5);
		// Index 0 of getCompoundDrawables() is the left drawable; each of the three action icons
		// is tinted blue.
		Drawable wrapDrawable = DrawableCompat.wrap(buttonCheck.getCompoundDrawables()[0]);
		DrawableCompat.setTint(wrapDrawable, getResources().getColor(R.color.blue));
		wrapDrawable = DrawableCompat.wrap(buttonSnooze.getCompoundDrawables()[0]);
		DrawableCompat.setTint(wrapDrawable, getResources().getColor(R.color.blue));
		wrapDrawable = DrawableCompat.wrap(buttonNewSchedule.getCompoundDrawables()[0]);
		DrawableCompat.setTint(wrapDrawable, getResources().getColor(R.color.blue));

		headline.setText(task.Headline);
		// An empty description is hidden; its text is still set, which is harmless while the view
		// is gone.
		if (task.Description == null || task.Description.length() == 0)
			description.setVisibility(View.GONE);
		description.setText(task.Description);

		// CLEAR_TOP with SINGLE_TOP reuses an existing TaskActivity in the back stack, not
		// stacking a new one.
		headline.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent taskIntent = new Intent(context, TaskActivity.class);
				taskIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				taskIntent.putExtra("Update", true);
				taskIntent.putExtra("RedirectToTask", true);
				taskIntent.putExtra("TaskID", task.ID);
				taskIntent.putExtra("WorkspaceID", task.WorkspaceID);
				startActivity(taskIntent);
			}
		});
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeNotification();
				finish();
			}
		});

		buttonCheck.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A repeating task is moved to its next occurrence and left open with Status 0;
				// any other task gets Status 1. Both record the completion time before committing.
				if (Alarm.IsRepetition(task)) {
					task.Checked = false;
					task.Date = Alarm.CalculateNextDate(task).getTime();
					task.Status = 0;
					task.completedate = new Date();
					task.Columns = "Status";
					task.Commit(context);
				} else {
					task.Status = 1;
					task.completedate = new Date();
					task.Columns = "Status";
					task.Commit(context);
				}
				// The confirmation sound obeys the same alarm setting as the vibration and the
				// alarm tone.
				if (Functions.getAlarm(context)) {
					MediaPlayer mp = MediaPlayer.create(context, R.raw.swipe);
					mp.start();
				}
				reloadApp();
				closeNotification();
				finish();
			}
		});
		buttonNewSchedule.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				setCalendarDialog();
			}
		});
		buttonSnooze.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final ScaleAnimation scaleAnimation = new ScaleAnimation(0, 0, 1, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
				// The five snooze options fade in one after another: each fade lasts 200 ms, with
				// start offsets of 0, 100, 200, 300 and 400 ms, so the last one finishes at 600
				// ms. Each option becomes VISIBLE when its own fade ends.
				AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
				alphaAnimation.setDuration(200);
				alphaAnimation.setStartOffset(0);
				scaleAnimation.setStartOffset(0);
				scaleAnimation.setDuration(200);
				alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {

					}
					@Override
					public void onAnimationEnd(Animation animation) {
						buttonSnoozeOption1.setVisibility(View.VISIBLE);
					}
					@Override
					public void onAnimationRepeat(Animation animation) {

					}
				});
				buttonSnoozeOption1.startAnimation(alphaAnimation);
				scaleAnimation.setStartOffset(100);
				AlphaAnimation alphaAnimation_ = new AlphaAnimation(0, 1);
				alphaAnimation_.setStartOffset(100);
				alphaAnimation_.setDuration(200);
				alphaAnimation_.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {

					}
					@Override
					public void onAnimationEnd(Animation animation) {
						buttonSnoozeOption2.setVisibility(View.VISIBLE);
					}
					@Override
					public void onAnimationRepeat(Animation animation) {

					}
				});
				buttonSnoozeOption2.startAnimation(alphaAnimation_);
				scaleAnimation.setStartOffset(200);
				alphaAnimation_ = new AlphaAnimation(0, 1);
				alphaAnimation_.setStartOffset(200);
				alphaAnimation_.setDuration(200);
				alphaAnimation_.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {

					}
					@Override
					public void onAnimationEnd(Animation animation) {
						buttonSnoozeOption3.setVisibility(View.VISIBLE);
					}
					@Override
					public void onAnimationRepeat(Animation animation) {

					}
				});
				buttonSnoozeOption3.startAnimation(alphaAnimation_);
				scaleAnimation.setStartOffset(300);
				alphaAnimation_ = new AlphaAnimation(0, 1);
				alphaAnimation_.setStartOffset(300);
				alphaAnimation_.setDuration(200);
				alphaAnimation_.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {

					}
					@Override
					public void onAnimationEnd(Animation animation) {
						buttonSnoozeOption4.setVisibility(View.VISIBLE);
					}
					@Override
					public void onAnimationRepeat(Animation animation) {

					}
				});
				buttonSnoozeOption4.startAnimation(alphaAnimation_);
				scaleAnimation.setStartOffset(400);
				alphaAnimation_ = new AlphaAnimation(0, 1);
				alphaAnimation_.setStartOffset(400);
				alphaAnimation_.setDuration(200);
				alphaAnimation_.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {

					}
					@Override
					public void onAnimationEnd(Animation animation) {
						buttonSnoozeOption5.setVisibility(View.VISIBLE);
					}
					@Override
					public void onAnimationRepeat(Animation animation) {

					}
				});
				buttonSnoozeOption5.startAnimation(alphaAnimation_);
			}
		});
		// Options one to five pass indexes 0 to 4 to resetReminder, which reads the minutes for
		// that index from Snooze.
		buttonSnoozeOption1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				resetReminder(0);
			}
		});
		buttonSnoozeOption2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				resetReminder(1);
			}
		});
		buttonSnoozeOption3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				resetReminder(2);
			}
		});
		buttonSnoozeOption4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				resetReminder(3);
			}
		});
		buttonSnoozeOption5.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				resetReminder(4);
			}
		});

		if (Functions.getAlarm(context)) {
			Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			// The pattern waits 1000 ms, then vibrates for 1000 ms; the trailing zero entries add
			// no time. A repeat index of -1 plays it once.
			v.vibrate(new long[]{1000, 1000, 0, 0, 0}, -1);
			// The player is still preparing here; it starts once prepared.
			mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				public void onPrepared(MediaPlayer mp) {
					mp.start();
				}
			});
		}
	}

	/**
	 * Returns the six reminder labels, indexed 0 (no reminder) to 5 (custom) in the order they are
	 * added.
	 */
	public ArrayList<String> reminderItems() {
		ArrayList<String> array = new ArrayList<>();
		int i = 0;
		array.add(i++, getString(R.string.no_reminder));
		array.add(i++, getString(R.string.ten_minutes_before));
		array.add(i++, getString(R.string.thirty_minutes_before));
		array.add(i++, getString(R.string.one_hour_before));
		array.add(i++, getString(R.string.one_day_before));
		array.add(i++, getString(R.string.custom));
		return array;
	}

	/**
	 * Opens the date picker preset with the task's current date and reminder. Saving stores the
	 * new date and reminder, commits, refreshes open screens and sets the alarm through Alarm.Set.
	 * Deleting clears both dates and cancels the alarm. Either path closes the notification and
	 * this screen.
	 */
	public void setCalendarDialog() {
		final TextView_Medium date = findViewById(R.id.date);
		final DatePicker dialog = new DatePicker(
				context,
				activity,
				getSupportFragmentManager(),
				task.Date,
				task.ReminderDate,
				task,
				new DatePicker.DatePickerCallback() {
					@Override
					public void onSave(Calendar reminderCalendar, Calendar scheduleCalendar, boolean checked, int selectedReminder, int dateShift, String repeatOption) {
						// getTime() is called on both calendars, so the picker must supply
						// non-null ones on save.
						task.Date = scheduleCalendar.getTime();
						task.SelectedReminder = selectedReminder;
						task.ReminderDate = reminderCalendar.getTime();
						task.Commit(context);
						reloadApp();
						Alarm.Set(context, task, selectedReminder, true, reminderCalendar, dateShift);
						closeNotification();
						finish();
					}

					@Override
					public void onDelete() {
						selectedScheduleDate = false;
						selectedReminderDate = 0;
						task.Date = null;
						task.SelectedReminder = 0;
						task.ReminderDate = null;
						task.Commit(context);
						date.setText(getString(R.string.set_date));
						Alarm.Cancel(context, task);
						closeNotification();
						finish();
					}
				}
		);
		dialog.show();
	}

	/**
	 * The broadcast to Scheduler uses the task ID as request code, and FLAG_UPDATE_CURRENT makes
	 * it replace any pending intent with that same code. A repeated snooze therefore reschedules
	 * the task's alarm without adding a second one. Example: an option whose MinutesToAdd is 10,
	 * chosen at 14:00, fires at 14:10 local time, and RTC_WAKEUP wakes the device for it.
	 */
	public void resetReminder(int opt) {
		Intent intent = new Intent(context, Scheduler.class);
		intent.putExtra("notification-id", task.ID);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, task.ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		Calendar calendar = Calendar.getInstance();
		int minutesToAdd = Snooze.GetSnooze(context, opt).MinutesToAdd;
		calendar.add(Calendar.MINUTE, minutesToAdd);

		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
		closeNotification();

		finish();
	}

	@Override
	protected void onDestroy() {
		// Frees the player when the screen goes away, whether or not it ever played.
		mp.release();
		super.onDestroy();
	}

	/**
	 * The notification id is the task ID, the same value sent as "notification-id" when snoozing.
	 */
	public void closeNotification() {
		NotificationManager nMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nMgr.cancel(task.ID);
	}

	/**
	 * Each screen reloads only if its getInstance() returns an instance, which is non-null only
	 * while that screen exists.
	 */
	public void reloadApp() {
		ProjectsActivity.getInstance();
		TasksActivity tasksActivity = TasksActivity.getInstance();
		if (tasksActivity != null)
			tasksActivity.reloadTasks();
		TaskActivity taskActivity = TaskActivity.getInstance();
		if (taskActivity != null)
			taskActivity.reloadTask();
	}

}
