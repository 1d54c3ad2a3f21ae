/*
 * Lets the user pick a workspace and then one of its lists for a home-screen widget whose ID
 * arrives in the "WidgetID" extra. A single ListView first shows workspaces; clicking one swaps in
 * that workspace's lists through chooseProject, and clicking a list passes it with the widget ID
 * to WidgetProvider.updateWidget and closes. Long-pressing a workspace closes without choosing. A
 * missing auth code only shows a toast and leaves an empty list, while having no workspaces or no
 * lists shows a toast and finishes.
 */
package com.veldenix.app.activities;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.veldenix.app.R;
import com.veldenix.app.adapters.ProjectListAdapter;
import com.veldenix.app.adapters.WorkspaceListAdapter;
import com.veldenix.app.classes.Project;
import com.veldenix.app.classes.Workspace;
import com.veldenix.app.services.WidgetProvider;
import com.veldenix.app.util.Functions;
import com.veldenix.app.util.TextView_Medium;

import java.util.ArrayList;

public class ChooseWorkspaceActivity extends AppCompatActivity {

    Context context;

    ListView listViewWorkspaces;
    /**
     * Stays 0 when the intent has no "WidgetID" extra.
     */
    int widgetID = 0;

    TextView_Medium headline;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Any exception from locking the orientation is ignored and the screen keeps its default
        // orientation.
        if (getResources().getBoolean(R.bool.portrait_only)) {
            try {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } catch (Exception e) {
            }
        }

        setContentView(R.layout.activity_choose_workspace);

        listViewWorkspaces = findViewById(R.id.listViewWorkspaces);

        context = this.getApplicationContext();

        // An empty auth code means not logged in; only a toast appears and the activity stays open
        // with no adapter.
        String authCode = Functions.getAuthCode(context);
        if (authCode.equals("")) {

            Toast.makeText(context, "NOT_LOGGED_IN", Toast.LENGTH_SHORT).show();

        } else {

            Bundle extras = getIntent().getExtras();

            if (extras != null) {

                if (extras.containsKey("WidgetID")) {
                    widgetID = extras.getInt("WidgetID", 0);
                }

            }

            // With no workspaces the activity finishes and returns early, so no adapter is ever
            // set.
            ArrayList<Workspace> workspaces = new Workspace().Get(context);

            if(workspaces.size() == 0){
                Toast.makeText(context, "PLEASE ADD A WORKSPACE FIRST", Toast.LENGTH_SHORT).show();
                finish();
                return;
            }

            headline = findViewById(R.id.headline);

            // headline is looked up only on this path, and chooseProject uses it, which holds
            // because chooseProject is reached only from a workspace click.
            WorkspaceListAdapter adapter = new WorkspaceListAdapter(context, workspaces, ChooseWorkspaceActivity.this, new WorkspaceListAdapter.WorkspaceListCallback() {
                @Override
                public void onWorkspaceClick(Workspace workspace, int position) {

                    chooseProject(workspace.ID);

                }

                @Override
                public void onWorkspaceLongClick(Workspace workspace, int position) {

                    // Long-press closes the picker without updating the widget.
                    finish();

                }
            }, R.layout.workspace_item_choose);
            listViewWorkspaces.setAdapter(adapter);
        }

    }

    /**
     * Replaces the workspace adapter on the same ListView, so the back key then closes the
     * activity instead of returning to the workspaces.
     */
    public void chooseProject(int WorkspaceID) {

        ArrayList<Project> lists = new Project().Get(context, WorkspaceID);
        if (lists.size() == 0) {

            Toast.makeText(context, "PLEASE ADD A LIST FIRST", Toast.LENGTH_SHORT).show();
            finish();
            return;

        }

        headline.setText(context.getString(R.string.todo_list));

        ProjectListAdapter adapter = new ProjectListAdapter(context, lists, ChooseWorkspaceActivity.this, new ProjectListAdapter.ProjectListCallback() {
            @Override
            public void onProjectClick(Project list, int position) {

                // The widget is updated with the chosen list before the picker closes.
                WidgetProvider.updateWidget(widgetID, list);
                finish();
            }
        }, R.layout.project_item_choose);
        listViewWorkspaces.setAdapter(adapter);
    }

}
