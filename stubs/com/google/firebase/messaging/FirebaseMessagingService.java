// Stand-in for FirebaseMessagingService (com.google.firebase.messaging), the service that gets
// push messages. No push arrives here by itself: whatever plays the push side calls
// onMessageReceived(message) or onNewToken(token) on the service. Both do nothing unless
// overridden.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public FirebaseMessagingService() {
    }

    /**
     * Called with a received message.
     */
    public void onMessageReceived(RemoteMessage message) {
    }

    /**
     * Called with a new token.
     */
    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
