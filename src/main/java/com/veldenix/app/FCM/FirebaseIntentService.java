/*
 * Turns incoming push messages into grouped notifications that open the projects screen.
 * onMessageReceived copies the data payload into a Bundle and hands it to sendNotification, which
 * branches on the Type key. A synchronization message only asks a live ProjectsActivity to fetch
 * updates. Any other type builds a title and text, an Intent carrying task and workspace IDs, a
 * channel named after the type, a group summary and one individual notification. A static counter
 * shared by all instances supplies the IDs that keep those notifications and their pending intents
 * apart.
 */
package com.veldenix.app.FCM;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.RemoteMessage;
import com.veldenix.app.R;
import com.veldenix.app.activities.ProjectsActivity;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class FirebaseIntentService extends FirebaseInstanceIDService
{
    /**
     * Fetched anew for each non-synchronization message and used here only to create the channel
     * on Android O and later.
     */
    private NotificationManager mNotificationManager;
    // we need multiple notifications: each message gets its own number
    private static final AtomicInteger NotificationID = new AtomicInteger (0);

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        // copy the data payload into a bundle
        Map<String, String> data = remoteMessage.getData ();
        Bundle extras = new Bundle();

        // Every payload value is a string, so numeric fields such as ID and WorkspaceID are parsed
        // later in sendNotification.
        for (Map.Entry<String, String> entry : data.entrySet ())
            extras.putString (entry.getKey (), entry.getValue());

        sendNotification (extras);
    }

    private void sendNotification (Bundle extras)
    {
        // A missing Type falls back to the default, so equals never sees null, and such a message
        // takes the else branch.
        String Type = extras.getString ("Type", "");
        if (Type.equals ("synchronization"))
        {
            // check if current activity exists
            ProjectsActivity projectsActivity = ProjectsActivity.getInstance ();
            // When no instance is returned, the synchronization message is dropped and no
            // notification is shown.
            if (projectsActivity != null)
                projectsActivity.initBackgroundServiceIncrementGet ();
        }
        else
        {
            String Fullname = "";
            String Message = "";
            // Integer.parseInt throws NumberFormatException on a non-numeric value, while a
            // missing key parses the default "0".
            int ID = Integer.parseInt (extras.getString ("ID", "0"));
            String Icon = extras.getString ("Icon", "");
            int WorkspaceID = Integer.parseInt (extras.getString ("WorkspaceID", "0"));

            // TODO: pridat popisek k batchi, kdyz prijdou casem dalsi notifikace
            boolean RedirectToTask = false;
            int TaskID = 0;

            // For a type that matches none of the four branches, the title and text stay empty,
            // RedirectToTask stays false and TaskID stays 0, yet a notification is still posted.
            if (Type.equals ("assign"))
            {
                Fullname = extras.getString ("Fullname", "");
                Message = extras.getString ("Headline");
                // The assign_to_you format takes the sender's name, and the other three branches
                // wrap Fullname with their own string in the same way.
                Fullname = getString (R.string.assign_to_you, Fullname);
                RedirectToTask = true;
                TaskID = Integer.parseInt (extras.getString ("ID", "0"));
            }
            else if (Type.equals ("complete"))
            {
                Fullname = extras.getString ("Fullname", "");
                Message = extras.getString ("Headline");
                Fullname = getString (R.string.completed_from, Fullname);
                RedirectToTask = true;
                TaskID = Integer.parseInt (extras.getString ("ID", "0"));
            }
            else if (Type.equals ("attachment"))
            {
                Fullname = extras.getString ("Fullname", "");
                Fullname = getString (R.string.new_attachment_from, Fullname);
                Message = extras.getString ("Headline");
                RedirectToTask = true;
                TaskID = Integer.parseInt (extras.getString ("ID", "0"));
            }
            else if (Type.equals ("comment"))
            {
                Fullname = extras.getString ("Fullname", "");
                Fullname = getString (R.string.new_comment_from, Fullname);
                // Headline and Comment have no defaults here, so a missing one appears as the text
                // null in the joined message, e.g. "Bug fix - null".
                Message = extras.getString ("Headline") + " - " + extras.getString ("Comment");;
                RedirectToTask = true;
                TaskID = Integer.parseInt (extras.getString ("ID", "0"));
            }

            Intent intent = new Intent (getApplicationContext (), ProjectsActivity.class);
            // With both flags, an existing ProjectsActivity in the task is brought to the front,
            // the activities above it are cleared, and it receives this intent instead of a new
            // copy being started.
            intent.setFlags (Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra ("Update", true);
            intent.putExtra ("RedirectToTask", RedirectToTask);
            intent.putExtra ("TaskID", TaskID);
            intent.putExtra ("WorkspaceID", WorkspaceID);

            mNotificationManager = (NotificationManager) getSystemService (Context.NOTIFICATION_SERVICE);

            // The channel ID equals the message type, so each type gets its own channel that the
            // user can configure separately. Creating a channel again with an existing ID does not
            // make a duplicate.
            String NOTIFICATION_CHANNEL_ID = Type;

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                // one channel per notification type
                NotificationChannel notificationChannel = new NotificationChannel (Type, Type, NotificationManager.IMPORTANCE_DEFAULT);
                mNotificationManager.createNotificationChannel (notificationChannel);
            }

            // group them by task - the same name = the same group
            int ActiveUniqueNotificationID = NotificationID.incrementAndGet ();

            // Each message's own request code keeps its extras apart from those of earlier ones.
            PendingIntent resultIntent = PendingIntent.getActivity (getApplicationContext (), ActiveUniqueNotificationID, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            // -------------------------------------------------------------------------------------------------

            NotificationCompat.Builder mBuilderGroup = new NotificationCompat.Builder (this, NOTIFICATION_CHANNEL_ID)
                    .setSmallIcon (getNotificationIcon ()) // notification icon
                    .setContentTitle (Fullname) // title for notification
                    .setStyle (new NotificationCompat.InboxStyle().addLine (Message).setBigContentTitle(Fullname))
                    .setColor (ContextCompat.getColor (getApplicationContext (), R.color.blue))
                    .setGroup ("bundle_" + ID)
                    .setGroupSummary (true)
                    .setContentText (Message)// message for notification
                    .setContentIntent (resultIntent);

            // The summary built above and this child share the group key "bundle_" + ID, so the
            // system shows them together; e.g. ID 42 gives "bundle_42". Only the child gets the
            // custom sound below.
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder (this, NOTIFICATION_CHANNEL_ID)
                    .setSmallIcon (getNotificationIcon ()) // notification icon
                    .setContentTitle (Fullname) // title for notification
                    .setStyle (new NotificationCompat.BigTextStyle().bigText (Message))
                    .setColor (ContextCompat.getColor (getApplicationContext (), R.color.blue))
                    .setGroup ("bundle_" + ID)
                    .setContentText (Message)// message for notification
                    .setContentIntent (resultIntent);

            AudioManager audio = (AudioManager) getSystemService (Context.AUDIO_SERVICE);
            // Only normal ringer mode attaches the bundled notification sound to the child, while
            // silent and vibrate leave it without one.
            switch (audio.getRingerMode ())
            {
                case AudioManager.RINGER_MODE_NORMAL:
                    mBuilder.setSound (Uri.parse ("android.resource://" + getApplicationContext ().getPackageName () + "/" + R.raw.notification));
                    break;
                case AudioManager.RINGER_MODE_SILENT:
                    break;
                case AudioManager.RINGER_MODE_VIBRATE:
                    break;
            }

            mBuilder.setContentIntent (resultIntent);
            Notification note = mBuilder.getNotification ();
            note.flags |= Notification.FLAG_AUTO_CANCEL;
            // Makes a tap on the child notification dismiss it as well as fire resultIntent.
            mBuilder.setAutoCancel (true);
            NotificationID.incrementAndGet ();
            // -------------------------------------------------------------------------------------------------

            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
            // one summary a group, under the group's name
            int summaryId = 0;
            // The tag plus ID 0 identify the summary, so a later message with the same ID replaces
            // this summary instead of adding a second one. Messages with different IDs get
            // separate summaries.
            notificationManager.notify("bundle_" + ID, summaryId, mBuilderGroup.build());

            // The child uses the counter value taken earlier, e.g. 1 for the first message after
            // the counter is created, so successive children do not replace each other.
            notificationManager.notify(ActiveUniqueNotificationID, mBuilder.build());
        }
    }

    /**
     * Supplies the small icon used by both the summary and the child.
     */
    private int getNotificationIcon() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
        }

        return R.drawable.ic_check_white_36dp;
    }

    public Bitmap getBitmapFromURL (String strURL)
    {
        try {
            URL url = new URL (strURL);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            Bitmap myBitmap = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();
            return myBitmap;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
