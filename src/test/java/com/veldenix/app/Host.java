package com.veldenix.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.provider.FirebaseInitProvider;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.veldenix.app.activities.ProjectsActivity;
import com.veldenix.app.activities.TaskActivity;
import com.veldenix.app.activities.TasksActivity;
import com.veldenix.app.activities.WorkspaceActivity;
import com.veldenix.app.classes.Protocol;
import com.veldenix.app.services.SynchronizedService;
import com.veldenix.app.util.Functions;
import com.veldenix.stub.Store;
import com.veldenix.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Calendar;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Base of the tests that need the server stand-in: starts it on a free port and points the app at it. */
public abstract class Host {

    protected StubServer server;
    protected Context context;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start(0);
        System.setProperty("veldenix.server", "http://localhost:" + server.port());
        context = RuntimeEnvironment.getApplication();
        // The host starts the app's content providers; Firebase initialises itself in one.
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.veldenix.app.firebaseinitprovider");
        // the device plays the app's sounds
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
    }

    @After
    public void stopServer() {
        // The app's sync threads share one lock; the next test starts when they are done.
        await(() -> !SynchronizedService.mutex.isLocked());
        server.stop();
    }

    /** Makes a user on the stand-in and stores its token, as log-in would. */
    protected String logIn(String email) {
        String token = server.store.CreateUser(email, "secret", "Ann " + email);
        Functions.setUsername(context, email);
        Functions.setAuthCode(context, token);
        return token;
    }

    /** Runs the main looper until the condition holds, while the app's threads work. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The user allows what the screen asked for last; a device grants only what the manifest declares. */
    protected void allow(Activity activity) throws Exception {
        String[] declared = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        for (String permission : shadowOf(activity).getLastRequestedPermission().requestedPermissions)
            if (Arrays.asList(declared).contains(permission)) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
    }

    /** Waits until the app's upload queue is empty and no sync thread runs. */
    protected void awaitUploaded() {
        await(() -> new Protocol().Get(context).isEmpty() && !SynchronizedService.mutex.isLocked());
    }

    /** Sets the device's network on or off, as ConnectivityManager reports it. */
    protected void online(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo.State state = on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, state));
    }

    /** Starts the launcher and waits for its first sync. */
    protected WorkspaceActivity launch() {
        WorkspaceActivity launcher = Robolectric.buildActivity(WorkspaceActivity.class).setup().get();
        await(() -> Functions.getSynchronized(context));
        return launcher;
    }

    /** Taps the first row of the list (or the part of it) and returns the intent the screen starts. */
    protected static Intent tapFirst(Activity activity, int list, int part) {
        RecyclerView rows = activity.findViewById(list);
        await(() -> rows.findViewHolderForAdapterPosition(0) != null);
        View row = rows.findViewHolderForAdapterPosition(0).itemView;
        (part == 0 ? row : row.findViewById(part)).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    /** From the launcher: the first workspace, its first list, the list's first task. */
    protected static TaskActivity openTask(WorkspaceActivity launcher) {
        Activity projects = Robolectric.buildActivity(ProjectsActivity.class, tapFirst(launcher, R.id.listViewWorkspaces, 0)).setup().get();
        Activity tasks = Robolectric.buildActivity(TasksActivity.class, tapFirst(projects, R.id.listViewProjects, 0)).setup().get();
        return Robolectric.buildActivity(TaskActivity.class, tapFirst(tasks, R.id.listviewTasks, R.id.mainItem)).setup().get();
    }

    /** A text view's text; below a group, all texts joined by "|". */
    protected static String text(View view) {
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View child = ((ViewGroup) view).getChildAt(i);
            if (child instanceof TextView) all.append(text(child)).append("|");
            else if (child instanceof ViewGroup) all.append(text(child));
        }
        return all.toString();
    }

    protected static String text(Activity activity, int id) {
        return text(activity.findViewById(id));
    }

    /** Taps the calendar's day, as a finger would. */
    protected static void tapDay(View view, CalendarDay day) throws Exception {
        if (view.getClass().getSimpleName().equals("DayView") && view.isShown()) {
            Method date = view.getClass().getMethod("getDate");
            date.setAccessible(true);
            if (day.equals(date.invoke(view))) view.performClick();
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) tapDay(((ViewGroup) view).getChildAt(i), day);
        }
    }

    /** Calendar's number (1 Sunday .. 7 Saturday) of the weekday the given days after today. */
    public static int weekday(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, days);
        return c.get(Calendar.DAY_OF_WEEK);
    }

    /** The user's task of that name on the server. */
    protected Store.Task task(String token, String headline) {
        for (Store.Task t : server.store.Tasks(token)) if (t.Headline.equals(headline)) return t;
        return null;
    }

    /** The latest alert that is not the progress dialog. */
    protected static AlertDialog alert() {
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}
