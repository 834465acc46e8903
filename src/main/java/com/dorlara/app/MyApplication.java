package com.dorlara.app;

import android.Manifest;
import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.dorlara.app.engine.AlarmHelper;
import com.dorlara.app.model.AppConfig;
import com.dorlara.app.model.Playmate;
import com.dorlara.app.network.GameRealtimeManager;
import com.dorlara.app.network.SettingsApi;
import com.dorlara.app.network.WalletRealtimeManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The app's process-wide state: the signed-in session and the config the start screen fetched.
 * The session is kept in the "auth_session" preferences that LoginActivity writes, so a saved
 * sign-in survives a restart of the app.
 */
public class MyApplication extends Application {

    /**
     * The setters below write the keys "is_logged_in", "token" and "user_json" here, and onCreate
     * reads the same keys back, so the names must stay in step.
     */
    private static final String SESSION_PREFS = "auth_session";

    /**
     * Set in onCreate. Static helpers such as saveAlarms read it and do nothing while it is still
     * null.
     */
    private static MyApplication instance;

    private volatile boolean loggedIn;
    private volatile String token = "";
    private volatile String userJson = "";
    private volatile AppConfig appConfig;

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // The whole saved session is read before the wallet stream starts, because isLoggedIn
        // needs both the flag and the token.
        SharedPreferences session = getSharedPreferences(SESSION_PREFS, MODE_PRIVATE);
        loggedIn = session.getBoolean("is_logged_in", false);
        token = session.getString("token", "");
        userJson = session.getString("user_json", "");
        if (isLoggedIn()) {
            getWalletRealtimeManager().start(token);
        }
        // loadAlarms clears the static list first, so the stored list replaces whatever the
        // process held.
        loadAlarms();
    }

    private SharedPreferences session() {
        return getSharedPreferences(SESSION_PREFS, MODE_PRIVATE);
    }

    /** True when a signed-in session with a token is held. */
    public boolean isLoggedIn() {
        // A saved flag with an empty token counts as signed out: flag true with token "" gives
        // false.
        return loggedIn && !token.isEmpty();
    }

    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
        session().edit().putBoolean("is_logged_in", loggedIn).apply();
    }

    /** The bearer token, "" for a signed-out user. */
    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        // The old token is kept only to tell sessionChangedForWallet whether it changed. The
        // stream is restarted either way.
        String previous = this.token;
        // Null is stored as "", so isLoggedIn and the equals check above never meet null.
        this.token = token == null ? "" : token;
        session().edit().putString("token", this.token).apply();
        sessionChangedForWallet(!previous.equals(this.token));
    }

    /** The stored login answer (the user sits under "user"), "" when none is held. */
    public String getUserJson() {
        return userJson;
    }

    public void setUserJson(String userJson) {
        this.userJson = userJson == null ? "" : userJson;
        session().edit().putString("user_json", this.userJson).apply();
    }

    /** The starting wizard is needed until the contacts permissions it asks for are granted. */
    public boolean needsWizard() {
        // If either permission is missing, the wizard is needed. Only both granted skips it.
        return checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED;
    }

    /** The config the start screen fetched, null before that. */
    public AppConfig getAppConfig() {
        return appConfig;
    }

    public void setAppConfig(AppConfig appConfig) {
        this.appConfig = appConfig;
    }

    // ---- wallet --------------------------------------------------------------------------

    private volatile JSONObject cachedWallet;
    private volatile WalletRealtimeManager walletRealtimeManager;

    /** The last wallet a screen or the stream showed, null when none is known yet. */
    public JSONObject getCachedWallet() {
        return cachedWallet;
    }

    public void setCachedWallet(JSONObject wallet) {
        cachedWallet = wallet;
    }

    /** The app's one wallet stream; it runs while a session is held, for every screen's listeners. */
    public synchronized WalletRealtimeManager getWalletRealtimeManager() {
        // Synchronized, so two threads asking at once get the same single instance.
        if (walletRealtimeManager == null) {
            walletRealtimeManager = new WalletRealtimeManager();
        }
        return walletRealtimeManager;
    }

    /**
     * A new token (sign-in) forgets the last user's wallet and (re)starts the stream with it; an
     * empty one (sign-out) stops the stream.
     */
    private void sessionChangedForWallet(boolean tokenChanged) {
        // Setting the same token again keeps the cached wallet. Only a different token clears it.
        if (tokenChanged) {
            cachedWallet = null;
        }
        getWalletRealtimeManager().start(token);
    }

    // ---- game table ----------------------------------------------------------------------

    private volatile GameRealtimeManager gameRealtimeManager;
    private final Map<String, JSONObject> gameStates = new ConcurrentHashMap<>();
    private volatile JSONObject currentGameInvite;

    /** The one game socket every table screen shares, made when first asked for. */
    public synchronized GameRealtimeManager getGameRealtimeManager() {
        if (gameRealtimeManager == null) {
            gameRealtimeManager = new GameRealtimeManager();
        }
        return gameRealtimeManager;
    }

    /** The last game state seen for an invite (the table's, the lobby's match or the end's). */
    public void setCurrentGameState(String inviteId, JSONObject state) {
        // ConcurrentHashMap rejects null keys and values, so a null id or state is ignored instead
        // of throwing.
        if (inviteId == null || state == null) return;
        gameStates.put(inviteId, state);
    }

    /** The last state held for the invite, null when none. */
    public JSONObject getCurrentGameState(String inviteId) {
        // A null id is answered here, because ConcurrentHashMap.get(null) would throw.
        return inviteId == null ? null : gameStates.get(inviteId);
    }

    /** The invite being played (its "id" opens the table when no INVITE_ID is given), or null. */
    public JSONObject getCurrentGameInvite() {
        return currentGameInvite;
    }

    public void setCurrentGameInvite(JSONObject invite) {
        this.currentGameInvite = invite;
    }

    // ---- gamers, invites, ring -----------------------------------------------------------

    private static final String GAME_BACKEND = "https://game-backend.example";

    /**
     * Volatile and replaced whole by setPlaymates, so a reader sees either the old list or the new
     * one, never a mix.
     */
    private volatile List<Playmate> playmates = new ArrayList<>();

    /** The cached gamers list, never null: the live list whose entries the screens mark selected. */
    public List<Playmate> getPlaymates() {
        return playmates;
    }

    /** Replaces the cached gamers list; null entries are left out. */
    public void setPlaymates(List<Playmate> list) {
        // A fresh list, so later changes to the caller's list do not reach the cache.
        List<Playmate> copy = new ArrayList<>();
        if (list != null) {
            for (Playmate playmate : list) {
                if (playmate != null) copy.add(playmate);
            }
        }
        playmates = copy;
    }

    /** Sends the phone book's numbers so the gamers list can mark contacts; needs READ_CONTACTS. */
    public void syncContacts() {
        if (!isLoggedIn() || checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // The token is read now, so the worker sends the one held when the sync was asked for.
        String bearer = token;
        new Thread(() -> {
            JSONArray phones = new JSONArray();
            try (Cursor cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null)) {
                // A null cursor skips the loop, and an empty "phones" array is still posted.
                while (cursor != null && cursor.moveToNext()) {
                    phones.put(cursor.getString(0));
                }
                post("/v1/contacts/sync", bearer, new JSONObject().put("phones", phones));
            } catch (Exception ignored) {
                // The next start of the gamers list tries again.
            }
        }).start();
    }

    /** Tells the server whether the user is on the app now. */
    public void updatePresence(boolean online) {
        if (!isLoggedIn()) {
            return;
        }
        String bearer = token;
        new Thread(() -> {
            try {
                post("/v1/presence", bearer, new JSONObject().put("online", online));
            } catch (Exception ignored) {
                // Presence is refreshed on every start of the gamers list.
            }
        }).start();
    }

    /** The ring screen's Do not disturb: no game-request rings for the next 12 hours. */
    public void snoozeNotificationsFor12Hours() {
        // 12 × 60 × 60 × 1000 = 43,200,000 ms from now. The L keeps the sum in long arithmetic.
        getSharedPreferences(SNOOZE_PREFS, MODE_PRIVATE).edit()
                .putLong(SNOOZE_UNTIL, System.currentTimeMillis() + 12 * 60 * 60 * 1000L).apply();
    }

    /** True while game-request rings are snoozed. */
    public boolean isNotificationSnoozed() {
        // A missing key reads as 0, which is always in the past, so nothing counts as snoozed.
        return getSharedPreferences(SNOOZE_PREFS, MODE_PRIVATE).getLong(SNOOZE_UNTIL, 0) > System.currentTimeMillis();
    }

    /**
     * Called as the user sends a game request: "Requesting a game automatically removes the do not
     * disturb status" (the settings page), so the setting and any snooze are turned off.
     */
    public void clearDoNotDisturbForOutgoingRequest() {
        // The setting is stored as the string "true" or "false". Only a stored "true" is rewritten
        // and sent to the server.
        SharedPreferences settings = getSharedPreferences("decoded_settings", MODE_PRIVATE);
        if ("true".equals(settings.getString("do_not_disturb:main_setting", "false"))) {
            settings.edit().putString("do_not_disturb:main_setting", "false").apply();
            SettingsApi.updateSetting(this, "do_not_disturb:main_setting", "false");
        }
        // The snooze is cleared even when the setting was already off.
        clearNotificationSnooze();
    }

    private static void post(String path, String bearer, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(GAME_BACKEND + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Authorization", "Bearer " + bearer);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // Reading the response code completes the exchange. The answer itself is not used.
        connection.getResponseCode();
        connection.disconnect();
    }

    // ---- profile, settings, legal pages, sign-out -----------------------------------------

    /** Where a game-request snooze ("Do Not Disturb for 12 hours") keeps its end time. */
    private static final String SNOOZE_PREFS = "notification_snooze";
    private static final String SNOOZE_UNTIL = "snoozed_until";

    private volatile String termsHtml = "";
    private volatile String privacyHtml = "";

    /** The terms page as last fetched, "" (never null) before a fetch. */
    public String getTermsHtml() {
        return termsHtml;
    }

    public void setTermsHtml(String html) {
        termsHtml = html == null ? "" : html;
    }

    /** The privacy policy as last fetched, "" (never null) before a fetch. */
    public String getPrivacyHtml() {
        return privacyHtml;
    }

    public void setPrivacyHtml(String html) {
        privacyHtml = html == null ? "" : html;
    }

    /** Ends a game-request snooze, e.g. when Do Not Disturb is switched off. */
    public void clearNotificationSnooze() {
        getSharedPreferences(SNOOZE_PREFS, MODE_PRIVATE).edit().remove(SNOOZE_UNTIL).apply();
    }

    /**
     * Forgets the signed-in session: token, user, the saved "auth_session" (so the next start
     * opens on Login), the cached wallet and the wallet stream. The server side (AuthApi.logout,
     * FcmTokenUploader.deactivate) is the caller's, before this.
     */
    public void signOut() {
        // clear() runs after the setters wrote their empty values, so no key of "auth_session" is
        // left saved.
        loggedIn = false;
        setToken("");
        setUserJson("");
        session().edit().clear().apply();
        setCachedWallet(null);
        // Stopped last, after setToken("") has already handed the stream the empty token.
        getWalletRealtimeManager().stop();
    }

    // ---- tournament reminders ---------------------------------------------------------------

    private static final String ALARM_PREFS = "tournament_alarms";

    /**
     * The reminders AlarmHelper has scheduled. The system keeps them past a restart of the app, so
     * the list is kept too, in the "tournament_alarms" preferences.
     */
    private static final ArrayList<AlarmHelper.AlarmInfo> alarms = new ArrayList<>();

    /** The live list of scheduled alarms (AlarmHelper walks and trims it in place). */
    public static ArrayList<AlarmHelper.AlarmInfo> getAlarms() {
        return alarms;
    }

    /**
     * Keeps a scheduled alarm. One with the same request code and tournament is replaced, as the
     * system replaces its pending intent.
     */
    public static void addAlarm(AlarmHelper.AlarmInfo alarm) {
        // Walks backwards so that removing by index does not skip the entry that slides into the
        // freed slot.
        for (int i = alarms.size() - 1; i >= 0; i--) {
            if (sameAlarm(alarms.get(i), alarm)) alarms.remove(i);
        }
        alarms.add(alarm);
        saveAlarms();
    }

    /** Drops an alarm that was cancelled or has fired. */
    public static void removeAlarm(AlarmHelper.AlarmInfo alarm) {
        // Saves only when the list actually changed.
        if (alarms.remove(alarm)) saveAlarms();
    }

    private static boolean sameAlarm(AlarmHelper.AlarmInfo a, AlarmHelper.AlarmInfo b) {
        // Both the request code and the tournament uuid must match.
        return a.getRequestCode() == b.getRequestCode() && a.getTournamentUuid().equals(b.getTournamentUuid());
    }

    private void loadAlarms() {
        alarms.clear();
        try {
            // A first start has no stored key, and "[]" parses to an empty list.
            JSONArray stored = new JSONArray(getSharedPreferences(ALARM_PREFS, MODE_PRIVATE).getString("alarms", "[]"));
            for (int i = 0; i < stored.length(); i++) {
                JSONObject o = stored.getJSONObject(i);
                // getLong and getInt throw on a missing key, which ends the load at that entry.
                // optString gives "" for a missing type or uuid.
                alarms.add(new AlarmHelper.AlarmInfo(o.getLong("trigger_time"), o.optString("alarm_type"),
                        o.optString("tournament_uuid"), o.getInt("request_code")));
            }
        } catch (Exception ignored) {
            // An unreadable list is dropped; its alarms then fire without being listed.
        }
    }

    private static void saveAlarms() {
        // Before onCreate there is no context to write with, so the change stays in memory only.
        if (instance == null) return;
        JSONArray stored = new JSONArray();
        try {
            for (AlarmHelper.AlarmInfo a : alarms) {
                stored.put(new JSONObject().put("trigger_time", a.getTriggerTime()).put("alarm_type", a.getAlarmType())
                        .put("tournament_uuid", a.getTournamentUuid()).put("request_code", a.getRequestCode()));
            }
        } catch (Exception ignored) {
        }
        // The whole list is written each time, replacing the stored one.
        instance.getSharedPreferences(ALARM_PREFS, MODE_PRIVATE).edit().putString("alarms", stored.toString()).apply();
    }
}
