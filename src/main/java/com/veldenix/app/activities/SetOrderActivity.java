/*
 * Lets the user choose how the tasks of one project are sorted, opened with WidgetID and ProjectID
 * extras. It needs a stored auth code and resolves the project from its online ID. If the project
 * can't be found, it shows a toast and sends an error report to the server before returning.
 * Tapping a row other than the current sort stores the old sort as the previous one, re-sorts the
 * tasks, saves the new index and refreshes the widget. Any tap closes the screen.
 */
package com.veldenix.app.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.veldenix.app.R;
import com.veldenix.app.adapters.SortListAdapter;
import com.veldenix.app.classes.Project;
import com.veldenix.app.classes.Sort;
import com.veldenix.app.classes.Task;
import com.veldenix.app.services.WidgetProvider;
import com.veldenix.app.util.Functions;
import com.veldenix.app.util.RequestTask;
import com.veldenix.app.util.TextView_Medium;

import java.util.HashMap;

public class SetOrderActivity extends AppCompatActivity {

    Context    context;
    ListView   listView;
    int        widgetID = 0;
    int        projectID = 0;
    Project project;
    TextView_Medium headline;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Locks portrait only where the resource flag asks for it; any exception from the request
        // is ignored.
        if (getResources().getBoolean(R.bool.portrait_only)) {
            try {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } catch (Exception ignored) {}
        }

        setContentView(R.layout.activity_set_order);

        this.listView = findViewById(R.id.listView);
        this.context = getApplicationContext();
        String authCode = Functions.getAuthCode(this.context);

        // Without an auth code the screen shows a toast and stays empty, with no adapter and no
        // click handling.
        if (authCode.equals("")) {
            Toast.makeText(this.context, "NOT_LOGGED_IN", Toast.LENGTH_SHORT).show();
            return;
        }

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            if (extras.containsKey("WidgetID"))
                this.widgetID = extras.getInt("WidgetID", 0);
            if (extras.containsKey("ProjectID"))
                this.projectID = extras.getInt("ProjectID", 0);
            // ProjectID is an online ID; the sort settings below are keyed by the local project.ID
            // of the resolved project.
            if (this.projectID > 0)
                this.project = new Project().GetProjectFromOnlineID(this.context, this.projectID);
        }

        if (this.project == null) {
            String err = "An Error occurred while progress. Please try it later or re-login in VELDENIX.";
            Toast.makeText(this.context, err, Toast.LENGTH_SHORT).show();
            StringBuilder errors = new StringBuilder();
            // The report joins the screen name, the requested online ID and the stored username
            // with "@". It is sent synchronously before the method returns.
            errors.append("Error-SetOrderActivity@" + this.projectID + "@" + Functions.getUsername(this.context) + "@\n\n");
            if (errors.length() > 0) {
                HashMap<String,String> data = new HashMap();
                data.put("Errors", errors.toString());
                RequestTask task = new RequestTask(this.context, Functions.getAPIUrl_SendError(), data, null);
                task.ExecuteSync();
            }
            return;
        }

        SortListAdapter adapter = new SortListAdapter(this.context, Sort.GetSorts(this.context), this, listView, Functions.getTasksSort(this.context, this.project.ID));
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // The list position doubles as the sort index, so the order of Sort.GetSorts must
                // match the stored index values.
                int selectedSort = Functions.getTasksSort(context, project.ID);
                if (position != selectedSort) {
                    // The previous sort is saved before the current one is overwritten; reversing
                    // these calls would store the new index as the previous one.
                    Functions.setTasksPrevSort(context, project.ID, Functions.getTasksSort(context, project.ID));
                    new Task().ResetSort(context, project.ID, position);
                    Functions.setTasksSort(context, project.ID, position);
                    WidgetProvider.updateWidget(widgetID, project);
                }
                finish();
            }
        });

        listView.setAdapter(adapter);

    }

}
