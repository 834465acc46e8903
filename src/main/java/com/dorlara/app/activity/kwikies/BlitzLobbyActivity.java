/*
 * Runs the lobby screen for a timed quick-match card game. It reads the game settings passed as
 * JSON in the launching intent and lets the player choose a player-count mode and either one fixed
 * stake or a minimum/maximum stake range. A countdown to the next round locks the stake controls
 * near its end. A realtime lobby connection feeds snapshots, stats, messages and match starts into
 * the lobby listener, while a five-second ping loop and every settings change send the player's
 * full current choice back. Choices persist in shared preferences. A started match hands its
 * invite to the game screen, and a wallet too small for the chosen stake brings up deposit options
 * that send a purchase request on a background thread.
 */
package com.dorlara.app.activity.kwikies;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;
import com.bumptech.glide.Glide;
import com.google.android.material.chip.Chip;
import com.dorlara.app.MyApplication;
import com.dorlara.app.R;
import com.dorlara.app.activity.GameManager;
import com.dorlara.app.kadiak47.KadiAk47HowToPlayLauncher;
import com.dorlara.app.kadiak47.KadiAk47OptionsState;
import com.dorlara.app.network.BlitzLobbyRealtimeManager;
import com.dorlara.app.network.WalletRealtimeManager;
import com.dorlara.app.utils.SoundManager;
import com.dorlara.app.wallet.DepositActivity;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.NumberFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

/**
 * Nearly all state lives in fields shared between UI callbacks, the countdown timer and the
 * realtime listener, so each handler changes a field and then calls the matching update method to
 * redraw from it.
 */
public class BlitzLobbyActivity extends AppCompatActivity {

    /**
     * Preferences file that holds the player's last stake and mode choices between visits.
     */
    private static final String PREFS = "kwikies_prefs";
    private static final String BASE_URL = "https://backend.example";

    /**
     * Preference keys used only by saveKwikiesPrefs and restoreKwikiesPrefs; both must use the
     * same keys or saved choices are lost.
     */
    private static final String KEY_MIN = "min";
    private static final String KEY_MAX = "max";
    private static final String KEY_FIXED = "fixed";
    private static final String KEY_FLEXIBLE = "flexible";
    private static final String KEY_MANY = "many";

    /**
     * Ordered ladders the flexible-stake plus and minus buttons step through. A current value not
     * found in its ladder makes both buttons of that side do nothing.
     */
    private final int[] minStakeOptions = {1, 3, 5, 10, 20, 50, 100};
    private final int[] maxStakeOptions = {20, 50, 100, 250, 500, 1000, 2500, 5000, 10000, 20000};

    private ImageButton closeButton;
    private ImageButton rainsButton;
    private ImageButton leaderboardButton;
    private ImageButton helpButton;

    private TextView activityTitle;
    private TextView description;
    private TextView title;
    private TextView subTitle;
    private TextView currencyBalance;

    private AppCompatButton twoPlayersOnly;
    private AppCompatButton twoOrMorePlayers;
    private AppCompatButton fixedStake;
    private AppCompatButton flexibleStake;

    private LinearLayout fixedStakePanel;
    private LinearLayout flexibleStakePanel;
    private LinearLayout togglePlayPanel;
    private LinearLayout socialProofBar;
    private TextView socialProofMessage;
    private CircleImageView socialProofImage1;
    private CircleImageView socialProofImage2;
    private CircleImageView socialProofImage3;

    private TextView cashMinimum;
    private TextView coinsMinimum;
    private TextView cashMaximum;
    private TextView coinsMaximum;

    private ImageView minimumMinus;
    private ImageView minimumPlus;
    private ImageView maximumMinus;
    private ImageView maximumPlus;

    private Button playButton;
    private Button togglePause;
    private Button togglePlay;
    private TextView playLocked;

    private TextView timeRemainingTitle;
    private TextView remainingSeconds;
    private ProgressBar progressBar;
    private CountDownTimer nextGameTimer;
    private RecyclerView winnerRecycler;

    private View depositPanel;
    private TextView depositTitle;
    private TextView depositSubtitle;
    private TextView depositFooter;
    private TextView depositOption1;
    private TextView depositOption2;
    private TextView depositOption3;
    private View depositOption1Button;
    private View depositOption2Button;
    private View depositOption3Button;
    /**
     * Amount to pay and amount to credit for each deposit button, filled by updateDepositNudge;
     * they stay 0 until the nudge is first shown, and purchaseFromOptions ignores a pay of 0.
     */
    private int depositOption1Pay, depositOption1Credit;
    private int depositOption2Pay, depositOption2Credit;
    private int depositOption3Pay, depositOption3Credit;
    /**
     * Single payment-prompt dialog, created lazily and reused so the second message replaces the
     * first instead of stacking dialogs.
     */
    private Dialog mpesaDialog;

    /**
     * Settings parsed from the intent JSON; it is set before any view is bound to data, so later
     * code reads it without a null check.
     */
    private BlitzGame blitzGame;
    private String blitzGameJson;

    /**
     * Defaults for the flexible range and the fixed stake; parseBlitzGame and then
     * restoreKwikiesPrefs may overwrite them, in that order.
     */
    private int currentMinimum = 1;
    private int currentMaximum = 20;
    private int selectedFixedStake = 50;
    private final int[] fixedStakeOptions = {20, 50, 100, 500};
    /**
     * flexibleMode selects the min/max panel over the fixed-stake chips; manyPlayersMode selects
     * the two-or-more-players option over two players only.
     */
    private boolean flexibleMode = true;
    private boolean manyPlayersMode = true;

    /**
     * True while the player has opted in to be matched; the ping payload, the lock behaviour and
     * the exit warning all depend on it.
     */
    private boolean playActive = false;

    /**
     * Wallet pushes are moved onto the UI thread before the cached wallet, balance text and
     * deposit nudge are touched.
     */
    private final WalletRealtimeManager.Listener walletListener = wallet ->
            runOnUiThread(() -> {
                MyApplication.getInstance().setCachedWallet(wallet);
                updateBalanceText();
                updateDepositNudge();
            });
    /**
     * Whether the countdown is inside the lock window; changed only through updateLockState so the
     * controls follow it.
     */
    private boolean playLockedNow = false;
    /**
     * Set once a match opens, which stops a second match start and stops onDestroy from sending a
     * pause.
     */
    private boolean gameStarted = false;
    /**
     * Invite of the matched game; openMatchedGame is the only writer, and
     * forfeitMatchedInviteAndExit exits without a network call while it is empty.
     */
    private String matchedInviteId = "";
    /**
     * Last whole second written to the countdown text, starting at -1 so the first tick always
     * writes.
     */
    private int lastLobbyRemainingSecond = -1;
    /**
     * Set when the lobby socket connects; after that an expired round end time is shown as 0
     * instead of falling back to a local cycle.
     */
    private boolean socketCountdownActive = false;
    private boolean autoPlayOnOpen = false;

    /**
     * Countdown parameters shared by the timer ticks: round length, lock window, the offset from
     * device clock to server clock, and the server's next round start in epoch milliseconds (0
     * when unknown).
     */
    private int lobbyCountdownIntervalSeconds = 60;
    private int lobbyCountdownLockSeconds = 5;
    private long lobbyCountdownServerOffsetMs = 0L;
    private long lobbyCountdownRoundEndAtMs = 0L;

    private final BlitzLobbyRealtimeManager lobbyRealtimeManager = new BlitzLobbyRealtimeManager();
    /**
     * Main-looper handler, so the ping runnable and the UI it reads run on the UI thread.
     */
    private final Handler lobbyPingHandler = new Handler(Looper.getMainLooper());

    /**
     * Sends a ping and schedules itself again 5000 ms later, giving a ping every five seconds
     * until its callbacks are removed.
     */
    private final Runnable lobbyPingRunnable = new Runnable() {
        @Override
        public void run() {
            sendLobbyPing(false);
            lobbyPingHandler.postDelayed(this, 5000);
        }
    };

