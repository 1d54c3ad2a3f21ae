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

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FirebaseIntentServiceTest extends Host {

    /** The host hands the declared service a data message from the messaging server. */
    void deliver(String... data) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("x@fcm.googleapis.com");
        for (int i = 0; i < data.length; i += 2) message.addData(data[i], data[i + 1]);
        Robolectric.buildService(FirebaseIntentService.class).create().get().onMessageReceived(message.build());
    }

    /** The one notification on the device. */
    Notification shown() {
        List<Notification> all = shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, all.size());
        return all.get(0);
    }

    /** Taps the notification and returns the screen the host opens. */
    Intent tap(Notification notification) throws Exception {
        notification.contentIntent.send();
        await(() -> true);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void assignAndCommentShowTheirTextsAndTheTapOpensTheTask() throws Exception {
        String token = logIn("ann@example.org");
        int home = server.store.AddWorkspace(token, "Home");
        int task = server.store.AddTask(token, server.store.AddProject(token, home, "Garden"), "Mow the lawn");
        launch();

        deliver("Type", "assign", "ID", "" + task, "WorkspaceID", "" + home, "Fullname", "Bob", "Headline", "Mow the lawn");
        Notification assign = shown();
        assertEquals("assign", assign.getChannelId());
        assertEquals("Bob assigned a task to you", shadowOf(assign).getContentTitle());
        assertEquals("Mow the lawn", shadowOf(assign).getContentText());
        assertEquals(R.drawable.ic_check_white_36dp, assign.getSmallIcon().getResId());

        deliver("Type", "comment", "ID", "" + task, "WorkspaceID", "" + home, "Fullname", "Bob", "Headline", "Mow the lawn", "Comment", "Done?");
        Notification comment = shown();
        assertEquals("comment", comment.getChannelId());
        assertEquals("New comment from Bob", shadowOf(comment).getContentTitle());
        assertEquals("Mow the lawn - Done?", shadowOf(comment).getContentText());

        ProjectsActivity projects = Robolectric.buildActivity(ProjectsActivity.class, tap(comment)).setup().get();
        Intent open = shadowOf(projects).getNextStartedActivityForResult().intent;
        TaskActivity opened = Robolectric.buildActivity(TaskActivity.class, open).setup().get();
        assertEquals("Mow the lawn", text(opened, R.id.headline));
    }

    @Test
    public void synchronizationBringsAChangedTaskToTheProjectsScreen() {
        String token = logIn("ann@example.org");
        int home = server.store.AddWorkspace(token, "Home");
        int garden = server.store.AddProject(token, home, "Garden");
        int task = server.store.AddTask(token, garden, "Mow the lawn");
        launch();
        ProjectsActivity projects = Robolectric.buildActivity(ProjectsActivity.class).setup().get();
        await(() -> !SynchronizedService.mutex.isLocked());

        server.store.Apply(token, Map.of("TypeID", "1", "Action", "Update", "OnlineID", "" + task,
                "ProjectID", "" + garden, "Headline", "Mow the lawn", "Priority", "2"));
        deliver("Type", "synchronization");
        RecyclerView list = projects.findViewById(R.id.listViewProjects);
        await(() -> list.findViewHolderForAdapterPosition(0) != null && text(list.findViewHolderForAdapterPosition(0)
                .itemView.findViewById(R.id.workspaceSubheadline)).equals("1 task, 1 Critical"));
    }

    @Test
    public void newTokenReachesTheServerForTheUser() {
        String token = logIn("ann@example.org");
        Robolectric.buildService(FirebaseIntentService.class).create().get().onNewToken("device-7 ");
        await(() -> "device-7".equals(server.store.User(token).GCM));
    }

    @Test
    public void unknownTypePostsAnEmptyNotificationThatOpensTheProjects() throws Exception {
        logIn("ann@example.org");
        deliver("Type", "reminder", "ID", "5", "Headline", "Mow the lawn");
        Notification notification = shown();
        assertEquals("reminder", notification.getChannelId());
        assertEquals("", shadowOf(notification).getContentTitle());
        assertEquals("", shadowOf(notification).getContentText());
        Intent intent = tap(notification);
        assertEquals(ProjectsActivity.class.getName(), intent.getComponent().getClassName());
        assertFalse(intent.getBooleanExtra("RedirectToTask", true));
    }
}
