/*
 * Turns a game-request data push into a call-style notification. onMessageReceived filters the
 * push, wraps an intent for RingActivity in a PendingIntent, creates the channel where needed and
 * posts under a fixed id. Because that id never changes, a newer request replaces the notification
 * of an older one instead of adding a second.
 */
package com.dorlara.app.network;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.dorlara.app.MyApplication;
import com.dorlara.app.R;
import com.dorlara.app.activity.RingActivity;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * The app's push handler. A game-request push ({@code type=game_request}, the invite as JSON text
 * in {@code invite}) rings: notification 501 whose full-screen intent opens RingActivity with the
 * invite as INVITE_JSON. Nothing rings while the user has snoozed game requests.
 */
public class GameRequestMessagingService extends FirebaseMessagingService {

    /** RingActivity cancels this id once the request is answered. */
    public static final int INVITE_NOTIFICATION_ID = 501;
    /**
     * The channel is created under this id before each notify, so the builder always refers to an
     * existing channel.
     */
    private static final String CHANNEL_ID = "game_requests";

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        String invite = data.get("invite");
        // A push of another type, one without invite text, or any push while snoozed returns here,
        // before any intent or notification is built.
        if (!"game_request".equals(data.get("type")) || invite == null
                || MyApplication.getInstance().isNotificationSnoozed()) {
            return;
        }
        Intent ring = new Intent(this, RingActivity.class)
                .putExtra("INVITE_JSON", invite)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The request code equals the notification id and FLAG_UPDATE_CURRENT is set, so a later
        // invite overwrites the extras of the earlier pending intent rather than reopening the
        // first invite's JSON.
        PendingIntent open = PendingIntent.getActivity(this, INVITE_NOTIFICATION_ID, ring,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from API 26; creating one whose id already exists is allowed, so
        // this can run on every push.
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Game requests",
                    NotificationManager.IMPORTANCE_HIGH));
        }
        String title = data.get("title");
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.app_icon)
                .setContentTitle(title == null ? "Game request" : title)
                .setContentText(data.get("body"))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setAutoCancel(true)
                .setContentIntent(open)
                .setFullScreenIntent(open, true)
                .build();
        manager.notify(INVITE_NOTIFICATION_ID, notification);
    }
}
