/*
 * Drives the live card-table screen for Kadi and AK47 games. It keeps the server's game state as
 * JSON and redraws the player rows, status panels, timers and card stacks from it. State comes
 * from an HTTP fetch and from the app's shared realtime socket listener, and applyAndRenderState
 * stores each new state with a signature so that repeated pushes only refresh the clocks. The
 * first render waits until a fetch has succeeded and the socket is connected. Moves go out through
 * sendGameAction, often after a local optimistic edit of the state, and game over or this player's
 * exit opens an end screen after a short delay.
 */
package com.dorlara.app.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.bumptech.glide.Glide;
import com.dorlara.app.MyApplication;
import com.dorlara.app.R;
import com.dorlara.app.activity.kwikies.BlitzLobbyActivity;
import com.dorlara.app.cards.CardEngine;
import com.dorlara.app.cards.CardStack;
import com.dorlara.app.cards.PlayingCard;
import com.dorlara.app.components.MicrophoneRecorderView;
import com.dorlara.app.games.AK47Game;
import com.dorlara.app.games.KadiGame;
import com.dorlara.app.network.GameRealtimeManager;
import com.dorlara.app.util.SystemBarInsets;
import com.dorlara.app.utils.SoundManager;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.NumberFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

/**
 * Main Kadi gameplay screen.
 */
public class GameManager extends AppCompatActivity {

    // UI
    private RelativeLayout loadingPanel;
    /**
     * Same view as gameLayout, assigned in bindViews; it is public, so code outside this class can
     * reach the card table through the activity.
     */
    public RelativeLayout mainGameLayout;
    private RelativeLayout gameLayout;
    private RelativeLayout backgroundLayout;
    /**
     * Overlay for the played pile; the drag code in this class only ever hides it, through
     * hidePlayedDropHighlight.
     */
    public View cardHighlight;
    private RecyclerView playersRecyclerView;
    private ImageView suitToPick;
    private TextView pickCardMessage;
    private TextView skipMultiPlayMessage;
    private Button skipMultiPlayButton;

    public Button autoCompleteButton;
    /** Set by the solitaire engine's restore path (a restored game waits for the user). */
    public boolean pendingUserAction;
    /**
     * Bound to the same layout id as gameInfoMessage, so both fields refer to one TextView.
     */
    public TextView infoMessageView;

    private TextView gameTitle;
    private TextView gameStake;
    private TextView currentBalance;
    private TextView gameConnection;
    private TextView gameInfoMessage;
    private TextView tournamentWarning;
    private TextView mainTime;
    private TextView mainScore;
    private TextView recycleCount;

    private RelativeLayout currentPlayerPanel;
    private RelativeLayout pickCardStatus;
    private RelativeLayout skipMultiPlayPanel;
    private RelativeLayout suitToPickStatus;

    private TextView currentPlayerName;
    private TextView currentPlayerKadi;
    private TextView currentPlayerProgressText;
    private ProgressBar currentPlayerProgressBar;
    private ImageView currentPlayerImage;

    private ImageView playDirection;
    private ImageView resizeButton;
    private LinearLayout menuBar;
    private ImageView refreshButton;
    private ImageView muteButton;
    private ImageView closeButton;
    private ImageView emojiButton;
    private ImageView micButton;
    private View recordingContainer;
    private View micPulloutPanel;
    private MicrophoneRecorderView recorderView;
    private TextView fullGameTimerTop;

    private PlayerAdapter playerAdapter;
    private final List<PlayerRow> players = new ArrayList<>();
    /**
     * One flag per card of a 52-card deck, indexed by cardIndex as (suit - 1) * 13 + rank - 1.
     * renderCards clears it before each rebuild and sets a flag whenever a card view is placed, so
     * face-down filler views for opponents and the draw pile are taken only from views no stack
     * holds yet.
     */
    private final boolean[] usedCardIndexes = new boolean[52];

    // Game state
    private JSONObject gameState;
    /**
     * First successfully fetched state, held back until the socket is also connected;
     * maybeReleaseInitialCards moves it into gameState and clears it.
     */
    private JSONObject pendingInitialState;
    /**
     * Session key sent with every fetch, upload, socket start and game action; when it is empty
     * those calls stop early or show a toast instead.
     */
    private String inviteId = "";
    /**
     * The two gates for the first render: one is set by the first successful fetch, the other once
     * the realtime socket reports connected. Cards are drawn only when both are true.
     */
    private boolean initialStateLoaded = false;
    private boolean initialSocketReady = false;
    /**
     * Counts 16 ms waits for the opponent row list to lay out; renderCards gives up waiting after
     * 8 of them, about 128 ms, and draws anyway.
     */
    private int cardRenderDeferralCount = 0;
    /**
     * Guard so that only one HTTP state fetch runs at a time; it is cleared on the UI thread when
     * the fetch succeeds or fails.
     */
    private boolean fetchingState = false;
    /**
     * Set by sendGameAction for every action except chat messages, and cleared by any realtime
     * state change, action result or error, by a manual refresh, or by a send failure.
     */
    private boolean actionInFlight = false;
    private String pendingAction = "";
    private int pendingActionBasePlayCount = -1;
    /**
     * Makes sure the game-time-out action goes out at most once per turn; updateTurnTimerViews
     * resets it whenever the turn key changes.
     */
    private boolean timeoutActionSent = false;
    private String timeoutActionTurnKey = "";
    /**
     * Signature of the last rendered state, from renderStateSignature. An incoming state with the
     * same signature only refreshes the clocks and timers instead of redrawing the table.
     */
    private String lastRenderedState = "";
    /**
     * Set once the end screen has been launched; from then on maybeOpenEndOfGame and
     * openEndOfGameScreen do nothing.
     */
    private boolean endScreenOpened = false;
    private boolean endGameTransitionScheduled = false;
    /**
     * shuffleCount of the last shuffle that was animated, so a state that still carries shuffleNow
     * with the same count is not animated twice.
     */
    private int lastShuffleCount = -1;
    /**
     * Device clock minus server clock in milliseconds, from syncServerClock. Adding it to a server
     * timestamp converts that timestamp to device time before comparing with
     * System.currentTimeMillis.
     */
    private long serverClockOffsetMs;
    /**
     * Time of the last refetch caused by another player's timer reaching zero; it limits those
     * refetches to one per second.
     */
    private long lastObserverTimeoutFetchAt;
    /**
     * Separate main-thread handlers so onDestroy can cancel each kind of pending work: the
     * socket-ready poll, the end-screen delay and the action retries.
     */
    private final Handler initialGateHandler = new Handler(Looper.getMainLooper());
    private final Handler endGameHandler = new Handler(Looper.getMainLooper());
    private final Handler actionRetryHandler = new Handler(Looper.getMainLooper());

    // Timers
    private boolean turnTimerRunning;
    private final Handler turnTimerHandler = new Handler(Looper.getMainLooper());
    /**
     * Repaints the turn progress about four times a second by posting itself again every 250 ms,
     * until onPause or onDestroy removes it from the handler.
     */
    private final Runnable turnTimerRunnable = new Runnable() {
        @Override
        public void run() {
            updateTurnTimerViews();
            turnTimerHandler.postDelayed(this, 250L);
        }
    };
    private boolean fullGameTimerRunning;
    private final Handler fullGameTimerHandler = new Handler(Looper.getMainLooper());
    /**
     * Repaints the whole-game countdown once a second in the same self-posting way as the turn
     * timer.
     */
    private final Runnable fullGameTimerRunnable = new Runnable() {
        @Override
        public void run() {
            updateFullGameTimerViews();
            fullGameTimerHandler.postDelayed(this, 1000L);
        }
    };
    /**
     * The warning sound plays at most once per turn key; timerWarningTurnKey records which turn
     * the flag belongs to.
     */
    private boolean timerWarningPlayed;
    private MediaPlayer timerWarningPlayer;
    private String timerWarningTurnKey = "";
    /**
     * Player for the last received voice note; playVoiceNote releases any previous one before
     * starting a new one.
     */
    private MediaPlayer voiceNotePlayer;

    /**
     * Registered with the shared realtime manager in startLiveSync and removed in stopLiveSync; it
     * forwards the three socket callbacks to the handlers in this class.
     */
    private final GameRealtimeManager.Listener gameRealtimeListener = new GameRealtimeManager.Listener() {
        @Override
        public void onGameStateChanged(JSONObject state) {
            onRealtimeGameState(state);
        }

        @Override
        public void onGameActionResult(JSONObject response) {
            onRealtimeGameActionResult(response);
        }

        @Override
        public void onGameError(String message) {
            onRealtimeGameError(message);
        }
    };

    // Card dragging
    private PlayingCard draggedCard;
    /**
     * Card that owns the current touch gesture; MOVE and UP events that arrive for any other card
     * are ignored.
     */
    private int draggedFromIndex = -1;
    /**
     * Distance from the finger to the card's top-left corner at touch down, so the card moves with
     * the finger without jumping under it.
     */
    private float dragOffsetX;
    private float dragOffsetY;
    /**
     * Raw screen position of the finger at touch down.
     */
    private float dragDownRawX;
    private float dragDownRawY;

