// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: a plain Service with no
// connection to Firebase; a run delivers a push or a new token by calling onMessageReceived /
// onNewToken on the app's service.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }
}
