/*
 * Checks the screen that lists one workspace's projects. It covers the bar title and list size,
 * the task counts on grid cards as scrolling reuses them, adding projects with a blank name
 * refused, and opening a project's task list. Each test first seeds server.store with the token
 * from Host's logIn. openWorkspace then reaches the screen by way of the launcher's workspace
 * list, as a user would.
 */
package com.veldenix.app.activities;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.veldenix.app.Host;
import com.veldenix.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ProjectsActivityTest extends Host {

    /** Starts the launcher, waits for the first sync, and taps the first workspace card. */
    ProjectsActivity openWorkspace() {
        // Position 0 of listViewWorkspaces is the first workspace card. The intent its tap starts
        // is reused below to build ProjectsActivity with the same extras.
        Intent intent = tapFirst(launch(), R.id.listViewWorkspaces, 0);
        assertEquals(ProjectsActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ProjectsActivity.class, intent).setup().get();
    }

    static RecyclerView projects(ProjectsActivity activity) {
        return activity.findViewById(R.id.listViewProjects);
    }

    @Test
    public void openedWorkspaceShowsItsProjects() {
        String token = logIn("ann@example.org");
        int home = server.store.AddWorkspace(token, "Home");
        server.store.AddProject(token, home, "Garden");
        server.store.AddProject(token, home, "Kitchen");

        ProjectsActivity activity = openWorkspace();
        // The bar takes the workspace's name, and the adapter holds one item for each of the two
        // seeded projects.
        assertEquals("Home", activity.getSupportActionBar().getTitle());
        assertEquals(2, projects(activity).getAdapter().getItemCount());
    }

    @Test
    public void scrolledGridShowsNoCountForListsWithoutOpenTasks() {
        String token = logIn("ann@example.org");
        int home = server.store.AddWorkspace(token, "Home");
        // Only Garden gets a task, so its card is the only one that should read "1 task". The
        // twenty extra lists have none.
        server.store.AddTask(token, server.store.AddProject(token, home, "Garden"), "Mow the lawn");
        for (int i = 0; i < 20; i++) server.store.AddProject(token, home, "List " + i);

        RecyclerView list = projects(openWorkspace());
        await(() -> list.getChildCount() > 0);
        assertEquals("1 " + context.getString(R.string.task), text(list.getChildAt(0).findViewById(R.id.workspaceSubheadline)));
        // Twenty scrolls of 100 pixels make the RecyclerView reuse card views. Every visible card
        // past adapter position 0 must show an empty subheadline, which catches a count carried
        // over from Garden's card.
        for (int step = 0; step < 20; step++) {
            list.scrollBy(0, 100);
            await(() -> true);
            for (int i = 0; i < list.getChildCount(); i++)
                if (list.getChildAdapterPosition(list.getChildAt(i)) > 0) assertEquals("", text(list.getChildAt(i).findViewById(R.id.workspaceSubheadline)));
        }
    }

    @Test
    public void addedProjectsReachTheServerButABlankNameIsRefused() {
        String token = logIn("ann@example.org");
        server.store.AddWorkspace(token, "Home");
        ProjectsActivity activity = openWorkspace();

        // The blank name comes first. Three saves that leave two projects show that it was refused
        // and the other two were added.
        for (String name : new String[] {" ", "Garden", "Kitchen"}) {
            activity.findViewById(R.id.fab).performClick();
            Dialog dialog = ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.projectName)).setText(name);
            dialog.findViewById(R.id.saveProject).performClick();
            // Each pass closes its dialog, so the next fab tap's dialog is the one getLatestDialog
            // returns.
            dialog.dismiss();
        }
        assertEquals(2, projects(activity).getAdapter().getItemCount());
        await(() -> server.store.Projects(token).size() == 2);
        // get(1) depends on the store listing projects in the order they were created, so Kitchen
        // comes after Garden.
        assertEquals("Kitchen", server.store.Projects(token).get(1).Headline);
    }

    @Test
    public void tappedProjectOpensItsTaskList() {
        String token = logIn("ann@example.org");
        int home = server.store.AddWorkspace(token, "Home");
        server.store.AddTask(token, server.store.AddProject(token, home, "Garden"), "Mow the lawn");

        ProjectsActivity activity = openWorkspace();
        Intent intent = tapFirst(activity, R.id.listViewProjects, 0);
        // The tap records the chosen project on the activity before its intent opens
        // TasksActivity.
        assertEquals("Garden", activity.selectedProject.Headline);

        TasksActivity tasks = Robolectric.buildActivity(TasksActivity.class, intent).setup().get();
        RecyclerView list = tasks.findViewById(R.id.listviewTasks);
        // The task list fills after a load, so the test waits until the adapter exists and holds
        // Garden's single task.
        await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
    }
}