    private LottieAnimationView currentPlayerEmoji;
    private View rainAnimation;
    private View emojiPanel;
    /**
     * Tracks the emoji panel state, so dispatchTouchEvent can close the panel on a touch outside
     * it and the show and hide methods do nothing when called twice.
     */
    private boolean emojiPanelOpen = false;
    private ImageView timerButton;
    /**
     * Turn key for which the refresh button already sent refresh-game-manager; a second press in
     * the same turn falls back to a full reload.
     */
    private String refreshBoostTurnKey = "";
    /**
     * Emojis sent by other players, keyed by user id, each with the time it expires; PlayerAdapter
     * reads this map when it binds each opponent row.
     */
    private final Map<String, ActiveEmoji> activeEmojis = new HashMap<>();
    /**
     * Expiry times of the voice-note indicator, keyed by the sender's user id, read by
     * PlayerAdapter.
     */
    private final Map<String, Long> activeVoiceNotes = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_manager);
        setupStatusBar();
        CardEngine.initManagers(this);

        // The intent extra wins; when it is missing or empty, the id of the app's current game
        // invite is used, and "" if there is none.
        inviteId = getIntent().getStringExtra("INVITE_ID");
        if (inviteId == null || inviteId.isEmpty()) {
            JSONObject invite = MyApplication.getInstance().getCurrentGameInvite();
            inviteId = invite == null ? "" : invite.optString("id", "");
        }

        bindViews();
        SystemBarInsets.applyBottomPadding(findViewById(R.id.linearLayoutMenuBar));
        setupPlayers();
        setupClicks();
        showLoading(true);
        // This call sets fetchingState, so the fetchGameState(false) in the onResume that follows
        // returns at once instead of starting a second request.
        fetchGameState(true);
        waitForInitialSocketReady();
    }

    /**
     * Lets the layout draw behind a transparent status bar.
     */
    private void setupStatusBar() {
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        // The second call clears the light-status-bar flag from the flags just set, so the status
        // bar icons are drawn light.
        getWindow().getDecorView().setSystemUiVisibility(
                getWindow().getDecorView().getSystemUiVisibility()
                        & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    /**
     * Polls the shared socket every 100 ms until it reports connected, then opens its half of the
     * first-render gate. onDestroy stops the poll by clearing initialGateHandler.
     */
    private void waitForInitialSocketReady() {
        if (MyApplication.getInstance().getGameRealtimeManager().isConnected()) {
            initialSocketReady = true;
            maybeReleaseInitialCards();
            return;
        }

        initialGateHandler.postDelayed(this::waitForInitialSocketReady, 100);
    }

    /**
     * Opens the first render only when the first fetch has stored a pending state and the socket
     * is connected, whichever of the two finishes last.
     */
    private void maybeReleaseInitialCards() {
        if (!initialStateLoaded || !initialSocketReady || pendingInitialState == null) return;

        gameState = pendingInitialState;
        pendingInitialState = null;
        // The signature is recorded before rendering, so a socket push of the same state that
        // follows right after only refreshes the timers.
        lastRenderedState = renderStateSignature(gameState);
        showLoading(false);
        renderGameState();
    }

    @Override
    protected void onResume() {
        super.onResume();
        startLiveSync();
        startTurnTimerUpdates();
        startFullGameTimerUpdates();
        if (inviteId != null && !inviteId.isEmpty()) {
            fetchGameState(false);
        }
    }

    @Override
    protected void onPause() {
        // Live sync and timers stop while the screen is paused. onResume restarts sync and
        // timers, and refetches.
        stopLiveSync();
        stopTimerWarning();
        turnTimerRunning = false;
        turnTimerHandler.removeCallbacks(turnTimerRunnable);
        fullGameTimerRunning = false;
        fullGameTimerHandler.removeCallbacks(fullGameTimerRunnable);
        super.onPause();
    }

    private void bindViews() {
        // Binds every view, then sets the mute and timer icons from the saved sound settings and
        // hides the game panels until the first render.
        loadingPanel = findViewById(R.id.ellipsis_animation);
        gameLayout = findViewById(R.id.mainRelativeLayoutGame);
        backgroundLayout = findViewById(R.id.mainRelativeLayoutBackground);
        mainGameLayout = gameLayout;
        cardHighlight = findViewById(R.id.card_highlight);
        autoCompleteButton = findViewById(R.id.buttonMainAutoComplete);
        infoMessageView = findViewById(R.id.game_info_message);
        currentPlayerPanel = findViewById(R.id.currentPlayerPanel);
        pickCardStatus = findViewById(R.id.pickCardStatus);
        skipMultiPlayPanel = findViewById(R.id.skipMultiPlayPanel);
        suitToPickStatus = findViewById(R.id.suitToPickStatus);
        menuBar = findViewById(R.id.linearLayoutMenuBar);
        emojiPanel = findViewById(R.id.emojiPanel);

        gameTitle = findViewById(R.id.game_title);
        gameStake = findViewById(R.id.game_stake);
        currentBalance = findViewById(R.id.current_balance);
        gameConnection = findViewById(R.id.game_connection);
        gameInfoMessage = findViewById(R.id.game_info_message);
        tournamentWarning = findViewById(R.id.tournament_started_warning);
        mainTime = findViewById(R.id.mainTextViewTime);
        mainScore = findViewById(R.id.mainTextViewScore);
        recycleCount = findViewById(R.id.textViewRecycles);

        currentPlayerName = findViewById(R.id.currentPlayerName);
        currentPlayerKadi = findViewById(R.id.currentPlayerKadiStatus);
        currentPlayerProgressText = findViewById(R.id.currentPlayerProgressBarText);
        pickCardMessage = findViewById(R.id.pickCardMessage);
        skipMultiPlayMessage = findViewById(R.id.skipMultiPlayMessage);
        skipMultiPlayButton = findViewById(R.id.skipMultiPlayButton);
        currentPlayerProgressBar = findViewById(R.id.currentPlayerNameProgressBar);
        currentPlayerImage = findViewById(R.id.currentPlayerProfileImage);
        suitToPick = findViewById(R.id.suitToPick);
        playDirection = findViewById(R.id.play_direction);
        resizeButton = findViewById(R.id.mainImageViewResize);
        playersRecyclerView = findViewById(R.id.playersRecycleView);
        refreshButton = findViewById(R.id.refresh);
        muteButton = findViewById(R.id.muteButton);
        closeButton = findViewById(R.id.closeBtn);
        emojiButton = findViewById(R.id.emojiButton);
        micButton = findViewById(R.id.micButton);
        timerButton = findViewById(R.id.timeOutTimer);
        recordingContainer = findViewById(R.id.recording_container);
        micPulloutPanel = findViewById(R.id.mic_pullout_panel);
        recorderView = findViewById(R.id.recorder_view);
        currentPlayerEmoji = findViewById(R.id.currentPlayerEmoji);
        rainAnimation = findViewById(R.id.animation_view);
        fullGameTimerTop = findViewById(R.id.full_game_timer_top);

        updateMuteIcon();
        updateTimerIcon();

        applyInitialVisibility();
    }

    /**
     * Hides the titles, status panels, menu and animations, and leaves the top buttons visible.
     * renderGameState makes the title, stake and balance visible again once a state is drawn.
     */
    private void applyInitialVisibility() {
        gameTitle.setVisibility(View.GONE);
        gameStake.setVisibility(View.GONE);
        currentBalance.setVisibility(View.GONE);
        mainTime.setVisibility(View.GONE);
        gameConnection.setVisibility(View.GONE);
        gameInfoMessage.setVisibility(View.GONE);
        tournamentWarning.setVisibility(View.GONE);
        playDirection.setVisibility(View.INVISIBLE);

        currentPlayerPanel.setVisibility(View.GONE);
        pickCardStatus.setVisibility(View.GONE);
        skipMultiPlayPanel.setVisibility(View.GONE);
        suitToPickStatus.setVisibility(View.GONE);

        micButton.setVisibility(View.VISIBLE);
        timerButton.setVisibility(View.VISIBLE);
        menuBar.setVisibility(View.GONE);
        emojiPanel.setVisibility(View.GONE);
        closeButton.setVisibility(View.VISIBLE);
        muteButton.setVisibility(View.VISIBLE);
        refreshButton.setVisibility(View.VISIBLE);
        emojiButton.setVisibility(View.VISIBLE);
        mainScore.setVisibility(View.GONE);
        recycleCount.setVisibility(View.GONE);
        autoCompleteButton.setVisibility(View.GONE);
        if (recordingContainer != null) recordingContainer.setVisibility(View.GONE);
        if (micPulloutPanel != null) micPulloutPanel.setVisibility(View.GONE);
        if (currentPlayerEmoji != null) currentPlayerEmoji.setVisibility(View.GONE);
        if (rainAnimation != null) rainAnimation.setVisibility(View.GONE);
    }


    /**
     * Public entry that redraws the table from the current gameState without fetching anything.
     */
    public void rerenderGameState() {
        renderGameState();
    }

    /**
     * True while the loading animation is on screen; false when the panel is not bound.
     */
    public boolean isLoadingVisible() {
        return loadingPanel != null && loadingPanel.getVisibility() == View.VISIBLE;
    }

    /**
     * The adapter keeps a reference to the same players list, so syncPlayersFromState refilling
     * that list followed by a notify call is enough to update the rows.
     */
    private void setupPlayers() {
        playerAdapter = new PlayerAdapter(players);
        playersRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        playersRecyclerView.setAdapter(playerAdapter);
    }

    /**
     * Wires the top bar, hint, skip, mute and microphone controls to the game actions, and
     * registers the recorder callbacks.
     */
    private void setupClicks() {
        findViewById(R.id.closeBtn).setOnClickListener(v -> confirmExitGame());
        if (refreshButton != null) {
            refreshButton.setOnClickListener(v -> refreshGameManagerUi());
        }
        emojiButton.setOnClickListener(v -> showEmojiPanel());
        emojiPanel.setOnClickListener(v -> {
            // Consume clicks on the panel background so it stays open.
        });
        timerButton.setOnClickListener(v -> toggleTimerSound());
        // The hint button asks the server to deal this player a card, the same action as tapping
        // the draw pile but without the turn check.
        findViewById(R.id.mainButtonHint).setOnClickListener(v -> sendGameAction("pick-card", null));
        // One button serves two prompts: it answers a jump or switch prompt with switch-player,
        // and otherwise skips the rest of a multi-play.
        skipMultiPlayButton.setOnClickListener(v -> {
            if (isAnySwitchPromptForMe() || isJumpOriginContinueForMe()) {
                sendGameAction("switch-player", null);
            } else {
                sendGameAction("skip-multi-play", null);
            }
        });
        muteButton.setOnClickListener(v -> toggleGameSound());

        micButton.setOnClickListener(v -> toggleMicPanel());
        // A long press opens the microphone panel and starts recording at once; returning true
        // keeps the same press from also counting as a click.
        micButton.setOnLongClickListener(v -> {
            if (micPulloutPanel != null) micPulloutPanel.setVisibility(View.VISIBLE);
            if (recorderView != null) recorderView.startRecording();
            return true;
        });
        // When the finger lifts or the gesture is cancelled during a recording, the recording is
        // stopped and sent. Returning false lets the view keep handling the event for its click
        // and long-click listeners.
        micButton.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                if (recorderView != null && recorderView.isRecording()) {
                    recorderView.stopAndSend();
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        v.performClick();
                    }
                }
            }
            return false;
        });
        if (recorderView != null) {
            // The recorder asks canRecord before it starts, hands over the finished file for
            // upload, and reports errors as a toast.
            recorderView.setListener(new MicrophoneRecorderView.Listener() {
                @Override
                public boolean canRecord() {
                    return ensureMicPermission();
                }

                @Override
                public void onVoiceRecorded(File file) {
                    uploadVoiceNote(file);
                }

                @Override
                public void onRecordError(String message) {
                    Toast.makeText(GameManager.this, message, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * A player who can't send actions, because there is no token, no invite or they are no longer
     * playing, leaves at once. Anyone else must confirm in a dialog first.
     */
    private void confirmExitGame() {
        if (!canSendGameAction()) {
            finish();
            return;
        }

        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.fancygifdialog);
        dialog.setCancelable(true);

        GifImageView gifImageView = dialog.findViewById(R.id.gifImageView);
        TextView title = dialog.findViewById(R.id.title);
        TextView message = dialog.findViewById(R.id.message);
        Button negativeButton = dialog.findViewById(R.id.negativeBtn);
        Button positiveButton = dialog.findViewById(R.id.positiveBtn);
        View dismissFab = dialog.findViewById(R.id.dismissFab);

        gifImageView.setImageResource(R.drawable.cancelinvite);
        title.setText("Alaa! You want to exit?");
        message.setText("Do you really want to exit the game, doing so means you will lose your stake");
        // Exit is the negative button and Stay the positive one, so the default, affirming choice
        // keeps the player in the game.
        negativeButton.setText("Exit");
        positiveButton.setText("Stay");

        negativeButton.setOnClickListener(v -> {
            dialog.dismiss();
            sendGameAction("self-exit-game", null);
        });
        positiveButton.setOnClickListener(v -> dialog.dismiss());
        dismissFab.setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    /**
     * Click handler for the emoji icons. It refuses while any player still in the game has
     * declared Kadi, otherwise it plays the emoji on the own panel and broadcasts it by name.
     */
    public void emojiClicked(View v) {
        if (anyoneActiveKadi()) {
            hideEmojiPanel();
            Toast.makeText(this, "No emojis allowed when someone is Kadi", Toast.LENGTH_SHORT).show();
            return;
        }

        String emojiName = emojiNameFromView(v);
        int raw = 0;
        // Maps the clicked view to its Lottie animation resource; a view not in the list leaves
        // raw at 0.
        if (v.getId() == R.id.emoji_sun_glasses_cool) raw = R.raw.emoji_sun_glasses_cool;
        else if (v.getId() == R.id.emoji_angry_face_with_symbols_on_mouth) raw = R.raw.emoji_angry_face_with_symbols_on_mouth;
        else if (v.getId() == R.id.emoji_fire) raw = R.raw.emoji_fire;
        else if (v.getId() == R.id.emoji_injury_head_face) raw = R.raw.emoji_injury_head_face;
        else if (v.getId() == R.id.emoji_love_eyes) raw = R.raw.emoji_love_eyes;
        else if (v.getId() == R.id.emoji_money) raw = R.raw.emoji_money;
        else if (v.getId() == R.id.emoji_thinking) raw = R.raw.emoji_thinking;
        else if (v.getId() == R.id.emoji_crying) raw = R.raw.emoji_crying;

        // A click from an unknown view does nothing and leaves the panel open.
        if (raw == 0) return;
        hideEmojiPanel();
        showOwnEmoji(raw);
        sendEmojiMessage(emojiName);
    }

    /**
     * Gives the name sent to the server for the clicked emoji; emojiRawFromName is its inverse on
     * the receiving side.
     */
    private String emojiNameFromView(View v) {
        if (v.getId() == R.id.emoji_sun_glasses_cool) return "emoji_sun_glasses_cool";
        if (v.getId() == R.id.emoji_angry_face_with_symbols_on_mouth) return "emoji_angry_face_with_symbols_on_mouth";
        if (v.getId() == R.id.emoji_fire) return "emoji_fire";
        if (v.getId() == R.id.emoji_injury_head_face) return "emoji_injury_head_face";
        if (v.getId() == R.id.emoji_love_eyes) return "emoji_love_eyes";
        if (v.getId() == R.id.emoji_money) return "emoji_money";
        if (v.getId() == R.id.emoji_thinking) return "emoji_thinking";
        if (v.getId() == R.id.emoji_crying) return "emoji_crying";
        return "";
    }

    /**
     * Turns an emoji name received in a game message back into its animation resource; an unknown
     * name gives 0, which maybeShowGameMessage skips.
     */
    private int emojiRawFromName(String name) {
        if ("emoji_sun_glasses_cool".equals(name)) return R.raw.emoji_sun_glasses_cool;
        if ("emoji_angry_face_with_symbols_on_mouth".equals(name)) return R.raw.emoji_angry_face_with_symbols_on_mouth;
        if ("emoji_fire".equals(name)) return R.raw.emoji_fire;
        if ("emoji_injury_head_face".equals(name)) return R.raw.emoji_injury_head_face;
        if ("emoji_love_eyes".equals(name)) return R.raw.emoji_love_eyes;
        if ("emoji_money".equals(name)) return R.raw.emoji_money;
        if ("emoji_thinking".equals(name)) return R.raw.emoji_thinking;
        if ("emoji_crying".equals(name)) return R.raw.emoji_crying;
        return 0;
    }

    /**
     * Sends the emoji as a send-game-message action; such actions don't set the in-flight flags,
     * so a pending move is unaffected.
     */
    private void sendEmojiMessage(String emojiName) {
        if (emojiName.isEmpty()) return;
        try {
            JSONObject data = new JSONObject();
            data.put("messageType", "emoji");
            data.put("messageData", emojiName);
            sendGameAction("send-game-message", data);
        } catch (Exception ignored) {
        }
    }

    /**
     * Only players still in the game count, so a player who left while Kadi does not block emojis.
     */
    private boolean anyoneActiveKadi() {
        for (PlayerRow row : players) {
            if (row.playing && row.kadi) return true;
        }
        return false;
    }

    /**
     * Plays the emoji over the own player's panel for 2.5 seconds, then hides it; a new emoji
     * cancels the running animation first.
     */
    private void showOwnEmoji(int raw) {
        if (currentPlayerEmoji == null) return;
        currentPlayerEmoji.cancelAnimation();
        currentPlayerEmoji.setAnimation(raw);
        currentPlayerEmoji.setVisibility(View.VISIBLE);
        currentPlayerEmoji.bringToFront();
        currentPlayerEmoji.playAnimation();
        // This handler is not one of the fields that onDestroy clears, so the null check guards
        // the delayed hide.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (currentPlayerEmoji != null) {
                currentPlayerEmoji.cancelAnimation();
                currentPlayerEmoji.setVisibility(View.GONE);
            }
        }, 2500);
    }

    /**
     * Flips the saved timer-sound setting; turning it off also stops a warning that is playing
     * now.
     */
    private void toggleTimerSound() {
        boolean enabled = SoundManager.timerSoundsEnabled(this);
        SoundManager.setTimerSoundsEnabled(this, !enabled);
        if (enabled) stopTimerWarning();
        updateTimerIcon();
    }

    private void updateTimerIcon() {
        boolean enabled = SoundManager.timerSoundsEnabled(this);
        timerButton.setImageResource(enabled
                ? R.drawable.ic_baseline_timer_24
                : R.drawable.ic_baseline_timer_off_24);
    }

    /**
     * Flips the saved game-sound setting, which playVoiceNote also checks; muting stops a timer
     * warning that is playing.
     */
    private void toggleGameSound() {
        boolean enabled = SoundManager.gameSoundsEnabled(this);
        SoundManager.setGameSoundsEnabled(this, !enabled);
        if (enabled) {
            stopTimerWarning();
        }
        updateMuteIcon();
    }

    private void updateMuteIcon() {
        boolean enabled = SoundManager.gameSoundsEnabled(this);
        muteButton.setImageResource(enabled
                ? R.drawable.ic_baseline_volume_mute_24
                : R.drawable.ic_baseline_volume_off_24);
    }

    /**
     * Tap toggles the microphone panel between shown and gone without starting a recording.
     */
    private void toggleMicPanel() {
        if (micPulloutPanel == null) return;
        boolean show = micPulloutPanel.getVisibility() != View.VISIBLE;
        micPulloutPanel.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns true when recording is already allowed. Otherwise it asks for the permission with
     * request code 4001 and returns false, so this attempt does not record.
     */
    private boolean ensureMicPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 4001);
        return false;
    }

    /**
     * Uploads the recorded file as a multipart POST on a background thread. On success the
     * returned audio URL is broadcast as a voice_note game message; any failure is shown as a
     * toast on the UI thread.
     */
    private void uploadVoiceNote(File audioFile) {
        String token = MyApplication.getInstance().getToken();
        if (token == null || token.isEmpty() || inviteId.isEmpty()) {
            Toast.makeText(this, "Could not send voice note", Toast.LENGTH_SHORT).show();
            return;
        }
        new Thread(() -> {
            // The boundary includes the current time, so each upload uses a different separator
            // between its form parts.
            String boundary = "----KadiVoiceNote" + System.currentTimeMillis();
            try {
                URL url = new URL("https://game-backend.example/v1/game-voice-note/upload");
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Authorization", "Bearer " + token);
                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

                // The body is the invite id field, then the audio file part, then the closing
                // boundary marked by a trailing "--".
                DataOutputStream out = new DataOutputStream(connection.getOutputStream());
                writeFormField(out, boundary, "invite_id", inviteId);
                writeFileField(out, boundary, "audio", audioFile, "audio/3gpp");
                out.writeBytes("--" + boundary + "--\r\n");
                out.flush();
                out.close();

                int status = connection.getResponseCode();
                // Error statuses are read from the error stream, so the server's JSON message can
                // be shown instead of a generic text.
                InputStream stream = status >= 200 && status < 300 ? connection.getInputStream() : connection.getErrorStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
                StringBuilder response = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) response.append(line);
                reader.close();
                connection.disconnect();

                JSONObject json = new JSONObject(response.toString());
                // Both a 2xx status and success true in the body are needed; otherwise the
                // server's message, or a default text, is shown.
                if (status >= 200 && status < 300 && json.optBoolean("success", false)) {
                    String audioUrl = json.optString("audioUrl", "");
                    runOnUiThread(() -> sendVoiceNoteMessage(audioUrl));
                } else {
                    runOnUiThread(() -> Toast.makeText(GameManager.this,
                            json.optString("message", "Could not upload voice note"),
                            Toast.LENGTH_SHORT).show());
                }
            } catch (Exception e) {
                runOnUiThread(() -> Toast.makeText(GameManager.this, "Could not upload voice note", Toast.LENGTH_SHORT).show());
            }
        }).start();
    }

    /**
     * Writes one text part of a multipart body: boundary line, disposition header, a blank line,
     * then the value. DataOutputStream.writeBytes keeps only the low byte of each char.
     */
    private void writeFormField(DataOutputStream out, String boundary, String name, String value) throws Exception {
        out.writeBytes("--" + boundary + "\r\n");
        out.writeBytes("Content-Disposition: form-data; name=\"" + name + "\"\r\n\r\n");
        out.writeBytes(value + "\r\n");
    }

    /**
     * Writes the file part: boundary, disposition with the file name, content type, a blank line,
     * then the raw file bytes copied in 4096-byte blocks, ending with CRLF before the next
     * boundary.
     */
    private void writeFileField(DataOutputStream out, String boundary, String field, File file, String contentType) throws Exception {
        out.writeBytes("--" + boundary + "\r\n");
        out.writeBytes("Content-Disposition: form-data; name=\"" + field + "\"; filename=\"" + file.getName() + "\"\r\n");
        out.writeBytes("Content-Type: " + contentType + "\r\n\r\n");
        try (FileInputStream inputStream = new FileInputStream(file)) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = inputStream.read(buffer)) != -1) out.write(buffer, 0, read);
        }
        out.writeBytes("\r\n");
    }

    /**
     * Broadcasts the uploaded note's URL to the table; an empty URL from the server is reported
     * instead of sent.
     */
    private void sendVoiceNoteMessage(String audioUrl) {
        if (audioUrl == null || audioUrl.isEmpty()) {
            Toast.makeText(this, "Voice note URL missing", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            JSONObject data = new JSONObject();
            data.put("messageType", "voice_note");
            data.put("messageData", audioUrl);
            sendGameAction("send-game-message", data);
        } catch (Exception ignored) {
        }
    }

    /**
     * Shorthand for a fetch that shows the loading panel.
     */
    private void fetchGameState() {
        fetchGameState(true);
    }

    /**
     * Loads the full state over HTTP on a background thread, then applies it on the UI thread. The
     * first success fills the first-render gate; later ones redraw only when the signature
     * differs. Until the first state has loaded, failures retry every second with the loading
     * panel shown; afterwards they only toast.
     */
    private void fetchGameState(boolean showLoading) {
        String token = MyApplication.getInstance().getToken();
        if (token == null || token.isEmpty() || inviteId.isEmpty()) {
            showLoading(false);
            Toast.makeText(this, "Could not load game session", Toast.LENGTH_SHORT).show();
            return;
        }
        // A second caller while a fetch is running returns here; the running fetch delivers the
        // state for both.
        if (fetchingState) return;
        fetchingState = true;
        if (showLoading) showLoading(true);

        new Thread(() -> {
            try {
                // The invite id is URL-encoded into the query string.
                String urlText = "https://game-backend.example/v1/game-state?invite_id="
                        + URLEncoder.encode(inviteId, "UTF-8");
                HttpURLConnection connection = (HttpURLConnection) new URL(urlText).openConnection();
                connection.setRequestMethod("GET");
                connection.setRequestProperty("Authorization", "Bearer " + token);

                int status = connection.getResponseCode();
                InputStream stream = status >= 200 && status < 300
                        ? connection.getInputStream()
                        : connection.getErrorStream();

                BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
                StringBuilder response = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) response.append(line);
                reader.close();
                connection.disconnect();

                JSONObject json = new JSONObject(response.toString());
                if (status >= 200 && status < 300) {
                    JSONObject data = json.optJSONObject("data");
                    // The state is read from data.gameState, or from a top-level gameState when
                    // the body has no data object.
                    JSONObject fetchedState = data == null ? json.optJSONObject("gameState") : data.optJSONObject("gameState");
                    runOnUiThread(() -> {
                        fetchingState = false;
                        if (fetchedState == null) return;
                        // The first state goes through the gate in maybeReleaseInitialCards
                        // instead of being drawn here, so the table does not appear before the
                        // socket is ready.
                        if (!initialStateLoaded) {
                            pendingInitialState = fetchedState;
                            initialStateLoaded = true;
                            maybeReleaseInitialCards();
                            return;
                        }
                        if (showLoading) showLoading(false);
                        String fetchedSignature = renderStateSignature(fetchedState);
                        // A changed state is redrawn, through the shuffle animation when the
                        // server flagged a new shuffle.
                        if (!fetchedSignature.equals(lastRenderedState)) {
                            if (shouldAnimateShuffle(fetchedState)) {
                                animateShuffleRecycleThenRender(fetchedState);
                            } else {
                                applyAndRenderState(fetchedState);
                            }
                        } else {
                            // Same signature: the new object is still adopted, because its server
                            // clock fields may differ, and only the clock and timers are
                            // refreshed.
                            gameState = fetchedState;
                            syncServerClock();
                            updateTurnTimerViews();
                            updateFullGameTimerViews();
                        }
                    });
                } else {
                    String message = json.optString("message", "Could not load game");
                    runOnUiThread(() -> {
                        fetchingState = false;
                        // Before the first load, an error status is retried every second for as
                        // long as the screen is alive. A 2xx response that lacks a gameState
                        // object only clears the guard and is not retried.
                        if (!initialStateLoaded && !isFinishing() && !isDestroyed()) {
                            showLoading(true);
                            new Handler(Looper.getMainLooper()).postDelayed(() -> fetchGameState(false), 1000);
                            return;
                        }
                        if (showLoading) showLoading(false);
                        Toast.makeText(GameManager.this, message, Toast.LENGTH_SHORT).show();
                    });
                }
            } catch (Exception ignored) {
                runOnUiThread(() -> {
                    fetchingState = false;
                    if (!initialStateLoaded && !isFinishing() && !isDestroyed()) {
                        showLoading(true);
                        new Handler(Looper.getMainLooper()).postDelayed(() -> fetchGameState(false), 1000);
                        return;
                    }
                    if (showLoading) showLoading(false);
                    Toast.makeText(GameManager.this, "Could not load game", Toast.LENGTH_SHORT).show();
                });
            }
        }).start();
    }

    /**
     * Manual refresh button. Late in the player's own turn it first asks the server once per turn
     * for a refresh-game-manager action; otherwise it drops the render signature and any pending
     * action, then refetches so the next state is always redrawn.
     */
    private void refreshGameManagerUi() {
        if (fetchingState) return;

        String currentPlayerId = gameState == null ? "" : gameState.optString("currentPlayerId", "");
        String currentKey = turnKey(currentPlayerId);
        // Example: with 4 seconds left on this player's own turn, the first press sends the action
        // and stores the turn key; a second press in that turn finds the key equal and does the
        // full reload below.
        if (isMyTurn() && turnRemainingMillis() <= 5000 && !currentKey.equals(refreshBoostTurnKey)) {
            refreshBoostTurnKey = currentKey;
            sendGameAction("refresh-game-manager", null);
            return;
        }

        Toast.makeText(this, "Refreshing game...", Toast.LENGTH_SHORT).show();
        showLoading(true);
        // Clearing the signature means even an unchanged state from the fetch counts as new and is
        // fully rendered.
        lastRenderedState = "";
        actionInFlight = false;
        pendingAction = "";
        pendingActionBasePlayCount = -1;
        fetchGameState(true);
    }

    /**
     * Relies on syncPlayersFromState having rotated the own player to index 0.
     */
    private boolean isMyTurn() {
        if (gameState == null || players.isEmpty()) return false;
        return players.get(0).uuid.equals(gameState.optString("currentPlayerId", ""));
    }

    /**
     * Restarts the turn timer locally by writing a new limit and device-time start stamps into the
     * state, and re-arms the warning and timeout for that turn.
     */
    private void resetLocalTurnTimer(long durationMillis) {
        try {
            gameState.put("playTurnTimeLimit", durationMillis);
            gameState.put("turnStartedAt", System.currentTimeMillis());
            gameState.put("currentPlayerStartedAt", System.currentTimeMillis());
        } catch (Exception ignored) { }
        timerWarningPlayed = false;
        timeoutActionSent = false;
        stopTimerWarning();
    }

    /**
     * Registers the listener and starts the shared socket for this invite; without a token or
     * invite id nothing starts.
     */
    private void startLiveSync() {
        String token = MyApplication.getInstance().getToken();
        if (token == null || token.isEmpty() || inviteId.isEmpty()) return;
        MyApplication.getInstance().getGameRealtimeManager().addListener(gameRealtimeListener);
        MyApplication.getInstance().getGameRealtimeManager().start(token, inviteId);
    }

    /**
     * Detaches this screen's listener and stops the shared socket.
     */
    private void stopLiveSync() {
        MyApplication.getInstance().getGameRealtimeManager().removeListener(gameRealtimeListener);
        MyApplication.getInstance().getGameRealtimeManager().stop();
    }

    /**
     * Handles a state pushed over the socket. A push equal to the last render only updates clocks;
     * a new one ends any pending action and is drawn, with the shuffle animation when flagged.
     */
    private void onRealtimeGameState(JSONObject state) {
        if (state == null) return;
        String stateSignature = renderStateSignature(state);
        if (stateSignature.equals(lastRenderedState)) {
            gameState = state;
            syncServerClock();
            updateTurnTimerViews();
            updateFullGameTimerViews();
            return;
        }
        // Any new state is taken as the answer to whatever action was pending, so the in-flight
        // markers are cleared before drawing.
        actionInFlight = false;
        pendingAction = "";
        pendingActionBasePlayCount = -1;
        showLoading(false);
        if (shouldAnimateShuffle(state)) {
            animateShuffleRecycleThenRender(state);
        } else {
            applyAndRenderState(state);
        }
    }

    /**
     * The result body is not read here; the state change that follows carries the outcome, and
     * this only clears the pending markers and the loading panel.
     */
    private void onRealtimeGameActionResult(JSONObject response) {
        actionInFlight = false;
        pendingAction = "";
        pendingActionBasePlayCount = -1;
        showLoading(false);
    }

    /**
     * An error message is shown in the status panel, then the state is refetched so the table
     * matches the server again.
     */
    private void onRealtimeGameError(String message) {
        actionInFlight = false;
        pendingAction = "";
        pendingActionBasePlayCount = -1;
        showLoading(false);
        if (message != null && !message.trim().isEmpty()) {
            showGameStatusMessage(message);
        }
        fetchGameState(false);
    }

    /**
     * Shows or hides the loading animation over the table.
     */
    private void showLoading(boolean show) {
        loadingPanel.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * The running flag keeps resume and render from queuing a second loop; the remove-then-post
     * pair makes sure exactly one runnable is queued.
     */
    private void startTurnTimerUpdates() {
        if (turnTimerRunning) return;
        turnTimerRunning = true;
        turnTimerHandler.removeCallbacks(turnTimerRunnable);
        turnTimerHandler.post(turnTimerRunnable);
    }

    /**
     * Updates the own progress bar, fires the timeout or warning on this player's turn, and
     * refetches when another player's time is up. Example: a 10000 ms limit with 7300 ms elapsed
     * gives 73 percent, a bar at 74 and 2700 ms left, shown as 3s, which starts the warning.
     */
    private void updateTurnTimerViews() {
        if (gameState == null || players.isEmpty()) return;

        int ownPercent = turnProgressPercent();
        int ownSeconds = turnRemainingSeconds();

        long ownRemainingMillis = turnRemainingMillis();
        String currentPlayerId = gameState.optString("currentPlayerId", "");
        String myPlayerId = players.get(0).uuid;
        String currentTurnKey = turnKey(currentPlayerId);
        // A new turn key means a new turn: the timeout may be sent again and a warning from the
        // previous turn is stopped.
        if (!currentTurnKey.equals(timeoutActionTurnKey)) {
            timeoutActionTurnKey = currentTurnKey;
            timeoutActionSent = false;
            stopTimerWarning();
        }
        if (actionInFlight && !"refresh-game-manager".equals(pendingAction)) {
            myPlayerId.equals(currentPlayerId);
        }
        if (myPlayerId.equals(currentPlayerId)) {
            currentPlayerProgressBar.setVisibility(View.VISIBLE);
            // Adding 1 makes the bar show some progress from the very start of the turn; the cap
            // keeps it at 100.
            currentPlayerProgressBar.setProgress(Math.min(ownPercent + 1, 100));
            currentPlayerProgressText.setText(Math.max(ownSeconds, 0) + "s");
            // At zero this client sends the timeout itself, at most once per turn.
            if (ownRemainingMillis <= 0) {
                sendTimeoutIfNeeded();
            } else {
                playTimerWarningIfNeeded(currentPlayerId, ownSeconds);
            }
        } else {
            currentPlayerProgressText.setText("");
            if (currentPlayerProgressBar.getProgress() > 0) {
                currentPlayerProgressBar.setProgress(0);
            }
            // When another player's time runs out, the server's next state is fetched, at most
            // once a second, in case the socket push is late.
            if (ownRemainingMillis <= 0 && System.currentTimeMillis() - lastObserverTimeoutFetchAt > 1000) {
                lastObserverTimeoutFetchAt = System.currentTimeMillis();
                fetchGameState(false);
            }
            timerWarningPlayed = false;
            stopTimerWarning();
        }

        // A change with a payload rebinds the same rows in place, so a row's emoji keeps playing.
        if (playerAdapter != null) {
            playerAdapter.notifyItemRangeChanged(0, playerAdapter.getItemCount(), "timer");
        }
    }

    /**
     * Plays the warning once per turn when 1 to 3 whole seconds remain; a new turn key re-arms it.
     */
    private void playTimerWarningIfNeeded(String currentPlayerId, int secondsLeft) {
        String currentTurnKey = turnKey(currentPlayerId);
        if (!currentTurnKey.equals(timerWarningTurnKey)) {
            timerWarningTurnKey = currentTurnKey;
            timerWarningPlayed = false;
        }
        if (timerWarningPlayed || secondsLeft <= 0 || secondsLeft > 3) return;

        timerWarningPlayed = true;
        playTimerWarning();
    }

    /**
     * Creates a fresh player for the warning sound and releases it on completion; nothing plays
     * when timer sounds are off or the resource can't be loaded.
     */
    private void playTimerWarning() {
        if (!SoundManager.timerSoundsEnabled(this)) return;
        stopTimerWarning();
        try {
            timerWarningPlayer = MediaPlayer.create(this, R.raw.timer);
            if (timerWarningPlayer == null) return;
            // The field is cleared only if it still points to this player, so a newer warning
            // started meanwhile is not lost.
            timerWarningPlayer.setOnCompletionListener(mp -> {
                try {
                    mp.release();
                } catch (Exception ignored) { }
                if (timerWarningPlayer == mp) {
                    timerWarningPlayer = null;
                }
            });
            timerWarningPlayer.start();
        } catch (Exception e) {
            timerWarningPlayer = null;
        }
    }

    /**
     * Stops and drops the current warning player through SoundManager; it does nothing when none
     * is playing.
     */
    private void stopTimerWarning() {
        if (timerWarningPlayer == null) return;
        SoundManager.stop(timerWarningPlayer);
        timerWarningPlayer = null;
    }

    /**
     * Sends game-time-out once per turn, and only when this player may act and the turn is really
     * theirs.
     */
    private void sendTimeoutIfNeeded() {
        if (timeoutActionSent || !canSendGameAction() || gameState == null || players.isEmpty()) return;
        String currentPlayerId = gameState.optString("currentPlayerId", "");
        String myPlayerId = players.get(0).uuid;
        if (!myPlayerId.equals(currentPlayerId)) return;

        timeoutActionSent = true;
        sendGameAction("game-time-out", null);
    }

    /**
     * Opens the emoji picker and disables its button until the panel closes, so a second tap can't
     * reopen it.
     */
    private void showEmojiPanel() {
        if (emojiPanelOpen) return;
        emojiPanelOpen = true;
        emojiPanel.setVisibility(View.VISIBLE);
        emojiButton.setEnabled(false);
    }

    /**
     * Closes the picker and re-enables its button; calling it while the panel is closed does
     * nothing.
     */
    private void hideEmojiPanel() {
        if (!emojiPanelOpen) return;
        emojiPanelOpen = false;
        emojiPanel.setVisibility(View.GONE);
        emojiButton.setEnabled(true);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (emojiPanelOpen && ev.getAction() == MotionEvent.ACTION_DOWN) {
            if (!isTouchInside(emojiPanel, ev)) {
                hideEmojiPanel();
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Compares the touch's raw screen coordinates with the view's visible rectangle in screen
     * coordinates; a hidden or missing view never counts as touched.
     */
    private boolean isTouchInside(View view, MotionEvent ev) {
        if (view == null || view.getVisibility() != View.VISIBLE) return false;
        Rect rect = new Rect();
        view.getGlobalVisibleRect(rect);
        return rect.contains((int) ev.getRawX(), (int) ev.getRawY());
    }

    /**
     * Redraws the whole screen from gameState: headings, balance, player rows and own panel, both
     * timers, status panels, then the card stacks. The end-of-game check runs first and stops the
     * normal render while the end transition is pending.
     */
    private void renderGameState() {
        if (gameState == null) return;
        // The server clock is synced before the timers below read any timestamps.
        if (maybeOpenEndOfGame()) return;
        syncServerClock();

        String gameType = gameState.optString("game_type", getIntent().getStringExtra("GAME"));
        String currency = gameState.optString("currency", "");
        String stake = gameState.optString("stake", "");
        PayoutDisplay winnerPayout = expectedNormalPayoutDisplay();
        PayoutDisplay lateWinPayout = expectedLatePayoutDisplay();

        gameTitle.setAllCaps(false);
        // Tournament games show level and prize instead of the winner and late-win payouts of a
        // staked game.
        if (isTournamentGameState(gameState)) {
            gameTitle.setText(tournamentGameHeading());
            gameStake.setText(Html.fromHtml(tournamentPrizeLine(), Html.FROM_HTML_MODE_LEGACY));
        } else {
            gameTitle.setText(formatGameHeading(gameType, currency));
            gameStake.setText("Winner: " + formatAmount(String.valueOf(winnerPayout.amount)) + " " + winnerPayout.currency
                    + " | Late Win: " + formatAmount(String.valueOf(lateWinPayout.amount)) + " " + lateWinPayout.currency);
        }
        currentBalance.setText("Balance: " + walletBalance(currency) + " " + currency);
        // Score and recycle counts are reset to fixed values on each render.
        mainScore.setText("Score: 0");
        recycleCount.setText("0");
        backgroundLayout.setBackgroundResource(R.drawable.gamebg);

        gameTitle.setVisibility(View.VISIBLE);
        gameStake.setVisibility(View.VISIBLE);
        currentBalance.setVisibility(View.VISIBLE);

        // The rows must be rebuilt before selfPlayer and the card stacks read them.
        syncPlayersFromState();
        playerAdapter.notifyDataSetChanged();

        PlayerRow me = selfPlayer();
        currentPlayerName.setText("You");
        currentPlayerKadi.setVisibility(me != null && me.kadi ? View.VISIBLE : View.GONE);

        if (me != null && !me.profileImage.isEmpty()) {
            Glide.with(this).load(me.profileImage).circleCrop().placeholder(R.drawable.profile).into(currentPlayerImage);
        } else {
            currentPlayerImage.setImageResource(R.drawable.profile);
        }

        updateTurnTimerViews();
        startTurnTimerUpdates();
        updateFullGameTimerViews();
        startFullGameTimerUpdates();
        renderStatusPanels();
        // A failure while building the card table hides the loading panel and reports it, leaving
        // the rest of the screen as drawn.
        try {
            renderCards();
            positionStatusPanels();
        } catch (RuntimeException e) {
            Log.e("GameManager", "Could not render game table", e);
            showLoading(false);
            Toast.makeText(this, "Could not render game table", Toast.LENGTH_SHORT).show();
            return;
        }
    }

    /**
     * Chooses which status panels apply to the current state and fills their text;
     * positionStatusPanels later places and shows them next to the card stacks.
     */
    private void renderStatusPanels() {
        // The panel starts invisible, not gone, so it keeps its size until positionStatusPanels
        // places and shows it.
        currentPlayerPanel.setVisibility(players.isEmpty() ? View.GONE : View.INVISIBLE);
        pickCardStatus.setVisibility(View.GONE);
        skipMultiPlayPanel.setVisibility(View.GONE);
        // Clearing the tag drops a manual status message set by showGameStatusMessage, so that
        // message lasts only until the next render.
        skipMultiPlayPanel.setTag(null);
        suitToPickStatus.setVisibility(View.GONE);

        String unPickedAction = gameState.optString("unPickedCardAction", "");
        String unPickedMeta = gameState.optString("unPickedCardActionMetadata", "");
        // Only one message fills the skip panel, in this order: a jump or switch prompt, then a
        // multi-play skip offer for a rank this player holds, then the question-card hint.
        if (isAnySwitchPromptForMe() || isJumpOriginContinueForMe()) {
            skipMultiPlayPanel.setVisibility(View.INVISIBLE);
            skipMultiPlayButton.setVisibility(View.VISIBLE);
            skipMultiPlayMessage.setText(jumpMessage());
            skipMultiPlayButton.setText(jumpButtonText());
        } else if (gameState.optBoolean("skipMultiPlayAvailable", false) && hasOwnRank(gameState.optInt("multiPlayRank", 0))) {
            skipMultiPlayPanel.setVisibility(View.INVISIBLE);
            skipMultiPlayButton.setVisibility(View.VISIBLE);
            skipMultiPlayMessage.setText(gameState.optString("skipMultiPlayMessage", "You have another K available for multi-play"));
            skipMultiPlayButton.setText("Skip Multi-Play");
        } else if (shouldShowQuestionHintForMe()) {
            skipMultiPlayPanel.setVisibility(View.INVISIBLE);
            skipMultiPlayButton.setVisibility(View.GONE);
            skipMultiPlayMessage.setText(Html.fromHtml(questionFollowMessage()));
        }
        // The pick-count notice is independent of the skip panel and can show at the same time.
        if ("pick-multiple-cards".equals(unPickedAction)) {
            pickCardStatus.setVisibility(View.VISIBLE);
            pickCardMessage.setText(pickCardsMessage(unPickedMeta));
        }

        // The suit icon comes from a suit-chosen action on the top card, read under either key
        // spelling; otherwise, when an Ace is on top, from the state's required suit. A value of
        // "0" or empty shows no icon.
        JSONObject topCard = topPlayedCard();
        String currentAction = topCard != null ? topCard.optString("cardAction", topCard.optString("card_action", unPickedAction)) : unPickedAction;
        String suitValue = "";
        if ("suit-chosen".equals(currentAction)) {
            suitValue = topCard == null ? unPickedMeta : topCard.optString("cardActionMetadata", topCard.optString("card_action_metadata", unPickedMeta));
        } else if (topCard != null && topCard.optInt("rank", 0) == 1) {
            int required = requiredSuitNumber(0);
            if (required > 0) suitValue = String.valueOf(required);
        }
        if (!suitValue.isEmpty() && !"0".equals(suitValue)) {
            suitToPickStatus.setVisibility(View.VISIBLE);
            suitToPick.setImageResource(suitDrawable(suitValue));
        }
    }

    /**
     * Places the status panels relative to the card stacks after the next layout pass, when the
     * stack bounds are valid. Any runtime error during placement is ignored and the panels stay
     * where they were.
     */
    private void positionStatusPanels() {
        if (CardEngine.allStacks == null || CardEngine.gameEngine == null) return;
        gameLayout.post(() -> {
            try {
                RectF ownBounds = CardEngine.allStacks[CardEngine.gameEngine.getOwnStackIndex()].getBounds();
                int minPanelWidth = dp(150);
                // The own panel matches the own stack's width, doubled when the stack holds one
                // card or none, and is at least 150 dp. Example at density 2: one card 60 px wide
                // gives 120 px, raised to 300 px and centred by moving it 120 px left of the
                // stack.
                int ownPanelWidth = Math.max(
                        CardEngine.allStacks[CardEngine.gameEngine.getOwnStackIndex()].size() > 1
                                ? (int) ownBounds.width()
                                : (int) ownBounds.width() * 2,
                        minPanelWidth);
                currentPlayerPanel.getLayoutParams().width = ownPanelWidth;
                currentPlayerPanel.setX(ownBounds.left - (ownPanelWidth - ownBounds.width()) / 2f);
                currentPlayerPanel.setY(ownBounds.bottom);
                currentPlayerPanel.setVisibility(View.VISIBLE);
                currentPlayerPanel.bringToFront();
                currentPlayerPanel.requestLayout();

                // The skip panel spans from the left edge and sits 70 dp above the own stack.
                if (shouldShowSkipMultiPlayPanel()) {
                    skipMultiPlayPanel.setX(0);
                    skipMultiPlayPanel.setY(ownBounds.top - dp(70));
                    skipMultiPlayPanel.setVisibility(View.VISIBLE);
                    skipMultiPlayPanel.bringToFront();
                    skipMultiPlayPanel.requestLayout();
                }

                // The pick-count notice goes under the draw pile, at least 120 dp wide.
                if (pickCardStatus.getVisibility() == View.VISIBLE) {
                    RectF drawBounds = CardEngine.allStacks[CardEngine.gameEngine.getDrawStackIndex()].getBounds();
                    int drawPanelWidth = CardEngine.allStacks[CardEngine.gameEngine.getDrawStackIndex()].size() > 1
                            ? (int) drawBounds.width()
                            : (int) drawBounds.width() * 2;
                    pickCardStatus.getLayoutParams().width = Math.max(drawPanelWidth, dp(120));
                    pickCardStatus.setX(drawBounds.left);
                    pickCardStatus.setY(drawBounds.bottom);
                    pickCardStatus.bringToFront();
                    pickCardStatus.requestLayout();
                }

                // The chosen-suit icon goes under the played pile.
                if (suitToPickStatus.getVisibility() == View.VISIBLE) {
                    RectF playedBounds = CardEngine.allStacks[CardEngine.gameEngine.getPlayedStackIndex()].getBounds();
                    suitToPickStatus.setX(playedBounds.left);
                    suitToPickStatus.setY(playedBounds.bottom);
                    suitToPickStatus.bringToFront();
                    suitToPickStatus.requestLayout();
                }
            } catch (RuntimeException ignored) {
            }
        });
    }

    /**
     * Words the pick penalty from this player's view. Example: if this player played the 2 and it
     * is still their turn, the next player is named as the one to pick; if someone else played it
     * and it is this player's turn, it reads "Pick 2 cards".
     */
    private String pickCardsMessage(String meta) {
        if (meta == null || meta.isEmpty()) meta = "0";
        String myId = players.isEmpty() ? "" : players.get(0).uuid;
        String currentId = gameState.optString("currentPlayerId", "");
        if (lastPlayedPlayerId().equals(myId)) {
            if (currentId.equals(myId)) {
                return gameState.optString("nextPlayerName", "Next player") + " to pick\n" + meta + " cards";
            }
            return gameState.optString("currentPlayerName", currentPlayerNameFromId(currentId)) + " to pick\n" + meta + " cards";
        }
        if (currentId.equals(myId)) {
            return "Pick " + meta + " cards";
        }
        return gameState.optString("currentPlayerName", currentPlayerNameFromId(currentId)) + " to pick\n" + meta + " cards";
    }

    /**
     * Repeats the skip-panel conditions from renderStatusPanels, plus a manual message, so
     * positionStatusPanels shows the panel exactly when it has text.
     */
    private boolean shouldShowSkipMultiPlayPanel() {
        if (gameState == null) {
            return "manual".equals(skipMultiPlayPanel.getTag());
        }
        return isAnySwitchPromptForMe()
                || (gameState.optBoolean("skipMultiPlayAvailable", false)
                && hasOwnRank(gameState.optInt("multiPlayRank", 0)))
                || shouldShowQuestionHintForMe()
                || "manual".equals(skipMultiPlayPanel.getTag());
    }

    /**
     * Any pending question card on this player's turn makes the answer hint show.
     */
    private boolean shouldShowQuestionHintForMe() {
        if (gameState == null || players.isEmpty()) return false;
        JSONObject pendingQuestion = gameState.optJSONObject("pendingQuestion");
        return pendingQuestion != null && players.get(0).uuid.equals(gameState.optString("currentPlayerId", ""));
    }

    /**
     * Builds the HTML hint for answering a question card; rank 8 is named "8" and any other rank
     * "Q". The suit comes from pendingQuestion first and the top card second.
     */
    private String questionFollowMessage() {
        JSONObject topCard = topPlayedCard();
        JSONObject pendingQuestion = gameState == null ? null : gameState.optJSONObject("pendingQuestion");
        int rank = topCard == null ? (pendingQuestion == null ? 0 : pendingQuestion.optInt("rank", 0)) : topCard.optInt("rank", 0);
        int suit = pendingQuestion != null ? pendingQuestion.optInt("suit", 0) : (topCard == null ? 0 : topCard.optInt("suit", 0));
        String rankName = rank == 8 ? "8" : "Q";
        return String.format("Follow <strong>%s </strong>%s with another <strong>%s</strong>,<br />any %s card, an Ace (<strong>A</strong>), or <strong>pick a card</strong>.",
                rankName, suitSymbol(suit), rankName, suitSymbol(suit));
    }

    /**
     * Suit numbers used throughout are 1 clubs, 2 hearts, 3 spades, with 4 or any other value
     * shown as diamonds.
     */
    private String suitSymbol(int suit) {
        if (suit == 1) return "♣";
        if (suit == 2) return "♥";
        if (suit == 3) return "♠";
        return "♦";
    }

    /**
     * The last entry of playedCards is the card on top of the pile; an empty or missing array
     * gives null.
     */
    private JSONObject topPlayedCard() {
        JSONArray played = gameState == null ? null : gameState.optJSONArray("playedCards");
        if (played == null || played.length() == 0) return null;
        return played.optJSONObject(played.length() - 1);
    }

    /**
     * Reads who played the top card under any of three key spellings, or "" when the pile is
     * empty.
     */
    private String lastPlayedPlayerId() {
        JSONObject top = topPlayedCard();
        if (top == null) return "";
        return top.optString("playerUuid", top.optString("player_uuid", top.optString("playerId", "")));
    }

    /**
     * Looks up a display name in the rows first, then in the raw players array, and falls back to
     * "Player".
     */
    private String currentPlayerNameFromId(String playerId) {
        for (PlayerRow row : players) {
            if (row.uuid.equals(playerId)) return row.name;
        }
        JSONArray stateArr = gameState == null ? null : gameState.optJSONArray("players");
        if (stateArr != null) {
            for (int i = 0; i < stateArr.length(); i++) {
                JSONObject player = stateArr.optJSONObject(i);
                if (player != null && playerId.equals(playerUuid(player))) {
                    return player.optString("name", "Player");
                }
            }
        }
        return "Player";
    }

    /**
     * Returns this player's card score from the raw state, accepting either key spelling, or 0
     * when this player is not found.
     */
    private int selfCardsScore() {
        if (gameState == null || players.isEmpty()) return 0;
        String myId = players.get(0).uuid;
        JSONArray playersArr = gameState.optJSONArray("players");
        if (playersArr == null) return 0;
        for (int i = 0; i < playersArr.length(); i++) {
            JSONObject player = playersArr.optJSONObject(i);
            if (player != null && myId.equals(playerUuid(player))) {
                return player.optInt("cardsScore", player.optInt("cards_score", 0));
            }
        }
        return 0;
    }

    /**
     * Starts the end-of-game transition when the game is over or this player has left. It
     * refreshes rows and cards once, so the final table and revealed hands are visible, and opens
     * the end screen 2.5 seconds later. It returns true for the whole wait, so renderGameState
     * skips its normal drawing.
     */
    private boolean maybeOpenEndOfGame() {
        if (endScreenOpened || gameState == null) return false;
        if (!gameState.optBoolean("gameOver", false) && !amILeftGame()) return false;

        if (!endGameTransitionScheduled) {
            endGameTransitionScheduled = true;
            syncServerClock();
            syncPlayersFromState();
            if (playerAdapter != null) {
                playerAdapter.notifyDataSetChanged();
            }
            // For games that ended by an empty draw pile or the game clock, the own label shows
            // this player's card score, for example "You (14)".
            if (isCardCountEndReason(gameState.optString("endReason", ""))) {
                int score = selfCardsScore();
                currentPlayerName.setText(Html.fromHtml("You <strong>(" + score + ")</strong>"));
                mainScore.setVisibility(View.GONE);
            }
            try {
                renderCards();
                positionStatusPanels();
            } catch (Exception ignored) { }
            endGameHandler.postDelayed(this::openEndOfGameScreen, 2500);
        }
        return true;
    }

    private boolean isCardCountEndReason(String endReason) {
        return "draw_pile_exhausted".equals(endReason) || "full_game_timeout".equals(endReason);
    }

    /**
     * A player counts as gone when marked not playing or when either exit reason is filled in; a
     * player missing from the array counts as still here.
     */
    private boolean amILeftGame() {
        if (gameState == null) return false;
        JSONArray playersArr = gameState.optJSONArray("players");
        if (playersArr == null) return false;
        String myId = ownPlayerId(playersArr);
        for (int i = 0; i < playersArr.length(); i++) {
            JSONObject player = playersArr.optJSONObject(i);
            if (player != null && myId.equals(playerUuid(player))) {
                boolean playing = player.optBoolean("playing", true);
                String exitReason = player.optString("exitReason", "");
                String leftReason = player.optString("leftGameEarlyReason", "");
                return !playing || !exitReason.isEmpty() || !leftReason.isEmpty();
            }
        }
        return false;
    }

    /**
     * Runs once: stops sync and sound, stores the final state in the application, then opens
     * either the Blitz lobby with auto-play or the end-of-game screen and closes this one.
     */
    private void openEndOfGameScreen() {
        if (endScreenOpened || gameState == null) return;
        endScreenOpened = true;
        stopLiveSync();
        stopTimerWarning();
        MyApplication.getInstance().setCurrentGameState(inviteId, gameState);
        String winnerId = gameState.optString("winnerId", gameState.optString("winner_id", ""));
        Intent intent;
        if (isBlitzGameState(gameState)) {
            intent = new Intent(GameManager.this, BlitzLobbyActivity.class);
            JSONObject blitzGame = gameState.optJSONObject("blitzGame");
            if (blitzGame == null) blitzGame = gameState.optJSONObject("blitz_game");
            if (blitzGame != null) {
                intent.putExtra("BLITZ_GAME_JSON", blitzGame.toString());
            }
            intent.putExtra("AUTO_PLAY_BLITZ", true);
        } else {
            intent = new Intent(GameManager.this, EndOfGameActivity.class);
        }
        intent.putExtra("INVITE_ID", inviteId);
        intent.putExtra("GAME_STATE", gameState.toString());
        intent.putExtra("WINNER_NAME", currentPlayerNameFromId(winnerId));
        startActivity(intent);
        finish();
    }

    /**
     * A game is a Blitz game by its flag in either spelling, or by the presence of a Blitz object.
     */
    private boolean isBlitzGameState(JSONObject state) {
        if (state == null) return false;
        return state.optBoolean("blitzMode", state.optBoolean("blitz_mode", false))
                || state.optJSONObject("blitzGame") != null
                || state.optJSONObject("blitz_game") != null;
    }

    private boolean isTournamentGameState(JSONObject state) {
        return state != null && state.optJSONObject("tournament") != null;
    }

    /**
     * Share of the turn used, 0 to 100. The elapsed time is kept at or above 0 for start stamps
     * ahead of the device clock, and the limit is at least 1 ms so the division can't fail.
     */
    private int turnProgressPercent() {
        long elapsed = Math.max(0, System.currentTimeMillis() - turnStartedAtMillis());
        long limit = Math.max(1, playTurnTimeLimitMillis());
        return (int) Math.min(100, elapsed * 100 / limit);
    }

    /**
     * Rounds up, so 2100 ms left shows as 3 seconds and only exactly 0 ms shows 0.
     */
    private int turnRemainingSeconds() {
        return (int) Math.ceil(turnRemainingMillis() / 1000.0);
    }

    /**
     * Never negative; 0 means the turn time is used up.
     */
    private long turnRemainingMillis() {
        long elapsed = System.currentTimeMillis() - turnStartedAtMillis();
        return Math.max(0, playTurnTimeLimitMillis() - elapsed);
    }

    /**
     * Values below 1000 are read as seconds: 15 becomes 15000 ms, while 15000 stays. With no value
     * the limit is 10000 ms.
     */
    private long playTurnTimeLimitMillis() {
        long raw = gameState.optLong("playTurnTimeLimit",
                gameState.optLong("play_turn_time_limit", 10000L));
        if (raw < 1000L) return raw * 1000L;
        return raw;
    }

    /**
     * Tries turnStartedAt, then currentPlayerStartedAt, each in two spellings, and converts the
     * result to device time. With no stamp at all it returns now, so the turn shows its full time
     * left.
     */
    private long turnStartedAtMillis() {
        long started = gameState.optLong("turnStartedAt",
                gameState.optLong("turn_started_at", 0L));
        if (started <= 0) {
            started = gameState.optLong("currentPlayerStartedAt",
                    gameState.optLong("current_player_started_at", 0L));
        }
        if (started <= 0) return System.currentTimeMillis();
        return normalizeEpochMillis(started) + serverClockOffsetMs;
    }

    /**
     * Same single-loop guard as startTurnTimerUpdates, for the game clock.
     */
    private void startFullGameTimerUpdates() {
        if (fullGameTimerRunning) return;
        fullGameTimerRunning = true;
        fullGameTimerHandler.removeCallbacks(fullGameTimerRunnable);
        fullGameTimerHandler.post(fullGameTimerRunnable);
    }

    /**
     * Shows the whole-game countdown as minutes and seconds. A result of -1 hides it, and 0 shows
     * "TIME'S UP". Example: 125000 ms left is shown as 2:05.
     */
    private void updateFullGameTimerViews() {
        if (gameState == null || fullGameTimerTop == null) return;

        long remaining = fullGameRemainingMillis();
        if (remaining < 0) {
            fullGameTimerTop.setVisibility(View.GONE);
            return;
        }

        fullGameTimerTop.setVisibility(View.VISIBLE);
        fullGameTimerTop.bringToFront();
        fullGameTimerTop.setTextColor(Color.WHITE);
        if (remaining <= 0) {
            fullGameTimerTop.setText(Html.fromHtml("<strong>TIME'S UP</strong>", Html.FROM_HTML_MODE_LEGACY));
            return;
        }

        long minutes = TimeUnit.MILLISECONDS.toMinutes(remaining);
        long seconds = TimeUnit.MILLISECONDS.toSeconds(remaining) - TimeUnit.MINUTES.toSeconds(minutes);
        fullGameTimerTop.setText(Html.fromHtml(String.format(Locale.US,
                "Time remaining <strong>%d:%02d</strong>", minutes, seconds), Html.FROM_HTML_MODE_LEGACY));
    }

    /**
     * Gives the whole-game time left in ms, 0 when it is over, or -1 when no game clock applies.
     * An explicit end stamp wins; otherwise the end is a start stamp plus the duration, with the
     * start taken from four places in turn.
     */
    private long fullGameRemainingMillis() {
        if (gameState == null) return -1;

        long endsAt = gameState.optLong("fullGameEndsAt", gameState.optLong("full_game_ends_at", 0));
        if (endsAt > 0) {
            return Math.max(0, normalizeEpochMillis(endsAt) + serverClockOffsetMs - System.currentTimeMillis());
        }

        // Without a positive duration there is no game clock, whatever the start stamps say.
        long durationSeconds = fullGameDurationSeconds();
        if (durationSeconds <= 0) return -1;

        long startedAt = gameState.optLong("fullGameStartedAt", gameState.optLong("full_game_started_at", 0));
        if (startedAt <= 0) {
            startedAt = gameState.optLong("createdAt", gameState.optLong("created_at_ms", 0));
        }
        if (startedAt <= 0) {
            startedAt = parseIsoMillis(gameState.optString("created_at", ""));
        }
        if (startedAt <= 0) {
            startedAt = parseIsoMillis(gameState.optString("createdAt", ""));
        }
        if (startedAt <= 0) return -1;

        long calculatedEndsAt = normalizeEpochMillis(startedAt) + serverClockOffsetMs
                + (durationSeconds * 1000L);
        return Math.max(0, calculatedEndsAt - System.currentTimeMillis());
    }

    /**
     * Duration in seconds, from the state first, then the Blitz object, then the tournament
     * object; 0 when none gives a positive value.
     */
    private long fullGameDurationSeconds() {
        long duration = gameState.optLong("maxLevelPlayDuration",
                gameState.optLong("max_level_play_duration", 0));
        if (duration > 0) return duration;

        JSONObject blitz = gameState.optJSONObject("blitzGame");
        if (blitz == null) blitz = gameState.optJSONObject("blitz_game");
        if (blitz != null) {
            duration = blitz.optLong("max_level_play_duration", blitz.optLong("maxLevelPlayDuration", 0));
            if (duration > 0) return duration;
        }

        JSONObject tournament = gameState.optJSONObject("tournament");
        if (tournament != null) {
            duration = tournament.optLong("max_level_play_duration", tournament.optLong("maxLevelPlayDuration", 0));
        }

        return duration;
    }

    /**
     * Recomputes the offset on each call that sees a server time. Example: device time 1000500 and
     * server time 1000000 give an offset of 500, so server stamps are moved 500 ms forward.
     */
    private void syncServerClock() {
        if (gameState == null) return;
        long serverNow = gameState.optLong("serverNow", gameState.optLong("server_now", 0));
        if (serverNow > 0) {
            serverClockOffsetMs = System.currentTimeMillis() - normalizeEpochMillis(serverNow);
        }
    }

    // Values below 10^11 are treated as epoch seconds.
    private long normalizeEpochMillis(long value) {
        // Example: 50,000,000,000 is multiplied into 50,000,000,000,000 ms, while 200,000,000,000
        // is returned unchanged.
        if (value < 100000000000L) return value * 1000L;
        return value;
    }

    /**
     * Parses an ISO-8601 instant with Instant.parse; empty or unparseable text gives 0, which the
     * callers treat as no stamp.
     */
    private long parseIsoMillis(String value) {
        if (value == null || value.trim().isEmpty()) return 0;
        try {
            return Instant.parse(value).toEpochMilli();
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * Identifies one turn by player id plus its start stamp, so the same player taking a second
     * turn gets a new key.
     */
    private String turnKey(String playerId) {
        if (gameState == null) return playerId;
        return playerId + ":" + gameState.optLong("turnStartedAt", gameState.optLong("currentPlayerStartedAt", 0));
    }

    /**
     * Rebuilds every card stack from the state. It creates a fresh engine, lays out the table,
     * places played cards, own hand, opponent backs and draw pile, snaps them into place and shows
     * them.
     */
    private void renderCards() {
        // The table has no size before its first layout, so drawing is postponed to the next
        // layout pass.
        if (gameLayout.getWidth() == 0 || gameLayout.getHeight() == 0) {
            gameLayout.post(this::renderCards);
            return;
        }
        // Positions depend on where the opponent rows end, so drawing waits up to 8 frames for the
        // row list to lay out.
        if (!opponentRowsReadyForCards() && cardRenderDeferralCount < 8) {
            cardRenderDeferralCount++;
            playersRecyclerView.postDelayed(this::renderCards, 16);
            return;
        }
        cardRenderDeferralCount = 0;

        JSONArray myCards = gameState.optJSONArray("myCards");
        JSONArray playedCards = gameState.optJSONArray("playedCards");
        Arrays.fill(usedCardIndexes, false);

        int opponentCount = Math.max(1, players.size() - 1);
        // The engine is rebuilt on each render, sized for the opponents plus this player, as an
        // AK47 or a Kadi engine.
        CardEngine.gameEngine = isAk47Game()
                ? new AK47Game(this, opponentCount + 1)
                : new KadiGame(this, opponentCount + 1);
        CardEngine.gameEngine.ensureVisualDeck(gameLayout, opponentCount);

        int opponentTop = opponentCardTop();
        boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        CardEngine.gameEngine.layoutTable(gameLayout, landscape, opponentTop);
        CardEngine.gameEngine.clearVisualStacks();
        CardEngine.hideVisibleCardViews();
        PlayingCard.reloadCardBacks();
        PlayingCard.reloadCardFaces();
        // Played and own cards are marked before the opponent and draw piles take their filler
        // views, so no filler reuses a view those real cards need.
        markUsedCards(playedCards);
        renderPlayedStack(playedCards);
        markUsedCards(myCards);
        renderOpponentStacks();
        renderDrawStack();

        // Without an own hand in the state, the other stacks are still laid out and shown.
        if (myCards == null) {
            layoutAllStacksInstant();
            CardEngine.showPendingCardViews();
            positionStatusPanels();
            return;
        }

        for (int i = 0; i < myCards.length(); i++) {
            JSONObject cardJson = myCards.optJSONObject(i);
            if (cardJson != null) {
                addCardToStack(cardJson, CardEngine.gameEngine.getOwnStackIndex(), true);
            }
        }

        // The own stack is aligned for the number of cards in the hand before all stacks snap to
        // their positions.
        CardEngine.gameEngine.alignOwnStack(gameLayout, myCards.length());
        layoutAllStacksInstant();
        CardEngine.showPendingCardViews();
        positionStatusPanels();
    }

    /**
     * Ready when there are no opponents or no rows, or when the row list has a size and at least
     * one laid-out child.
     */
    private boolean opponentRowsReadyForCards() {
        if (players.size() <= 1 || playersRecyclerView == null) return true;
        RecyclerView.Adapter adapter = playersRecyclerView.getAdapter();
        boolean hasRows = (adapter == null ? 0 : adapter.getItemCount()) > 0;
        if (!hasRows) return true;
        return playersRecyclerView.getWidth() > 0
                && playersRecyclerView.getHeight() > 0
                && playersRecyclerView.getBottom() > 0
                && playersRecyclerView.getChildCount() > 0;
    }

    /**
     * Top of the card area: 18 dp below the opponent rows, but no higher than 16% of the table
     * height. Example at density 2: table height 1000 and rows ending at 100 give max(136, 160) =
     * 160.
     */
    private int opponentCardTop() {
        int opponentBottom = playersRecyclerView == null
                ? 0
                : playersRecyclerView.getBottom();
        if (opponentBottom <= 0 && playersRecyclerView != null) {
            opponentBottom = Math.round(playersRecyclerView.getY() + playersRecyclerView.getHeight());
        }
        int preferredTop = opponentBottom + dp(18);
        int minimumTop = Math.round(gameLayout.getHeight() * 0.16f);
        return Math.max(preferredTop, minimumTop);
    }

    /**
     * Moves every card of every stack straight to its slot, without animation.
     */
    private void layoutAllStacksInstant() {
        if (CardEngine.allStacks == null) return;
        for (CardStack stack : CardEngine.allStacks) {
            if (stack != null) {
                stack.layoutCardsInstant();
            }
        }
    }

    /**
     * Adds the played pile face up in order, so the last card ends on top.
     */
    private void renderPlayedStack(JSONArray playedCards) {
        if (playedCards == null) return;

        for (int i = 0; i < playedCards.length(); i++) {
            JSONObject cardJson = playedCards.optJSONObject(i);
            if (cardJson == null) continue;

            PlayingCard card = addCardToStack(cardJson, CardEngine.gameEngine.getPlayedStackIndex(), true);
            // In AK47 the top card can be tapped to pick it, but only when it is not the pile's
            // first card.
            if (isAk47Game() && i == playedCards.length() - 1 && playedCards.length() > 1 && card != null) {
                card.view.setOnClickListener(v -> pickCardFromPlayedStack());
            }
        }
    }

    /**
     * Fills the opponent stacks in seat order, using rows 1 and up. After the game ends the real
     * hands from the state are shown face up; before that, face-down backs stand in for the card
     * count.
     */
    private void renderOpponentStacks() {
        // Opponent stacks come before the own stack in the engine's stack order, so the own stack
        // index bounds how many opponents get a stack.
        int opponentCount = Math.min(players.size() - 1, CardEngine.gameEngine.getOwnStackIndex());
        boolean showOpponentCards = gameState != null && gameState.optBoolean("gameOver", false);
        JSONArray stateArr = gameState == null ? null : gameState.optJSONArray("players");

        for (int opponentIndex = 0; opponentIndex < opponentCount; opponentIndex++) {
            PlayerRow row = players.get(opponentIndex + 1);
            JSONArray revealedCards = null;
            if (showOpponentCards && stateArr != null) {
                for (int i = 0; i < stateArr.length(); i++) {
                    JSONObject player = stateArr.optJSONObject(i);
                    if (player != null && row.uuid.equals(playerUuid(player))) {
                        revealedCards = player.optJSONArray("myCards");
                        break;
                    }
                }
            }

            if (showOpponentCards && revealedCards != null && revealedCards.length() > 0) {
                for (int cardIndex = 0; cardIndex < revealedCards.length(); cardIndex++) {
                    JSONObject cardJson = revealedCards.optJSONObject(cardIndex);
                    if (cardJson != null) {
                        addCardToStack(cardJson, opponentIndex, true);
                    }
                }
                CardEngine.gameEngine.alignOpponentStack(gameLayout, opponentIndex, revealedCards.length());
            } else {
                // Large hands are drawn with fewer backs: up to 8 as they are, 9 to 15 as 9, and
                // more than 15 as 10. Example: 12 cards show as 9 backs, 20 as 10.
                int cardCount = Math.max(0, row.cards);
                if (cardCount > 8) cardCount = cardCount <= 15 ? 9 : 10;
                for (int i = 0; i < cardCount; i++) {
                    PlayingCard card = nextUnusedVisualCard();
                    card.view.setVisibility(View.INVISIBLE);
                    card.setFaceDown();
                    CardEngine.allStacks[opponentIndex].addCard(card);
                    card.setFaceDown();
                }
                CardEngine.gameEngine.alignOpponentStack(gameLayout, opponentIndex, cardCount);
            }
        }
    }

    /**
     * Rebuilds the rows from the state's players array, skipping null entries, then rotates the
     * list so this player is first. Much of the class relies on index 0 being this player.
     */
    private void syncPlayersFromState() {
        players.clear();
        JSONArray arr = gameState.optJSONArray("players");
        if (arr == null) return;

        String currentPlayerId = gameState.optString("currentPlayerId", "");
        String ownPlayerId = ownPlayerId(arr);
        List<PlayerRow> normalized = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject player = arr.optJSONObject(i);
            if (player == null) continue;
            String uuid = playerUuid(player);
            normalized.add(new PlayerRow(
                    uuid,
                    player.optString("name", "Player"),
                    player.optString("profile_image", player.optString("profileImage", "")),
                    player.optInt("cards", player.optInt("cardCount", 0)),
                    player.optBoolean("kadi", false),
                    currentPlayerId.equals(uuid),
                    ownPlayerId.equals(uuid),
                    player.optBoolean("playing", true),
                    player.optInt("cardsScore", player.optInt("cards_score", 0))
            ));
        }

        rotateOwnPlayerFirst(normalized, ownPlayerId);
        players.addAll(normalized);
    }

    /**
     * Finds this player's id in order of preference: ids named in the state, the logged-in user's
     * id, a player flagged as self or named "you", and finally the first player.
     */
    private String ownPlayerId(JSONArray arr) {
        String fromState = gameState.optString("myUserId", gameState.optString("userId", ""));
        if (!fromState.isEmpty()) return fromState;

        String fromToken = currentUserId();
        if (!fromToken.isEmpty()) return fromToken;

        for (int i = 0; i < arr.length(); i++) {
            JSONObject player = arr.optJSONObject(i);
            if (player == null) continue;
            if (player.optBoolean("self", false) || player.optBoolean("is_me", false)) {
                return playerUuid(player);
            }
            if ("you".equalsIgnoreCase(player.optString("name", ""))) {
                return playerUuid(player);
            }
        }

        JSONObject first = arr.optJSONObject(0);
        return first == null ? "" : playerUuid(first);
    }

    /**
     * Reads the logged-in user's id from the stored user JSON, preferring user.uuid or user.id,
     * then the top-level fields; missing or invalid JSON gives "".
     */
    private String currentUserId() {
        String json = MyApplication.getInstance().getUserJson();
        if (json == null || json.trim().isEmpty()) return "";
        try {
            JSONObject userJson = new JSONObject(json);
            JSONObject user = userJson.optJSONObject("user");
            if (user != null) {
                String id = user.optString("uuid", user.optString("id", ""));
                if (!id.isEmpty()) return id;
            }
            return userJson.optString("uuid", userJson.optString("id", ""));
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Accepts uuid, userId or user_id, in that order, and "" if none is present.
     */
    private String playerUuid(JSONObject player) {
        return player.optString("uuid", player.optString("userId", player.optString("user_id", "")));
    }

    /**
     * Rotates the list left until this player is first while keeping seat order. Example: A, B,
     * Me, C becomes Me, C, A, B after two rotations.
     */
    private void rotateOwnPlayerFirst(List<PlayerRow> playersList, String ownPlayerId) {
        if (playersList.isEmpty() || ownPlayerId == null || ownPlayerId.isEmpty()) return;
        // The guard stops the rotation when the own player is not in the list.
        int guard = 0;
        while (!ownPlayerId.equals(playersList.get(0).uuid) && guard <= playersList.size()) {
            Collections.rotate(playersList, -1);
            guard++;
        }
    }

    /**
     * topUnpickedIndex is the index of the top undrawn card, so the pile holds that index plus one
     * cards; at most 12 face-down views are drawn. Example: index 30 means 31 cards and 12 views,
     * each tappable to pick.
     */
    private void renderDrawStack() {
        int topUnpickedIndex = gameState.optInt("topUnpickedIndex", -1);
        int pileCards = Math.max(0, topUnpickedIndex + 1);
        if (pileCards <= 0) return;

        int visible = Math.min(pileCards, 12);
        for (int i = 0; i < visible; i++) {
            PlayingCard card = nextUnusedVisualCard();
            card.view.setVisibility(View.VISIBLE);
            card.setFaceDown();
            card.view.setOnClickListener(v -> pickCardFromDrawStack());
            card.view.setOnTouchListener(null);
            CardEngine.allStacks[CardEngine.gameEngine.getDrawStackIndex()].addCard(card);
            card.setFaceDown();
        }
    }

    /**
     * Places the view for one card into a stack, clamping missing or zero rank and suit to 1.
     * Views are reused between renders, so each card's listeners are reset here: own-hand cards
     * become draggable and all others lose any old listener.
     */
    private PlayingCard addCardToStack(JSONObject cardJson, int stackIndex, boolean faceUp) {
        int rank = Math.max(1, cardJson.optInt("rank", 1));
        int suit = Math.max(1, cardJson.optInt("suit", 1));
        PlayingCard card = CardEngine.gameEngine.cardFor(rank, suit);

        // Marking the card used keeps nextUnusedVisualCard from handing the same view to a filler
        // stack.
        usedCardIndexes[cardIndex(rank, suit)] = true;
        if (faceUp) card.setFaceUp();
        else card.setFaceDown();

        if (stackIndex == CardEngine.gameEngine.getOwnStackIndex()) {
            card.view.setOnClickListener(null);
            card.view.setOnTouchListener((v, event) -> handleOwnCardTouch(card, cardJson, event));
        } else {
            card.view.setOnClickListener(null);
            card.view.setOnTouchListener(null);
        }

        CardEngine.allStacks[stackIndex].addCard(card);
        if (faceUp) {
            card.setFaceUp();
            return card;
        }
        card.setFaceDown();
        return card;
    }

    /**
     * Tap on the draw pile: refused with a toast when it is another player's turn or there is no
     * session, otherwise sent as pick-card.
     */
    private void pickCardFromDrawStack() {
        if (gameState == null || CardEngine.allStacks == null || CardEngine.gameEngine == null) return;
        if (!players.isEmpty() && !players.get(0).uuid.equals(gameState.optString("currentPlayerId", ""))) {
            Toast.makeText(this, "It is not your turn", Toast.LENGTH_SHORT).show();
            return;
        }
        String token = MyApplication.getInstance().getToken();
        if (token == null || token.isEmpty() || inviteId.isEmpty()) {
            Toast.makeText(this, "Could not pick card", Toast.LENGTH_SHORT).show();
            return;
        }
        sendGameAction("pick-card", null);
    }

    /**
     * AK47 only: picks the top card of the played pile. It is refused off-turn, when the pile
     * holds just its first card, or after a pick this turn.
     */
    private void pickCardFromPlayedStack() {
        if (gameState == null || CardEngine.allStacks == null || CardEngine.gameEngine == null) return;
        if (!isAk47Game()) return;
        if (!players.isEmpty() && !players.get(0).uuid.equals(gameState.optString("currentPlayerId", ""))) {
            Toast.makeText(this, "It is not your turn", Toast.LENGTH_SHORT).show();
            return;
        }
        JSONArray playedCards = gameState.optJSONArray("playedCards");
        if (playedCards == null || playedCards.length() <= 1) {
            Toast.makeText(this, "You can not pick the first card", Toast.LENGTH_SHORT).show();
            return;
        }
        if (gameState.optBoolean("ak47PickedThisTurn", false)) {
            Toast.makeText(this, "You have already picked", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            JSONObject data = new JSONObject();
            data.put("source", "play_stack");
            sendGameAction("pick-card", data);
        } catch (Exception e) {
            sendGameAction("pick-card", null);
        }
    }

    /**
     * Sets the used flag for each card in the array without creating any view.
     */
    private void markUsedCards(JSONArray cards) {
        if (cards == null) return;
        for (int i = 0; i < cards.length(); i++) {
            JSONObject card = cards.optJSONObject(i);
            if (card == null) continue;
            int rank = Math.max(1, card.optInt("rank", 1));
            int suit = Math.max(1, card.optInt("suit", 1));
            usedCardIndexes[cardIndex(rank, suit)] = true;
        }
    }

    /**
     * Takes the highest-index free view and marks it used. When all 52 are taken it returns the
     * view at index 51 without marking it.
     */
    private PlayingCard nextUnusedVisualCard() {
        for (int i = 51; i >= 0; i--) {
            if (!usedCardIndexes[i]) {
                usedCardIndexes[i] = true;
                return CardEngine.allCards[i];
            }
        }
        return CardEngine.allCards[51];
    }

    /**
     * Rank and suit are clamped to 1..13 and 1..4 first. Example: rank 12, suit 3 gives 2 * 13 +
     * 11 = 37.
     */
    private int cardIndex(int rank, int suit) {
        int safeSuit = Math.max(1, Math.min(4, suit));
        int safeRank = Math.max(1, Math.min(13, rank));
        return (safeSuit - 1) * 13 + safeRank - 1;
    }

    /**
     * Drag handling for own-hand cards. A release over the played pile tries to play the card; any
     * other release, or a cancel, reorders the hand by where the card was dropped.
     */
    private boolean handleOwnCardTouch(PlayingCard card, JSONObject cardJson, MotionEvent event) {
        if (CardEngine.allStacks == null || CardEngine.gameEngine == null) return false;
        CardStack ownStack = CardEngine.allStacks[CardEngine.gameEngine.getOwnStackIndex()];
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                draggedCard = card;
                draggedFromIndex = ownStack.indexOf(card);
                card.view.stopAnimationTracking();
                card.savePosition();
                dragDownRawX = event.getRawX();
                dragDownRawY = event.getRawY();
                // The offset is taken from raw screen coordinates against the view's position,
                // which matches while the table fills the screen from its top-left.
                dragOffsetX = event.getRawX() - card.view.getX();
                dragOffsetY = event.getRawY() - card.view.getY();
                card.view.bringToFront();
                return true;

            case MotionEvent.ACTION_MOVE:
                if (draggedCard != card) return false;
                card.view.stopAnimationTracking();
                card.view.setX(event.getRawX() - dragOffsetX);
                card.view.setY(event.getRawY() - dragOffsetY);
                updatePlayedDropHighlight(card);
                return true;

            // A cancelled gesture never plays a card; only ACTION_UP over the pile does.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                if (draggedCard != card) return false;
                card.view.stopAnimationTracking();
                hidePlayedDropHighlight();
                if (event.getActionMasked() == MotionEvent.ACTION_UP && droppedOnPlayedPile(card)) {
                    submitPlayedCard(card, cardJson, ownStack);
                } else {
                    reorderOwnCard(card, ownStack);
                }
                draggedCard = null;
                draggedFromIndex = -1;
                return true;
            }

            default:
                return false;
        }
    }

    /**
     * Plays a dropped card. With no right to send, the move is only shown locally. A local rule
     * failure shows a message and snaps the card back. An Ace that names a suit opens the suit
     * dialog first. Otherwise the card moves at once and the action is sent.
     */
    private void submitPlayedCard(PlayingCard card, JSONObject cardJson, CardStack ownStack) {
        if (!canSendGameAction()) {
            playCardLocally(card, cardJson);
            return;
        }

        String localError = localPlayValidationMessage(cardJson);
        if (!localError.isEmpty()) {
            showGameStatusMessage(localError);
            ownStack.layoutCards();
            return;
        }

        // The card goes back to the hand while the dialog is open; the play happens only when a
        // suit is chosen.
        if (requiresAceSuit(cardJson)) {
            ownStack.layoutCards();
            showAceSuitDialog(card, cardJson);
            return;
        }

        playCardLocally(card, cardJson);
        sendGameAction("play-card", cardJson);
    }

    /**
     * Checks a play against the rules this client knows, returning "" when allowed or the message
     * to show. Checks run in order: turn, jump, switch origin, multi-play, pick penalty, question
     * card, then normal suit or rank matching.
     */
    private String localPlayValidationMessage(JSONObject cardJson) {
        if (gameState == null || players.isEmpty()) return "";
        String myId = players.get(0).uuid;
        if (!myId.equals(gameState.optString("currentPlayerId", ""))) return "It is not your turn";
        if (isAk47Game()) return localAk47PlayValidationMessage(cardJson);

        int rank = cardJson.optInt("rank", 0);
        int suit = cardJson.optInt("suit", 0);
        JSONObject pendingJump = gameState.optJSONObject("pendingJump");
        JSONObject skipMeta = gameState.optJSONObject("skipPlayerMetaData");
        // skipPlayerMetaData, when present, decides the jump target; pendingJump is used only
        // without it.
        boolean pendingJumpForMe = skipMeta != null
                ? myId.equals(skipMeta.optString("skipPlayerTarget", ""))
                : pendingJump != null && myId.equals(pendingJump.optString("targetPlayerId", ""));
        if (pendingJumpForMe && rank != 11) {
            return "Play J or accept the jump";
        }

        if (skipMeta != null) {
            String switchOrigin = skipMeta.optString("skipPlayerOrigin", "");
            String switchTarget = skipMeta.optString("skipPlayerDestination", "");
            String switchCurrent = skipMeta.optString("skipPlayerCurrent", "");
            // The player who started a switch chain and still holds the turn at the origin step
            // may only add another J.
            if (myId.equals(switchOrigin)
                    && "origin".equals(switchCurrent)
                    && !switchTarget.isEmpty()
                    && !switchTarget.equals(switchOrigin)
                    && rank != 11) {
                return "Play another J or skip multi-play";
            }
        }

        // During a multi-play only the asked rank may follow. Example: after a 5 with multi-play
        // open, any card that is not a 5 is refused.
        if (gameState.optBoolean("skipMultiPlayAvailable", false)) {
            int askedRank = gameState.optInt("multiPlayRank", 0);
            if (askedRank > 0 && rank != askedRank) {
                return "Play another " + rankLabel(askedRank) + " or skip multi-play";
            }
        }

        int pickExpected = gameState.optInt("pendingPickCount", 0);
        JSONObject topCard = topPlayedCard();
        if (topCard == null) return "";

        // Under a pick penalty the allowed blocks are an Ace, the same rank, or a 2 or 3 of the
        // top card's suit. Example: on a 2 of hearts any 2, any Ace, or the 3 of hearts is
        // accepted.
        if (pickExpected > 0) {
            int topRank = topCard.optInt("rank", 0);
            int topSuit = topCard.optInt("suit", 0);
            if (rank == 1 || rank == topRank || ((rank == 2 || rank == 3) && suit == topSuit)) {
                return "";
            }
            return "Pick " + pickExpected + " cards or block";
        }

        // A pending question is answered by an Ace, the question's rank or its suit, with the top
        // card filling in missing values.
        JSONObject pendingQuestion = gameState.optJSONObject("pendingQuestion");
        if (pendingQuestion != null) {
            int requiredSuit = pendingQuestion.optInt("suit", topCard.optInt("suit", 0));
            int requiredRank = pendingQuestion.optInt("rank", topCard.optInt("rank", 0));
            if (rank == 1 || rank == requiredRank || suit == requiredSuit) {
                return "";
            }
            return "Answer the question card or pick";
        }

        // The required suit from an earlier Ace replaces the top card's suit when the state has
        // one.
        int topRank = topCard.optInt("rank", 0);
        int requiredSuit = requiredSuitNumber(topCard.optInt("suit", 0));
        if (rank == 1 || rank == topRank || suit == requiredSuit) {
            return "";
        }
        return "Card must match suit or number";
    }

    /**
     * AK47 rules: a card must be picked before one is played, and the card just picked from the
     * play stack can't be dropped again.
     */
    private String localAk47PlayValidationMessage(JSONObject cardJson) {
        if (gameState == null) return "";
        if (!gameState.optBoolean("ak47PickedThisTurn", false)) {
            return "you have to pick before you play";
        }
        JSONObject pickedPlayStackCard = gameState.optJSONObject("pickedPlayStackCard");
        if (sameCardJson(cardJson, pickedPlayStackCard)) {
            return "You cant pick and drop a card from the play stack";
        }
        return "";
    }

    /**
     * Two cards are equal by uid when both have one; otherwise by rank and suit, where different
     * defaults keep two missing values from matching.
     */
    private boolean sameCardJson(JSONObject first, JSONObject second) {
        if (first == null || second == null) return false;
        String firstUid = first.optString("uid", "");
        String secondUid = second.optString("uid", "");
        if (!firstUid.isEmpty() && !secondUid.isEmpty()) return firstUid.equals(secondUid);
        return first.optInt("rank", -1) == second.optInt("rank", -2)
                && first.optInt("suit", -1) == second.optInt("suit", -2);
    }

    /**
     * Face-card letters for messages; other ranks are shown as numbers.
     */
    private String rankLabel(int rank) {
        if (rank == 1) return "A";
        if (rank == 11) return "J";
        if (rank == 12) return "Q";
        if (rank == 13) return "K";
        return String.valueOf(rank);
    }

    /**
     * An Ace needs a suit choice in Kadi unless it is blocking a pick penalty.
     */
    private boolean requiresAceSuit(JSONObject cardJson) {
        return !isAk47Game()
                && cardJson.optInt("rank", -1) == 1
                && gameState != null
                && gameState.optInt("pendingPickCount", 0) <= 0;
    }

    /**
     * Shows a full-screen suit picker on a transparent background; each of the four buttons plays
     * the Ace with its suit.
     */
    private void showAceSuitDialog(PlayingCard card, JSONObject cardJson) {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.choose_suite, null, false);
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setView(dialogView);

        dialogView.findViewById(R.id.clubsFab).setOnClickListener(v -> chooseAceSuit(dialog, card, cardJson, "clubs"));
        dialogView.findViewById(R.id.diamondsFab).setOnClickListener(v -> chooseAceSuit(dialog, card, cardJson, "diamonds"));
        dialogView.findViewById(R.id.HeartsFab).setOnClickListener(v -> chooseAceSuit(dialog, card, cardJson, "hearts"));
        dialogView.findViewById(R.id.spadesFab).setOnClickListener(v -> chooseAceSuit(dialog, card, cardJson, "spades"));

        dialog.show();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    /**
     * The suit name is written under two keys into the card JSON, which then goes both into the
     * local state and into the play-card action.
     */
    private void chooseAceSuit(AlertDialog dialog, PlayingCard card, JSONObject cardJson, String suitText) {
        try {
            cardJson.put("chosenSuit", suitText);
            cardJson.put("cardActionMetadata", suitText);
        } catch (Exception ignored) { }
        dialog.dismiss();
        playCardLocally(card, cardJson);
        sendGameAction("play-card", cardJson);
    }

    /**
     * True when a pending jump targets this player, whoever's turn it is.
     */
    private boolean isJumpPromptForMe() {
        if (gameState == null || players.isEmpty()) return false;
        JSONObject pendingJump = gameState.optJSONObject("pendingJump");
        return pendingJump != null
                && players.get(0).uuid.equals(pendingJump.optString("targetPlayerId", ""));
    }

    /**
     * True on this player's turn when they are the target of a jump or switch. With switch
     * metadata that needs the target-response phase, the target step, or no phase at all; without
     * it, a pending jump aimed at them is enough.
     */
    private boolean isAnySwitchPromptForMe() {
        if (gameState == null || players.isEmpty()) return false;
        String myId = players.get(0).uuid;
        if (!myId.equals(gameState.optString("currentPlayerId", ""))) return false;
        JSONObject skipMeta = gameState.optJSONObject("skipPlayerMetaData");
        if (skipMeta == null) {
            JSONObject pendingJump = gameState.optJSONObject("pendingJump");
            return pendingJump != null && myId.equals(pendingJump.optString("targetPlayerId", ""));
        }
        String phase = skipMeta.optString("phase", "");
        String skipCurrent = skipMeta.optString("skipPlayerCurrent", "");
        if (("target_response".equals(phase) || "target".equals(skipCurrent) || phase.isEmpty())
                && myId.equals(skipMeta.optString("skipPlayerTarget", ""))) {
            return true;
        }
        return false;
    }

    /**
     * True on this player's turn when the switch chain is back at its origin and they started it.
     */
    private boolean isJumpOriginContinueForMe() {
        if (gameState == null || players.isEmpty()) return false;
        String myId = players.get(0).uuid;
        if (!myId.equals(gameState.optString("currentPlayerId", ""))) return false;
        JSONObject skipMeta = gameState.optJSONObject("skipPlayerMetaData");
        if (skipMeta == null) return false;
        String phase = skipMeta.optString("phase", "");
        String skipCurrent = skipMeta.optString("skipPlayerCurrent", "");
        boolean originContinue = "origin_continue".equals(phase) || "origin".equals(skipCurrent);
        String chainOriginId = skipMeta.optString("chainOriginId", skipMeta.optString("skipPlayerOrigin", ""));
        return originContinue && myId.equals(chainOriginId);
    }

    /**
     * At the origin step the text offers J only if this player holds one; a target is asked to
     * play J or accept.
     */
    private String jumpMessage() {
        if (isJumpOriginContinueForMe()) {
            return hasOwnJack() ? "Play J or Skip" : "Skip";
        }
        return "Play J or Accept Jump";
    }

    private String jumpButtonText() {
        return isJumpOriginContinueForMe() ? "Skip" : "Accept Jump";
    }

    private boolean hasOwnJack() {
        return hasOwnRank(11);
    }

    /**
     * Checks the raw hand in the state, not the card views.
     */
    private boolean hasOwnRank(int rank) {
        if (gameState == null) return false;
        JSONArray myCards = gameState.optJSONArray("myCards");
        if (myCards == null) return false;
        for (int i = 0; i < myCards.length(); i++) {
            JSONObject card = myCards.optJSONObject(i);
            if (card != null && card.optInt("rank", 0) == rank) return true;
        }
        return false;
    }

    /**
     * A card counts as dropped on the pile when its centre is inside the enlarged pile zone or any
     * part of it overlaps that zone.
     */
    private boolean droppedOnPlayedPile(PlayingCard card) {
        if (CardEngine.allStacks == null || CardEngine.gameEngine == null) return false;
        RectF playedBounds = playedDropZone(card);
        float cardCenterX = card.view.getX() + card.view.getWidth() / 2f;
        float cardCenterY = card.view.getY() + card.view.getHeight() / 2f;
        RectF cardBounds = new RectF(
                card.view.getX(),
                card.view.getY(),
                card.view.getX() + card.view.getWidth(),
                card.view.getY() + card.view.getHeight()
        );
        return playedBounds.contains(cardCenterX, cardCenterY)
                || RectF.intersects(playedBounds, cardBounds);
    }

    /**
     * Enlarges the pile bounds on every side. Example at density 2 with a 100 x 140 px card:
     * max(105, 128) = 128 px on the left and right, and max(119, 144) = 144 px above and below.
     */
    private RectF playedDropZone(PlayingCard card) {
        RectF bounds = CardEngine.allStacks[CardEngine.gameEngine.getPlayedStackIndex()].getBounds();
        float cardWidth = card.view.getWidth() > 0 ? card.view.getWidth() : bounds.width();
        float cardHeight = card.view.getHeight() > 0 ? card.view.getHeight() : bounds.height();
        float horizontalGrace = Math.max(cardWidth * 1.05f, dp(64));
        float verticalGrace = Math.max(cardHeight * 0.85f, dp(72));
        bounds.inset(-horizontalGrace, -verticalGrace);
        return bounds;
    }

    /**
     * Dragging shows no highlight; the highlight is only ever hidden.
     */
    private void updatePlayedDropHighlight(PlayingCard card) {
        hidePlayedDropHighlight();
    }

    private void hidePlayedDropHighlight() {
        if (cardHighlight != null) {
            cardHighlight.setVisibility(View.GONE);
        }
    }

    /**
     * Optimistic play: moves the view to the played pile, then edits the stored state to match.
     * The first matching card leaves myCards, a copy tagged with this player joins playedCards,
     * AK47 resets its pick flag, and play_count goes up by one.
     */
    private void playCardLocally(PlayingCard card, JSONObject cardJson) {
        CardStack ownStack = CardEngine.allStacks[CardEngine.gameEngine.getOwnStackIndex()];
        CardStack playedStack = CardEngine.allStacks[CardEngine.gameEngine.getPlayedStackIndex()];

        ownStack.removeCardSilently(card);
        card.setFaceUp();
        card.view.setOnTouchListener(null);
        card.view.setOnClickListener(null);
        playedStack.addCard(card);
        card.setFaceUp();
        try {
            removeLocalMyCard(cardJson);
            JSONArray playedArray = gameState.optJSONArray("playedCards");
            if (playedArray == null) {
                playedArray = new JSONArray();
                gameState.put("playedCards", playedArray);
            }
            JSONObject playedCard = new JSONObject(cardJson.toString());
            if (!players.isEmpty()) playedCard.put("playerUuid", players.get(0).uuid);
            playedArray.put(playedCard);
            if (isAk47Game()) {
                gameState.put("ak47PickedThisTurn", false);
                gameState.remove("pickedPlayStackCard");
            }
            gameState.put("play_count", gameState.optInt("play_count", 0) + 1);
            // The signature and the app's stored state are updated to the edited state, so both
            // reflect the local move.
            lastRenderedState = renderStateSignature(gameState);
            MyApplication.getInstance().setCurrentGameState(inviteId, gameState);
        } catch (Exception ignored) { }
        // The card count drops by one and Kadi is recomputed from the hand that remains.
        updateLocalSelfCardCount(-1);
        playedStack.layoutCardsInstant();
        ownStack.layoutCards();
        positionStatusPanels();
    }

    /**
     * Adds delta to this player's card count in the raw state, never below 0, recomputes the Kadi
     * flag, then rebuilds the rows and own Kadi badge.
     */
    private void updateLocalSelfCardCount(int delta) {
        if (players.isEmpty() || gameState == null) return;
        String myId = players.get(0).uuid;
        JSONArray arr = gameState.optJSONArray("players");
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                JSONObject player = arr.optJSONObject(i);
                if (player != null && myId.equals(playerUuid(player))) {
                    int next = Math.max(0, player.optInt("cards", players.get(0).cards) + delta);
                    try {
                        player.put("cards", next);
                        player.put("kadi", computeLocalSelfKadi());
                    } catch (Exception ignored) { }
                    break;
                }
            }
        }
        syncPlayersFromState();
        PlayerRow me = selfPlayer();
        currentPlayerKadi.setVisibility(me != null && me.kadi ? View.VISIBLE : View.GONE);
        if (playerAdapter != null) {
            playerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Predicts whether the remaining hand is Kadi, meaning it can finish in one turn. Any Ace, 2,
     * 3, J or K rules it out; otherwise the hand must be one normal rank, or question cards
     * leading to one. Example: 5 of clubs with 5 of hearts is Kadi.
     */
    private boolean computeLocalSelfKadi() {
        if (gameState == null) return false;
        JSONArray holding = gameState.optJSONArray("myCards");
        if (holding == null || holding.length() == 0) return false;

        ArrayList<SimpleCard> cards = new ArrayList<>();
        for (int i = 0; i < holding.length(); i++) {
            JSONObject card = holding.optJSONObject(i);
            if (card == null) continue;
            cards.add(new SimpleCard(card.optInt("rank", 0), card.optInt("suit", 0)));
        }
        if (hasKadiBlockedHoldingCard(cards)) return false;

        return isOneLegalKadiFinish(cards);
    }

    /**
     * Aces, 2, 3, J and K in hand block Kadi in this prediction.
     */
    private boolean hasKadiBlockedHoldingCard(ArrayList<SimpleCard> cards) {
        for (SimpleCard card : cards) {
            if (card.rank == 1 || card.rank == 2 || card.rank == 3 || card.rank == 11 || card.rank == 13) {
                return true;
            }
        }
        return false;
    }

    private boolean isOneLegalKadiFinish(ArrayList<SimpleCard> cards) {
        if (cards.isEmpty()) return false;
        if (allSameNormalRank(cards)) return true;
        if (canFinishQuestionChain(cards)) return true;
        return false;
    }

    /**
     * Normal multi ranks are 4, 5, 6, 7, 9 and 10; example: three 7s pass, while 7 and 9 together
     * do not.
     */
    private boolean allSameNormalRank(ArrayList<SimpleCard> cards) {
        int rank = cards.get(0).rank;
        if (!isNormalMultiRank(rank)) return false;
        for (SimpleCard card : cards) {
            if (card.rank != rank) return false;
        }
        return true;
    }

    /**
     * Splits the hand into question cards (8 and Q) and others, which must all share one normal
     * rank. Example: Q of hearts with 7 of hearts passes, because the queen's suit reaches the
     * seven's suit.
     */
    private boolean canFinishQuestionChain(ArrayList<SimpleCard> cards) {
        ArrayList<SimpleCard> questions = new ArrayList<>();
        ArrayList<SimpleCard> finals = new ArrayList<>();
        for (SimpleCard card : cards) {
            if (isQuestionRank(card.rank)) questions.add(card);
            else finals.add(card);
        }
        if (questions.isEmpty() || finals.isEmpty()) return false;
        for (SimpleCard finishCard : finals) {
            if (!isNormalMultiRank(finishCard.rank)) return false;
        }
        // This inner check makes the finish cards one rank; with a single finish card it passes
        // trivially.
        for (SimpleCard finishCard : finals) {
            boolean sameNormalRank = true;
            for (SimpleCard other : finals) {
                if (other != finishCard && other.rank != finishCard.rank) {
                    sameNormalRank = false;
                    break;
                }
            }
            if (sameNormalRank && canQuestionCardsReachSuit(questions, finishCard.suit, new HashSet<>())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Works back from the required suit: a question card of that suit is used, and the rest must
     * reach the same suit, or the suit of a remaining card of the same rank. Visited card-set and
     * suit pairs are not searched twice.
     */
    private boolean canQuestionCardsReachSuit(ArrayList<SimpleCard> questions, int requiredSuit, HashSet<String> visited) {
        if (questions.isEmpty()) return true;
        ArrayList<String> sortedIds = new ArrayList<>();
        for (SimpleCard card : questions) {
            sortedIds.add(card.rank + "-" + card.suit);
        }
        Collections.sort(sortedIds);
        // The key is the sorted card list plus the suit, so the same set in another order maps to
        // one entry.
        String key = String.join(",", sortedIds) + "|" + requiredSuit;
        if (visited.contains(key)) return false;
        visited.add(key);

        for (int i = 0; i < questions.size(); i++) {
            SimpleCard card = questions.get(i);
            if (card.suit != requiredSuit) continue;
            ArrayList<SimpleCard> remaining = new ArrayList<>(questions);
            remaining.remove(i);
            if (canQuestionCardsReachSuit(remaining, card.suit, visited)) return true;
            for (SimpleCard other : remaining) {
                if (other.rank == card.rank && canQuestionCardsReachSuit(remaining, other.suit, visited)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Depth-first search over orders of play for a hand with no card yet on the pile: each card is
     * tried as the opener, then canFinishLocalSequence follows. Depth above 12 or more than 2500
     * visits ends the search with false, and failed hands are remembered.
     */
    private boolean canFinishLocalFreeHandSequence(ArrayList<SimpleCard> hand, int depth, LocalKadiSearch search) {
        if (hand.isEmpty() || depth > 12) return false;
        search.visits++;
        if (search.visits > 2500) return false;
        ArrayList<String> sortedIds = new ArrayList<>();
        for (SimpleCard card : hand) {
            sortedIds.add(card.suit + "-" + card.rank);
        }
        Collections.sort(sortedIds);
        String key = String.join(",", sortedIds);
        if (search.impossible.contains(key)) return false;

        for (int i = 0; i < hand.size(); i++) {
            SimpleCard card = hand.get(i);
            ArrayList<SimpleCard> remaining = new ArrayList<>(hand);
            remaining.remove(i);
            if (remaining.isEmpty()) {
                // The last card must be a finishing rank that leaves no open question.
                return isFinishingRank(card.rank) && !createsUnansweredQuestion(card.rank);
            }

            LocalKadiContext context = new LocalKadiContext();
            context.topRank = card.rank;
            context.topSuit = card.suit;
            context.requiredSuit = card.suit;
            if (createsUnansweredQuestion(card.rank)) {
                context.questionRank = card.rank;
                context.questionSuit = card.suit;
            }
            for (LocalKadiContext nextContext : nextLocalKadiContexts(context, card)) {
                if (canFinishLocalSequence(remaining, nextContext, depth + 1, search)) return true;
            }
        }
        search.impossible.add(key);
        return false;
    }

    /**
     * Continues the search from a pile state, trying each card that is playable there and each
     * context it can lead to, with the same depth and visit limits and failure memo.
     */
    private boolean canFinishLocalSequence(ArrayList<SimpleCard> hand, LocalKadiContext context, int depth, LocalKadiSearch search) {
        if (hand.isEmpty() || depth > 12) return false;
        search.visits++;
        if (search.visits > 2500) return false;
        String key = localKadiSearchKey(hand, context);
        if (search.impossible.contains(key)) return false;
        for (int i = 0; i < hand.size(); i++) {
            SimpleCard card = hand.get(i);
            if (!isLocallyPlayableForKadi(card, context)) continue;
            ArrayList<SimpleCard> nextHand = new ArrayList<>(hand);
            nextHand.remove(i);
            if (nextHand.isEmpty()) {
                return isFinishingRank(card.rank) && !createsUnansweredQuestion(card.rank);
            }

            for (LocalKadiContext nextContext : nextLocalKadiContexts(context, card)) {
                if (canFinishLocalSequence(nextHand, nextContext, depth + 1, search)) return true;
            }
        }
        search.impossible.add(key);
        return false;
    }

    /**
     * The key joins the sorted hand with every context field, so equal hands under different pile
     * states are kept apart.
     */
    private String localKadiSearchKey(ArrayList<SimpleCard> hand, LocalKadiContext context) {
        ArrayList<String> sortedIds = new ArrayList<>();
        for (SimpleCard card : hand) {
            sortedIds.add(card.suit + "-" + card.rank);
        }
        Collections.sort(sortedIds);
        return String.join(",", sortedIds)
                + "|" + context.topRank
                + "|" + context.topSuit
                + "|" + context.requiredSuit
                + "|" + context.pendingPickCount
                + "|" + context.questionRank
                + "|" + context.questionSuit;
    }

    /**
     * Mirrors the play rules of localPlayValidationMessage: the pick-penalty blocks first, then
     * question answers, then Ace, rank or required suit.
     */
    private boolean isLocallyPlayableForKadi(SimpleCard card, LocalKadiContext context) {
        if (context.pendingPickCount > 0) {
            return card.rank == 1
                    || card.rank == context.topRank
                    || ((card.rank == 2 || card.rank == 3) && card.suit == context.topSuit);
        }
        if (context.questionRank > 0) {
            return card.rank == 1
                    || card.rank == context.questionRank
                    || card.suit == context.questionSuit;
        }
        return card.rank == 1
                || card.rank == context.topRank
                || card.suit == context.requiredSuit;
    }

    /**
     * Gives the pile states that can follow a card. An Ace opens four branches, one per chosen
     * suit, unless it blocks a penalty. A 2 or 3 adds 2 or 3 to the penalty, so a 3 on a pending 2
     * makes 5. An 8 or Q opens a question.
     */
    private ArrayList<LocalKadiContext> nextLocalKadiContexts(LocalKadiContext context, SimpleCard card) {
        ArrayList<LocalKadiContext> contexts = new ArrayList<>();
        LocalKadiContext next = new LocalKadiContext();
        next.topRank = card.rank;
        next.topSuit = card.suit;
        next.requiredSuit = card.suit;

        if (card.rank == 1) {
            if (context.pendingPickCount > 0) {
                next.requiredSuit = context.topSuit > 0 ? context.topSuit : context.requiredSuit;
                contexts.add(next);
                return contexts;
            }
            for (int suit = 1; suit <= 4; suit++) {
                LocalKadiContext suitContext = next.copy();
                suitContext.requiredSuit = suit;
                contexts.add(suitContext);
            }
            return contexts;
        }

        if (card.rank == 2 || card.rank == 3) {
            next.pendingPickCount = context.pendingPickCount + (card.rank == 2 ? 2 : 3);
            contexts.add(next);
            return contexts;
        }

        if (createsUnansweredQuestion(card.rank)) {
            next.questionRank = card.rank;
            next.questionSuit = card.suit;
        }
        contexts.add(next);
        return contexts;
    }

    /**
     * Rebuilds myCards without the first card matching rank and suit; null entries are dropped,
     * and duplicates after the first match stay.
     */
    private void removeLocalMyCard(JSONObject cardJson) {
        JSONArray myCards = gameState == null ? null : gameState.optJSONArray("myCards");
        if (myCards == null) return;
        JSONArray nextArray = new JSONArray();
        int targetRank = cardJson.optInt("rank", -1);
        int targetSuit = cardJson.optInt("suit", -1);
        boolean removed = false;
        for (int i = 0; i < myCards.length(); i++) {
            JSONObject card = myCards.optJSONObject(i);
            if (card == null) continue;
            if (!removed && card.optInt("rank", -2) == targetRank && card.optInt("suit", -2) == targetSuit) {
                removed = true;
                continue;
            }
            nextArray.put(card);
        }
        try {
            gameState.put("myCards", nextArray);
        } catch (Exception ignored) { }
    }

    /**
     * Reorders the own hand by the drop position, mirrors the change in myCards and the stored
     * state, and tells the server when this player may act.
     */
    private void reorderOwnCard(PlayingCard card, CardStack ownStack) {
        int fromIndex = ownStack.indexOf(card);
        if (fromIndex < 0) {
            ownStack.layoutCardsInstant();
            return;
        }

        float dragCenterX = card.view.getX() + card.view.getWidth() / 2f;
        // The new index is how many other cards have their centre left of the dragged card's
        // centre. Example: other centres at 100, 200 and 300 with a drop centre of 250 give index
        // 2.
        int targetIndex = 0;
        for (int i = 0; i < ownStack.size(); i++) {
            PlayingCard other = ownStack.getCardAt(i);
            if (other == card) continue;
            float otherCenterX = other.view.getX() + other.view.getWidth() / 2f;
            if (dragCenterX > otherCenterX) {
                targetIndex++;
            }
        }

        // The card is reinserted at the clamped target index in the stack's list and the hand
        // animates to the new order.
        ownStack.cards.remove(card);
        ownStack.cards.add(Math.max(0, Math.min(targetIndex, ownStack.cards.size())), card);
        ownStack.layoutCards();

        reorderLocalMyCards(fromIndex, targetIndex);
        MyApplication.getInstance().setCurrentGameState(inviteId, gameState);
        if (canSendGameAction()) {
            sendGameAction("rearrange-own-cards", null);
        }
    }

    /**
     * Moves one entry of myCards from one index to another, clamped to the list. This relies on
     * the own stack and myCards listing the cards in the same order.
     */
    private void reorderLocalMyCards(int fromIndex, int targetIndex) {
        JSONArray myCards = gameState == null ? null : gameState.optJSONArray("myCards");
        if (myCards == null || fromIndex < 0 || fromIndex >= myCards.length()) return;

        try {
            ArrayList<JSONObject> ordered = new ArrayList<>();
            for (int i = 0; i < myCards.length(); i++) {
                JSONObject card = myCards.optJSONObject(i);
                if (card != null) ordered.add(card);
            }

            JSONObject moved = ordered.remove(fromIndex);
            ordered.add(Math.max(0, Math.min(targetIndex, ordered.size())), moved);

            JSONArray nextArray = new JSONArray();
            for (JSONObject card : ordered) {
                nextArray.put(card);
            }
            gameState.put("myCards", nextArray);
        } catch (Exception ignored) { }
    }

    /**
     * Sends one game action over the socket with the invite id, action name and game type. Chat
     * messages carry their type and data, picks their source, and other actions the card JSON; a
     * rearrange also sends the hand.
     */
    private void sendGameAction(String action, JSONObject cardJson) {
        String token = MyApplication.getInstance().getToken();
        if (token == null || token.isEmpty() || inviteId.isEmpty()) {
            Toast.makeText(this, "Could not send game action", Toast.LENGTH_SHORT).show();
            return;
        }

        GameRealtimeManager socket = MyApplication.getInstance().getGameRealtimeManager();
        if (!socket.isConnected()) {
            // While the socket is down the action is retried every 100 ms, with no limit, until it
            // connects or the screen is destroyed.
            actionRetryHandler.postDelayed(() -> sendGameAction(action, cardJson), 100);
            return;
        }

        // Chat messages don't mark an action as in flight, so they never block or clear a pending
        // move.
        if (!"send-game-message".equals(action)) {
            actionInFlight = true;
            pendingAction = action;
            pendingActionBasePlayCount = gameState == null ? -1 : gameState.optInt("play_count", -1);
        }

        // Leaving shows the loading panel until the server answers or the send fails.
        boolean exitingGame = "self-exit-game".equals(action);
        if (exitingGame) showLoading(true);

        try {
            JSONObject payload = new JSONObject();
            // The invite id goes under both names the payload carries.
            payload.put("invite_id", inviteId);
            payload.put("gameStateID", inviteId);
            payload.put("action", action);
            payload.put("gameType", gameState == null
                    ? getIntent().getStringExtra("GAME")
                    : gameState.optString("game_type", ""));

            if (cardJson != null) {
                if ("send-game-message".equals(action)) {
                    payload.put("messageType", cardJson.optString("messageType", ""));
                    payload.put("messageData", cardJson.optString("messageData", ""));
                } else if ("pick-card".equals(action)) {
                    payload.put("source", cardJson.optString("source", ""));
                    payload.put("fromPlayStack", "play_stack".equals(cardJson.optString("source", "")));
                } else {
                    payload.put("playedCards", cardJson);
                }
            }
            if ("rearrange-own-cards".equals(action) && gameState != null) {
                JSONArray myCards = gameState.optJSONArray("myCards");
                if (myCards != null) {
                    payload.put("myCards", myCards);
                }
            }

            socket.sendAction(payload);
        } catch (Exception e) {
            // If building or sending fails, the pending markers are cleared and the state is
            // refetched so any local move is replaced by the server's state.
            runOnUiThread(() -> {
                actionInFlight = false;
                pendingAction = "";
                pendingActionBasePlayCount = -1;
                if (exitingGame) showLoading(false);
                Toast.makeText(this, "Game action failed", Toast.LENGTH_SHORT).show();
                fetchGameState(false);
            });
        }
    }

    /**
     * Central entry for a new state: it is adopted, its signature stored, it is saved in the
     * application and drawn, then any new game message is shown.
     */
    private void applyAndRenderState(JSONObject state) {
        gameState = state;
        lastRenderedState = renderStateSignature(state);
        MyApplication.getInstance().setCurrentGameState(inviteId, state);
        renderGameState();
        maybeShowGameMessage(state);
    }

    /**
     * Id of the last chat message shown, so the same message in later states is not replayed.
     */
    private String lastShownGameMessageId = "";

    /**
     * Shows the state's last chat message once per id. This player's own emoji plays on their
     * panel, and other players' emojis show on their rows for 2.5 seconds. Voice notes flag the
     * sender's row and play for everyone except the sender.
     */
    private void maybeShowGameMessage(JSONObject state) {
        JSONObject message = state.optJSONObject("lastGameMessage");
        if (message == null) return;
        String id = message.optString("id", "");
        if (id.isEmpty() || id.equals(lastShownGameMessageId)) return;
        lastShownGameMessageId = id;

        String messageType = message.optString("messageType", "");
        String messageData = message.optString("messageData", "");
        String userId = message.optString("userId", "");
        if ("emoji".equals(messageType)) {
            int raw = emojiRawFromName(messageData);
            if (raw != 0) {
                if (!players.isEmpty() && userId.equals(players.get(0).uuid)) {
                    showOwnEmoji(raw);
                } else {
                    activeEmojis.put(userId, new ActiveEmoji(raw, System.currentTimeMillis() + 2500));
                    if (playerAdapter != null) playerAdapter.notifyDataSetChanged();
                }
            }
        } else if ("voice_note".equals(messageType)) {
            // The row's microphone indicator stays on for 2.5 seconds, counted from when the
            // message arrives.
            activeVoiceNotes.put(userId, System.currentTimeMillis() + 2500);
            if (playerAdapter != null) playerAdapter.notifyDataSetChanged();
            if (players.isEmpty() || !userId.equals(players.get(0).uuid)) {
                playVoiceNote(messageData);
            }
        }
    }

    /**
     * Streams a voice note from its URL, only while game sounds are on. One note plays at a time,
     * and a newer note releases the previous player.
     */
    private void playVoiceNote(String url) {
        if (url == null || url.isEmpty() || !SoundManager.gameSoundsEnabled(this)) return;
        try {
            if (voiceNotePlayer != null) {
                voiceNotePlayer.release();
                voiceNotePlayer = null;
            }
            voiceNotePlayer = new MediaPlayer();
            voiceNotePlayer.setDataSource(url);
            voiceNotePlayer.setOnPreparedListener(MediaPlayer::start);
            voiceNotePlayer.setOnCompletionListener(mp -> {
                mp.release();
                if (voiceNotePlayer == mp) voiceNotePlayer = null;
            });
            voiceNotePlayer.prepareAsync();
        } catch (Exception ignored) {
            if (voiceNotePlayer != null) {
                try { voiceNotePlayer.release(); } catch (Exception ignored2) { }
                voiceNotePlayer = null;
            }
        }
    }

    /**
     * Animates only a shuffle that is flagged and not yet animated, judged by its count.
     */
    private boolean shouldAnimateShuffle(JSONObject state) {
        if (state == null) return false;
        return state.optBoolean("shuffleNow", false)
                && state.optInt("shuffleCount", 0) != lastShuffleCount;
    }

    /**
     * Shows six face-down cards flying from the played pile to the draw pile, staggered by 45 ms,
     * 260 ms each, then applies the state. Without a card table, or if the animation setup fails,
     * the state is applied at once.
     */
    private void animateShuffleRecycleThenRender(JSONObject state) {
        lastShuffleCount = state.optInt("shuffleCount", 0);
        if (CardEngine.allStacks == null || CardEngine.gameEngine == null) {
            applyAndRenderState(state);
            return;
        }

        String renderedBefore = lastRenderedState;
        try {
            RectF played = CardEngine.allStacks[CardEngine.gameEngine.getPlayedStackIndex()].getBounds();
            RectF draw = CardEngine.allStacks[CardEngine.gameEngine.getDrawStackIndex()].getBounds();
            // The cards start fanned over the played pile, turned from -24 to 16 degrees, and end
            // upright on the draw pile.
            int visible = 6;
            for (int i = 0; i < visible; i++) {
                PlayingCard card = nextUnusedVisualCard();
                card.setFaceDown();
                card.view.setVisibility(View.VISIBLE);
                card.view.bringToFront();
                card.view.setX(played.left + i * 4);
                card.view.setY(played.top + i * 3);
                card.view.setRotation((i - 3) * 8f);

                boolean last = i == visible - 1;
                card.view.animate()
                        .x(draw.left + i * 2)
                        .y(draw.top + i * 2)
                        .rotation(0)
                        .setStartDelay(i * 45L)
                        .setDuration(260)
                        .withEndAction(() -> {
                            // The state is applied only when the last card's animation ends, so
                            // all six cards reach the draw pile first, and only if no newer state
                            // was rendered meanwhile.
                            if (last && renderedBefore.equals(lastRenderedState)) {
                                applyAndRenderState(state);
                            }
                        })
                        .start();
            }
        } catch (Exception ignored) {
            applyAndRenderState(state);
        }
    }

    /**
     * Actions need a token, an invite id, and this player still playing.
     */
    private boolean canSendGameAction() {
        String token = MyApplication.getInstance().getToken();
        return token != null && !token.isEmpty() && !inviteId.isEmpty() && isSelfPlaying();
    }

    /**
     * A player is treated as playing unless the row whose id matches the logged-in user says
     * otherwise; empty rows or no match count as playing.
     */
    private boolean isSelfPlaying() {
        if (players == null || players.isEmpty()) return true;
        String self = currentUserId();
        for (PlayerRow player : players) {
            if (self.equals(player.uuid)) return player.playing;
        }
        return true;
    }

    /**
     * Shows an error in a simple OK dialog, unless the text is empty or the screen is closing.
     */
    private void showGameError(String message) {
        if (message == null || message.trim().isEmpty() || isFinishing()) return;

        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
    }

    /**
     * Puts a message in the skip panel with no button. The "manual" tag keeps it shown through
     * positioning until renderStatusPanels clears the tag on the next render.
     */
    private void showGameStatusMessage(String message) {
        if (message == null || message.trim().isEmpty()) return;
        skipMultiPlayPanel.setVisibility(View.INVISIBLE);
        skipMultiPlayPanel.setTag("manual");
        skipMultiPlayButton.setVisibility(View.GONE);
        skipMultiPlayMessage.setText(message);
        positionStatusPanels();
    }

    /**
     * On this player's turn, blanks the own progress bar and text and re-arms the warning sound.
     */
    private void suppressOwnTurnTimerDuringAction() {
        if (gameState == null || players.isEmpty()) return;
        String myId = players.get(0).uuid;
        if (!myId.equals(gameState.optString("currentPlayerId", ""))) return;

        timerWarningPlayed = false;
        currentPlayerProgressText.setText("");
        currentPlayerProgressBar.setProgress(0);
        if (playerAdapter != null) {
            playerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Compares the fields that change with a move. Different defaults on each side make a field
     * missing from both states count as different.
     */
    private boolean sameStateVersion(JSONObject left, JSONObject right) {
        if (left == null || right == null) return false;
        return left.optInt("play_count", -1) == right.optInt("play_count", -2)
                && left.optString("currentPlayerId", "").equals(right.optString("currentPlayerId", ""))
                && left.optLong("turnStartedAt", left.optLong("currentPlayerStartedAt", 0))
                == right.optLong("turnStartedAt", right.optLong("currentPlayerStartedAt", 1))
                && jsonArrayLength(left, "playedCards") == jsonArrayLength(right, "playedCards")
                && jsonArrayLength(left, "pickedCards") == jsonArrayLength(right, "pickedCards")
                && left.optBoolean("gameOver", false) == right.optBoolean("gameOver", false)
                && left.optString("winnerId", "").equals(right.optString("winnerId", ""));
    }

    /**
     * Signature used to spot repeated states: the whole JSON text with the server clock and
     * modification time removed, so states that differ only there count as equal.
     */
    private String renderStateSignature(JSONObject state) {
        if (state == null) return "";
        try {
            JSONObject copy = new JSONObject(state.toString());
            // Server clock fields are left out of the signature.
            copy.remove("serverNow");
            copy.remove("server_now");
            copy.remove("modified_at");
            return copy.toString();
        } catch (Exception ignored) {
            return state.toString();
        }
    }

    /**
     * Decides whether a candidate state is behind the current one by play count, then played and
     * picked card counts. A different current player or pick penalty means not older; for equal
     * turns only an earlier positive turn stamp does. Example: play_count 11 against 12 is older.
     */
    private boolean isOlderState(JSONObject candidate, JSONObject current) {
        if (candidate == null || current == null) return false;
        int candidatePlayCount = candidate.optInt("play_count", -1);
        int currentPlayCount = current.optInt("play_count", -1);
        if (candidatePlayCount < currentPlayCount) return true;
        if (candidatePlayCount > currentPlayCount) return false;

        int candidatePlayed = jsonArrayLength(candidate, "playedCards");
        int currentPlayed = jsonArrayLength(current, "playedCards");
        if (candidatePlayed < currentPlayed) return true;
        if (candidatePlayed > currentPlayed) return false;

        int candidatePicked = jsonArrayLength(candidate, "pickedCards");
        int currentPicked = jsonArrayLength(current, "pickedCards");
        if (candidatePicked < currentPicked) return true;
        if (candidatePicked > currentPicked) return false;

        if (!candidate.optString("currentPlayerId", "").equals(current.optString("currentPlayerId", ""))) {
            return false;
        }

        int candidatePendingPick = candidate.optInt("pendingPickCount", 0);
        int currentPendingPick = current.optInt("pendingPickCount", 0);
        if (candidatePendingPick != currentPendingPick) return false;

        long candidateTurn = candidate.optLong("turnStartedAt", candidate.optLong("currentPlayerStartedAt", 0));
        long currentTurn = current.optLong("turnStartedAt", current.optLong("currentPlayerStartedAt", 0));
        return candidateTurn > 0 && currentTurn > 0 && candidateTurn < currentTurn;
    }

    /**
     * Length of a JSON array field, or 0 when the state or field is missing.
     */
    private int jsonArrayLength(JSONObject state, String key) {
        JSONArray array = state == null ? null : state.optJSONArray(key);
        return array == null ? 0 : array.length();
    }

    /**
     * The row flagged as self, or the first row when none is flagged; null when there are no rows.
     */
    private PlayerRow selfPlayer() {
        for (PlayerRow player : players) {
            if (player.self) return player;
        }
        return players.isEmpty() ? null : players.get(0);
    }

    @Override
    protected void onDestroy() {
        initialGateHandler.removeCallbacksAndMessages(null);
        endGameHandler.removeCallbacksAndMessages(null);
        actionRetryHandler.removeCallbacksAndMessages(null);
        turnTimerHandler.removeCallbacksAndMessages(null);
        fullGameTimerHandler.removeCallbacksAndMessages(null);
        stopTimerWarning();
        if (voiceNotePlayer != null) {
            voiceNotePlayer.release();
            voiceNotePlayer = null;
        }
        stopLiveSync();
        super.onDestroy();
    }

    /**
     * A balance in the state wins; otherwise the cached wallet is used, adding bonus coins for
     * Coins games. Example: 12000 coins and 500 bonus show as "12,500".
     */
    private String walletBalance(String currency) {
        JSONObject wallet = MyApplication.getInstance().getCachedWallet();
        if (gameState != null && gameState.has("balance")) {
            return NumberFormat.getNumberInstance(Locale.US).format(gameState.optInt("balance", 0));
        }
        if (wallet == null) return "0";

        int balance;
        if ("Coins".equalsIgnoreCase(currency)) {
            balance = wallet.optInt("coins", 0) + wallet.optInt("bonus_coins", 0);
        } else {
            balance = wallet.optInt("balance", 0);
        }
        return NumberFormat.getNumberInstance(Locale.US).format(balance);
    }

    /**
     * Builds the title from the game type. Blitz, Kwikies, tournament and AK47 games get fixed
     * names; Kadi types become "Kadi"; other names stay as given. Non-fixed titles then take a
     * currency suffix, so a coins stake gives "Kadi Coins Game" and anything else "Kash".
     */
    private String formatGameHeading(String gameName, String stakeType) {
        String clean = gameName == null ? "" : gameName.trim();
        String lower = clean.toLowerCase(Locale.US);
        if (lower.contains("kwikies") || lower.contains("blitz")) {
            return "Kadi Kwikies";
        }
        if (lower.contains("tournament")) {
            return "Tournament";
        }
        if (lower.contains("ak47")) {
            return "AK47";
        }
        if (!lower.contains("kadi")) {
            String fallback = clean;
            if (fallback.isEmpty()) {
                fallback = getIntent().getStringExtra("GAME_REF");
                if (fallback == null || fallback.trim().isEmpty()) {
                    fallback = getIntent().getStringExtra("GAME");
                }
                if (fallback == null || fallback.trim().isEmpty()) {
                    fallback = "Kadi";
                }
                clean = fallback.trim();
            }
        } else {
            clean = "Kadi";
        }
        String stake = stakeType == null ? "" : stakeType.trim();
        if (stake.isEmpty()) stake = getIntent().getStringExtra("STAKE_TYPE");
        String currencyLabel = "coins".equalsIgnoreCase(stake) ? "Coins" : "Kash";
        return clean + " " + currencyLabel + " Game";
    }

    /**
     * Reads the game type from the state in either spelling, then from the intent extras, and
     * matches "ak47" in any letter case.
     */
    private boolean isAk47Game() {
        String gameRef = gameState == null
                ? ""
                : gameState.optString("game_type", gameState.optString("gameType", ""));
        if (gameRef == null || gameRef.trim().isEmpty()) {
            gameRef = getIntent().getStringExtra("GAME_REF");
        }
        if (gameRef == null || gameRef.trim().isEmpty()) {
            gameRef = getIntent().getStringExtra("GAME");
        }
        return gameRef != null && gameRef.toLowerCase(Locale.US).contains("ak47");
    }

    /**
     * Level 1 is shown when the tournament data or its level is missing.
     */
    private String tournamentGameHeading() {
        JSONObject tournament = gameState == null ? null : gameState.optJSONObject("tournament");
        int currentLevel = tournament == null
                ? 1
                : Math.max(1, tournament.optInt("current_level", tournament.optInt("currentLevel", 1)));
        return "Tournament Level " + currentLevel;
    }

    /**
     * Builds the HTML prize line. A known prize, or the final level, shows the amount, with
     * "Minimum" before the final level. Example: level 2 of 5 with prize 500 shows "Minimum 500";
     * with no prize it shows promotion to level 3 of 5.
     */
    private String tournamentPrizeLine() {
        JSONObject tournament = gameState == null ? null : gameState.optJSONObject("tournament");
        if (tournament == null) return "";

        int currentLevel = Math.max(1, tournament.optInt("current_level", tournament.optInt("currentLevel", 1)));
        // The top level comes from several key names and is never below the current level.
        int maxLevel = Math.max(currentLevel, tournament.optInt("batch_max_level",
                tournament.optInt("batchMaxLevel", tournament.optInt("max_levels",
                        tournament.optInt("maxLevels", currentLevel)))));
        String currency = displayCurrency(tournament.optString("prize_money_currency",
                tournament.optString("prizeMoneyCurrency", "Kash")));
        int prizeMoney = tournamentPrizeForLevel(tournament, currentLevel);

        if (prizeMoney > 0 || currentLevel >= maxLevel) {
            String prefix = currentLevel < maxLevel ? "Minimum " : "";
            return "Level: <strong>" + currentLevel + "</strong> of <strong>"
                    + maxLevel + "</strong>, Prize: <strong>" + prefix
                    + formatAmount(String.valueOf(prizeMoney)) + " " + currency + "</strong>";
        }

        return "Winner: <strong>Promotion to Level " + (currentLevel + 1)
                + " of " + maxLevel + "</strong>";
    }

    /**
     * Finds the prize of the level row whose step number matches, or 0 when there is none.
     */
    private int tournamentPrizeForLevel(JSONObject tournament, int level) {
        JSONArray levels = tournament.optJSONArray("tournament_levels");
        if (levels == null) levels = tournament.optJSONArray("tournamentLevels");
        if (levels == null) return 0;

        for (int i = 0; i < levels.length(); i++) {
            JSONObject levelRow = levels.optJSONObject(i);
            if (levelRow == null) continue;
            int rowLevel = levelRow.optInt("step_number", levelRow.optInt("stepNumber", 0));
            if (rowLevel == level) {
                return levelRow.optInt("prize_money", levelRow.optInt("prizeMoney", 0));
            }
        }
        return 0;
    }

    /**
     * Groups whole numbers with commas, so 12500 becomes "12,500"; text that is not an integer,
     * such as "12.5", comes back unchanged.
     */
    private String formatAmount(String value) {
        try {
            return NumberFormat.getNumberInstance(Locale.US).format(Integer.parseInt(value));
        } catch (Exception ignored) {
            return value == null ? "" : value;
        }
    }

    /**
     * Winner payout is 90% of stake times player count. A fractional Kash amount is shown as Coins
     * at 1000 per Kash. Example: stake 5 with 3 players gives 13.5 Kash, shown as 13500 Coins.
     */
    private PayoutDisplay expectedNormalPayoutDisplay() {
        if (gameState == null) return new PayoutDisplay(0, "Kash");
        int stake = safeInt(gameState.optString("stake", gameState.optString("stake_amount", "0")));
        JSONArray playerArr = gameState.optJSONArray("players");
        int playerCount = playerArr == null ? 1 : Math.max(1, playerArr.length());
        String currency = displayCurrency(gameState.optString("currency", gameState.optString("stake_type", "Kash")));
        double exactAmount = stake * playerCount * 0.9;
        if ("Kash".equalsIgnoreCase(currency) && Math.floor(exactAmount) != exactAmount) {
            return new PayoutDisplay((int) Math.round(exactAmount * 1000), "Coins");
        }
        return new PayoutDisplay((int) Math.floor(exactAmount), currency);
    }

    /**
     * Late-win payout is 80% of the pool, with the same Coins conversion. Example: stake 5 with 3
     * players gives 12 Kash.
     */
    private PayoutDisplay expectedLatePayoutDisplay() {
        if (gameState == null) return new PayoutDisplay(0, "Kash");
        int stake = safeInt(gameState.optString("stake", gameState.optString("stake_amount", "0")));
        JSONArray playerArr = gameState.optJSONArray("players");
        int playerCount = playerArr == null ? 1 : Math.max(1, playerArr.length());
        String currency = displayCurrency(gameState.optString("currency", gameState.optString("stake_type", "Kash")));
        double exactAmount = stake * playerCount * 0.8;
        if ("Kash".equalsIgnoreCase(currency) && Math.floor(exactAmount) != exactAmount) {
            return new PayoutDisplay((int) Math.round(exactAmount * 1000), "Coins");
        }
        return new PayoutDisplay((int) Math.floor(exactAmount), currency);
    }

    /**
     * Parses a trimmed integer, giving 0 for null or text that is not an integer.
     */
    private int safeInt(String value) {
        try {
            return Integer.parseInt(value == null ? "0" : value.trim());
        } catch (Exception ignored) {
            return 0;
        }
    }


    /**
     * Normalises the two known currencies to "Coins" and "Kash"; empty gives "Kash", and other
     * names pass through.
     */
    private String displayCurrency(String currency) {
        if ("coins".equalsIgnoreCase(currency)) return "Coins";
        if ("kash".equalsIgnoreCase(currency)) return "Kash";
        return currency == null || currency.trim().isEmpty() ? "Kash" : currency;
    }

    /**
     * Accepts suit names or numbers 2 to 4; anything else, including "1", shows clubs.
     */
    private int suitDrawable(String suit) {
        if ("hearts".equalsIgnoreCase(suit) || "2".equals(suit)) return R.drawable.hearts;
        if ("spades".equalsIgnoreCase(suit) || "3".equals(suit)) return R.drawable.spades;
        if ("diamonds".equalsIgnoreCase(suit) || "4".equals(suit)) return R.drawable.diamonds;
        return R.drawable.clovers;
    }

    /**
     * Reads requiredSuit as a name first, then as a number, and returns the fallback when neither
     * gives a suit.
     */
    private int requiredSuitNumber(int fallbackSuit) {
        if (gameState != null) {
            Object requiredSuit = gameState.opt("requiredSuit");
            int parsed = suitNameToNumber(requiredSuit == null ? "" : String.valueOf(requiredSuit));
            if (parsed > 0) return parsed;

            int numericRequiredSuit = gameState.optInt("requiredSuit", 0);
            if (numericRequiredSuit > 0) return numericRequiredSuit;
        }
        return fallbackSuit;
    }

    /**
     * Maps suit names, singular or plural and any case, to 1 clubs, 2 hearts, 3 spades and 4
     * diamonds; 0 means unknown.
     */
    private int suitNameToNumber(String suit) {
        if (suit == null) return 0;
        switch (suit.trim().toLowerCase(Locale.US)) {
            case "clubs":
            case "club":
            case "flowers":
            case "flower":
            case "clovers":
            case "clover":
                return 1;
            case "hearts":
            case "heart":
                return 2;
            case "spades":
            case "spade":
                return 3;
            case "diamonds":
            case "diamond":
                return 4;
            default:
                return 0;
        }
    }

    /**
     * Converts dp to pixels, dropping the fraction; at density 2.75, 18 dp gives 49 px.
     */
    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density);
    }

    public void doNothing() {
    }

    /**
     * Shows only a toast; no menu action runs.
     */
    public void menuClick(View v) {
        Toast.makeText(this, "Menu action comes with decoded game actions", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onBackPressed() {
        confirmExitGame();
    }

    /**
     * 8 and Q leave a question that the next card must answer.
     */
    private static boolean createsUnansweredQuestion(int rank) {
        return rank == 8 || rank == 12;
    }

    /**
     * Ace, 2, 3, 8, J, Q and K can't be the last card of a Kadi finish.
     */
    private static boolean isFinishingRank(int rank) {
        return rank != 1
                && rank != 2
                && rank != 3
                && rank != 8
                && rank != 11
                && rank != 12
                && rank != 13;
    }

    private static boolean isQuestionRank(int rank) {
        return rank == 8 || rank == 12;
    }

    private static boolean isNormalMultiRank(int rank) {
        return rank == 4 || rank == 5 || rank == 6 || rank == 7 || rank == 9 || rank == 10;
    }

    /**
     * Shared state of one Kadi search: a visit counter for the 2500 limit and the keys of hands
     * proven to fail.
     */
    private static class LocalKadiSearch {
        int visits = 0;
        final Set<String> impossible = new HashSet<>();
    }

    /**
     * The pile state a search step plays against; 0 means unset for each field.
     */
    private static class LocalKadiContext {
        int topRank = 0;
        int topSuit = 0;
        int requiredSuit = 0;
        int pendingPickCount = 0;
        int questionRank = 0;
        int questionSuit = 0;

        LocalKadiContext copy() {
            LocalKadiContext copy = new LocalKadiContext();
            copy.topRank = topRank;
            copy.topSuit = topSuit;
            copy.requiredSuit = requiredSuit;
            copy.pendingPickCount = pendingPickCount;
            copy.questionRank = questionRank;
            copy.questionSuit = questionSuit;
            return copy;
        }
    }

    /**
     * Rank and suit of one card for the Kadi search, with the same numbering as the state JSON.
     */
    private static class SimpleCard {
        final int rank;
        final int suit;

        SimpleCard(int rank, int suit) {
            this.rank = rank;
            this.suit = suit;
        }
    }

    /**
     * One player seat built from the state; the constructor turns a null id into "" and a null or
     * blank name into "Player".
     */
    private static class PlayerRow {
        final String uuid;
        final String name;
        final String profileImage;
        final int cards;
        final boolean kadi;
        final boolean currentTurn;
        final boolean self;
        final boolean playing;
        final int cardsScore;

        PlayerRow(String uuid, String name, String profileImage, int cards, boolean kadi,
                  boolean currentTurn, boolean self, boolean playing, int cardsScore) {
            this.uuid = uuid == null ? "" : uuid;
            this.name = name == null || name.trim().isEmpty() ? "Player" : name;
            this.profileImage = profileImage == null ? "" : profileImage;
            this.cards = cards;
            this.kadi = kadi;
            this.currentTurn = currentTurn;
            this.self = self;
            this.playing = playing;
            this.cardsScore = cardsScore;
        }
    }

    /**
     * Animation resource of a received emoji and the device time at which it stops showing.
     */
    private static class ActiveEmoji {
        final int rawRes;
        final long until;

        ActiveEmoji(int rawRes, long until) {
            this.rawRes = rawRes;
            this.until = until;
        }
    }

    /**
     * Amount and currency for a payout label; an empty currency becomes "Kash".
     */
    private static class PayoutDisplay {
        final int amount;
        final String currency;

        PayoutDisplay(int amount, String currency) {
            this.amount = amount;
            this.currency = currency == null || currency.trim().isEmpty() ? "Kash" : currency;
        }
    }

    /**
     * Lists the opponents horizontally. Its list is the activity's players list with this player
     * at index 0, so row positions are shifted by one.
     */
    private static class PlayerAdapter extends RecyclerView.Adapter<PlayerAdapter.PlayerViewHolder> {
        private final List<PlayerRow> rows;

        PlayerAdapter(List<PlayerRow> rows) {
            this.rows = rows;
        }

        @Override
        public PlayerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_row_player, parent, false);
            return new PlayerViewHolder(view);
        }

        /**
         * Binds opponent row position + 1. Each row gets an equal share of the screen width, and
         * shows the name (with card score after game over), turn progress, Kadi and left badges,
         * voice and emoji indicators, and the profile image.
         */
        @Override
        public void onBindViewHolder(PlayerViewHolder holder, int position) {
            PlayerRow row = rows.get(position + 1);
            int visibleOthers = getItemCount();
            int widthPx = holder.itemView.getResources().getDisplayMetrics().widthPixels;
            // Example: a 1080 px wide screen with 3 opponents gives each row 360 px.
            int itemWidth = widthPx / Math.max(1, visibleOthers);
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
            if (layoutParams == null) {
                new RecyclerView.LayoutParams(itemWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
            } else {
                layoutParams.width = itemWidth;
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }

            // Timer progress, the game-over flag and the emoji and voice maps are read from the
            // hosting activity; without it those parts stay blank.
            GameManager activity = holder.itemView.getContext() instanceof GameManager
                    ? (GameManager) holder.itemView.getContext()
                    : null;
            if (activity != null && activity.gameState != null && activity.gameState.optBoolean("gameOver", false)) {
                holder.name.setText(row.name + " (" + row.cardsScore + ")");
            } else {
                holder.name.setText(row.name);
            }
            holder.score.setText("");
            holder.score.setVisibility(View.GONE);
            // Only the player whose turn it is shows progress, and a player who left shows none.
            int ownerPercent = row.currentTurn && activity != null
                    ? activity.turnProgressPercent()
                    : 0;
            holder.progress.setProgress(row.playing ? ownerPercent : 0);
            holder.kadiPanel.setVisibility(row.kadi && row.playing ? View.VISIBLE : View.GONE);

            // The microphone badge shows until the stored expiry time passes.
            Long voiceUntil = activity == null ? null : activity.activeVoiceNotes.get(row.uuid);
            if (voiceUntil != null && System.currentTimeMillis() < voiceUntil) {
                holder.micPanel.setVisibility(View.VISIBLE);
            } else {
                holder.micPanel.setVisibility(View.GONE);
            }

            holder.leftPanel.setVisibility(row.playing ? View.GONE : View.VISIBLE);

            ActiveEmoji activeEmoji = activity == null ? null : activity.activeEmojis.get(row.uuid);
            if (activeEmoji != null && System.currentTimeMillis() < activeEmoji.until) {
                // The emoji starts once; the timer's rebinds every 250 ms leave it playing.
                if (holder.emojiView.getTag() != activeEmoji) {
                    holder.emojiView.setTag(activeEmoji);
                    holder.emojiView.cancelAnimation();
                    holder.emojiView.setAnimation(activeEmoji.rawRes);
                    holder.emojiView.setVisibility(View.VISIBLE);
                    holder.emojiView.playAnimation();
                }
            } else {
                holder.emojiView.setTag(null);
                holder.emojiView.cancelAnimation();
                holder.emojiView.setVisibility(View.GONE);
            }

            if (row.profileImage.isEmpty()) {
                holder.image.setImageResource(R.drawable.profile);
            } else {
                Glide.with(holder.itemView.getContext())
                        .load(row.profileImage)
                        .circleCrop()
                        .placeholder(R.drawable.profile)
                        .into(holder.image);
            }
        }

        @Override
        public int getItemCount() {
            return Math.max(0, rows.size() - 1);
        }

        /**
         * Holds the views of one opponent row, looked up once when the row is created.
         */
        static class PlayerViewHolder extends RecyclerView.ViewHolder {
            final ImageView image;
            final TextView name;
            final TextView score;
            final ProgressBar progress;
            final LottieAnimationView emojiView;
            final View micPanel;
            final View kadiPanel;
            final View leftPanel;

            PlayerViewHolder(View itemView) {
                super(itemView);
                image = itemView.findViewById(R.id.player_profile_image);
                name = itemView.findViewById(R.id.player_name);
                score = itemView.findViewById(R.id.player_score);
                progress = itemView.findViewById(R.id.progress_bar);
                emojiView = itemView.findViewById(R.id.emojiView);
                micPanel = itemView.findViewById(R.id.mic_panel);
                kadiPanel = itemView.findViewById(R.id.kadi_panel);
                leftPanel = itemView.findViewById(R.id.player_left_panel);
            }
        }
    }
}
