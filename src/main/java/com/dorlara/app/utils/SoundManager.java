/*
 * Reads sound and vibration preferences, stored as strings in one private SharedPreferences file,
 * and uses them to play game sounds, a looping incoming-request ringtone and a repeating
 * vibration. Boolean settings are kept as "true"/"false" strings and count as on when missing.
 * startGameRequestRingtone and startGameRequestVibration return the player or vibrator they
 * started, or null, and the caller passes that object to the matching stop overload to end the
 * loop. One-shot sounds from play release themselves when they finish.
 */
package com.dorlara.app.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

import com.dorlara.app.R;

public class SoundManager {

    /**
     * Name of the preferences file that every getter and setter here opens.
     */
    private static final String DECODED_SETTINGS = "decoded_settings";

    private SoundManager() {
    }

    public static boolean gameSoundsEnabled(Context context) {
        SharedPreferences settings = context.getSharedPreferences(DECODED_SETTINGS, Context.MODE_PRIVATE);
        // Only the exact string "true" counts as on; a missing key counts as on, and any other
        // stored text counts as off.
        return "true".equals(settings.getString("notifications_and_sounds:game_play_sounds", "true"));
    }

    public static boolean invitePendingMusicEnabled(Context context) {
        return "true".equals(settings(context).getString("notifications_and_sounds:invite_pending_music", "true"));
    }

    public static float invitePendingMusicVolume(Context context) {
        String value = settings(context).getString("notifications_and_sounds:invite_pending_music_volume", "40");
        try {
            // The value is clamped to 0..100, then scaled: "40" gives 0.4, "150" gives 1.0 and
            // "-5" gives 0.0. Text that is not a number lands in the catch and yields 0.4, the
            // same as the default.
            return Math.max(0, Math.min(100, Integer.parseInt(value))) / 100f;
        } catch (Exception ignored) {
            return 0.4f;
        }
    }

    public static String ringtoneSetting(Context context) {
        return settings(context).getString("notifications_and_sounds:ringtone", "Default");
    }

    public static String vibrateSetting(Context context) {
        return settings(context).getString("notifications_and_sounds:vibrate", "Default");
    }

    /**
     * Returns a looping, already started player, or null when the ringtone setting is "Silent" or
     * nothing could be played; the caller owns the player and ends it with stop(MediaPlayer).
     */
    public static MediaPlayer startGameRequestRingtone(Context context) {
        String ringtone = ringtoneSetting(context);
        if ("Silent".equalsIgnoreCase(ringtone)) {
            return null;
        }

        try {
            MediaPlayer player;
            // "Phone Ringtone" plays the device default ringtone; every other value, "Default"
            // included, plays the bundled loop.
            if ("Phone Ringtone".equalsIgnoreCase(ringtone)) {
                Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                player = MediaPlayer.create(context, ringtoneUri);
            } else {
                player = MediaPlayer.create(context, R.raw.points_counter_loop);
            }

            // MediaPlayer.create returns null when the source cannot be prepared, for example when
            // no default ringtone is set, so the bundled loop is tried once more before giving up.
            if (player == null) {
                player = MediaPlayer.create(context, R.raw.points_counter_loop);
            }
            if (player == null) {
                return null;
            }
            player.setLooping(true);
            player.start();
            return player;
        } catch (Exception ignored) {
            return null;
        }
    }

    public static Vibrator startGameRequestVibration(Context context) {
        String vibrateSetting = vibrateSetting(context);
        String ringtone = ringtoneSetting(context);
        if ("Disabled".equalsIgnoreCase(vibrateSetting)) {
            return null;
        }
        // "Only if silent" vibrates only when the ringtone setting is "Silent"; "Disabled" never
        // vibrates; other values always vibrate.
        if ("Only if silent".equalsIgnoreCase(vibrateSetting)
                && !"Silent".equalsIgnoreCase(ringtone)) {
            return null;
        }

        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator == null || !vibrator.hasVibrator()) {
            return null;
        }

        long[] pattern;
        // Each pattern is wait, buzz, pause in milliseconds, looped from index 0 until cancel;
        // "Short" buzzes 250 ms every 1150 ms. Any other value, "Default" included, uses 500 ms on
        // and 700 ms off.
        if ("Short".equalsIgnoreCase(vibrateSetting)) {
            pattern = new long[]{0, 250, 900};
        } else if ("Long".equalsIgnoreCase(vibrateSetting)) {
            pattern = new long[]{0, 900, 600};
        } else {
            pattern = new long[]{0, 500, 700};
        }

        try {
            // VibrationEffect exists from API 26; older devices use the array overload with the
            // same repeat index.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createWaveform(pattern, 0));
            } else {
                vibrator.vibrate(pattern, 0);
            }
            return vibrator;
        } catch (Exception ignored) {
            return null;
        }
    }

    public static void stop(MediaPlayer player) {
        if (player == null) {
            return;
        }
        // Stop and release sit in separate try blocks, so a player whose stop throws is still
        // released; the player must not be used after this call.
        try {
            if (player.isPlaying()) {
                player.stop();
            }
        } catch (Exception ignored) {
        }
        try {
            player.release();
        } catch (Exception ignored) {
        }
    }

    public static void stop(Vibrator vibrator) {
        if (vibrator == null) {
            return;
        }
        try {
            vibrator.cancel();
        } catch (Exception ignored) {
        }
    }

    public static void playChingChing(Context context) {
        play(context, R.raw.chingching);
    }

    public static void play(Context context, int soundRes) {
        if (!gameSoundsEnabled(context)) {
            return;
        }
        try {
            // Nothing is played when game sounds are switched off.
            MediaPlayer mediaPlayer = MediaPlayer.create(context, soundRes);
            if (mediaPlayer != null) {
                // Each player releases itself when playback ends, so the caller keeps no reference
                // to it.
                mediaPlayer.setOnCompletionListener(MediaPlayer::release);
                mediaPlayer.start();
            }
        } catch (Exception ignored) {
        }
    }

    private static SharedPreferences settings(Context context) {
        return context.getSharedPreferences(DECODED_SETTINGS, Context.MODE_PRIVATE);
    }

    /**
     * Writes the same "true"/"false" string format that gameSoundsEnabled reads; apply saves
     * asynchronously.
     */
    public static void setGameSoundsEnabled(Context context, boolean enabled) {
        settings(context)
                .edit()
                .putString("notifications_and_sounds:game_play_sounds", enabled ? "true" : "false")
                .apply();
    }

    public static boolean timerSoundsEnabled(Context context) {
        // Uses the same format and default-on rule as the game sounds setting.
        return "true".equals(settings(context).getString("notifications_and_sounds:timer_sounds", "true"));
    }

    public static void setTimerSoundsEnabled(Context context, boolean enabled) {
        settings(context)
                .edit()
                .putString("notifications_and_sounds:timer_sounds", enabled ? "true" : "false")
                .apply();
    }
}
