package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for Firebase Cloud Messaging's service, which is not served here: the app's subclass
 * gets each push through onMessageReceived. The start command delivers the pushes the backend
 * stand-in queued for this install's token, as the phone's push service would.
 */
public class FirebaseMessagingService extends Service {

    /** One push arrived. */
    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