    /**
     * Callbacks from the lobby connection; snapshots in every event keep the countdown aligned
     * with the server.
     */
    private final BlitzLobbyRealtimeManager.Listener lobbyListener = new BlitzLobbyRealtimeManager.Listener() {
        @Override
        public void onConnected(JSONObject data) {
            // Marks the countdown as server-driven before applying the first snapshot, then sends
            // the current settings at once instead of waiting for the next timed ping.
            socketCountdownActive = true;
            applyLobbySnapshot(data);
            sendLobbyPing(false);
        }

        @Override
        public void onLobbyStats(JSONObject data) {
            // Stats events update the countdown, the online counts with avatars, and the
            // recent-winners strip.
            applyLobbySnapshot(data);
            updateSocialProof(data);
            updateRecentWinners(data);
        }

        @Override
        public void onLobbyMessage(JSONObject data) {
            applyLobbySnapshot(data);
            // Server messages may use camelCase or snake_case for the type; a missing type counts
            // as info, and showLobbyMessage ignores info.
            showLobbyMessage(
                    data.optString("message_type", data.optString("messageType", "info")),
                    data.optString("message", "")
            );
        }

        @Override
        public void onGameStarted(JSONObject data) {
            openMatchedGame(data);
        }

        @Override
        public void onLobbyError(String message) {
            // Blank error texts are dropped so no empty toast appears.
            if (message != null && !message.trim().isEmpty()) {
                Toast.makeText(BlitzLobbyActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blitz_lobby);
        // White status and navigation bars with the light flags, so the system icons are drawn
        // dark and stay visible on white.
        int topBarColor = getResources().getColor(android.R.color.white);

        getWindow().setStatusBarColor(topBarColor);

        getWindow().setNavigationBarColor(topBarColor);

        int flags = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;

        // The light navigation bar flag exists only from API 26, so older devices get only the
        // light status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        }

        getWindow().getDecorView().setSystemUiVisibility(flags);

        blitzGameJson = getIntent().getStringExtra("BLITZ_GAME_JSON");

        // Without game JSON there is nothing to show, so the screen closes before any view is
        // bound.
        if (blitzGameJson == null || blitzGameJson.trim().isEmpty()) {
            finish();
            return;
        }
        // Views are bound first because every later setup step writes to them.
        bindViews();
        parseBlitzGame();
        // parseBlitzGame calls finish() on bad JSON; stop here so no setup runs against a null
        // game.
        if (isFinishing()) {
            return;
        }
        // Saved choices are restored after parsing so they override the defaults taken from the
        // game JSON.
        restoreKwikiesPrefs();
        autoPlayOnOpen = getIntent().getBooleanExtra("AUTO_PLAY_BLITZ", false);
        // Set before the views are filled so bindBlitzData's updatePlayState already shows the
        // play toggles when the screen opened in auto-play.
        playActive = autoPlayOnOpen;
        applyInitialVisibility();
        bindBlitzData();
        setupAnimation();
        // A returned match result may attach an adapter to the winners list, and
        // setupButtonsVisibility only hides that list when no adapter is present, so these two
        // calls must stay in this order.
        showReturnResultIfPresent();
        setupButtonsVisibility();
        setupClicks();
        if (autoPlayOnOpen) {
            playActive = true;
            updatePlayState();
        }

        // Live wallet updates and the realtime lobby start last, after every view their callbacks
        // touch is ready.
        MyApplication.getInstance().getWalletRealtimeManager().addListener(walletListener);
        startLobbyRealtime();
    }

    /**
     * Looks up every view this screen keeps in a field. A field used before this call is null.
     */
    private void bindViews() {
        closeButton = findViewById(R.id.btn_close);
        rainsButton = findViewById(R.id.rains_button);
        leaderboardButton = findViewById(R.id.leaderboard_button);
        helpButton = findViewById(R.id.help_button);

        activityTitle = findViewById(R.id.activity_title);
        socialProofMessage = findViewById(R.id.social_proof_message);
        socialProofBar = findViewById(R.id.social_proof_bar);
        socialProofImage1 = findViewById(R.id.social_proof_image1);
        socialProofImage2 = findViewById(R.id.social_proof_image2);
        socialProofImage3 = findViewById(R.id.social_proof_image3);
        description = findViewById(R.id.description);
        title = findViewById(R.id.title);
        subTitle = findViewById(R.id.sub_title);
        currencyBalance = findViewById(R.id.currency_balance);

        twoPlayersOnly = findViewById(R.id.two_players_only);
        twoOrMorePlayers = findViewById(R.id.two_or_more_players);
        fixedStake = findViewById(R.id.fixed_stake);
        flexibleStake = findViewById(R.id.flexible_stake);

        fixedStakePanel = findViewById(R.id.fixed_stake_panel);
        flexibleStakePanel = findViewById(R.id.flexible_stake_panel);
        togglePlayPanel = findViewById(R.id.toggle_play_options_group_panel);

        cashMinimum = findViewById(R.id.cash_minimum);
        coinsMinimum = findViewById(R.id.coins_minimum);
        cashMaximum = findViewById(R.id.cash_maximum);
        coinsMaximum = findViewById(R.id.coins_maximum);

        minimumMinus = findViewById(R.id.minimum_minus);
        minimumPlus = findViewById(R.id.minimum_plus);
        maximumMinus = findViewById(R.id.maximum_minus);
        maximumPlus = findViewById(R.id.maximum_plus);

        playButton = findViewById(R.id.play_blitz_game);
        togglePause = findViewById(R.id.toggle_pause);
        togglePlay = findViewById(R.id.toggle_play);
        playLocked = findViewById(R.id.play_locked);

        timeRemainingTitle = findViewById(R.id.time_remaining_title);
        remainingSeconds = findViewById(R.id.remaining_seconds);
        progressBar = findViewById(R.id.remaining_seconds_progress);

        winnerRecycler = findViewById(R.id.winnerRecycler);

        depositPanel = findViewById(R.id.deposit_panel);
        depositTitle = findViewById(R.id.deposit_title);
        depositSubtitle = findViewById(R.id.deposit_sub_title);
        depositFooter = findViewById(R.id.deposit_footer);
        depositOption1 = findViewById(R.id.deposit_option_1_title);
        depositOption2 = findViewById(R.id.deposit_option_2_title);
        depositOption3 = findViewById(R.id.deposit_option_3_title);
        depositOption1Button = findViewById(R.id.deposit_option_1_button);
        depositOption2Button = findViewById(R.id.deposit_option_2_button);
        depositOption3Button = findViewById(R.id.deposit_option_3_button);

    }

 /**
  * Copies the intent JSON into the game settings, applying a default for each missing key, then
  * derives the starting flexible range. Any parse error shows a toast and finishes the screen.
  */
 private void parseBlitzGame() {
    try {
        JSONObject json = new JSONObject(blitzGameJson);

        blitzGame = new BlitzGame();
        blitzGame.setGameTitle(json.optString("game_title", "Kadi Kwikies"));
        blitzGame.setGameDescription(json.optString("game_description", "Kadi Kwikies"));
        blitzGame.setCountDownText(json.optString("count_down_text", "Next game starts in"));
        blitzGame.setCurrency(json.optString("currency", "Kash"));
        blitzGame.setGameRef(json.optString("game_ref", "kadi_kwikies"));
        blitzGame.setGameHowToPlay(json.optString("game_how_to_play", ""));

        // Stake defaults: default_minimum seeds the range floor and default_maximum its ceiling.
        blitzGame.setDefaultMinimum(json.optInt("default_minimum", 1));
        blitzGame.setDefaultMaximum(json.optInt("default_maximum", 20000));
        blitzGame.setMinimumMaximum(json.optInt("minimum_maximum", 20));
        blitzGame.setMaximumMinimum(json.optInt("maximum_minimum", 100));

        blitzGame.setShowHelp(json.optBoolean("show_help", true));
        blitzGame.setShowLeaderboard(json.optBoolean("show_leaderboard", true));
        blitzGame.setShowRains(json.optBoolean("show_rains", true));
        blitzGame.setShowBalanceAfterLoss(json.optBoolean("show_balance_after_loss", true));

        blitzGame.setLevelDuration(json.optInt("level_duration", 60));
        blitzGame.setLockSettingChangeTime(json.optInt("lock_setting_change_time", 5));
        blitzGame.setMaxLevelPlayDuration(json.optInt("max_level_play_duration", 180));

        // Without server_time the device clock is used, which makes the countdown offset zero.
        blitzGame.setServerTime(json.optLong("server_time", System.currentTimeMillis()));
        blitzGame.setRoundStartAt(json.optLong("round_start_at", 0));

        // Non-numeric entries in stake_array become 0 through optInt; a missing array gives an
        // empty list.
        List<Integer> stakeArray = new ArrayList<>();
        JSONArray arr = json.optJSONArray("stake_array");

        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                stakeArray.add(arr.optInt(i));
            }
        }

        blitzGame.setStakeArray(stakeArray);

        // Keeps the minimum at 1 or more and the maximum at 20 or more; with the default keys this
        // gives 1 and 20000.
        currentMinimum = Math.max(
                1,
                blitzGame.getDefaultMinimum() == null ? 1 : blitzGame.getDefaultMinimum()
        );

        currentMaximum = Math.max(
                20,
                blitzGame.getDefaultMaximum() == null ? 20 : blitzGame.getDefaultMaximum()
        );

    } catch (Exception e) {
        // finish() does not stop onCreate, so onCreate checks isFinishing() after this call.
        Toast.makeText(this, "Could not load Kwikies", Toast.LENGTH_SHORT).show();
        // Closing here leaves blitzGame possibly set but incomplete, which is why onCreate stops
        // on isFinishing().
        finish();
    }
}

    /**
     * Hides the result, tournament and countdown areas and shows the flexible panel; later steps
     * open up only what applies.
     */
    private void applyInitialVisibility() {
        findViewById(R.id.purchase_ticket_progress_bar).setVisibility(View.GONE);
        findViewById(R.id.winnerRecycler).setVisibility(View.GONE);
        findViewById(R.id.go_to_tournament).setVisibility(View.GONE);
        findViewById(R.id.tournament_level_up).setVisibility(View.GONE);
        togglePlayPanel.setVisibility(View.GONE);
        fixedStakePanel.setVisibility(View.GONE);
        flexibleStakePanel.setVisibility(View.VISIBLE);
        findViewById(R.id.count_down_panel).setVisibility(View.GONE);
        playLocked.setVisibility(View.INVISIBLE);
        title.setVisibility(View.GONE);
        subTitle.setVisibility(View.GONE);
    }

    /**
     * Fills the texts from the game settings, starts the countdown and draws the stake and play
     * controls.
     */
    private void bindBlitzData() {
        activityTitle.setText(blitzGame.getGameTitle());
        description.setText(blitzGame.getGameDescription());

        title.setText(blitzGame.getGameTitle());
        subTitle.setText(blitzGame.getCountDownText());
        // Social proof stays hidden until the first stats event supplies counts and avatars.
        socialProofMessage.setText("");
        socialProofMessage.setVisibility(View.GONE);
        socialProofBar.setVisibility(View.GONE);
        socialProofImage1.setVisibility(View.GONE);
        socialProofImage2.setVisibility(View.GONE);
        socialProofImage3.setVisibility(View.GONE);

        updateBalanceText();
        updateDepositNudge();

        timeRemainingTitle.setText(blitzGame.getCountDownText());
        // Called before the stake controls are drawn; the first tick may already flip the lock
        // state.
        startSyncedCountdown();

        rainsButton.setVisibility(View.GONE);
        leaderboardButton.setVisibility(View.GONE);
        // Rains and leaderboard are always hidden here whatever the settings say; only help
        // follows show_help.
        helpButton.setVisibility(Boolean.TRUE.equals(blitzGame.getShowHelp()) ? View.VISIBLE : View.GONE);

        updateFlexibleStakeText();
        updateModeButtons();
        buildFixedStakeChips();
        updatePlayState();
    }

