/*
 * Drives the home-screen widget end to end under Robolectric. data() puts a workspace with lists
 * and tasks on the test server, then launch() and addWidget() run, and each test taps widget
 * views, follows the activity they start and re-reads the rows. The fields below are state shared
 * by all helpers: data() fills token and kitchen, and addWidget() fills home, widget and factory,
 * so both must run before tap, header, rows or choose. Rows are read by running WidgetService's
 * factory and applying its views under the widget's own list, and checks then go to that list or
 * to the server's store.
 */
package com.veldenix.app.services;

import android.app.AlertDialog;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.veldenix.app.Host;
import com.veldenix.app.R;
import com.veldenix.app.activities.AddTaskActivity;
import com.veldenix.app.activities.ChooseWorkspaceActivity;
import com.veldenix.app.activities.IntroActivity;
import com.veldenix.app.activities.ProjectsActivity;
import com.veldenix.app.activities.SetOrderActivity;
import com.veldenix.app.activities.TaskActivity;
import com.veldenix.app.activities.WorkspaceActivity;
import com.veldenix.app.activities.WorkspaceActivityTest;
import com.veldenix.app.adapters.WorkspaceListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WidgetProviderTest extends Host {

    String token;
    /**
     * ID of the Kitchen list, which holds every task data() makes; tasks added from the widget are
     * checked against it.
     */
    int kitchen;
    /**
     * Robolectric's shadow of the widget manager; getViewFor(widget) gives the widget's current
     * views, which tap, header and rows all read.
     */
    ShadowAppWidgetManager home;
    int widget;
    /**
     * Factory bound to this widget's ID; rows() asks it for fresh data on every call, so it
     * reflects the latest local state.
     */
    RemoteViewsService.RemoteViewsFactory factory;

    /** Ann's workspaces "Home" (lists Garden, and Kitchen: Beans, Apples, Carrots (hers) and Dishes (done)) and "Office". */
    void data() {
        token = logIn("ann@example.org");
        int ws = server.store.AddWorkspace(token, "Home");
        server.store.AddProject(token, ws, "Garden");
        kitchen = server.store.AddProject(token, ws, "Kitchen");
        for (String name : new String[] {"Beans", "Apples", "Carrots"}) server.store.AddTask(token, kitchen, name);
        // Assigns Carrots to Ann herself through a TypeID 7 entry, so the "my" filter has exactly
        // one task to show.
        server.store.Apply(token, Map.of("TypeID", "7", "Action", "Insert", "TaskID", String.valueOf(task(token, "Carrots").ID),
                "AssignedUserID", String.valueOf(server.store.User(token).ID)));
        // Dishes is created and then set to status 1; done tasks stay out of the default list,
        // which the first test shows as three names.
        server.store.UpdateTask(token, server.store.AddTask(token, kitchen, "Dishes"), "Dishes", 1);
        server.store.AddWorkspace(token, "Office");
    }

    /** The launcher's first sync, then the home screen adds the widget and binds its list to the app's WidgetService. */
    void start() {
        // Order matters: the data must be on the server before launch so that the first sync
        // brings it down, and the widget is added afterwards, onto synced data.
        data();
        launch();
        addWidget();
    }

    void addWidget() {
        home = shadowOf(AppWidgetManager.getInstance(context));
        // createWidget inflates R.layout.widget and runs the provider's update for the new ID,
        // which is kept in widget.
        widget = home.createWidget(WidgetProvider.class, R.layout.widget);
        // The extra carries the widget ID, as the home screen's adapter intent does, so that the
        // factory can tell which widget it fills.
        Intent adapter = new Intent(context, WidgetService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget);
        factory = Robolectric.setupService(WidgetService.class).onGetViewFactory(adapter);
    }

    /** Taps a view of the widget; its PendingIntent reaches the provider. Returns the screen it opened, if any. */
    Intent tap(int id) {
        home.getViewFor(widget).findViewById(id).performClick();
        await(() -> true);
        // Null when the tap started no activity; each call also takes the intent off the queue, so
        // one tap's screen can be read only once.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    String header() {
        return text(home.getViewFor(widget).findViewById(R.id.workspaceName));
    }

    /** The widget's list as the home screen shows it: fresh rows from the factory (on the host's own thread), put under the widget's list view. */
    ListView rows() throws InterruptedException {
        List<RemoteViews> remote = new ArrayList<>();
        // The factory runs on a thread of its own and is joined before remote is read, so the list
        // is complete and never touched by two threads at once.
        Thread binder = new Thread(() -> {
            factory.onDataSetChanged();
            for (int i = 0; i < factory.getCount(); i++) remote.add(factory.getViewAt(i));
        });
        binder.start();
        binder.join();
        // The rows go under the widget's real ListView, so that the click template set on that
        // list applies to them.
        ListView list = home.getViewFor(widget).findViewById(R.id.listViewWidget);
        List<View> views = new ArrayList<>();
        for (RemoteViews row : remote) {
            // as the framework's RemoteViewsAdapter marks collection rows, so their fill-in intents join the list's template
            row.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
            views.add(row.apply(context, list));
        }
        // Each prebuilt row is returned as it is; the adapter never inflates, so the shown views
        // are exactly the ones applied from RemoteViews.
        list.setAdapter(new ArrayAdapter<View>(context, 0, views) {
            @Override public View getView(int position, View old, ViewGroup parent) { return getItem(position); }
        });
        // A ListView makes child views only on layout, and only for rows that fit; 480 by 1600
        // pixels gives room for every row these tests expect.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list;
    }

    static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        // Reads the children in display order; rows beyond the laid-out height would not be
        // children and would be missed.
        for (int i = 0; i < list.getChildCount(); i++) names.add(text(list.getChildAt(i).findViewById(R.id.taskName)));
        return names;
    }

    static List<String> sorted(ListView list) {
        // Alphabetical, for checks on which tasks are shown whatever order the widget uses.
        return names(list).stream().sorted().collect(Collectors.toList());
    }

    /** Taps the list button of the widget and picks the workspace, then the list, by position. */
    void choose(int workspace, int project) {
        Intent intent = tap(R.id.workspaceName);
        assertEquals(ChooseWorkspaceActivity.class.getName(), intent.getComponent().getClassName());
        // The chooser is built from the very intent the widget fired, as the system would start
        // it.
        ChooseWorkspaceActivity chooser = Robolectric.buildActivity(ChooseWorkspaceActivity.class, intent).setup().get();
        ListView list = chooser.findViewById(R.id.listViewWorkspaces);
        // Idling lets the list's posted loading and layout run, so that getChildAt returns rows.
        shadowOf(Looper.getMainLooper()).idle();
        list.getChildAt(workspace).findViewById(R.id.mainItem).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The same ListView now holds the chosen workspace's lists; choose(0, 1) thus picks Home,
        // then Kitchen, the second list after Garden.
        list.getChildAt(project).findViewById(R.id.mainItem).performClick();
    }

    @Test
    public void addedWidgetShowsTheChosenListsTasks() throws Exception {
        start();
        // Before any choice the widget shows Garden, the first list data() made; it has no tasks,
        // hence zero rows.
        assertEquals("Garden", header());
        assertEquals(0, rows().getChildCount());
        assertEquals(ProjectsActivity.class.getName(), tap(R.id.header).getComponent().getClassName());

        choose(0, 1);
        assertEquals("Kitchen", header());
        assertEquals(List.of("Apples", "Beans", "Carrots"), sorted(rows()));
    }

    @Test
    public void longPressedWorkspaceClosesThePickerWithoutChoosingIt() {
        start();
        ChooseWorkspaceActivity chooser = Robolectric.buildActivity(ChooseWorkspaceActivity.class, tap(R.id.workspaceName)).setup().get();
        ListView list = chooser.findViewById(R.id.listViewWorkspaces);
        shadowOf(Looper.getMainLooper()).idle();
        // A long press must finish the chooser while its adapter is still the workspace one, so no
        // list step was opened.
        WorkspaceActivityTest.longPress(list.getChildAt(0).findViewById(R.id.mainItem));
        assertTrue(chooser.isFinishing());
        assertTrue(list.getAdapter() instanceof WorkspaceListAdapter);
    }

    @Test
    public void taskAddedFromTheWidgetReachesTheServerAndTheList() throws Exception {
        start();
        choose(0, 1);
        Intent intent = tap(R.id.add);
        AddTaskActivity add = Robolectric.buildActivity(AddTaskActivity.class, intent).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A blank name is refused and keeps the activity open; only "Onions" saves, so isFinishing
        // is false and then true.
        for (String name : new String[] {" ", "Onions"}) {
            ((EditText) dialog.findViewById(R.id.edit_text)).setText(name);
            dialog.findViewById(R.id.save).performClick();
            assertEquals(name.equals("Onions"), add.isFinishing());
        }

        // The new task reaches the server asynchronously, so the test waits for it before checking
        // which list holds it.
        await(() -> task(token, "Onions") != null);
        assertEquals(kitchen, task(token, "Onions").ProjectID);
        assertEquals(List.of("Apples", "Beans", "Carrots", "Onions"), sorted(rows()));
    }

    @Test
    public void taskAddedFromTheWidgetGoesToTheListPickedInItsDialog() {
        start();
        choose(0, 1);
        Robolectric.buildActivity(AddTaskActivity.class, tap(R.id.add)).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_text)).setText("Roses");
        TextView list = dialog.findViewById(R.id.project);
        // The list field starts on the widget's current list.
        assertEquals("Kitchen", list.getText().toString());
        list.performClick();
        // row 0 is "no list"
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("Garden", list.getText().toString());
        dialog.findViewById(R.id.save).performClick();
        await(() -> task(token, "Roses") != null);
        // Garden was the first list made and Projects keeps creation order, so get(0) is Garden.
        assertEquals(server.store.Projects(token).get(0).ID, task(token, "Roses").ProjectID);
    }

    @Test
    public void checkedRowIsDoneButARepeatingOneMovesToItsNextDate() throws Exception {
        data();
        // Water repeats daily from 2030-01-15 10:00; it is put straight on the server before
        // launch, so the first sync includes it.
        server.store.Apply(token, Map.of("TypeID", "1", "Action", "Insert", "ProjectID", String.valueOf(kitchen), "Headline", "Water",
                "Startdate", "2030-01-15 10:00:00", "ReminderRepetition", "{\"Type\":1,\"RepetitionType\":\"DAILY\",\"Repetition\":1,\"Days\":[]}"));
        // The date is kept before any check, so that its move can be measured.
        long date = task(token, "Water").Date;
        launch();
        addWidget();
        choose(0, 1);
        for (String name : new String[] {"Beans", "Water"}) {
            // The rows are rebuilt before each tap, because the first check changes the list and
            // the positions in it.
            ListView list = rows();
            list.getChildAt(names(list).indexOf(name)).findViewById(R.id.checkButton).performClick();
        }
        // Both changes reach the server asynchronously; the wait ends only once Beans is done and
        // Water's date has moved.
        await(() -> task(token, "Beans").Status == 1 && task(token, "Water").Date != date);
        // One daily repetition moves the date by 24 * 3600 * 1000 = 86,400,000 ms, and Water stays
        // open with status 0.
        assertEquals(date + 24 * 3600 * 1000, (long) task(token, "Water").Date);
        assertEquals(0, task(token, "Water").Status);
        // Beans, now done, has left the list; Water, still open, stays in it.
        assertEquals(List.of("Apples", "Carrots", "Water"), sorted(rows()));
    }

    @Test
    public void tappedRowOpensTheTask() throws Exception {
        start();
        choose(0, 1);
        ListView list = rows();
        int apples = names(list).indexOf("Apples");
        // The click goes through the list, so the row's fill-in intent, joined with the list's
        // template thanks to the flag set in rows(), starts the task screen.
        list.performItemClick(list.getChildAt(apples), apples, apples);
        await(() -> true);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        TaskActivity task = Robolectric.buildActivity(TaskActivity.class, intent).setup().get();
        assertEquals("Apples", text(task, R.id.headline));
    }

    @Test
    public void chosenOrderReordersTheRows() throws Exception {
        start();
        choose(0, 1);
        // Before any order is chosen the rows are not alphabetical, which gives the final check
        // its meaning.
        assertNotEquals(List.of("Apples", "Beans", "Carrots"), names(rows()));
        Intent intent = tap(R.id.sort);
        SetOrderActivity order = Robolectric.buildActivity(SetOrderActivity.class, intent).setup().get();
        ListView sorts = order.findViewById(R.id.listView);
        shadowOf(Looper.getMainLooper()).idle();
        // Picks the fifth order in the list; the check below shows that it sorts by name.
        sorts.performItemClick(sorts.getChildAt(4), 4, 4);
        assertEquals(List.of("Apples", "Beans", "Carrots"), names(rows()));
    }

    @Test
    public void myAndDoneButtonsSwitchTheList() throws Exception {
        start();
        choose(0, 1);
        tap(R.id.my);
        // Carrots is the only task assigned to Ann in data().
        assertEquals(List.of("Carrots"), names(rows()));
        tap(R.id.complete);
        // Dishes is the only done task.
        assertEquals(List.of("Dishes"), names(rows()));
    }

    @Test
    public void afterLogOutTheWidgetOpensTheIntro() {
        logIn("ann@example.org");
        addWidget();
        // With only a log-in and no data, the widget shows its logged-in view.
        assertEquals(View.VISIBLE, home.getViewFor(widget).findViewById(R.id.loggedIn).getVisibility());
        String server = System.getProperty("veldenix.server");
        // While this property points at an address that can't be reached, WorkspaceActivity's
        // start fails and raises an alert.
        System.setProperty("veldenix.server", "http://localhost:1");
        Robolectric.buildActivity(WorkspaceActivity.class).setup();
        // The alert's negative button is the path that ends the session, as the widget switching
        // views in the wait below shows.
        alert().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Restored before the wait, so that later requests go to the test server again.
        System.setProperty("veldenix.server", server);
        await(() -> home.getViewFor(widget).findViewById(R.id.notLoggedIn).getVisibility() == View.VISIBLE);
        // The logged-out view now opens the intro screen.
        assertEquals(IntroActivity.class.getName(), tap(R.id.notLoggedIn).getComponent().getClassName());
    }
}
