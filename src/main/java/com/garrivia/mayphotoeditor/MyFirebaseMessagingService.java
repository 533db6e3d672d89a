/*
 * Receives Firebase Cloud Messaging messages, logs the sender, data payload and notification body,
 * and posts a notification that opens SplashScreen when tapped. Data payload values are only
 * logged. On a token refresh it fetches the current instance ID token, logs it and passes it to an
 * empty hook.
 */
package com.garrivia.mayphotoeditor;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.garrivia.mayphotoeditor.activity.SplashScreen;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        try {
            Log.d(TAG, "From: " + remoteMessage.getFrom());

            if (remoteMessage.getData().size() > 0) {
                Log.d(TAG, "Message data payload: " + remoteMessage.getData());

            }

            if (remoteMessage.getNotification() != null) {
                Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
            }


            showNotification(remoteMessage);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * If getNotification() returns null, as checked for above, building throws and nothing is shown.
     */
    private void showNotification(RemoteMessage remoteMessage) {
        try {

            // CLEAR_TOP brings an existing SplashScreen forward and closes the activities above it
            // instead of stacking another copy.
            Intent intent = new Intent(this, SplashScreen.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // FLAG_ONE_SHOT lets the tap intent be sent only once.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                   PendingIntent.FLAG_ONE_SHOT);

            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);



           // Channel id "Others": on Android 8.0 and later the notification only appears if a
           // channel with that id exists.
           NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "Others")
                    .setSmallIcon(R.drawable.ic_stat_ic_notification)
                    .setContentTitle(remoteMessage.getNotification().getTitle())
                    .setContentText(remoteMessage.getNotification().getBody())
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri)
                    .setContentIntent(pendingIntent);

            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // Fixed id 0 means each new message replaces the notification already shown instead of
            // adding another.
            notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called when the InstanceID token is refreshed.
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        try {
            // Get updated InstanceID token.
            String refreshedToken = FirebaseInstanceId.getInstance().getToken();
            Log.d(TAG, "Refreshed token: " + refreshedToken);

            sendRegistrationToServer(refreshedToken);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Hook for passing the refreshed token on; currently does nothing.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(String token) {
    }
}