    /**
     * Starts one repeating timer that redraws the countdown every 250 ms. A second call while a
     * timer exists does nothing, so snapshot syncs can call it freely.
     */
    private void startSyncedCountdown() {
        if (nextGameTimer != null) {
            return;
        }

        // Round length and lock window default to 60 and 5 seconds, and a missing server time
        // gives a zero offset.
        int interval = blitzGame.getLevelDuration() == null ? 60 : blitzGame.getLevelDuration();
        int lock = blitzGame.getLockSettingChangeTime() == null ? 5 : blitzGame.getLockSettingChangeTime();
        long serverTime = blitzGame.getServerTime() == null ? System.currentTimeMillis() : blitzGame.getServerTime();

        lobbyCountdownIntervalSeconds = interval;
        lobbyCountdownLockSeconds = lock;
        // Offset that turns the device clock into server time, for example a server time 1200 ms
        // ahead of the device gives +1200.
        lobbyCountdownServerOffsetMs = serverTime - System.currentTimeMillis();

        timeRemainingTitle.setText(blitzGame.getCountDownText());
        progressBar.setMax(100);

        // A duration of Long.MAX_VALUE means the timer never finishes in practice; the countdown
        // cycle comes from the tick math, not from the timer length.
        nextGameTimer = new CountDownTimer(Long.MAX_VALUE, 250) {
            @Override
            public void onTick(long millisUntilFinished) {
                renderLobbyCountdownTick();
            }

            @Override
            public void onFinish() {
                startSyncedCountdown();
            }
        };

        nextGameTimer.start();
    }

    /**
     * Cancels and clears the countdown timer so startSyncedCountdown can create a new one.
     */
    private void stopLocalCountdown() {
        if (nextGameTimer != null) {
            nextGameTimer.cancel();
            nextGameTimer = null;
        }
    }

    /**
     * Takes a server snapshot, clamps the round length to at least 1 s and the lock window to at
     * least 0, and refreshes the clock offset and round end when the snapshot carries them.
     * Missing times keep the earlier values.
     */
    private void syncLobbyCountdown(JSONObject data, int newInterval, int newLock) {
        lobbyCountdownIntervalSeconds = Math.max(1, newInterval);
        lobbyCountdownLockSeconds = Math.max(0, newLock);

        // Server time may come as an epoch number under serverTime or as an ISO-8601 string under
        // server_time; either form is normalised to milliseconds.
        long serverTime = data.optLong("serverTime", 0);

        if (serverTime <= 0) {
            serverTime = parseTimeMillis(data.optString("server_time", ""));
        }

        if (serverTime > 0) {
            lobbyCountdownServerOffsetMs = normalizeEpochMillis(serverTime) - System.currentTimeMillis();
        }

        // Round end is read from nextRoundStartAt, then roundStartAt, then an ISO string under
        // next_blitz_game; a non-positive result leaves the previous end time.
        long roundAt = data.optLong(
                "nextRoundStartAt",
                data.optLong("roundStartAt", 0)
        );

        if (roundAt <= 0) {
            roundAt = parseTimeMillis(data.optString("next_blitz_game", ""));
        }

        if (roundAt > 0) {
            lobbyCountdownRoundEndAtMs = normalizeEpochMillis(roundAt);
        }

        // Ensures a timer exists, then redraws at once so the new values show without waiting for
        // the next 250 ms tick.
        startSyncedCountdown();
        renderLobbyCountdownTick();
    }

    /**
     * Works out the milliseconds left in the round, draws seconds and progress, and switches the
     * lock when the remaining seconds enter or leave the lock window.
     */
    private void renderLobbyCountdownTick() {
        // The long multiplier keeps the product in long range, and the max with 1 rules out a zero
        // interval in the modulo and division below.
        long intervalMs = Math.max(1, lobbyCountdownIntervalSeconds) * 1000L;
        // Current time in server terms, from the device clock plus the stored offset.
        long now = System.currentTimeMillis() + lobbyCountdownServerOffsetMs;

        long msRemaining;

        // With a known round end the time left is end minus now. Without one, or when the end has
        // passed before the socket connected, the time left is the rest of a fixed cycle aligned
        // to the epoch: with a 60 s interval and now % 60000 = 42300, 17700 ms are left.
        if (lobbyCountdownRoundEndAtMs > 0) {
            msRemaining = lobbyCountdownRoundEndAtMs - now;

            if (msRemaining < 0 && !socketCountdownActive) {
                long elapsed = now % intervalMs;
                msRemaining = intervalMs - elapsed;
            }
        } else {
            long elapsed = now % intervalMs;
            msRemaining = intervalMs - elapsed;
        }

        // Clamps to the range 0 to interval, so a round end far away still shows at most one full
        // interval and a past one shows 0.
        msRemaining = Math.max(0, Math.min(intervalMs, msRemaining));

        // Rounds up so 17700 ms shows 18s and any non-zero remainder below one second shows 1s
        // instead of 0s.
        int secondsLeft = (int) Math.ceil(msRemaining / 1000.0);

        // The text is rewritten only when the whole second changes, not on every 250 ms tick.
        if (secondsLeft != lastLobbyRemainingSecond) {
            lastLobbyRemainingSecond = secondsLeft;
            remainingSeconds.setText(String.format("%02ds", secondsLeft));
        }

        // Progress is the share of the interval already used: (60000 - 17700) * 100 / 60000 = 70.
        int progress = (int) (((intervalMs - msRemaining) * 100) / intervalMs);
        progressBar.setMax(100);
        progressBar.setProgress(Math.max(0, Math.min(100, progress)));

        // With the default 5 s window the lock starts when 5 seconds are shown and lifts when a
        // new round shows more than 5.
        boolean locked = secondsLeft <= lobbyCountdownLockSeconds;

        if (locked != playLockedNow) {
            updateLockState(locked);
        }
    }

    /**
     * Parses an ISO-8601 instant string to epoch milliseconds; null, blank or unparsable input
     * gives 0, which callers read as "no time".
     */
    private long parseTimeMillis(String serverTime) {
        if (serverTime == null || serverTime.trim().isEmpty()) return 0;
        try {
            return Instant.parse(serverTime).toEpochMilli();
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Records the lock state and disables the stake controls only when locked while play is
     * active; an inactive player can still change settings during the lock window.
     */
    private void updateLockState(boolean locked) {
        playLockedNow = locked;

        if (locked && playActive) {
            playLocked.setVisibility(View.VISIBLE);
            minimumMinus.setEnabled(false);
            minimumPlus.setEnabled(false);
            maximumMinus.setEnabled(false);
            maximumPlus.setEnabled(false);
            fixedStake.setEnabled(false);
            flexibleStake.setEnabled(false);
        } else {
            playLocked.setVisibility(View.INVISIBLE);
            minimumMinus.setEnabled(true);
            minimumPlus.setEnabled(true);
            maximumMinus.setEnabled(true);
            maximumPlus.setEnabled(true);
            fixedStake.setEnabled(true);
            flexibleStake.setEnabled(true);
        }

        // Redraws the play toggles so the lock icon follows the new state.
        updatePlayState();
    }

    /**
     * Wires every button. Each settings change redraws, saves preferences and pings so the server
     * always holds the latest choice.
     */
    private void setupClicks() {
        closeButton.setOnClickListener(v -> exitLobby());

        // Rains and leaderboard only show a toast here.
        rainsButton.setOnClickListener(v ->
                Toast.makeText(this, "Rains coming next", Toast.LENGTH_SHORT).show());

        leaderboardButton.setOnClickListener(v ->
                Toast.makeText(this, "Leaderboard coming next", Toast.LENGTH_SHORT).show());

        // Passes the game's title, ref and how-to-play text to the help launcher.
        helpButton.setOnClickListener(v ->
                KadiAk47HowToPlayLauncher.openOptionsHelp(
                        this,
                        blitzGame.getGameTitle(),
                        blitzGame.getGameRef(),
                        blitzGame.getGameHowToPlay()
                ));

        // Player-mode buttons change only the mode; the deposit nudge is not redrawn because the
        // required stake does not depend on it.
        twoPlayersOnly.setOnClickListener(v -> {
            manyPlayersMode = false;
            updateModeButtons();
            saveKwikiesPrefs();
            sendLobbyPing(false);
        });

        twoOrMorePlayers.setOnClickListener(v -> {
            manyPlayersMode = true;
            updateModeButtons();
            saveKwikiesPrefs();
            sendLobbyPing(false);
        });

        // Stake-mode changes redraw the deposit nudge because the required stake switches between
        // the minimum and the fixed stake.
        fixedStake.setOnClickListener(v -> {
            flexibleMode = false;
            updateModeButtons();
            updateDepositNudge();
            saveKwikiesPrefs();
            sendLobbyPing(false);
        });

        flexibleStake.setOnClickListener(v -> {
            flexibleMode = true;
            updateModeButtons();
            updateDepositNudge();
            saveKwikiesPrefs();
            sendLobbyPing(false);
        });

        // Steppers move along the ladders under the rule that the minimum stays below the maximum.
        minimumMinus.setOnClickListener(v -> decreaseMinimum());
        minimumPlus.setOnClickListener(v -> increaseMinimum());
        maximumMinus.setOnClickListener(v -> decreaseMaximum());
        maximumPlus.setOnClickListener(v -> increaseMaximum());

        // Starts matching; updateLockState is called with the current lock state so the controls
        // are disabled at once if the lock window is already running.
        playButton.setOnClickListener(v -> {
            playActive = true;
            updateLockState(playLockedNow);
            sendLobbyPing(false);
            Toast.makeText(this, "Play activated...Matching", Toast.LENGTH_SHORT).show();
        });

        // Pausing is refused inside the lock window and when already paused; otherwise the server
        // is told through sendPause instead of a ping.
        togglePause.setOnClickListener(v -> {
            if (playLockedNow) {
                Toast.makeText(this, "The next game is locked", Toast.LENGTH_SHORT).show();
                return;
            }

            if (!playActive) {
                Toast.makeText(this, "Already Paused", Toast.LENGTH_SHORT).show();
                return;
            }

            playActive = false;
            updatePlayState();
            // The pause goes out directly and is not followed by a ping.
            lobbyRealtimeManager.sendPause();
        });

        // Resumes matching the same way the main play button does.
        togglePlay.setOnClickListener(v -> {
            if (playActive) {
                Toast.makeText(this, "Play is active", Toast.LENGTH_SHORT).show();
                return;
            }

            playActive = true;
            updateLockState(playLockedNow);
            sendLobbyPing(false);
        });

        // The three deposit buttons buy Kash with the pay and credit amounts last set by
        // updateDepositNudge.
        depositOption1Button.setOnClickListener(v ->
                purchaseFromOptions("kash", depositOption1Pay, depositOption1Credit));

        depositOption2Button.setOnClickListener(v ->
                purchaseFromOptions("kash", depositOption2Pay, depositOption2Credit));

        depositOption3Button.setOnClickListener(v ->
                purchaseFromOptions("kash", depositOption3Pay, depositOption3Credit));
    }




    /**
     * Asks for confirmation before leaving while play is active and locked; Leave goes through the
     * forfeit path and Stay or the dismiss control only close the dialog.
     */
    private void showUnsafeExitDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.fancygifdialog);
        dialog.setCancelable(true);

        GifImageView gifImageView = dialog.findViewById(R.id.gifImageView);
        TextView title = dialog.findViewById(R.id.title);
        TextView message = dialog.findViewById(R.id.message);

        Button leave = dialog.findViewById(R.id.negativeBtn);
        Button stay = dialog.findViewById(R.id.positiveBtn);
        View dismiss = dialog.findViewById(R.id.dismissFab);

        gifImageView.setImageResource(R.drawable.cancelinvite);
        title.setText("Unsafe Exit");
        // Message text is built from the game title in the parsed settings.
        message.setText("Exiting " + blitzGame.getGameTitle() + " while you have an activated play might lead to you losing your stake");

        leave.setText("Leave");
        stay.setText("Stay");

        leave.setOnClickListener(v -> {
            dialog.dismiss();
            forfeitMatchedInviteAndExit();
        });
        stay.setOnClickListener(v -> dialog.dismiss());
        dismiss.setOnClickListener(v -> dialog.dismiss());

        dialog.show();
    }

