/*
 * Robolectric tests that feed data messages and a new device token straight into
 * FirebaseIntentService, then check the device and the test server. They check which notifications
 * appear, with which channel, title, text and icon, which screen a tap opens, that a
 * synchronization message refreshes the projects list, and that the token reaches the user's
 * record. Each test logs in and seeds data through the Host base class, which also provides await,
 * launch and text.
 */
package com.veldenix.app.FCM;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;
import com.veldenix.app.Host;
import com.veldenix.app.R;
import com.veldenix.app.activities.ProjectsActivity;
import com.veldenix.app.activities.TaskActivity;
import com.veldenix.app.services.SynchronizedService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FirebaseIntentServiceTest extends Host {

    /** The host hands the declared service a data message from the messaging server. */
    void deliver(String... data) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("x@fcm.googleapis.com");
        // Data comes as alternating key and value strings, so ("Type", "assign") adds Type=assign.
        // An odd count throws on the missing value.
        for (int i = 0; i < data.length; i += 2) message.addData(data[i], data[i + 1]);
        // A fresh service is built for each message, and onMessageReceived runs on the test
        // thread.
        Robolectric.buildService(FirebaseIntentService.class).create().get().onMessageReceived(message.build());
    }

    /** The notifications on the device, each group's summary left out (it must be there). */
    List<Notification> shown() {
        List<Notification> all = shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications();
        List<Notification> messages = new ArrayList<>();
        for (Notification n : all)
            if ((n.flags & Notification.FLAG_GROUP_SUMMARY) == 0) messages.add(n);
        for (Notification n : messages)
            assertTrue(all.stream().anyMatch(m -> m != n && n.getGroup().equals(m.getGroup())));
        return messages;
    }

    /** Taps the notification and returns the screen the host opens. */
    Intent tap(Notification notification) throws Exception {
        notification.contentIntent.send();
        // A condition that is already true still idles the main looper once, so the activity start
        // from the PendingIntent gets recorded.
        await(() -> true);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void assignAndCommentShowTheirTextsAndTheTapOpensTheTask() throws Exception {
        String token = logIn("ann@example.org");
        int home = server.store.AddWorkspace(token, "Home");
        int garden = server.store.AddProject(token, home, "Garden");
        int task = server.store.AddTask(token, garden, "Mow the lawn");
        int hedge = server.store.AddTask(token, garden, "Cut the hedge");
        // launch waits for the first sync, so both tasks are on the device before any message
        // arrives.
        launch();

        deliver("Type", "assign", "ID", "" + hedge, "WorkspaceID", "" + home, "Fullname", "Bob", "Headline", "Cut the hedge");
        assertEquals(1, shown().size());
        Notification assign = shown().get(0);
        assertEquals("assign", assign.getChannelId());
        assertEquals("Bob assigned a task to you", shadowOf(assign).getContentTitle());
        assertEquals("Cut the hedge", shadowOf(assign).getContentText());
        assertEquals(R.drawable.ic_check_white_36dp, assign.getSmallIcon().getResId());

        deliver("Type", "comment", "ID", "" + task, "WorkspaceID", "" + home, "Fullname", "Bob", "Headline", "Mow the lawn", "Comment", "Done?");
        // the earlier message stays, and each opens its own task
        assertEquals(2, shown().size());
        // The comment message is looked up by channel, because the order in the list is not fixed.
        Notification comment = shown().stream().filter(n -> "comment".equals(n.getChannelId())).findFirst().get();
        assertEquals("comment", comment.getChannelId());
        assertEquals("New comment from Bob", shadowOf(comment).getContentTitle());
        // The headline and the comment text are joined with " - ".
        assertEquals("Mow the lawn - Done?", shadowOf(comment).getContentText());

        for (Notification n : shown()) {
            // The tap opens ProjectsActivity, which then starts TaskActivity for result with the
            // task named in the message.
            ProjectsActivity projects = Robolectric.buildActivity(ProjectsActivity.class, tap(n)).setup().get();
            Intent open = shadowOf(projects).getNextStartedActivityForResult().intent;
            TaskActivity opened = Robolectric.buildActivity(TaskActivity.class, open).setup().get();
            assertEquals(n == comment ? "Mow the lawn" : "Cut the hedge", text(opened, R.id.headline));
        }
    }

    @Test
    public void synchronizationBringsAChangedTaskToTheProjectsScreen() {
        String token = logIn("ann@example.org");
        int home = server.store.AddWorkspace(token, "Home");
        int garden = server.store.AddProject(token, home, "Garden");
        int task = server.store.AddTask(token, garden, "Mow the lawn");
        launch();
        ProjectsActivity projects = Robolectric.buildActivity(ProjectsActivity.class).setup().get();
        // Waits for the launch sync to finish, so that only the sync started by the message can
        // bring the server-side change.
        await(() -> !SynchronizedService.mutex.isLocked());

        server.store.Apply(token, Map.of("TypeID", "1", "Action", "Update", "OnlineID", "" + task,
                "ProjectID", "" + garden, "Headline", "Mow the lawn", "Priority", "2"));
        deliver("Type", "synchronization");
        RecyclerView list = projects.findViewById(R.id.listViewProjects);
        // Polls until the first row exists and its subheadline shows the changed priority.
        await(() -> list.findViewHolderForAdapterPosition(0) != null && text(list.findViewHolderForAdapterPosition(0)
                .itemView.findViewById(R.id.workspaceSubheadline)).equals("1 task, 1 Critical"));
    }

    @Test
    public void newTokenReachesTheServerForTheUser() {
        String token = logIn("ann@example.org");
        // The stored value has no trailing space, so the token is trimmed on its way to the user's
        // record.
        Robolectric.buildService(FirebaseIntentService.class).create().get().onNewToken("device-7 ");
        await(() -> "device-7".equals(server.store.User(token).GCM));
    }

    @Test
    public void unknownTypePostsAnEmptyNotificationThatOpensTheProjects() throws Exception {
        logIn("ann@example.org");
        // The message has no WorkspaceID and a type without its own texts.
        deliver("Type", "reminder", "ID", "5", "Headline", "Mow the lawn");
        assertEquals(1, shown().size());
        Notification notification = shown().get(0);
        assertEquals("reminder", notification.getChannelId());
        assertEquals("", shadowOf(notification).getContentTitle());
        assertEquals("", shadowOf(notification).getContentText());
        Intent intent = tap(notification);
        assertEquals(ProjectsActivity.class.getName(), intent.getComponent().getClassName());
        // The default here is true, so false proves the intent carries RedirectToTask set to
        // false.
        assertFalse(intent.getBooleanExtra("RedirectToTask", true));
    }
}
