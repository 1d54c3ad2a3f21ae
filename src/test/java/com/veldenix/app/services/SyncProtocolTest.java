/*
 * synced logs a user in, seeds a workspace and a project on the store, and runs
 * SynchronizedService on its own thread, waiting for its callback and the upload before reading
 * the local copy of the project. Tests then change local data and read the queued Protocol rows
 * through pending. They send those rows with push, which runs SynchronizedIncrementalServiceSet,
 * or fetch server changes with pull, which runs SynchronizedIncrementalServiceGet. Both run on
 * threads that flip an AtomicBoolean from their callbacks. online(false) keeps changes local, so
 * the queue can be inspected before any upload.
 */
package com.veldenix.app.services;


import com.veldenix.app.Host;
import com.veldenix.app.classes.Comment;
import com.veldenix.app.classes.Project;
import com.veldenix.app.classes.Protocol;
import com.veldenix.app.classes.Task;
import com.veldenix.app.classes.TaskAttachment;
import com.veldenix.app.classes.User;
import com.veldenix.app.classes.UserProfile;
import com.veldenix.app.util.Functions;
import com.veldenix.stub.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The sync rules under the screens: the local change log, its upload and the incremental download. */
@RunWith(RobolectricTestRunner.class)
public class SyncProtocolTest extends Host {

    String token;
    int garden;
    Project project;

    /** A user with a workspace and a project, after the launcher's first full sync and its upload. */
    void synced() {
        token = logIn("ann@example.org");
        garden = server.store.AddProject(token, server.store.AddWorkspace(token, "Home"), "Garden");
        AtomicBoolean ok = new AtomicBoolean();
        // The service hands its result flag to ok::set, and the wait ends once that flag is true.
        new Thread(new SynchronizedService(context, ok::set, "")).start();
        await(ok::get);
        awaitUploaded();
        project = new Project().GetProjectFromOnlineID(context, garden);
    }

    List<Protocol> pending() {
        return new Protocol().Get(context);
    }

    /**
     * Commit saves the task locally and, while a profile exists, also queues a Protocol row for
     * it.
     */
    Task task(String headline, Project in) {
        Task task = new Task();
        task.Headline = headline;
        task.ProjectID = in.ID;
        task.WorkspaceID = in.WorkspaceID;
        task.Commit(context);
        return task;
    }

    void push() {
        AtomicBoolean done = new AtomicBoolean();
        // The callback ignores its restart argument, so push returns after any finished pass.
        new Thread(new SynchronizedIncrementalServiceSet(context, restart -> done.set(true))).start();
        await(done::get);
    }

    void pull() {
        AtomicBoolean done = new AtomicBoolean();
        // The callback ignores its code and changed arguments, so pull also returns after a failed
        // pass.
        new Thread(new SynchronizedIncrementalServiceGet(context, 1050, (code, changed) -> done.set(true))).start();
        await(done::get);
    }

    @Test
    public void localOnlyDeleteDropsTheTasksEntriesAndNothingIsRecordedWithoutAProfile() {
        synced();
        online(false);
        Task task = task("Mow the lawn", project);
        task.Headline = "Mow the meadow";
        task.Commit(context);
        // An insert and an update of the same new task give two queued rows.
        assertEquals(2, pending().size());
        task.Delete(context);
        // Deleting a task the server never received removes its queued rows instead of adding a
        // delete.
        assertTrue(pending().isEmpty());

        // Without a profile, committing a task queues nothing, so the push that follows sends
        // nothing either.
        new UserProfile().DeleteAll(context);
        task("Water the roses", project);
        assertTrue(pending().isEmpty());
        online(true);
        push();
        assertTrue(server.store.Tasks(token).isEmpty());
    }

    @Test
    public void insertStoresTheAnsweredOnlineIDAndAFailedUploadStaysForTheNextPass() {
        synced();
        online(false);
        Task mow = task("Mow the lawn", project);
        mow.Headline = "Mow the meadow";
        mow.Commit(context);
        // a list the server doesn't know yet: its tasks can't be placed there
        Project shed = new Project();
        shed.Headline = "Shed";
        shed.WorkspaceID = project.WorkspaceID;
        // CommitNoProtocol saves the project locally without queuing it, so the store never hears
        // of it.
        shed.CommitNoProtocol(context);
        Task paint = task("Paint the shed", shed);

        online(true);
        push();
        // The mow task's insert and update arrive as one task with the later headline, and the
        // store's id is written back as the local OnlineID.
        List<Store.Task> tasks = server.store.Tasks(token);
        assertEquals(1, tasks.size());
        assertEquals("Mow the meadow", tasks.get(0).Headline);
        assertEquals(tasks.get(0).ID, new Task().GetTask(context, mow.ID).OnlineID);
        // The paint row stays queued with OnlineID 0, and the store logs an error for it.
        assertEquals(1, pending().size());
        assertEquals(paint.ID, pending().get(0).ReferenceID);
        assertEquals(0, new Task().GetTask(context, paint.ID).OnlineID);
        assertFalse(server.store.Errors().isEmpty());

        // Creating the project on the store and saving its id locally lets the next push place the
        // queued task.
        shed.OnlineID = server.store.AddProject(token, server.store.Projects(token).get(0).WorkspaceID, "Shed");
        shed.CommitNoProtocol(context);
        push();
        assertTrue(pending().isEmpty());
        assertEquals(server.store.Tasks(token).get(1).ID, new Task().GetTask(context, paint.ID).OnlineID);
    }

