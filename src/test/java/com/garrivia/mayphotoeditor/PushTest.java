/*
 * Checks the push path of the messaging service on one service instance: a message carrying only
 * data posts no notification. A message with a notification part posts one on the "Others"
 * channel, with its title and body, whose tap opens SplashScreen. A new token is reported in the
 * log under the service's tag.
 */
package com.garrivia.mayphotoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.garrivia.mayphotoeditor.activity.SplashScreen;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Test
    public void messagePostsNotificationOpeningSplashScreenAndTokenIsRead() {
        // setupService builds the service and runs its onCreate, so it has the context that
        // getSystemService below needs.
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);

        // Only a data map and a null notification part: the expected count of zero shows that data
        // alone never reaches the notification manager.
        service.onMessageReceived(new RemoteMessage("sender", Collections.singletonMap("k", "v"), null));
        assertEquals(0, shadowOf(manager).size());

        service.onMessageReceived(new RemoteMessage("sender", null, new RemoteMessage.Notification("New effects", "Five new May looks")));
        // Index 0 is the first notification posted, which here can only come from the second
        // message.
        Notification notification = shadowOf(manager).getNotification(0);
        assertEquals("Others", notification.getChannelId());
        assertEquals("New effects", shadowOf(notification).getContentTitle().toString());
        assertEquals("Five new May looks", shadowOf(notification).getContentText().toString());
        // The content intent is a PendingIntent; its saved intent names the activity that a tap on
        // the notification starts.
        assertEquals(SplashScreen.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        FirebaseInstanceId.setToken("token-42");
        service.onNewToken("token-42");
        // ShadowLog keeps every Log call grouped by tag, so the check passes if any entry under
        // that tag has exactly this text.
        assertTrue(ShadowLog.getLogsForTag("MyFirebaseMsgService").stream().anyMatch(l -> l.msg.equals("Refreshed token: token-42")));
    }
}