    /**
     * Leaving is direct unless play is active inside the lock window; a direct exit sends a pause
     * first so the server drops the player from matching.
     */
    private void exitLobby() {
        if (playActive && playLockedNow) {
            showUnsafeExitDialog();
            return;
        }

        lobbyRealtimeManager.sendPause();
        finish();
    }

    /**
     * Draws both toggle pairs from manyPlayersMode and flexibleMode, marking the chosen side with
     * the active background and button text colour, and shows the stake panel that matches the
     * stake mode.
     */
    private void updateModeButtons() {
        if (manyPlayersMode) {
            twoPlayersOnly.setBackgroundResource(R.drawable.toggle_button_left_background);
            twoPlayersOnly.setTextColor(getAttrColor(R.attr.colorHighEmphasis));

            twoOrMorePlayers.setBackgroundResource(R.drawable.toggle_button_right_background_active);
            twoOrMorePlayers.setTextColor(getAttrColor(R.attr.positiveButtonTextColor));
        } else {
            twoPlayersOnly.setBackgroundResource(R.drawable.toggle_button_left_background_active);
            twoPlayersOnly.setTextColor(getAttrColor(R.attr.positiveButtonTextColor));

            twoOrMorePlayers.setBackgroundResource(R.drawable.toggle_button_right_background);
            twoOrMorePlayers.setTextColor(getAttrColor(R.attr.colorHighEmphasis));
        }

        // Only one stake panel is visible at a time, matching the selected stake mode.
        if (flexibleMode) {
            fixedStake.setBackgroundResource(R.drawable.toggle_button_left_background);
            fixedStake.setTextColor(getAttrColor(R.attr.colorHighEmphasis));

            flexibleStake.setBackgroundResource(R.drawable.toggle_button_right_background_active);
            flexibleStake.setTextColor(getAttrColor(R.attr.positiveButtonTextColor));

            fixedStakePanel.setVisibility(View.GONE);
            flexibleStakePanel.setVisibility(View.VISIBLE);
        } else {
            fixedStake.setBackgroundResource(R.drawable.toggle_button_left_background_active);
            fixedStake.setTextColor(getAttrColor(R.attr.positiveButtonTextColor));

            flexibleStake.setBackgroundResource(R.drawable.toggle_button_right_background);
            flexibleStake.setTextColor(getAttrColor(R.attr.colorHighEmphasis));

            fixedStakePanel.setVisibility(View.VISIBLE);
            flexibleStakePanel.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds the fixed-stake chips from scratch, so a click only has to change
     * selectedFixedStake and call this again for the checked state and colours to follow.
     */
    private void buildFixedStakeChips() {
        fixedStakePanel.removeAllViews();

        for (int value : fixedStakeOptions) {
            Chip chip = new Chip(this);
            chip.setText(value + " Kash");
            chip.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            chip.setCheckable(true);
            // A saved fixed stake not in the options leaves every chip unchecked.
            chip.setChecked(value == selectedFixedStake);
            // The tag carries the chip's stake value back to the click handler.
            chip.setTag(value);

            // Zero width with weight 1 shares the row equally among the chips.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    1
            );
            // Margins are given in raw pixels.
            params.setMargins(6, 0, 6, 0);
            chip.setLayoutParams(params);

            styleFixedStakeChip(chip, value == selectedFixedStake);

            chip.setOnClickListener(v -> {
                // Reads the value from the tag, not from the loop variable.
                selectedFixedStake = (int) v.getTag();
                buildFixedStakeChips();
                updateDepositNudge();
                saveKwikiesPrefs();
                sendLobbyPing(false);
            });

            fixedStakePanel.addView(chip);
        }
    }

    /**
     * Selected chips use the positive button colours and the others use the chip background, both
     * resolved from the theme.
     */
    private void styleFixedStakeChip(Chip chip, boolean selected) {
        if (selected) {
            chip.setChipBackgroundColor(ColorStateList.valueOf(
                    getAttrColor(R.attr.positiveButtonBackgroundColor)
            ));
            chip.setTextColor(getAttrColor(R.attr.positiveButtonTextColor));
        } else {
            chip.setChipBackgroundColor(ColorStateList.valueOf(
                    getAttrColor(R.attr.chip_background)
            ));
            chip.setTextColor(getAttrColor(R.attr.colorHighEmphasis));
        }
    }

    /**
     * Shows each bound in Kash and in Coins at 1000 Coins per Kash, so a minimum of 5 reads 5 Kash
     * and 5000 Coins.
     */
    private void updateFlexibleStakeText() {
        cashMinimum.setText(currentMinimum + " Kash");
        coinsMinimum.setText((currentMinimum * 1000) + " Coins");

        cashMaximum.setText(currentMaximum + " Kash");
        coinsMaximum.setText((currentMaximum * 1000) + " Coins");
    }

    /**
     * Steps the minimum one rung down when the lower rung is still below the maximum. For example
     * a minimum of 5 with a maximum of 20 becomes 3.
     */
    private void decreaseMinimum() {
        int index = indexOf(minStakeOptions, currentMinimum);

        if (index > 0 && minStakeOptions[index - 1] < currentMaximum) {
            currentMinimum = minStakeOptions[index - 1];
            updateFlexibleStakeText();
            updateDepositNudge();
            saveKwikiesPrefs();
            sendLobbyPing(false);
        }
    }

    /**
     * Steps the minimum one rung up only while the new value stays below the maximum; a minimum of
     * 10 with a maximum of 20 stays at 10 because 20 is not below 20.
     */
    private void increaseMinimum() {
        int index = indexOf(minStakeOptions, currentMinimum);

        if (index >= 0 && index < minStakeOptions.length - 1
                && minStakeOptions[index + 1] < currentMaximum) {
            currentMinimum = minStakeOptions[index + 1];
            updateFlexibleStakeText();
            updateDepositNudge();
            saveKwikiesPrefs();
            sendLobbyPing(false);
        }
    }

    /**
     * Steps the maximum down only while it stays above the minimum; a maximum of 20 with a minimum
     * of 10 stays at 20 because 20 is the first rung.
     */
    private void decreaseMaximum() {
        int index = indexOf(maxStakeOptions, currentMaximum);

        if (index > 0 && maxStakeOptions[index - 1] > currentMinimum) {
            currentMaximum = maxStakeOptions[index - 1];
            updateFlexibleStakeText();
            updateDepositNudge();
            saveKwikiesPrefs();
            sendLobbyPing(false);
        }
    }

    /**
     * Steps the maximum one rung up; the top rung 20000 cannot go higher.
     */
    private void increaseMaximum() {
        int index = indexOf(maxStakeOptions, currentMaximum);

        if (index >= 0 && index < maxStakeOptions.length - 1
                && maxStakeOptions[index + 1] > currentMinimum) {
            currentMaximum = maxStakeOptions[index + 1];
            updateFlexibleStakeText();
            updateDepositNudge();
            saveKwikiesPrefs();
            sendLobbyPing(false);
        }
    }

    /**
     * Linear search returning the first index of the value, or -1 when it is absent.
     */
    private int indexOf(int[] array, int value) {
        for (int i = 0; i < array.length; i++) {
            if (array[i] == value) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Resolves a theme attribute; data holds the colour when the attribute resolves to a colour
     * value.
     */
    private int getAttrColor(int attr) {
        TypedValue typedValue = new TypedValue();
        getTheme().resolveAttribute(attr, typedValue, true);
        return typedValue.data;
    }

    /**
     * Connects to the lobby for this game's ref and starts the ping loop. Without a stored token
     * nothing connects and no pings are sent.
     */
    private void startLobbyRealtime() {
        String token = MyApplication.getInstance().getToken();

        if (token == null || token.trim().isEmpty()) {
            Toast.makeText(this, "Please sign in again", Toast.LENGTH_SHORT).show();
            return;
        }

        lobbyRealtimeManager.addListener(lobbyListener);
        lobbyRealtimeManager.start(token, blitzGame.getGameRef());
        // Clearing pending callbacks before posting keeps only one ping loop running if this is
        // called again.
        lobbyPingHandler.removeCallbacks(lobbyPingRunnable);
        lobbyPingHandler.post(lobbyPingRunnable);
    }

    /**
     * Sends the player's full lobby state, each field under both camelCase and snake_case keys. It
     * does nothing before the game is parsed or while the socket is disconnected, so clicks made
     * offline are carried by the next timed ping instead.
     */
    private void sendLobbyPing(boolean timeOut) {
        if (blitzGame == null || !lobbyRealtimeManager.isConnected()) return;

        try {
            JSONObject payload = new JSONObject();
            payload.put("ping", true);
            payload.put("gameRef", blitzGame.getGameRef());
            payload.put("game_ref", blitzGame.getGameRef());
            payload.put("joined", true);
            payload.put("playActive", playActive);
            payload.put("play_active", playActive);
            // Every caller in this class passes false.
            payload.put("timeOut", timeOut);
            payload.put("time_out", timeOut);
            payload.put("stakeMode", flexibleMode ? "flexible" : "fixed");
            payload.put("stake_mode", flexibleMode ? "flexible" : "fixed");
            payload.put("playMode", manyPlayersMode ? "two_or_more_players" : "two_players_only");
            payload.put("play_mode", manyPlayersMode ? "two_or_more_players" : "two_players_only");
            payload.put("minStake", currentMinimum);
            payload.put("min_stake", currentMinimum);
            payload.put("maxStake", currentMaximum);
            payload.put("max_stake", currentMaximum);
            payload.put("fixedStake", selectedFixedStake);
            payload.put("fixed_stake", selectedFixedStake);

            // JSON errors while building the payload are dropped and the ping is skipped.
            lobbyRealtimeManager.sendPing(payload);
        } catch (Exception ignored) {
        }
    }

    /**
     * Applies a countdown snapshot from any lobby event. Interval and lock window fall back to the
     * game settings, and the event is ignored when it carries no remaining time.
     */
    private void applyLobbySnapshot(JSONObject data) {
        if (data == null) return;

        int interval = data.optInt(
                "interval",
                blitzGame.getLevelDuration() == null ? 60 : blitzGame.getLevelDuration()
        );

        int lock = data.optInt(
                "lockSettingChangeTime",
                data.optInt(
                        "lock_setting_change_time",
                        blitzGame.getLockSettingChangeTime() == null ? 5 : blitzGame.getLockSettingChangeTime()
                )
        );

        // Remaining time may come in seconds under either key, or in milliseconds rounded up to
        // seconds: remainingMs 4100 gives 5.
        int remaining = data.optInt("remainingSeconds", data.optInt("remaining_seconds", -1));

        if (remaining < 0 && data.has("remainingMs")) {
            remaining = (int) Math.ceil(data.optLong("remainingMs", 0) / 1000.0);
        }

        if (remaining < 0 && data.has("remaining_ms")) {
            remaining = (int) Math.ceil(data.optLong("remaining_ms", 0) / 1000.0);
        }

        // The value is only a guard: snapshots without any remaining field leave the countdown
        // untouched, and the displayed time comes from the round end time in syncLobbyCountdown.
        if (remaining < 0) {
            return;
        }

        // The countdown panel is shown only once the play toggles are on screen or play is active.
        boolean showProgressBar = togglePlayPanel.getVisibility() == View.VISIBLE || playActive;

        findViewById(R.id.count_down_panel).setVisibility(
                showProgressBar ? View.VISIBLE : View.GONE
        );

        syncLobbyCountdown(data, interval, lock);
    }

    /**
     * Shows online, lobby and to-play counts from a stats event. Missing counts show as 0, and the
     * playing count falls back through activeGame and active_game.
     */
    private void updateSocialProof(JSONObject data) {
        if (socialProofMessage == null || data == null) {
            return;
        }

        updateSocialProofImages(data);

        int online = data.optInt("online", 0);
        int lobby = data.optInt("lobby", 0);
        int playing = data.optInt("playing", data.optInt("activeGame", data.optInt("active_game", 0)));

        socialProofMessage.setVisibility(View.VISIBLE);
        // The counts are wrapped in bold tags and rendered through the legacy HTML mode.
        socialProofMessage.setText(Html.fromHtml(
                "<strong>" + online + "</strong> online, " +
                        "<strong>" + lobby + "</strong> Arena Lobby, " +
                        "<strong>" + playing + "</strong> To Play",
                Html.FROM_HTML_MODE_LEGACY
        ));
    }

    /**
     * Replaces the winners strip with the event's recent winners under either key. Each entry
     * becomes a winning pill named after the player, for example "Ana +1,250 Kash".
     */
    private void updateRecentWinners(JSONObject data) {
        JSONArray winners = data.optJSONArray("recent_winners");

        if (winners == null) {
            winners = data.optJSONArray("recentWinners");
        }

        // An empty or missing list leaves any existing strip, such as a returned match result, on
        // screen, and hides the list only when it has never had an adapter.
        if (winners == null || winners.length() == 0) {
            if (winnerRecycler.getAdapter() == null) {
                winnerRecycler.setVisibility(View.GONE);
            }
            return;
        }

        List<ResultPill> items = new ArrayList<>();

        for (int i = 0; i < winners.length(); i++) {
            JSONObject winner = winners.optJSONObject(i);

            if (winner == null) {
                continue;
            }

            // Name, amount, currency and image each fall back to their snake_case key; entries
            // that are not objects are skipped.
            String rawName = winner.optString("name", winner.optString("player_name", "Winner"));
            int amount = winner.optInt("amount", winner.optInt("payout_amount", 0));
            String currency = displayCurrency(winner.optString("currency", "Kash"));
            String profileImage = winner.optString("profile_image", winner.optString("profileImage", ""));

            items.add(new ResultPill(
                    rawName,
                    rawName + " +" + formatAmount(amount) + " " + currency,
                    profileImage,
                    true
            ));
        }

        // A new horizontal adapter is set on every stats event instead of updating the old one.
        winnerRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        winnerRecycler.setAdapter(new ResultPillAdapter(items));
        winnerRecycler.setVisibility(View.VISIBLE);
    }

    /**
     * Shows up to three avatars from latestPlayers or latest_players, and hides the bar and every
     * avatar when the list is missing or empty.
     */
    private void updateSocialProofImages(JSONObject data) {
        JSONArray players = data.optJSONArray("latestPlayers");

        if (players == null) {
            players = data.optJSONArray("latest_players");
        }

        if (players == null || players.length() == 0) {
            socialProofBar.setVisibility(View.GONE);
            socialProofImage1.setVisibility(View.GONE);
            socialProofImage2.setVisibility(View.GONE);
            socialProofImage3.setVisibility(View.GONE);
            return;
        }

        socialProofBar.setVisibility(View.VISIBLE);

        // Slots past the end of the list are hidden, so a list of two shows two avatars.
        bindSocialProofImage(socialProofImage1, players, 0);
        bindSocialProofImage(socialProofImage2, players, 1);
        bindSocialProofImage(socialProofImage3, players, 2);
    }

    /**
     * Fills one avatar slot from the player at index, using the profile placeholder when the entry
     * has no image URL.
     */
    private void bindSocialProofImage(CircleImageView imageView, JSONArray players, int index) {
        if (imageView == null) {
            return;
        }

        if (players == null || index >= players.length()) {
            imageView.setVisibility(View.GONE);
            return;
        }

        JSONObject player = players.optJSONObject(index);

        // A non-object entry gives an empty URL and so shows the placeholder rather than hiding
        // the slot.
        String profile = player == null
                ? ""
                : player.optString("profileImage", player.optString("profile_image", ""));

        imageView.setVisibility(View.VISIBLE);

        if (profile == null || profile.trim().isEmpty()) {
            imageView.setImageResource(R.drawable.profile);
            return;
        }

        // Glide loads the image round-cropped, with the placeholder shown while loading and on
        // error.
        Glide.with(this)
                .load(profile)
                .circleCrop()
                .placeholder(R.drawable.profile)
                .error(R.drawable.profile)
                .into(imageView);
    }

    /**
     * Shows a non-info server message in the title area, mapping known types to a heading and any
     * other type to "Info".
     */
    private void showLobbyMessage(String type, String message) {
        String cleanType = type == null ? "info" : type.trim().toLowerCase();
        String cleanMessage = message == null ? "" : message.trim();

        // Info messages and blank texts are dropped, so only messages needing attention replace
        // the header.
        if (cleanMessage.isEmpty() || "info".equals(cleanType)) {
            return;
        }

        String heading;

        if ("success".equals(cleanType)) {
            heading = "Success";
        } else if ("failure".equals(cleanType)) {
            heading = "Failure";
        } else if ("warning".equals(cleanType)) {
            heading = "Warning";
        } else if ("change_stake".equals(cleanType)) {
            heading = "Change Stake";
        } else {
            heading = "Info";
        }

        // The description is hidden while a message or a result is shown in the title area.
        description.setVisibility(View.GONE);
        title.setVisibility(View.VISIBLE);
        subTitle.setVisibility(View.VISIBLE);
        title.setText(heading);
        subTitle.setText(cleanMessage);

        // A failure, or any message mentioning a deposit, turns play off and re-checks the deposit
        // nudge so the player can top up before trying again.
        if ("failure".equals(cleanType) || cleanMessage.toLowerCase().contains("deposit")) {
            playActive = false;
            updateLockState(playLockedNow);
            updateDepositNudge();
        }
    }

    /**
     * Opens the game screen for a matched invite; later start events are ignored after the first,
     * and so is an event with no invite id.
     */
    private void openMatchedGame(JSONObject data) {
        if (gameStarted || data == null) {
            return;
        }

        String inviteId = data.optString("invite_id", data.optString("inviteId", ""));

        if (inviteId == null || inviteId.trim().isEmpty()) {
            return;
        }

        // gameStarted is set before stopping the connection so onDestroy skips its pause for a
        // player who has entered a game.
        matchedInviteId = inviteId.trim();
        gameStarted = true;
        playActive = false;
        // Pings stop and the lobby connection closes before the game screen opens, so no further
        // lobby state is sent for this player.
        lobbyPingHandler.removeCallbacks(lobbyPingRunnable);
        lobbyRealtimeManager.stop();

        // Game state may come under gameState or game_state; when present it is cached app-wide
        // under the invite id before the game screen starts.
        JSONObject gameState = data.optJSONObject("gameState");

        if (gameState == null) {
            gameState = data.optJSONObject("game_state");
        }

        if (gameState != null) {
            MyApplication.getInstance().setCurrentGameState(inviteId, gameState);
        }

        // The game screen receives the invite, the game ref and a flag marking the match as coming
        // from this lobby.
        Intent intent = new Intent(this, GameManager.class);
        intent.putExtra("INVITE_ID", inviteId);
        intent.putExtra("GAME_REF", blitzGame.getGameRef());
        intent.putExtra("BLITZ_MODE", true);
        startActivity(intent);
        finish();
    }

    /**
     * Exits through the forfeit endpoint when a matched invite is known. With no invite or no
     * token it just pauses and closes.
     */
    private void forfeitMatchedInviteAndExit() {
        String inviteId = matchedInviteId == null ? "" : matchedInviteId.trim();

        if (inviteId.isEmpty()) {
            lobbyRealtimeManager.sendPause();
            finish();
            return;
        }

        String token = MyApplication.getInstance().getToken();

        if (token == null || token.isEmpty()) {
            lobbyRealtimeManager.sendPause();
            finish();
            return;
        }

        // Play is turned off before the request so the toggles show paused while it runs.
        playActive = false;
        updatePlayState();

        // Network calls run on a worker thread because Android forbids them on the main thread; UI
        // work returns through runOnUiThread.
        new Thread(() -> {
            try {
                URL url = new URL(BASE_URL + "/v1/game-request/forfeit");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Authorization", "Bearer " + token);
                conn.setRequestProperty("Content-Type", "application/json");

                JSONObject json = new JSONObject();
                json.put("invite_id", inviteId);

                OutputStream out = conn.getOutputStream();
                out.write(json.toString().getBytes("UTF-8"));
                out.flush();
                out.close();

                int code = conn.getResponseCode();
                // Reads the body from the error stream for non-2xx codes so the server's message
                // can still be shown.
                String raw = readResponse(conn, code);
                conn.disconnect();

                JSONObject data = new JSONObject(raw);
                // Without a message in the body, the fallback text depends on the status code.
                String message = data.optString(
                        "message",
                        code >= 200 && code < 300 ? "Invite forfeited" : "Could not leave game"
                );

                runOnUiThread(() -> {
                    // Success stays silent; a non-2xx code or success=false shows the message.
                    // Either way the screen pauses and closes.
                    if (code < 200 || code >= 300 || !data.optBoolean("success", false)) {
                        Toast.makeText(BlitzLobbyActivity.this, message, Toast.LENGTH_SHORT).show();
                    }

                    lobbyRealtimeManager.sendPause();
                    finish();
                });
            } catch (Exception e) {
                // Network or parse failures also end in pause and close, so the player is never
                // left on the lobby after choosing Leave.
                runOnUiThread(() -> {
                    Toast.makeText(BlitzLobbyActivity.this, "Could not leave game", Toast.LENGTH_SHORT).show();
                    lobbyRealtimeManager.sendPause();
                    finish();
                });
            }
        }).start();
    }

    /**
     * Plays a fixed frame range of the loading animation on an endless loop.
     */
    private void setupAnimation() {
        LottieAnimationView animationView = findViewById(R.id.animation_view);
        animationView.setAnimation(R.raw.loading);
        animationView.setMinAndMaxFrame(56, 115);
        animationView.setRepeatCount(LottieDrawable.INFINITE);
        animationView.playAnimation();
    }

    /**
     * When the screen is reopened after a match with a GAME_STATE extra, shows whether this user
     * won, the payout, a result pill and a win or loss animation, then refreshes the wallet.
     */
    private void showReturnResultIfPresent() {
        String gameStateJson = getIntent().getStringExtra("GAME_STATE");

        if (gameStateJson == null || gameStateJson.trim().isEmpty()) {
            return;
        }

        try {
            JSONObject gameState = new JSONObject(gameStateJson);

            // The winner id is compared with the signed-in user's id, taken from uuid or else id.
            String winnerId = gameState.optString("winnerId", gameState.optString("winner_id", ""));
            String me = currentUserId();
            boolean iWon = me.equals(winnerId);

            PayoutDisplay payout = resultPayoutDisplay(gameState);
            int amount = payout.amount;
            String currency = payout.currency;

            // A loss names the winner from the players list, or "Winner" when the id is not found.
            String resultName = iWon ? "You" : winnerName(gameState, winnerId);
            String resultImage = winnerProfileImage(gameState, winnerId);

            String pillAmount = iWon
                    ? "You won +" + formatAmount(amount) + " " + currency
                    : "Winner +" + formatAmount(amount) + " " + currency;

            description.setVisibility(View.GONE);
            title.setVisibility(View.VISIBLE);
            subTitle.setVisibility(View.VISIBLE);
            // A win reads for example "Congrats, you won +13,500 Coins"; a loss names the winner
            // with the same amount.
            title.setText(iWon ? "You Won" : "You Lost");
            subTitle.setText(iWon
                    ? "Congrats, you won +" + formatAmount(amount) + " " + currency
                    : resultName + " won +" + formatAmount(amount) + " " + currency);

            List<ResultPill> pills = new ArrayList<>();
            pills.add(new ResultPill(resultName, pillAmount, resultImage, iWon));

            winnerRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
            winnerRecycler.setAdapter(new ResultPillAdapter(pills));
            winnerRecycler.setVisibility(View.VISIBLE);

            LottieAnimationView animationView = findViewById(R.id.animation_view);
            // Replaces the loading animation set earlier in onCreate with the win or loss
            // animation.
            animationView.setAnimation(iWon ? R.raw.lty_win1 : R.raw.lty_loose1);
            animationView.setRepeatCount(LottieDrawable.INFINITE);
            animationView.playAnimation();

            // The wallet is fetched again because the payout may already have changed the balance.
            fetchMiniWallet();
        } catch (Exception ignored) {
        }
    }

    /**
     * Reads the signed-in user's id from the stored user JSON, which may be nested under "user",
     * preferring uuid over id; failures give an empty string.
     */
    private String currentUserId() {
        try {
            JSONObject user = new JSONObject(MyApplication.getInstance().getUserJson());

            if (user.optJSONObject("user") != null) {
                user = user.optJSONObject("user");
            }

            return user.optString("uuid", user.optString("id", ""));
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Picks the amount and currency to show for a finished match, preferring the wallet
     * settlement, then a direct won amount, then an estimate from stake, player count and win-mode
     * rate.
     */
    private PayoutDisplay resultPayoutDisplay(JSONObject gameState) {
        int stake = gameState.optInt("stake", gameState.optInt("stake_amount", 0));
        JSONArray players = gameState.optJSONArray("players");
        // A missing or empty players list counts as one player so the estimate is never zero for a
        // positive stake.
        int playerCount = players == null ? 1 : Math.max(1, players.length());
        String winMode = gameState.optString("winMode", gameState.optString("win_mode", "normal"));
        // card_count wins pay 80% of the pot and every other mode 90%.
        double rate = "card_count".equalsIgnoreCase(winMode) ? 0.80 : 0.90;
        // For example a stake of 5 with 3 players in normal mode gives 5 * 3 * 0.90 = 13.5, and a
        // stake of 10 with 2 players in card_count mode gives 10 * 2 * 0.80 = 16.0.
        double expectedPayout = stake * playerCount * rate;

        String fallbackCurrency = displayCurrency(gameState.optString("currency", gameState.optString("stake_type", "Kash")));
        // A fractional Kash payout is shown in coins (1 Kash = 1000 Coins)
        boolean fractionalKash = "Kash".equalsIgnoreCase(fallbackCurrency) && Math.floor(expectedPayout) != expectedPayout;

        // The settlement currency is looked up under four keys in turn and is empty when none is
        // present.
        JSONObject settlement = gameState.optJSONObject("walletSettlement");
        int settlementAmount = settlement == null ? 0 : settlement.optInt("payoutAmount", 0);
        String settlementCurrency = settlement == null
                ? ""
                : settlement.optString(
                "currency",
                settlement.optString(
                        "currencyType",
                        settlement.optString("currency_type", settlement.optString("payout_currency", ""))
                )
        );

        if (settlementAmount > 0) {
            // A settlement amount keeps its own currency unless the estimate is fractional Kash
            // and the settlement gives no currency, in which case it is shown in Coins.
            String actualCurrency = !fractionalKash || !settlementCurrency.trim().isEmpty()
                    ? displayCurrency(settlementCurrency)
                    : "Coins";

            return new PayoutDisplay(settlementAmount, actualCurrency);
        }

        int directAmount = gameState.optInt("won_amount", gameState.optInt("wonAmount", 0));

        if (directAmount > 0) {
            // The direct amount is shown in Coins only when the estimate is fractional Kash and
            // the amount equals the estimate in coins; 13.5 Kash gives 13500.
            int coinsDirectAmount = (int) Math.round(expectedPayout * 1000);

            if (fractionalKash && directAmount == coinsDirectAmount) {
                return new PayoutDisplay(directAmount, "Coins");
            }

            return new PayoutDisplay(directAmount, fallbackCurrency);
        }

        // With no settlement or direct amount, 13.5 Kash is shown as 13500 Coins and 16.0 Kash as
        // 16 Kash.
        if (fractionalKash) {
            return new PayoutDisplay((int) Math.round(expectedPayout * 1000), "Coins");
        }

        return new PayoutDisplay((int) Math.floor(expectedPayout), fallbackCurrency);
    }

    /**
     * Looks up the winner's display name, defaulting to "Winner".
     */
    private String winnerName(JSONObject gameState, String winnerId) {
        JSONObject winner = playerById(gameState, winnerId);
        return winner == null ? "Winner" : winner.optString("name", "Winner");
    }

    /**
     * Gives the winner's profile image URL under either key, or an empty string when the winner is
     * not found.
     */
    private String winnerProfileImage(JSONObject gameState, String winnerId) {
        JSONObject winner = playerById(gameState, winnerId);

        if (winner == null) {
            return "";
        }

        return winner.optString("profileImage", winner.optString("profile_image", ""));
    }

    /**
     * Finds the player whose uuid, userId or user_id matches the given id; null when there is no
     * players array or no match.
     */
    private JSONObject playerById(JSONObject gameState, String uuid) {
        JSONArray players = gameState.optJSONArray("players");

        if (players == null) {
            return null;
        }

        for (int i = 0; i < players.length(); i++) {
            JSONObject player = players.optJSONObject(i);

            if (player != null && uuid.equals(player.optString("uuid", player.optString("userId", player.optString("user_id", ""))))) {
                return player;
            }
        }

        return null;
    }

    /**
     * Normalises currency names so "coins" and "KASH" show as Coins and Kash; blank or null
     * becomes Kash, and any other name is returned unchanged.
     */
    private String displayCurrency(String currency) {
        if ("coins".equalsIgnoreCase(currency)) {
            return "Coins";
        }

        if ("kash".equalsIgnoreCase(currency)) {
            return "Kash";
        }

        return currency == null || currency.trim().isEmpty() ? "Kash" : currency;
    }

    /**
     * Groups thousands with commas in US style, so 12500 becomes "12,500".
     */
    private String formatAmount(int amount) {
        NumberFormat formatter = NumberFormat.getNumberInstance(Locale.US);
        return formatter.format(amount);
    }

    /**
     * Sets the starting play area from playActive: the toggle panel and countdown when play is
     * already active, otherwise just the Play button.
     */
    private void setupButtonsVisibility() {
        // A winners list that already has an adapter stays visible.
        if (winnerRecycler != null && winnerRecycler.getAdapter() == null) {
            winnerRecycler.setVisibility(View.GONE);
        }

        findViewById(R.id.go_to_tournament).setVisibility(View.GONE);
        findViewById(R.id.tournament_level_up).setVisibility(View.GONE);

        if (playActive) {
            playButton.setVisibility(View.GONE);
            togglePlayPanel.setVisibility(View.VISIBLE);
            findViewById(R.id.count_down_panel).setVisibility(View.VISIBLE);
        } else {
            playButton.setVisibility(View.VISIBLE);
            togglePlayPanel.setVisibility(View.GONE);
            findViewById(R.id.count_down_panel).setVisibility(View.GONE);
        }
    }

    /**
     * Redraws the play area from playActive and the toggle panel's current visibility. Once the
     * panel is visible it stays visible, and pausing only swaps the highlighted toggle; the Play
     * button returns only while the panel is hidden and play is off.
     */
    private void updatePlayState() {
        // The countdown panel follows the same condition that keeps the toggle panel visible.
        findViewById(R.id.count_down_panel).setVisibility(
                togglePlayPanel.getVisibility() == View.VISIBLE || playActive
                        ? View.VISIBLE
                        : View.GONE
        );

        if (playActive || togglePlayPanel.getVisibility() == View.VISIBLE) {
            playButton.setVisibility(View.GONE);
            togglePlayPanel.setVisibility(View.VISIBLE);

            // The active side gets the positive colours: Play while matching, Pause while paused.
            if (playActive) {
                togglePause.setBackgroundTintList(ColorStateList.valueOf(
                        getAttrColor(R.attr.chip_background)
                ));
                togglePause.setTextColor(getAttrColor(R.attr.colorHighEmphasis));

                togglePlay.setBackgroundTintList(ColorStateList.valueOf(
                        getAttrColor(R.attr.positiveButtonBackgroundColor)
                ));
                togglePlay.setTextColor(getAttrColor(R.attr.positiveButtonTextColor));
            } else {
                togglePause.setBackgroundTintList(ColorStateList.valueOf(
                        getAttrColor(R.attr.positiveButtonBackgroundColor)
                ));
                togglePause.setTextColor(getAttrColor(R.attr.positiveButtonTextColor));

                togglePlay.setBackgroundTintList(ColorStateList.valueOf(
                        getAttrColor(R.attr.chip_background)
                ));
                togglePlay.setTextColor(getAttrColor(R.attr.colorHighEmphasis));
            }

            // The lock icon and locked label appear only while both locked and active; this is the
            // same condition updateLockState uses for the controls.
            if (playLockedNow && playActive) {
                togglePlay.setCompoundDrawablesRelativeWithIntrinsicBounds(
                        null,
                        null,
                        getResources().getDrawable(R.drawable.ic_lock),
                        null
                );
                playLocked.setVisibility(View.VISIBLE);
            } else {
                togglePlay.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
                playLocked.setVisibility(View.INVISIBLE);
            }
        } else {
            playButton.setVisibility(View.VISIBLE);
            togglePlayPanel.setVisibility(View.GONE);
            playLocked.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Shows Kash from balance and Coins as coins plus bonus_coins; a missing wallet or a read
     * error shows zeros.
     */
    private void updateBalanceText() {
        try {
            JSONObject wallet = MyApplication.getInstance().getCachedWallet();
            if (wallet == null) {
                currencyBalance.setText("Combined Balance: 0 Kash & 0 Coins");
                return;
            }
            long kash = wallet.optLong("balance", 0);
            long coins = wallet.optLong("coins", 0) + wallet.optLong("bonus_coins", 0);
            currencyBalance.setText("Combined Balance: " + kash + " Kash & " + coins + " Coins");
        } catch (Exception e) {
            currencyBalance.setText("Combined Balance: 0 Kash & 0 Coins");
        }
    }

    /**
     * Shows the deposit panel when the spendable Kash cannot cover the stake the current mode
     * needs, filling it with the nudge texts and three suggested amounts.
     */
    private void updateDepositNudge() {
        final int kash = getEffectiveKashBalance();

        if (depositPanel == null) {
            return;
        }

        // Flexible mode needs only the range minimum, fixed mode the chosen fixed stake.
        int requiredStake = flexibleMode ? currentMinimum : selectedFixedStake;

        // For example 5 spendable Kash hides the panel for a fixed stake of 5 and shows it for 20.
        if (kash >= requiredStake) {
            depositPanel.setVisibility(View.GONE);
            return;
        }
        KadiAk47OptionsState.DepositNudge nudge = KadiAk47OptionsState.depositNudge();

        depositPanel.setVisibility(View.VISIBLE);
        // The nudge title's {currency} placeholder is replaced with Kash.
        depositTitle.setText(nudge.title.replace("{currency}", "Kash"));
        depositSubtitle.setText(nudge.subtitle);
        depositFooter.setText(nudge.footer);
        depositOption1.setText(String.valueOf(nudge.suggestedDepositMin));
        depositOption2.setText(String.valueOf(nudge.suggestedDepositMid));
        depositOption3.setText(String.valueOf(nudge.suggestedDepositMax));

        depositOption1Pay = nudge.suggestedDepositMin;
        depositOption2Pay = nudge.suggestedDepositMid;
        depositOption3Pay = nudge.suggestedDepositMax;

        // Credit amounts come from promoCreditAmount, so a promotional pay amount credits more
        // than is paid.
        depositOption1Credit = promoCreditAmount(depositOption1Pay);
        depositOption2Credit = promoCreditAmount(depositOption2Pay);
        depositOption3Credit = promoCreditAmount(depositOption3Pay);
    }

    /**
     * Kash balance alone, without any coin conversion; 0 when no wallet is cached.
     */
    private int getCurrentKashBalance() {
        JSONObject wallet = MyApplication.getInstance().getCachedWallet();
        if (wallet == null) {
            return 0;
        }
        return wallet.optInt("balance", 0);
    }

    /**
     * Spendable Kash: the Kash balance plus whole Kash worth of coins when the auto-swap setting,
     * on by default, is enabled.
     */
    private int getEffectiveKashBalance() {
        JSONObject wallet = MyApplication.getInstance().getCachedWallet();
        if (wallet == null) {
            return 0;
        }

        int kash = wallet.optInt("balance", 0);
        // The setting is stored as the string "true" or "false"; anything other than "true" turns
        // the conversion off.
        boolean coinsToKash = "true".equals(
                getSharedPreferences("decoded_settings", MODE_PRIVATE)
                        .getString("root:auto_swap_coins_to_kash", "true")
        );

        if (!coinsToKash) {
            return kash;
        }

        // Coins convert at 1000 per Kash, rounding down: balance 3 with 1500 coins and 800 bonus
        // coins gives 3 + 2300 / 1000 = 5.
        int coinBalance = wallet.optInt("coins", 0) + wallet.optInt("bonus_coins", 0);

        return kash + Math.max(0, coinBalance / 1000);
    }

    /**
     * Amounts of 0 or less do nothing, which covers options not yet set by updateDepositNudge.
     * Spaces in the phone number become &nbsp; so the number does not wrap in the HTML message.
     */
    private void purchaseFromOptions(String type, int pay, int credit) {
        if (pay <= 0) {
            return;
        }

        // The deposit buttons always pass "kash", so they send purchase_kash.
        String actionType = "coins".equals(type) ? "purchase_coins" : "purchase_kash";
        String phone = currentUserPhone().replace(" ", "&nbsp;");
        String mpesaMessage = "Initiating a M-pesa prompt of <strong>" + pay + "</strong> KES<br />"
                + "sent to phone: <strong>" + phone + "</strong>";
        String responseMessage = "M-pesa prompt of <strong>" + pay + "</strong> KES<br />"
                + "sent to phone: <strong>" + phone + "</strong>.<br />Please wait"
                + " to enter m-pesa pin";

        showMpesaPromptDialog(mpesaMessage, true);
        // The credit sent is never below the pay amount.
        sendPurchaseRequest(type, actionType, pay, Math.max(pay, credit), responseMessage);
    }

    /**
     * Posts a purchase to the backend on a worker thread and reports back on the UI thread. A
     * developer_mode response completes at once with a sound and a wallet refresh, other successes
     * switch the dialog to the waiting text, and failures close the dialog with a toast.
     */
    private void sendPurchaseRequest(String type, String actionType, int amountPaid, int amountCredited, String responseMessage) {
        String token = MyApplication.getInstance().getToken();

        // Without a token the request is not sent, and the prompt dialog already opened by the
        // caller stays open.
        if (token == null || token.isEmpty()) {
            Toast.makeText(this, "Please sign in again", Toast.LENGTH_SHORT).show();
            return;
        }

        new Thread(() -> {
            try {
                URL url = new URL(BASE_URL + "/v1/purchase/coins");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Authorization", "Bearer " + token);
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setDoOutput(true);

                JSONObject json = new JSONObject();
                json.put("type", type);
                json.put("amount", amountPaid);
                json.put("action_type", actionType);

                // credit_amount is sent only for promotional amounts where more is credited than
                // paid.
                if (amountCredited > amountPaid) {
                    json.put("credit_amount", amountCredited);
                }

                OutputStream out = conn.getOutputStream();
                out.write(json.toString().getBytes());
                out.flush();
                out.close();

                int code = conn.getResponseCode();
                String raw = readResponse(conn, code);
                conn.disconnect();

                JSONObject data = new JSONObject(raw);
                // Success needs both a 2xx code and success=true in the body.
                boolean success = code >= 200 && code < 300 && data.optBoolean("success", false);

                runOnUiThread(() -> {
                    if (success) {
                        JSONObject purchaseData = data.optJSONObject("data");

                        // developer_mode responses complete without a real payment prompt, so the
                        // dialog closes and the wallet is refreshed at once.
                        if (purchaseData != null && purchaseData.optBoolean("developer_mode", false)) {
                            if (mpesaDialog != null) {
                                mpesaDialog.cancel();
                            }
                            SoundManager.playChingChing(this);
                            fetchMiniWallet();
                            Toast.makeText(this, "Payment completed", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // The same dialog is reused, replacing the initiating text with the
                        // please-wait text.
                        showMpesaPromptDialog(responseMessage, true);
                    } else {
                        if (mpesaDialog != null) {
                            mpesaDialog.cancel();
                        }
                        Toast.makeText(this, data.optString("message", "Error occurred"), Toast.LENGTH_SHORT).show();
                    }
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    if (mpesaDialog != null) {
                        mpesaDialog.cancel();
                    }
                    Toast.makeText(this, "Error occurred", Toast.LENGTH_SHORT).show();
                });
            }
        }).start();
    }

    /**
     * Fetches the compact wallet and, on success, caches it app-wide and redraws the balance and
     * deposit nudge; every failure is silent.
     */
    private void fetchMiniWallet() {
        String token = MyApplication.getInstance().getToken();

        if (token == null || token.isEmpty()) {
            return;
        }

        new Thread(() -> {
            try {
                URL url = new URL(BASE_URL + "/v2/wallet-mini");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Authorization", "Bearer " + token);

                int code = conn.getResponseCode();
                String raw = readResponse(conn, code);
                conn.disconnect();

                JSONObject json = new JSONObject(raw);
                JSONObject data = json.optJSONObject("data");

                // Only a 2xx response with success=true and a data object replaces the cached
                // wallet.
                if (code >= 200 && code < 300 && json.optBoolean("success", false) && data != null) {
                    runOnUiThread(() -> {
                        MyApplication.getInstance().setCachedWallet(data);
                        updateBalanceText();
                        updateDepositNudge();
                    });
                }
            } catch (Exception ignored) {
            }
        }).start();
    }

    /**
     * Returns the whole response body as one string, with line breaks removed.
     */
    private String readResponse(HttpURLConnection conn, int code) throws Exception {
        InputStream in = code >= 200 && code < 300
                ? conn.getInputStream()
                : conn.getErrorStream();

        // A connection with no body stream yields "{}" so callers can still build a JSON object
        // from it.
        if (in == null) {
            return "{}";
        }

        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        StringBuilder result = new StringBuilder();
        String line;

        while ((line = reader.readLine()) != null) {
            result.append(line);
        }

        reader.close();
        return result.toString();
    }

    /**
     * Shows or updates the shared payment-prompt dialog with HTML body text and an optional button
     * that opens the deposit screen.
     */
    private void showMpesaPromptDialog(String body, boolean showDepositButton) {
        if (mpesaDialog == null) {
            mpesaDialog = new Dialog(this);
            mpesaDialog.setContentView(R.layout.dialog_mpesa_prompt_sent);
            mpesaDialog.setCancelable(true);
        }

        TextView message = mpesaDialog.findViewById(R.id.message);
        Button cancel = mpesaDialog.findViewById(R.id.cancel);
        Button deposit = mpesaDialog.findViewById(R.id.deposit_manually);

        message.setText(Html.fromHtml(body, Html.FROM_HTML_MODE_LEGACY));
        // Listeners are rebound on every call; they act on the shared dialog field.
        cancel.setOnClickListener(v -> mpesaDialog.cancel());

        deposit.setVisibility(showDepositButton ? View.VISIBLE : View.GONE);
        deposit.setOnClickListener(v -> {
            mpesaDialog.cancel();
            startActivity(new Intent(this, DepositActivity.class));
        });

        // The dialog is shown only when not already visible and the activity is still alive, which
        // avoids a window error after the screen closes.
        if (!mpesaDialog.isShowing() && !isFinishing() && !isDestroyed()) {
            mpesaDialog.show();
        }

        // Width and height are set after show so the dialog spans the screen width.
        if (mpesaDialog.getWindow() != null) {
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            params.copyFrom(mpesaDialog.getWindow().getAttributes());
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            mpesaDialog.getWindow().setAttributes(params);
        }
    }

    /**
     * Reads the user's phone from the stored user JSON, unwrapping "user" if present; the literal
     * word "phone" stands in when it is missing or unreadable.
     */
    private String currentUserPhone() {
        try {
            JSONObject user = new JSONObject(MyApplication.getInstance().getUserJson());

            if (user.optJSONObject("user") != null) {
                user = user.optJSONObject("user");
            }

            String phone = user.optString("phone", "");
            return phone.isEmpty() ? "phone" : phone;
        } catch (Exception e) {
            return "phone";
        }
    }

    /**
     * Saves all five stake and mode choices together; apply() writes in the background.
     */
    private void saveKwikiesPrefs() {
        getSharedPreferences(PREFS, MODE_PRIVATE)
                .edit()
                .putInt(KEY_MIN, currentMinimum)
                .putInt(KEY_MAX, currentMaximum)
                .putInt(KEY_FIXED, selectedFixedStake)
                .putBoolean(KEY_FLEXIBLE, flexibleMode)
                .putBoolean(KEY_MANY, manyPlayersMode)
                .apply();
    }

    /**
     * Loads saved choices, keeping the current field values as defaults when nothing is saved.
     */
    private void restoreKwikiesPrefs() {
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);

        currentMinimum = prefs.getInt(KEY_MIN, currentMinimum);
        currentMaximum = prefs.getInt(KEY_MAX, currentMaximum);
        selectedFixedStake = prefs.getInt(KEY_FIXED, selectedFixedStake);
        flexibleMode = prefs.getBoolean(KEY_FLEXIBLE, flexibleMode);
        manyPlayersMode = prefs.getBoolean(KEY_MANY, manyPlayersMode);
    }

    /**
     * Back follows the same path as the close button, including the unsafe-exit warning.
     */
    @Override
    public void onBackPressed() {
        exitLobby();
    }

    /**
     * Stops the timer, the wallet listener, the ping loop and the lobby listener before closing
     * the connection. A pause goes out first unless a match has started.
     */
    @Override
    protected void onDestroy() {
        if (nextGameTimer != null) {
            nextGameTimer.cancel();
            nextGameTimer = null;
        }

        MyApplication.getInstance().getWalletRealtimeManager().removeListener(walletListener);
        lobbyPingHandler.removeCallbacks(lobbyPingRunnable);
        lobbyRealtimeManager.removeListener(lobbyListener);

        // A screen left for a started match does not pause, since the player is then in that game.
        if (!gameStarted) {
            lobbyRealtimeManager.sendPause();
        }

        lobbyRealtimeManager.stop();
        super.onDestroy();
    }

    /**
     * Immutable data for one pill in the winners strip; won picks the highlighted pill background.
     */
    private static class ResultPill {

        final String name;
        final String amountText;
        final String profileImage;
        final boolean won;

        ResultPill(String name, String amountText, String profileImage, boolean won) {
            this.name = name;
            this.amountText = amountText;
            this.profileImage = profileImage;
            this.won = won;
        }
    }

    // Timestamps given in seconds are converted to milliseconds
    private long normalizeEpochMillis(long value) {
        // A value of 1,000,000,000 counts as seconds and becomes 1,000,000,000,000; values of
        // 100,000,000,000 and above pass through unchanged.
        if (value < 100000000000L) {
            return value * 1000L;
        }

        return value;
    }

    // Promotional deposits credit more than is paid
    private int promoCreditAmount(int pay) {
        // A pay of 45 credits 50 and a pay of 190 credits 200; any other amount credits exactly
        // what is paid.
        if (pay == 45) {
            return 50;
        }

        if (pay == 190) {
            return 200;
        }

        return pay;
    }

    /**
     * Adapter for the horizontal winners strip, holding a fixed list built by the caller; a new
     * adapter is created for each update.
     */
    private static class ResultPillAdapter extends RecyclerView.Adapter<ResultPillAdapter.Holder> {

        private final List<ResultPill> items;

        ResultPillAdapter(List<ResultPill> items) {
            this.items = items;
        }

        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_winner_pill_item, parent, false);
            return new Holder(view);
        }

        /**
         * Binds name and amount text and picks the pill background from won.
         */
        @Override
        public void onBindViewHolder(@NonNull Holder holder, int position) {
            ResultPill item = items.get(position);

            holder.amount.setText(item.amountText);
            holder.name.setText(item.name);

            holder.background.setBackgroundResource(
                    item.won ? R.drawable.bg_winner_pill_3x : R.drawable.bg_winner_pill_1x
            );

            // A blank image URL sets the placeholder avatar and returns before Glide, so no load
            // starts.
            if (item.profileImage == null || item.profileImage.trim().isEmpty()) {
                holder.avatar.setImageResource(R.drawable.profile);
                return;
            }

            // Glide is tied to the avatar view, with the placeholder shown while loading and on
            // error.
            Glide.with(holder.avatar)
                    .load(item.profileImage)
                    .circleCrop()
                    .placeholder(R.drawable.profile)
                    .error(R.drawable.profile)
                    .into(holder.avatar);
        }

        @Override
        public int getItemCount() {
            // A null list counts as empty.
            return items == null ? 0 : items.size();
        }

        /**
         * Caches the four pill views looked up once per inflated item.
         */
        static class Holder extends RecyclerView.ViewHolder {

            final ImageView avatar;
            final TextView amount;
            final TextView name;
            final View background;

            Holder(@NonNull View itemView) {
                super(itemView);
                avatar = itemView.findViewById(R.id.avatar);
                amount = itemView.findViewById(R.id.won_amount);
                name = itemView.findViewById(R.id.name);
                background = itemView.findViewById(R.id.pill_background);
            }
        }
    }

    /**
     * Amount and currency pair returned by resultPayoutDisplay.
     */
    private static class PayoutDisplay {

        final int amount;
        final String currency;

        PayoutDisplay(int amount, String currency) {
            this.amount = amount;
            // A blank or null currency becomes Kash, so the result text always names a currency.
            this.currency = currency == null || currency.trim().isEmpty() ? "Kash" : currency;
        }
    }
}
