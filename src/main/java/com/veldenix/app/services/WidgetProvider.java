/*
 * Drives the home-screen task widget. onUpdate draws each widget either as a logged-out prompt
 * that opens the intro screen or through update. update shows the selected project's headline,
 * wires header buttons that broadcast back here with "@" plus the widget ID appended to the
 * action, and binds the list to WidgetService. onReceive first checks an ACTION extra, then the
 * intent action string. The selected project and the view type are stored per widget ID through
 * Functions. onReceive branches store the static mContext, and updateWidget reads it, so
 * updateWidget needs an earlier broadcast to have set it.
 */
package com.veldenix.app.services;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import com.veldenix.app.R;
import com.veldenix.app.activities.AddTaskActivity;
import com.veldenix.app.activities.ChooseWorkspaceActivity;
import com.veldenix.app.activities.IntroActivity;
import com.veldenix.app.activities.ProjectsActivity;
import com.veldenix.app.activities.SetOrderActivity;
import com.veldenix.app.activities.TaskActivity;
import com.veldenix.app.classes.Alarm;
import com.veldenix.app.classes.Project;
import com.veldenix.app.classes.Task;
import com.veldenix.app.classes.Workspace;
import com.veldenix.app.util.Functions;

import java.util.ArrayList;

public class WidgetProvider extends AppWidgetProvider {
    public static String CHECK_TASK = "com.veldenix.app.APPWIDGET_CHECK_TASK";
    /**
     * Static context captured in onReceive; updateWidget has no context parameter and uses this
     * one.
     */
    public static Context mContext;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {


        // An empty auth code is treated as logged out: only the notLoggedIn view is shown.
        if (Functions.getAuthCode(context).equals("")) {
            for (int i = 0; i < appWidgetIds.length; i++) {
                RemoteViews remoteViews;
                remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget);
                remoteViews.setViewVisibility(R.id.notLoggedIn, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.loggedIn, View.GONE);

                Intent ToIntroActivity = new Intent(context, IntroActivity.class);
                PendingIntent ToIntro = PendingIntent.getActivity(context, 2, ToIntroActivity, PendingIntent.FLAG_UPDATE_CURRENT);

                remoteViews.setOnClickPendingIntent(R.id.notLoggedIn, ToIntro);
                appWidgetManager.updateAppWidget(appWidgetIds[i], remoteViews);
            }
        } else {
            // Projects come only from the first local workspace. With no workspaces the list stays
            // empty, and update then relies on the stored widget state.
            ArrayList<Workspace> workspaces = new Workspace().Get(context);
            ArrayList<Project> projects = new ArrayList<>();

            if (workspaces.size() > 0)
                projects = new Project().Get(context, workspaces.get(0).ID);

            for (int i = 0; i < appWidgetIds.length; i++) {
                update(projects, appWidgetManager, context, appWidgetIds[i]);
            }


            super.onUpdate(context, appWidgetManager, appWidgetIds);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Runs first, so the standard widget broadcasts reach the AppWidgetProvider callbacks
        // before the custom dispatch below.
        super.onReceive(context, intent);
        Bundle extras = intent.getExtras();
        int taskID = 0;
        int workspaceID = 0;
        String action = intent.getAction();
        // Commands read from extras are checked before the action-string commands. Missing TaskID
        // or WorkspaceID keys leave those values at 0.
        String ACTION = "";

        if (extras != null) {
            if (extras.containsKey("ACTION")) {
                ACTION = extras.getString("ACTION", "");
            }

            if (extras.containsKey("TaskID")) {
                taskID = extras.getInt("TaskID", 0);
            }

            if (extras.containsKey("WorkspaceID")) {
                workspaceID = extras.getInt("WorkspaceID", 0);
            }
        }
        if (ACTION.equals("REDIRECT_TO_TASK")) {

            Intent TaskActivity = new Intent(context, TaskActivity.class);
            // NEW_TASK is needed to start an activity from a receiver context, and CLEAR_TASK
            // replaces any existing task stack.
            TaskActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            TaskActivity.putExtra("TaskID", taskID);

            context.startActivity(TaskActivity);

        }else if (ACTION.equals("CHECK_TASK")) {

            Task task = new Task().GetTask(context, taskID);

            // The completion sound plays only when the alarm preference is on; the player releases
            // itself when playback ends.
            if (Functions.getAlarm(context)) {
                MediaPlayer mPlayer = MediaPlayer.create(context, R.raw.swipe);
                mPlayer.setOnCompletionListener(MediaPlayer::release);
                mPlayer.start();
            }

            // A repeating task is moved to its next date and kept open with status 0. Any other
            // task gets status 1.
            if (Alarm.IsRepetition(task)) {
                task.Checked = false;
                task.Date = Alarm.CalculateNextDate(task).getTime();
                task.Status = 0;
                task.Columns = "Status";
                task.Commit(context);
            } else {
                task.Status = 1;
                task.Columns = "Status";
                task.Commit(context);
            }

            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            ComponentName thisWidget = new ComponentName(context,
                    WidgetProvider.class);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
            // Notifies the lists of every widget instance, since the checked task can appear in
            // more than one.
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds,
                    R.id.listViewWidget);
        } else if (action.indexOf("CHOOSE_WORKSPACE") > -1) {
            int widgetId = Integer.parseInt(action.split("@")[1]);
            // Stored for the static updateWidget, which has no context of its own.
            this.mContext = context;
            Intent ChooseWorkspaceActivity = new Intent(context, ChooseWorkspaceActivity.class);
            ChooseWorkspaceActivity.putExtra("WidgetID", widgetId);
            ChooseWorkspaceActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(ChooseWorkspaceActivity);
        } else if (action.indexOf("ADD_TASK") > -1) {
            this.mContext = context;
            int widgetId = Integer.parseInt(action.split("@")[1]);
            // The widget state holds the project OnlineID written by updateWidget and is passed on
            // as ProjectID.
            int projectID = Functions.getWidgetState(this.mContext, widgetId);
            Intent AddTaskActivity = new Intent(context, AddTaskActivity.class);
            AddTaskActivity.putExtra("ProjectID", projectID);
            AddTaskActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(AddTaskActivity);
        } else if (action.indexOf("SET_ORDER") > -1) {
            this.mContext = context;
            int widgetId = Integer.parseInt(action.split("@")[1]);
            int projectID = Functions.getWidgetState(this.mContext, widgetId);
            Intent SetOrderActivity = new Intent(context, SetOrderActivity.class);
            SetOrderActivity.putExtra("ProjectID", projectID);
            SetOrderActivity.putExtra("WidgetID", widgetId);
            SetOrderActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(SetOrderActivity);
        } else if (action.indexOf("MY_TASK") > -1) {
            this.mContext = context;
            int widgetId = Integer.parseInt(action.split("@")[1]);
            // View type 1 here and 2 in the COMPLETE_TASK branch are stored per widget, and then
            // only that widget's list is notified.
            Functions.setWidgetViewType(this.mContext, widgetId, 1);


            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            ComponentName thisWidget = new ComponentName(context,
                    WidgetProvider.class);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);


