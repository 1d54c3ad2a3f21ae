/*
 * Supplies the rows of a collection app widget from locally stored tasks. The constructor resolves
 * the widget's project, which is saved per widget ID as an online ID. When none resolves, it falls
 * back to the first project of the first workspace and saves that one. The view type setting then
 * picks incomplete, own or completed tasks. onDataSetChanged reloads the list from the saved
 * project, and getViewAt builds one row per task, with click extras that fill in the widget's
 * template intent.
 */
package com.veldenix.app.services;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.veldenix.app.R;
import com.veldenix.app.classes.Project;
import com.veldenix.app.classes.Sort;
import com.veldenix.app.classes.Task;
import com.veldenix.app.classes.UserProfile;
import com.veldenix.app.classes.Workspace;
import com.veldenix.app.util.CircleTransform;
import com.veldenix.app.util.Functions;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class WidgetViewsFactory implements RemoteViewsService.RemoteViewsFactory {
    /**
     * Stays null when no project resolves or the view type is not 0, 1 or 2. getCount then reports
     * 0.
     */
    private ArrayList<Task> items = null;
    private Context ctxt=null;
    private int appWidgetId;
    /**
     * With no Locale given, this formats in the default locale. One instance is reused for every
     * row.
     */
    final SimpleDateFormat dateFormatView = new SimpleDateFormat("EE, dd. MMMM yyyy HH:mm");
    String oClock = "";

    public WidgetViewsFactory(Context ctxt, Intent intent) {
        this.ctxt=ctxt;
        appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        // The saved state is a project online ID; 0 or less means none is selected.
        int projectID = Functions.getWidgetState(ctxt,appWidgetId);
        int viewType = Functions.getWidgetViewType(ctxt,appWidgetId);
        oClock = ctxt.getString(R.string.oClock);
        UserProfile profile = new UserProfile().Get(ctxt);
        Project project = null;
        if(projectID>0)
            project = new Project().GetProjectFromOnlineID(ctxt, projectID);
        if(project!=null){
            if(viewType==0){
                items = new Task().GetIncomplete(ctxt,project.ID, Sort.GetSort(ctxt,Functions.getTasksSort(ctxt,project.ID)));
            }
            else if(viewType==1){
                items = new Task().GetMy(ctxt,project.ID,profile.UserID, Sort.GetSort(ctxt,Functions.getTasksSort(ctxt,project.ID)));
            }
            else if(viewType==2){
                items = new Task().GetComplete(ctxt,project.ID);
            }
        }
        else{
            // If no selected project is found, use the first project of the first workspace
            Workspace workspace = null;
            // Empty workspace or project lists leave items null.
            ArrayList<Workspace> workspaces  = new Workspace().Get(ctxt);
            if(workspaces.size()>0){
                workspace = workspaces.get(0);
                ArrayList<Project> projects = new Project().Get(ctxt,workspace.ID);
                if(projects.size()>0){
                    // Saving the fallback's OnlineID lets onDataSetChanged, which only reads the
                    // saved ID, find the same project later.
                    Functions.setWidgetState(ctxt,appWidgetId,projects.get(0).OnlineID);
                    project = new Project().GetProjectFromID(ctxt,projects.get(0).ID);
                    if(viewType==0){
                        items = new Task().GetIncomplete(ctxt,project.ID, Sort.GetSort(ctxt,Functions.getTasksSort(ctxt,project.ID)));
                    }
                    else if(viewType==1){
                        items = new Task().GetMy(ctxt,project.ID,profile.UserID, Sort.GetSort(ctxt,Functions.getTasksSort(ctxt,project.ID)));
                    }
                    else if(viewType==2){
                        items = new Task().GetComplete(ctxt,project.ID);
                    }
                }
            }
        }
        Task.update(ctxt,items);

    }

    @Override
    public void onCreate() {
        // no-op
    }

    @Override
    public void onDestroy() {
        // no-op
    }

    @Override
    public int getCount() {
        if(items==null)
            return 0;
        else
            return(items.size());
    }

    @Override
    public RemoteViews getViewAt(int position) {
        // Positions past the list return getLoadingView, which is null, so the host shows its
        // default loading view.
        if (position >= getCount()) {
            return(getLoadingView());
        }
        RemoteViews row= new RemoteViews(ctxt.getPackageName(), R.layout.widget_row);
        Task item = items.get(position);
        row.setTextViewText(R.id.taskName, item.Headline);
        // A task without a Date shows an empty, hidden date line.
        row.setTextViewText(R.id.startdate, item.Date!=null ? dateFormatView.format(item.Date) + " " + oClock : "");
        row.setViewVisibility(R.id.startdate,item.Date!=null ? View.VISIBLE : View.GONE);
        row.setTextColor(R.id.taskName,item.PriorityColor);
        // go to task
        Bundle extras = new Bundle();
        // Only extras are set here: setOnClickFillInIntent merges them into the collection's
        // pending intent template. ACTION tells the receiver whether the row or the check button
        // was tapped.
        extras.putString("ACTION", "REDIRECT_TO_TASK");
        extras.putInt("TaskID",item.ID);
        extras.putInt("ProjectID",item.ProjectID);
        extras.putInt("WorkspaceID",item.WorkspaceID);
        extras.putBoolean("RedirectToTask",true);
        Intent intent = new Intent();
        intent.putExtras(extras);
        row.setOnClickFillInIntent(R.id.linearLayoutTask, intent);

        // check task
        extras = new Bundle();
        extras.putString("ACTION", "CHECK_TASK");
        extras.putInt("TaskID",item.ID);
        extras.putInt("WorkspaceID",item.WorkspaceID);
        intent = new Intent();
        intent.putExtras(extras);
        row.setOnClickFillInIntent(R.id.checkButton, intent);


        // Picasso's get() loads synchronously, which getViewAt allows because it runs off the main
        // thread. A failed load is only logged, and the row keeps the layout's image.
        if(item.AssignedUserID>0){
            try {
                Bitmap bitmap = Picasso.with(ctxt).load(item.AssignedProfilePicture).transform(new CircleTransform()).get();
                row.setImageViewBitmap(R.id.userImage, bitmap);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        else {
            // Unassigned tasks show no user picture.
            row.setImageViewBitmap(R.id.userImage, null);
        }

        // Comment and attachment icons appear only for positive counts, so a count of 0 hides
        // them.
        if(item.CountComments>0){
            row.setViewVisibility(R.id.commentImage,View.VISIBLE);
        }
        else{
            row.setViewVisibility(R.id.commentImage,View.GONE);
        }
        if(item.CountAttachments>0){
            row.setViewVisibility(R.id.attachmentIcon,View.VISIBLE);
        }
        else {
            row.setViewVisibility(R.id.attachmentIcon,View.GONE);
        }

        return row;
    }


    @Override
    public RemoteViews getLoadingView() {
        return(null);
    }

    @Override
    public int getViewTypeCount() {
        return(1);
    }

    /**
     * Row IDs are task IDs. With hasStableIds true, the host can keep row identity across reloads.
     */
    @Override
    public long getItemId(int position) {
        return(items.get(position).ID);
    }

    @Override
    public boolean hasStableIds() {
        return(true);
    }

    @Override
    public void onDataSetChanged() {
        // Unlike the constructor, this tries no fallback. With no saved project, a project no
        // longer found, or a view type outside 0 to 2, items keeps its previous contents.
        int projectID = Functions.getWidgetState(ctxt,appWidgetId);
        if(projectID>0){
            Project project = new Project().GetProjectFromOnlineID(ctxt, projectID);
            if(project!=null){
                int viewType = Functions.getWidgetViewType(ctxt,appWidgetId);
                UserProfile profile = new UserProfile().Get(ctxt);
                if(viewType==0){
                    items = new Task().GetIncomplete(ctxt,project.ID, Sort.GetSort(ctxt,Functions.getTasksSort(ctxt,project.ID)));
                }
                else if(viewType==1){
                    items = new Task().GetMy(ctxt,project.ID,profile.UserID, Sort.GetSort(ctxt,Functions.getTasksSort(ctxt,project.ID)));
                }
                else if(viewType==2){
                    items = new Task().GetComplete(ctxt,project.ID);
                }
                // Task.update runs only after a successful reload here, unlike in the constructor,
                // where it always runs.
                Task.update(ctxt,items);
            }
        }
    }
}
