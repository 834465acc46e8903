package com.dorlara.app.receiver;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.dorlara.app.MyApplication;
import com.dorlara.app.R;
import com.dorlara.app.activity.tournament.TournamentDetailsActivity;
import com.dorlara.app.engine.AlarmHelper;

import java.util.ArrayList;

/**
 * The broadcast AlarmHelper schedules. At a tournament's reminder time it posts the reminder,
 * unless the user turned "Tournament Reminders" off ("notifications_and_sounds:tournament_reminders"
 * in the "decoded_settings" preferences, on by default), and drops the fired alarm from
 * MyApplication's list. Tapping the reminder opens the tournament details, which load the
 * tournament and lead to its lobby.
 */
public class AlarmReceiver extends BroadcastReceiver {

    public static final String TYPE_TOURNAMENT_REMINDER = "tournament_reminder";
    /** How long before the user's level starts the reminder fires. */
    public static final long REMINDER_LEAD_MS = 5 * 60_000L;

    private static final String CHANNEL_ID = "tournament_reminders";

    @Override
    public void onReceive(Context context, Intent intent) {
        String uuid = intent.getStringExtra("TOURNAMENT_UUID");
        // A missing extra reads as 0.
        int requestCode = intent.getIntExtra("REQUEST_CODE", 0);
        ArrayList<AlarmHelper.AlarmInfo> alarms = MyApplication.getAlarms();
        // Going from the end keeps the unvisited indices valid if removeAlarm shrinks this list.
        // Every matching entry goes, duplicates included.
        for (int i = alarms.size() - 1; i >= 0; i--) {
            AlarmHelper.AlarmInfo alarm = alarms.get(i);
            // equals is called on the stored uuid, so a missing TOURNAMENT_UUID extra matches
            // nothing.
            if (alarm.getRequestCode() == requestCode && alarm.getTournamentUuid().equals(uuid)) {
                MyApplication.removeAlarm(alarm);
            }
        }

        // Stored as text. A missing value means on, and anything but "true" means off.
        String setting = context.getSharedPreferences("decoded_settings", Context.MODE_PRIVATE)
                .getString("notifications_and_sounds:tournament_reminders", "true");
        // The fired alarm was already removed above, so it leaves the list even when reminders are
        // off.
        if (!"true".equals(setting)) return;

        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Tournament Reminders",
                    NotificationManager.IMPORTANCE_HIGH));
        }
        Intent open = new Intent(context, TournamentDetailsActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The alarm's request code is both the PendingIntent code and the notification id.
        // Different alarms keep separate reminders, and a repeat of one code replaces its own.
        PendingIntent content = PendingIntent.getActivity(context, requestCode, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // 5 * 60_000 = 300000 ms, shown as 300000 / 60000 = 5 minutes.
        manager.notify(requestCode, new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.app_icon)
                .setContentTitle("Tournament starts soon")
                .setContentText("Your tournament level starts in " + REMINDER_LEAD_MS / 60_000L
                        + " minutes. Open the lobby to be ready for the start.")
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_REMINDER)
                .setContentIntent(content)
                .setAutoCancel(true)
                .build());
    }
}