            // The notification goes out only if the widget ID from the action is still registered
            // for this provider.
            for (int i = 0; i < appWidgetIds.length; i++) {
                if (appWidgetIds[i] == widgetId) {

                    appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds[i],
                            R.id.listViewWidget);
                }
            }


        } else if (action.indexOf("COMPLETE_TASK") > -1) {
            this.mContext = context;
            int widgetId = Integer.parseInt(action.split("@")[1]);
            Functions.setWidgetViewType(this.mContext, widgetId, 2);

            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            ComponentName thisWidget = new ComponentName(context,
                    WidgetProvider.class);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);


            for (int i = 0; i < appWidgetIds.length; i++) {
                if (appWidgetIds[i] == widgetId) {

                    appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds[i],
                            R.id.listViewWidget);
                }
            }


        } else if (action.indexOf("UPDATE_WIDGETS") > -1) {
            this.mContext = context;
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            ComponentName thisWidget = new ComponentName(context,
                    WidgetProvider.class);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
            // Sent by SynchronizedService after a full download; redraws every widget through the
            // same path as a system update.
            onUpdate(this.mContext, appWidgetManager, appWidgetIds);
        }
    }


    /**
     * Rebuilds the whole RemoteViews for one widget and pushes it, replacing the previous layout.
     */
    public static void update(ArrayList<Project> projects, AppWidgetManager appWidgetManager, Context context, int widgetId) {

        String projectHeadline = "";

        RemoteViews remoteViews;
        remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget);
        remoteViews.setViewVisibility(R.id.notLoggedIn, View.GONE);
        remoteViews.setViewVisibility(R.id.loggedIn, View.VISIBLE);

        Project selectedProject = null;
        // The stored project ID takes precedence; without one the first project of the list is
        // used; with neither, the headline stays empty.
        if (Functions.getWidgetState(context, widgetId) > 0) {
            selectedProject = new Project().GetProjectFromOnlineID(context, Functions.getWidgetState(context, widgetId));
        } else if (projects.size() > 0) {
            selectedProject = projects.get(0);
        }

        if (selectedProject != null) {
            projectHeadline = selectedProject.Headline;
        }


        Intent ToMainActivity = new Intent(context, ProjectsActivity.class);
        // Every button PendingIntent uses request code 2. They stay distinct because their actions
        // differ and include the widget ID, so ADD_TASK@3 and ADD_TASK@4 are different
        // PendingIntents. FLAG_UPDATE_CURRENT refreshes an existing match in place.
        PendingIntent ToMain = PendingIntent.getActivity(context, 2, ToMainActivity, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.header, ToMain);

        String CHOOSE_WORKSPACE = "CHOOSE_WORKSPACE@" + widgetId;

        Intent intent = new Intent(context, WidgetProvider.class);
        intent.setAction(CHOOSE_WORKSPACE);
        PendingIntent chooseWorkspace = PendingIntent.getBroadcast(context, 2, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setTextViewText(
                R.id.workspaceName, projectHeadline);

        remoteViews.setOnClickPendingIntent(R.id.workspaceName, chooseWorkspace);
        remoteViews.setOnClickPendingIntent(R.id.down, chooseWorkspace);

        String ADD_TASK = "ADD_TASK@" + widgetId;
        intent = new Intent(context, WidgetProvider.class);
        intent.setAction(ADD_TASK);
        PendingIntent addTask = PendingIntent.getBroadcast(context, 2, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.add, addTask);


        String SET_ORDER = "SET_ORDER@" + widgetId;
        intent = new Intent(context, WidgetProvider.class);
        intent.setAction(SET_ORDER);
        PendingIntent setOrder = PendingIntent.getBroadcast(context, 2, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.sort, setOrder);

        String MY_TASK = "MY_TASK@" + widgetId;
        intent = new Intent(context, WidgetProvider.class);
        intent.setAction(MY_TASK);
        PendingIntent myTask = PendingIntent.getBroadcast(context, 2, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.my, myTask);


        String COMPLETE_TASK = "COMPLETE_TASK@" + widgetId;
        intent = new Intent(context, WidgetProvider.class);
        intent.setAction(COMPLETE_TASK);
        PendingIntent completeTask = PendingIntent.getBroadcast(context, 2, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.complete, completeTask);


        // The widget ID extra travels to the factory that WidgetService builds from this intent.
        Intent adapter = new Intent(context, WidgetService.class);
        adapter.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                widgetId);

        // Unique data URI so each widget gets its own adapter
        adapter.setData(Uri.parse(adapter.toUri(Intent.URI_INTENT_SCHEME)));
        remoteViews.setRemoteAdapter(widgetId, R.id.listViewWidget,
                adapter);


        // Template for list-row clicks, with request code 1. Clicks arrive in onReceive, where the
        // ACTION, TaskID and WorkspaceID extras decide what happens.
        Intent templateIntent = new Intent(context, WidgetProvider.class);

        PendingIntent clickPI = PendingIntent.getBroadcast(context, 1, templateIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setPendingIntentTemplate(R.id.listViewWidget,
                clickPI);


        appWidgetManager.updateAppWidget(widgetId, remoteViews);
    }


    /**
     * Called with the project chosen for a widget; selectedProject must not be null because its
     * OnlineID is read.
     */
    public static void updateWidget(int widgetId, Project selectedProject) {
        ArrayList<Workspace> workspaces = new Workspace().Get(mContext);
        ArrayList<Project> projects = new ArrayList<>();
        if (workspaces.size() > 0)
            projects = new Project().Get(mContext, workspaces.get(0).ID);

        // Written before the redraw so that update reads the new project as this widget's
        // selection.
        Functions.setWidgetState(mContext, widgetId, selectedProject.OnlineID);


        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(mContext);
        appWidgetManager.notifyAppWidgetViewDataChanged(widgetId,
                R.id.listViewWidget);


        ComponentName thisWidget = new ComponentName(mContext,
                WidgetProvider.class);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);


        // Only the matching widget is redrawn; the others keep their layouts.
        for (int i = 0; i < appWidgetIds.length; i++) {
            if (appWidgetIds[i] == widgetId) {
                update(projects, appWidgetManager, mContext, appWidgetIds[i]);
            }
        }
    }
}
