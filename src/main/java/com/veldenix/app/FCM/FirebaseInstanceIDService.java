/*
 * Reports the device's push-messaging token to the app's server through Ajax, and the subclass
 * that shows notifications inherits this behaviour. onNewToken posts each refreshed token, and the
 * static sendToServer posts a given token on request. Both add the auth code as a query parameter
 * and send the trimmed token together with a device-wide pseudo ID.
 */
package com.veldenix.app.FCM;

import android.content.Context;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.veldenix.app.util.Ajax;
import com.veldenix.app.util.Functions;

import java.util.HashMap;

public class FirebaseInstanceIDService extends FirebaseMessagingService
{
    @Override
    public void onNewToken(String token)
    {
        super.onNewToken(token);

        // the registration id has changed, send the new one to the server
        Ajax.with (getApplicationContext ())
                .Url (Functions.getAPIURL_SetGoogleCloudMessagingID () + "?token=" + Functions.getAuthCode (getApplicationContext ()))
                .Parameter (new HashMap<String, String> () {{
                    put ("DeviceID", token.trim ());
                    put ("UniqueDeviceID", Functions.getUniquePsuedoID ());
                }})
                .Call ();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        super.onMessageReceived(remoteMessage);
    }

    /**
     * Unlike onNewToken, this targets the FCM endpoint and also sends DeviceType "0". The token
     * must be non-null, since trim is called on it while the map is built.
     */
    public static void sendToServer (Context ctx, final String FCMToken)
    {
        // register FCM token to our server
        Ajax.with (ctx)
                .Url (Functions.getAPIURL_SetFCMMessagingID () + "?token=" + Functions.getAuthCode (ctx))
                .Parameter (new HashMap<String, String> () {{
                    put ("DeviceID", FCMToken.trim ());
                    put ("DeviceType", "0");
                    put ("UniqueDeviceID", Functions.getUniquePsuedoID ());
                }})
                .Call();
    }
}