    @Test
    public void pullAppliesATasksInsertUpdateAndDeleteAndMovesTheCursorOnlyWhenItSucceeds() {
        synced();
        int mow = server.store.AddTask(token, garden, "Mow the lawn");
        pull();
        Task local = new Task().GetTaskFromOnlineID(context, mow);
        assertEquals("Mow the lawn", local.Headline);
        assertEquals(project.ID, local.ProjectID);
        // After each successful pass, the cursor equals the number of changes the store holds.
        assertEquals(server.store.Changes().size(), Functions.getLastSyncID(context));

        // a text that speaks of an error is data like any other
        server.store.UpdateTask(token, mow, "Mow the meadow, Error 404 fixed", 1);
        pull();
        local = new Task().GetTaskFromOnlineID(context, mow);
        assertEquals("Mow the meadow, Error 404 fixed", local.Headline);
        assertEquals(1, local.Status);
        assertEquals(server.store.Changes().size(), Functions.getLastSyncID(context));

        int cursor = Functions.getLastSyncID(context);
        long pulled = Functions.getLastSynchronized(context).getTime();
        server.store.Delete(token, 1, mow);
        String address = System.getProperty("veldenix.server");
        // The unreachable address makes this pass fail: the cursor, the last-synchronized time and
        // the local headline must stay as they were.
        System.setProperty("veldenix.server", "http://localhost:1");
        pull();
        System.setProperty("veldenix.server", address);
        assertEquals(cursor, Functions.getLastSyncID(context));
        assertEquals(pulled, Functions.getLastSynchronized(context).getTime());
        assertEquals("Mow the meadow, Error 404 fixed", new Task().GetTaskFromOnlineID(context, mow).Headline);

        // With the address restored, the next pass applies the pending delete and moves the
        // cursor.
        pull();
        assertNull(new Task().GetTaskFromOnlineID(context, mow));
        assertEquals(server.store.Changes().size(), Functions.getLastSyncID(context));
    }

    @Test
    public void aMemberWhoJoinedIsStoredOnceWhenTheChangeArrivesAgain() {
        synced();
        int cursor = Functions.getLastSyncID(context);
        server.store.AddMember(token, server.store.Workspaces(token).get(0).ID, server.store.CreateUser("bob@example.org", "secret", "Bob"));
        pull();
        // The workspace then has two users: the owner and the member who joined.
        assertEquals(2, new User().Get(context, project.WorkspaceID).size());
        // a run that ended in an error leaves the cursor behind: the same change comes again
        Functions.setLastSyncID(context, cursor);
        pull();
        // Applying the same change a second time must not add a duplicate member.
        assertEquals(2, new User().Get(context, project.WorkspaceID).size());
    }

    @Test
    public void tasksStoredInBulkWithAnAssigneeAndACommentQueueNothingToUpload() {
        synced();
        online(false);
        Task mow = new Task();
        mow.ID = 41;
        mow.Headline = "Mow the lawn";
        User bob = new User();
        bob.UserID = 3;
        mow.Users = List.of(bob);
        Comment comment = new Comment();
        comment.ID = 99;
        comment.commentsRaw = "Before Sunday";
        mow.comments = List.of(comment);
        TaskAttachment file = new TaskAttachment();
        file.ID = 7;
        file.File = "plan.pdf";
        mow.attachments = List.of(file);
        // The bulk Commit stores downloaded tasks with their assignee, comments and attachments,
        // and queues no Protocol rows.
        new Task().Commit(context, project.WorkspaceID, project.ID, List.of(mow));

        assertTrue(pending().isEmpty());
        // ID 41 serves as the online id, and the first user's UserID becomes AssignedUserID.
        assertEquals(3, new Task().GetTaskFromOnlineID(context, 41).AssignedUserID);
        assertEquals("Before Sunday", new Comment().GetFromOnline(context, 99).Comment);
    }
}
