package com.dorlara.app.activity;

import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.dorlara.app.MyApplication;
import com.dorlara.app.R;
import com.dorlara.app.network.GameRequestMessagingService;
import com.dorlara.app.util.SystemBarInsets;
import com.dorlara.app.utils.SoundManager;
import com.skyfishjy.library.RippleBackground;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class RingActivity extends AppCompatActivity {
    private final Handler inviteRefreshHandler = new Handler(Looper.getMainLooper());
    private TextView gameTitle;
    private TextView gameStake;
    private TextView currentBalance;
    private TextView gameConnecting;
    private TextView inviteTitle;
    private TextView gamerName;
    private TextView winRatio;
    private ImageView profilePhoto;
    private ImageView contactIndicator;
    private ImageView verifiedIndicator;
    private ProgressBar answerProgress;
    private ProgressBar dismissProgress;
    private ProgressBar dndProgress;
    private FloatingActionButton answerButton;
    private FloatingActionButton dismissButton;
    private FloatingActionButton dndButton;
    private RecyclerView recyclerView;
    private RingAdapter adapter;
    private final List<RingRow> rows = new ArrayList<>();
    private JSONObject inviteJson;
    private CountDownTimer timer;
    private long activeInviteExpirySeconds;
    private MediaPlayer ringtonePlayer;
    private Vibrator vibrator;
    private boolean responding;
    private boolean openedPending;
    private final Runnable inviteRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            fetchInvite();
            // Each run reschedules itself, so the poll repeats every 3 s until onDestroy removes
            // the callback.
            inviteRefreshHandler.postDelayed(this, 3000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // From API 27 the window methods replace the older flags so the ring can show over the
        // lock screen and wake the display; below it the flags do that.
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_ring);
        SystemBarInsets.configureLightScreen(this);

        // An invite passed in the intent wins and is cached. Otherwise the last cached invite is
        // used, which may be null; renderInvite then closes the screen.
        inviteJson = inviteFromIntent();
        if (inviteJson == null) {
            inviteJson = MyApplication.getInstance().getCurrentGameInvite();
        } else {
            MyApplication.getInstance().setCurrentGameInvite(inviteJson);
        }
        syncServerTime(inviteJson);

        bindViews();
        SystemBarInsets.applyBottomPadding(findViewById(R.id.bottomButtons));
        setupList();
        setupClicks();
        renderInvite();
        startRinging();
        startTimer();
        startInviteRefresh();
    }

    @Override
    protected void onDestroy() {
        stopRinging();
        inviteRefreshHandler.removeCallbacks(inviteRefreshRunnable);
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }

    private void bindViews() {
        gameTitle = findViewById(R.id.game_title);
        gameStake = findViewById(R.id.game_stake);
        currentBalance = findViewById(R.id.current_balance);
        gameConnecting = findViewById(R.id.game_connecting);
        inviteTitle = findViewById(R.id.invite_title);
        gamerName = findViewById(R.id.gamer_name);
        winRatio = findViewById(R.id.win_ratio);
        profilePhoto = findViewById(R.id.image_profile_photo);
        contactIndicator = findViewById(R.id.is_contact_indicator);
        verifiedIndicator = findViewById(R.id.is_verified_indicator);
        answerProgress = findViewById(R.id.fabAnswerProgress);
        dismissProgress = findViewById(R.id.fabDismissProgress);
        dndProgress = findViewById(R.id.do_not_disturb_progress);
        answerButton = findViewById(R.id.answer);
        dismissButton = findViewById(R.id.dismiss);
        dndButton = findViewById(R.id.do_not_disturb);
        recyclerView = findViewById(R.id.recycler_view);

        answerProgress.setVisibility(View.GONE);
        dismissProgress.setVisibility(View.GONE);
        dndProgress.setVisibility(View.GONE);
        gameConnecting.setVisibility(View.INVISIBLE);
        contactIndicator.setVisibility(View.GONE);
        verifiedIndicator.setVisibility(View.GONE);
        winRatio.setVisibility(View.GONE);
        ((RippleBackground) findViewById(R.id.content)).startRippleAnimation();
    }

    private void setupList() {
        adapter = new RingAdapter(rows);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

    private void setupClicks() {
        answerButton.setOnClickListener(view -> respond(true));
        dismissButton.setOnClickListener(view -> respond(false));
        dndButton.setOnClickListener(view -> {
            MyApplication.getInstance().snoozeNotificationsFor12Hours();
            Toast.makeText(this, "Do Not Disturb for 12 hours", Toast.LENGTH_SHORT).show();
            respond(false);
        });
    }

    private void renderInvite() {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        if (inviteJson == null) {
            Toast.makeText(this, "No game invite found", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        String stakeType = inviteJson.optString("stake_type", "");
        String stakeAmount = inviteJson.optString("stake_amount", "");
        String gameType = inviteJson.optString("game_type", "game");
        String initiatedBy = inviteJson.optString("initiated_by", "");
        String initiatedByName = inviteJson.optString("initiated_by_name", "Player");
        String initiatedByProfileImage = inviteJson.optString("initiated_by_profile_image", "");

        gameTitle.setText(gameType.toUpperCase(Locale.US));
        gameStake.setText(formatAmount(stakeAmount) + " " + stakeType + " Game Lobby");
        currentBalance.setText("Balance " + walletBalance(stakeType) + " " + stakeType);
        currentBalance.setVisibility(View.VISIBLE);
        inviteTitle.setText("Game started by:");
        gamerName.setText(initiatedByName);
        if (initiatedByProfileImage.isEmpty()) {
            profilePhoto.setImageResource(R.drawable.profile);
        } else {
            Glide.with(this)
                    .load(initiatedByProfileImage)
                    .circleCrop()
                    .placeholder(R.drawable.profile)
                    .error(R.drawable.profile)
                    .into(profilePhoto);
        }
        // The list is rebuilt in place because the adapter holds this same list instance.
        rows.clear();
        JSONArray players = inviteJson.optJSONArray("players");
        if (players != null) {
            for (int index = 0; index < players.length(); index++) {
                JSONObject player = players.optJSONObject(index);
                if (player == null) continue;
                String playerId = player.optString("uuid", "");
                // The inviter and the current user are left out; the list shows only the other
                // invitees.
                if (playerId.equals(initiatedBy) || playerId.equals(currentUserId())) continue;
                rows.add(new RingRow(
                        player.optString("name", "Player"),
                        player.optString("status", "pending"),
                        player.optString("profile_image", "")));
            }
        }
        // A full refresh is used because the rows are rebuilt from scratch on every poll.
        adapter.notifyDataSetChanged();
    }

    private void respond(boolean accepted) {
        if (responding) {
            return;
        }
        // A low balance skips the server call entirely. The user is sent to deposit with a flag
        // asking the next screen to accept afterwards.
        if (accepted && hasLowBalanceForInvite()) {
            stopRinging();
            // Setting this first stops a concurrent poll result from also launching the pending
            // screen.
            openedPending = true;
            Intent intent = new Intent(this, InvitePendingActivity.class);
            intent.putExtra("ACCEPT_AFTER_DEPOSIT", true);
            startActivity(intent);
            finish();
            return;
        }
        stopRinging();
        // The flag blocks double taps and timer expiry from sending a second response. Every exit
        // path below clears it.
        responding = true;
        setBusy(accepted, true);
        final String token = MyApplication.getInstance().getToken();
        final String inviteId = inviteJson == null ? "" : inviteJson.optString("id", "");
        // Without a token or invite id, the buttons are re-enabled and the screen stays open so
        // the user can try again.
        if (token == null || token.isEmpty() || inviteId.isEmpty()) {
            responding = false;
            setBusy(accepted, false);
            Toast.makeText(this, "Could not respond to invite", Toast.LENGTH_SHORT).show();
            return;
        }
        new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                JSONObject body = new JSONObject();
                body.put("id", inviteId);
                body.put("accepted", accepted);
                URL url = new URL("https://game-backend.example/v1/game-request/respond");
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Authorization", "Bearer " + token);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setDoOutput(true);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
                int code = connection.getResponseCode();
                InputStream inputStream = code >= 200 && code < 300
                        ? connection.getInputStream()
                        : connection.getErrorStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder response = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                reader.close();
                connection.disconnect();
                JSONObject json = new JSONObject(response.toString());
                // A non-2xx reply ends the invite locally: the cache and notification are cleared
                // and the screen closes, showing the server message when present.
                if (code < 200 || code >= 300) {
                    String message = json.optString("message", "Could not respond to invite");
                    runOnUiThread(() -> {
                        responding = false;
                        setBusy(accepted, false);
                        clearInviteNotificationAndCache();
                        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                        finish();
                    });
                    return;
                }
                JSONObject data = json.optJSONObject("data");
                // The updated invite is read from data.invite when a data object exists, otherwise
                // from a top-level invite.
                JSONObject updatedInvite = data == null ? json.optJSONObject("invite") : data.optJSONObject("invite");
                runOnUiThread(() -> {
                    responding = false;
                    setBusy(accepted, false);
                    if (updatedInvite != null) {
                        if (accepted) {
                            markCurrentPlayerStatus(updatedInvite, "accepted");
                        }
                        MyApplication.getInstance().setCurrentGameInvite(updatedInvite);
                    }
                    if (accepted) {
                        Intent intent = new Intent(this, InvitePendingActivity.class);
                        intent.putExtra("ACCEPTED_FROM_RING", true);
                        startActivity(intent);
                    }
                    cancelInviteNotification();
                    finish();
                });
            } catch (Exception e) {
                // Network or parse failures keep the screen open and re-enable the buttons; the
                // ring has already been stopped.
                runOnUiThread(() -> {
                    responding = false;
                    setBusy(accepted, false);
                    Toast.makeText(this, "Could not respond to invite", Toast.LENGTH_SHORT).show();
                });
            } finally {
                // Also when the read fails, so the stream and the connection are let go.
                if (connection != null) connection.disconnect();
            }
        }).start();
    }

    private void clearInviteNotificationAndCache() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager != null) {
            // Cancels notification id 501, the same id used in cancelInviteNotification.
            manager.cancel(GameRequestMessagingService.INVITE_NOTIFICATION_ID);
        }
        try {
            MyApplication.getInstance().setCurrentGameInvite(null);
        } catch (Exception ignored) {
        }
    }

    private void cancelInviteNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancel(GameRequestMessagingService.INVITE_NOTIFICATION_ID);
        }
    }

    private void setBusy(boolean accepted, boolean busy) {
        answerButton.setEnabled(!busy);
        dismissButton.setEnabled(!busy);
        dndButton.setEnabled(!busy);
        // Only the tapped action shows a spinner. The DND spinner is never shown because DND
        // responds as a decline.
        answerProgress.setVisibility(busy && accepted ? View.VISIBLE : View.GONE);
        dismissProgress.setVisibility(busy && !accepted ? View.VISIBLE : View.GONE);
    }

    private void startTimer() {
        long millis = inviteExpiryRemainingMillis();
        if (timer != null) {
            timer.cancel();
        }
        activeInviteExpirySeconds = inviteExpirySeconds();
        // The countdown length is fixed when the timer starts; onTick recomputes the remaining
        // seconds from the server-synced clock, so a changed server offset shows up in the label
        // without restarting the timer.
        timer = new CountDownTimer(millis, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                int remaining = Math.max(0, (int) Math.ceil(inviteExpiryRemainingMillis() / 1000.0));
                gameConnecting.setText("Connecting " + remaining);
            }

            @Override
            public void onFinish() {
                // Expiry sends a decline through respond(false), then finishes at once. If a
                // response is already in flight, respond returns early and only the finish takes
                // effect.
                respond(false);
                returnToPreviousScreen();
            }
        }.start();
    }

    private void restartTimerIfNeeded() {
        long nextExpirySeconds = inviteExpirySeconds();
        // Restart only when the server reports a real, different expiry. A zero expiry would
        // otherwise restart the timer with the 30 s fallback on every refresh.
        if (nextExpirySeconds > 0 && nextExpirySeconds != activeInviteExpirySeconds) {
            startTimer();
        }
    }

    private long inviteExpiryRemainingMillis() {
        long expirySeconds = inviteExpirySeconds();
        if (expirySeconds <= 0) {
            // With no expiry in the invite, the ring lasts a fixed 30 seconds.
            return 30000;
        }
        // Invite expiry is an absolute server time in seconds. It is compared against the local
        // clock shifted by the server offset. The result is floored at 1 ms so CountDownTimer
        // always gets a positive length. Example: expiry 1000 s with a synced now of 995500 ms
        // leaves 4500 ms.
        return Math.max(1, (expirySeconds * 1000L) - currentServerSyncedMillis());
    }

    private long inviteExpirySeconds() {
        JSONObject expiry = inviteJson == null ? null : inviteJson.optJSONObject("invite_expiry");
        if (expiry == null) {
            return 0;
        }
        return expiry.optLong("seconds", 0);
    }

    private void syncServerTime(JSONObject invite) {
        JSONObject serverTime = invite == null ? null : invite.optJSONObject("server_time");
        if (serverTime == null) {
            return;
        }
        long seconds = serverTime.optLong("seconds", 0);
        // A missing or non-positive server time leaves the previous offset in place rather than
        // resetting it to zero.
        if (seconds <= 0) {
            return;
        }
        long nanos = serverTime.optLong("nanos", 0);
        // Nanos are rounded to whole milliseconds. Example: 10 s and 600000000 ns gives 10600 ms.
        // The offset is server minus device time, so later reads follow the server clock.
        long serverMillis = seconds * 1000L + Math.round(nanos / 1_000_000.0);
        serverTimeOffsetMillis = serverMillis - System.currentTimeMillis();
    }

    private long currentServerSyncedMillis() {
        return System.currentTimeMillis() + serverTimeOffsetMillis;
    }

    private void returnToPreviousScreen() {
        stopRinging();
        if (!isFinishing()) {
            finish();
        }
    }

    private long serverTimeOffsetMillis;

    private void startRinging() {
        stopRinging();
        ringtonePlayer = SoundManager.startGameRequestRingtone(this);
        vibrator = SoundManager.startGameRequestVibration(this);
    }

    private void stopRinging() {
        SoundManager.stop(ringtonePlayer);
        ringtonePlayer = null;
        SoundManager.stop(vibrator);
        vibrator = null;
    }

    private void startInviteRefresh() {
        // Removing first keeps a second call from queueing a parallel polling chain.
        inviteRefreshHandler.removeCallbacks(inviteRefreshRunnable);
        inviteRefreshHandler.postDelayed(inviteRefreshRunnable, 3000);
    }

    private void fetchInvite() {
        final String token = MyApplication.getInstance().getToken();
        final String inviteId = inviteJson == null ? "" : inviteJson.optString("id", "");
        if (token == null || token.isEmpty() || inviteId.isEmpty()) {
            return;
        }
        new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                URL url = new URL("https://game-backend.example/v1/game-request?id="
                        + URLEncoder.encode(inviteId, "UTF-8"));
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setRequestProperty("Authorization", "Bearer " + token);
                int code = connection.getResponseCode();
                InputStream inputStream = code >= 200 && code < 300
                        ? connection.getInputStream()
                        : connection.getErrorStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder response = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                reader.close();
                connection.disconnect();
                if (code < 200 || code >= 300) {
                    return;
                }
                JSONObject json = new JSONObject(response.toString());
                JSONObject data = json.optJSONObject("data");
                JSONObject freshInvite = data == null ? json.optJSONObject("invite") : data.optJSONObject("invite");
                if (freshInvite == null) {
                    return;
                }
                String status = freshInvite.optString("status", "");
                // A terminal invite status clears the cached invite and notification so nothing
                // reopens this screen for it.
                if ("rejected".equalsIgnoreCase(status) || "missed".equalsIgnoreCase(status) || "expired".equalsIgnoreCase(status)) {
                    runOnUiThread(() -> {
                        clearInviteNotificationAndCache();
                        finish();
                    });
                    return;
                }
                runOnUiThread(() -> {
                    // The activity may have finished while the request ran; applying state then
                    // would touch dead views and restart the timer.
                    if (isFinishing() || isDestroyed()) {
                        return;
                    }
                    // Order matters: the offset must be synced before the timer check and render
                    // so both use the fresh server time.
                    inviteJson = freshInvite;
                    MyApplication.getInstance().setCurrentGameInvite(freshInvite);
                    syncServerTime(freshInvite);
                    restartTimerIfNeeded();
                    renderInvite();
                    applyCurrentUserInviteState(freshInvite);
                });
            } catch (Exception ignored) {
            } finally {
                // Also when the read fails, so the stream and the connection are let go.
                if (connection != null) connection.disconnect();
            }
        }).start();
    }

    private void applyCurrentUserInviteState(JSONObject invite) {
        // Once the pending screen has been opened from here, later polls must not open it again or
        // re-finish.
        if (openedPending) {
            return;
        }
        String status = invite.optString("status", "");
        if ("rejected".equalsIgnoreCase(status) || "missed".equalsIgnoreCase(status) || "expired".equalsIgnoreCase(status)) {
            stopRinging();
            finish();
            return;
        }
        JSONArray players = invite.optJSONArray("players");
        if (players == null) {
            return;
        }
        String currentUserId = currentUserId();
        for (int index = 0; index < players.length(); index++) {
            JSONObject player = players.optJSONObject(index);
            // The current user is matched by uuid. An empty id from a failed user lookup matches
            // only players with an empty uuid.
            if (player == null || !currentUserId.equals(player.optString("uuid", ""))) {
                continue;
            }
            String playerStatus = player.optString("status", "");
            if ("accepted".equalsIgnoreCase(playerStatus)) {
                openedPending = true;
                stopRinging();
                // Marking the local copy as accepted lets the pending screen see acceptance before
                // the server copy reflects it.
                markCurrentPlayerStatus(invite, "accepted");
                MyApplication.getInstance().setCurrentGameInvite(invite);
                Intent intent = new Intent(this, InvitePendingActivity.class);
                intent.putExtra("ACCEPTED_FROM_RING", true);
                startActivity(intent);
                finish();
                return;
            } else if ("rejected".equalsIgnoreCase(playerStatus) || "missed".equalsIgnoreCase(playerStatus)) {
                stopRinging();
                finish();
                return;
            }
        }
    }

    private void markCurrentPlayerStatus(JSONObject invite, String status) {
        JSONArray players = invite == null ? null : invite.optJSONArray("players");
        if (players == null) {
            return;
        }
        String currentUserId = currentUserId();
        for (int index = 0; index < players.length(); index++) {
            JSONObject player = players.optJSONObject(index);
            if (player != null && currentUserId.equals(player.optString("uuid", ""))) {
                try {
                    player.put("status", status);
                } catch (Exception ignored) {
                }
                return;
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Hardware volume and power keys silence the ring but leave the invite open.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                || keyCode == KeyEvent.KEYCODE_VOLUME_UP
                || keyCode == KeyEvent.KEYCODE_POWER) {
            stopRinging();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private String currentUserId() {
        try {
            // The stored login answer holds the user under "user", as InvitePendingActivity reads it.
            JSONObject root = new JSONObject(MyApplication.getInstance().getUserJson());
            JSONObject user = root.optJSONObject("user");
            JSONObject source = user == null ? root : user;
            String id = source.optString("id", "");
            // Falls back to uuid when the user JSON has no id. Unparseable user data gives an
            // empty id.
            return id.isEmpty() ? source.optString("uuid", "") : id;
        } catch (Exception ignored) {
            return "";
        }
    }

    private String walletBalance(String stakeType) {
        JSONObject wallet = MyApplication.getInstance().getCachedWallet();
        if (wallet == null) {
            return "0";
        }
        // For Coins stakes the balance is coins plus bonus_coins; any other stake type uses
        // balance.
        int value = "Coins".equalsIgnoreCase(stakeType)
                ? wallet.optInt("coins", 0) + wallet.optInt("bonus_coins", 0)
                : wallet.optInt("balance", 0);
        return NumberFormat.getNumberInstance(Locale.US).format(value);
    }

    private boolean hasLowBalanceForInvite() {
        if (inviteJson == null) {
            return false;
        }
        // Defaults here, Kash and 0, differ from renderInvite's empty defaults. An unparseable
        // stake counts as 0, so it never reads as low balance.
        String stakeType = inviteJson.optString("stake_type", "Kash");
        int stake = parseAmount(inviteJson.optString("stake_amount", "0"));
        JSONObject wallet = MyApplication.getInstance().getCachedWallet();
        int balance = wallet == null ? 0 : "Coins".equalsIgnoreCase(stakeType)
                ? wallet.optInt("coins", 0) + wallet.optInt("bonus_coins", 0)
                : wallet.optInt("balance", 0);
        return balance < stake;
    }

    private int parseAmount(String amount) {
        try {
            // Commas are stripped so formatted amounts such as 1,200 parse as 1200. Overflowing or
            // non-numeric text gives 0.
            return Integer.parseInt((amount == null ? "0" : amount).replace(",", "").trim());
        } catch (Exception ignored) {
            return 0;
        }
    }

    private String formatAmount(String amount) {
        try {
            return NumberFormat.getNumberInstance(Locale.US).format(Integer.parseInt(amount));
        } catch (Exception ignored) {
            // Text that is not a plain integer is shown unchanged.
            return amount == null ? "" : amount;
        }
    }

    private JSONObject inviteFromIntent() {
        try {
            Intent intent = getIntent();
            if (intent == null) {
                return null;
            }
            String raw = intent.getStringExtra("INVITE_JSON");
            // Blank or malformed JSON in the extra is treated as no invite, so the cached invite
            // is used instead.
            return raw == null || raw.trim().isEmpty() ? null : new JSONObject(raw);
        } catch (Exception ignored) {
            return null;
        }
    }

    private static class RingRow {
        final String name;
        final String status;
        final String profileImage;

        RingRow(String name, String status, String profileImage) {
            // A blank name becomes Player so the adapter's first-letter initial always has a
            // character.
            this.name = name == null || name.trim().isEmpty() ? "Player" : name;
            this.status = status == null ? "pending" : status;
            this.profileImage = profileImage == null ? "" : profileImage;
        }
    }

    private static class RingAdapter extends RecyclerView.Adapter<RingAdapter.RingViewHolder> {
        private final List<RingRow> rows;

        RingAdapter(List<RingRow> rows) {
            this.rows = rows;
        }

        @Override
        public RingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_row_generic_activity, parent, false);
            return new RingViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RingViewHolder holder, int position) {
            holder.title.setTextColor(Color.WHITE);
            holder.message.setTextColor(Color.WHITE);
            holder.emphasis.setTextColor(Color.WHITE);
            if (holder.time != null) {
                holder.time.setTextColor(Color.WHITE);
            }
            RingRow row = rows.get(position);
            holder.title.setText(row.name);
            holder.message.setText("Invite:");
            holder.emphasis.setText(row.status);
            holder.emphasis.setVisibility(View.VISIBLE);
            // Unlike the colour step above, this assumes the time view exists in the row layout.
            holder.time.setVisibility(View.GONE);
            holder.contact.setVisibility(View.GONE);
            holder.verified.setVisibility(View.GONE);
            holder.online.setVisibility(View.GONE);
            holder.messageIcon.setVisibility(View.GONE);
            holder.winRatio.setVisibility(View.GONE);
            holder.ellipsis.setVisibility(View.GONE);
            if (row.profileImage.isEmpty()) {
                holder.profile.setImageResource(R.drawable.bg_circle);
                holder.initial.setText(row.name.substring(0, 1).toUpperCase(Locale.US));
                holder.initial.setVisibility(View.VISIBLE);
            } else {
                holder.initial.setVisibility(View.GONE);
                Glide.with(holder.itemView.getContext())
                        .load(row.profileImage)
                        .circleCrop()
                        .placeholder(R.drawable.profile)
                        .error(R.drawable.profile)
                        .into(holder.profile);
            }
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }

        static class RingViewHolder extends RecyclerView.ViewHolder {
            final TextView title;
            final TextView message;
            final TextView emphasis;
            final TextView time;
            final TextView initial;
            final TextView winRatio;
            final ImageView profile;
            final ImageView contact;
            final ImageView verified;
            final ImageView online;
            final ImageView messageIcon;
            final View ellipsis;

            RingViewHolder(View view) {
                super(view);
                title = view.findViewById(R.id.list_title);
                message = view.findViewById(R.id.message_text);
                emphasis = view.findViewById(R.id.message_text_emphasis);
                time = view.findViewById(R.id.time);
                initial = view.findViewById(R.id.icon_text);
                winRatio = view.findViewById(R.id.win_ratio);
                profile = view.findViewById(R.id.icon_profile);
                contact = view.findViewById(R.id.is_contact_indicator);
                verified = view.findViewById(R.id.is_verified_indicator);
                online = view.findViewById(R.id.online_indicator);
                messageIcon = view.findViewById(R.id.message_type_icon);
                ellipsis = view.findViewById(R.id.ellipsis_animation);
            }
        }
    }
}
