/*
 * Runs the lobby screen for a pending multiplayer game invite. It loads the invite snapshot held
 * by MyApplication, lets intent extras override the game and stake fields, and lists each invited
 * player with a colored status. The snapshot in inviteJson is replaced by a 3-second poll, by
 * pull-to-refresh and by the replies to accept, decline and continue requests; after each
 * replacement the code, on the UI thread, rereads the fields, restarts the expiry timer when the
 * expiry changed, re-renders the list, and recomputes the buttons from the user's role and cached
 * wallet balance. When the balance is short, it offers a Kash or Coins purchase, and a later
 * wallet update can send a deferred accept. Once the game counts as started and the stake is
 * covered, GameManager is launched once and the lobby finishes.
 */
package com.dorlara.app.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.dorlara.app.MyApplication;
import com.dorlara.app.R;
import com.dorlara.app.classes.ui.AdvancedButton;
import com.dorlara.app.kadiak47.KadiAk47OptionsState;
import com.dorlara.app.network.WalletRealtimeManager;
import com.dorlara.app.util.SystemBarInsets;
import com.dorlara.app.utils.SoundManager;
import com.dorlara.app.wallet.DepositActivity;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Network calls run on plain background threads. Their results come back through runOnUiThread, so
 * every field below is read and written only on the main thread.
 */
public class InvitePendingActivity extends AppCompatActivity {
    /**
     * Root that every request path in this class is appended to.
     */
    private static final String BASE_URL = "https://backend.example";

    private ImageView profilePhoto;
    private RecyclerView recyclerView;
    private Button acceptButton;
    private Button rejectButton;
    private Button exitButton;
    private Button acceptOutsidersButton;
    private ProgressDialog progressDialog;
    private SwipeRefreshLayout swipeContainer;
    private InviteAdapter adapter;
    private CountDownTimer countDownTimer;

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
    private AdvancedButton topUpButton;
    private AdvancedButton swapCoinsButton;

    private TextView toolbarTitle;
    private TextView secondaryToolbar;
    private TextView avatarName;
    private TextView timerCountDown;

    /**
     * Current invite snapshot. Each refresh replaces the whole object, and the same object is
     * stored in MyApplication so other screens see it.
     */
    private JSONObject inviteJson;
    /**
     * These defaults apply when neither the invite nor the intent supplies a value;
     * readInviteState also restores them when a value is blank.
     */
    private String gameTitle = "KADI";
    private String gameRef = "kadi";
    private String stakeAmount = "25";
    private String stakeType = "Kash";
    private String initiatedByName = "Player";
    private String initiatedByProfileImage = "";
    /**
     * Expiry, in server seconds, that the running countdown was built for;
     * restartInviteTimerIfNeeded compares new expiries against it.
     */
    private long activeInviteExpirySeconds;
    /**
     * Server clock minus device clock, in milliseconds. It stays 0 until an invite carries a
     * server_time.
     */
    private long serverTimeOffsetMillis;
    private MediaPlayer lobbyMusicPlayer;
    private Dialog mpesaDialog;
    private final Handler inviteRefreshHandler = new Handler(Looper.getMainLooper());
    /**
     * Set just before GameManager starts, so later polls or pushes cannot launch the game a second
     * time.
     */
    private boolean gameOpened = false;
    /**
     * When true, currentPlayerStatus reports this user's still-pending entry as accepted.
     */
    private boolean acceptedFromRing = false;
    /**
     * Marks an invitee who tried to accept, or started a purchase, without enough balance. It
     * hides the Accept button, and the accept is sent once the balance covers the stake.
     */
    private boolean acceptAfterDeposit = false;

    /**
     * Polling loop. Each run starts a fetch and schedules the next run 3 seconds later, until
     * openGameIfReady or onDestroy removes it. onStop does not remove it, so it keeps polling
     * while the screen is hidden.
     */
    private final Runnable inviteRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            fetchInvite();
            inviteRefreshHandler.postDelayed(this, 3000);
        }
    };

    /**
     * The adapter holds this same list, so renderInvite refills it in place and then notifies the
     * adapter.
     */
    private final List<InviteRow> rows = new ArrayList<>();
    /**
     * Receives wallet pushes from WalletRealtimeManager. Each push is cached app-wide first, so
     * currentBalance, which reads the cache, sees the new amount in the checks that follow.
     */
    private final WalletRealtimeManager.Listener walletRealtimeListener =
            wallet -> {
                MyApplication.getInstance().setCachedWallet(wallet);
                renderBalanceActions();
                // A wallet push auto-accepts as soon as the balance covers the stake, but only for
                // an invitee whose own status is still pending and who still waits on a deposit;
                // renderBalanceActions above sends that accept and clears the wait, so it goes once.
                if (currentBalance() >= parseAmount(stakeAmount)
                        && acceptAfterDeposit
                        && !isCurrentUserInitiator()
                        && inviteJson != null
                        && "pending".equalsIgnoreCase(currentPlayerStatus())) {
                    respondToInvite(true);
                }
            };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_pending);
        SystemBarInsets.configureLightScreen(this);

        // The state is read before anything renders, and the adapter and click handlers are set up
        // before the first render and balance pass, which use them.
        readInviteState();
        bindViews();
        setupToolbar();
        SystemBarInsets.applyBottomPadding(findViewById(R.id.footerView));
        setupList();
        setupClicks();
        applyButtonColors();
        renderInvite();
        renderBalanceActions();
        // The timer and the poll both rely on inviteJson from readInviteState. The first poll
        // fires 3 seconds after creation, not immediately.
        startInviteTimer();
        startInviteRefresh();
        startLobbyMusic();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The listener is registered on every start and removed on every stop, so wallet pushes
        // re-render only while the screen is visible. fetchMiniWallet then refreshes the balance
        // without waiting for a push.
        MyApplication.getInstance().getWalletRealtimeManager().addListener(walletRealtimeListener);
        MyApplication.getInstance().getWalletRealtimeManager().start(MyApplication.getInstance().getToken());
        fetchMiniWallet();
    }

    @Override
    protected void onStop() {
        MyApplication.getInstance().getWalletRealtimeManager().removeListener(walletRealtimeListener);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Dialogs still showing when the activity is destroyed would leak their windows, so both
        // are dismissed here.
        hideProgress();
        if (mpesaDialog != null) {
            mpesaDialog.dismiss();
        }
        stopLobbyMusic();

        // Cancelling the timer stops its onFinish from sending a decline or continue request after
        // the screen is gone.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }

        inviteRefreshHandler.removeCallbacks(inviteRefreshRunnable);
        super.onDestroy();
    }

    /**
     * Precedence is invite JSON first, then intent extras, then defaults for anything blank. For
     * example, invite stake_amount "50" with intent STAKE_AMOUNT "100" yields "100". The method
     * runs again after each refresh, so intent extras keep overriding server values.
     */
    private void readInviteState() {
        inviteJson = MyApplication.getInstance().getCurrentGameInvite();

        if (inviteJson != null) {
            // The clock offset is refreshed from every invite read, so the countdown tracks the
            // latest server time.
            syncServerTime(inviteJson);
            gameTitle = inviteJson.optString("game_type", gameTitle);
            gameRef = inviteJson.optString("game_ref", gameRef);
            stakeAmount = inviteJson.optString("stake_amount", stakeAmount);
            stakeType = inviteJson.optString("stake_type", stakeType);
            initiatedByName = inviteJson.optString("initiated_by_name", initiatedByName);
            // Unlike the other fields, the image falls back to empty rather than to its previous
            // value.
            initiatedByProfileImage = inviteJson.optString("initiated_by_profile_image", "");
        }

        if (getIntent().hasExtra("GAME")) {
            gameTitle = getIntent().getStringExtra("GAME");
        }

        // The current field is the default here. When the extra is missing or has been removed,
        // rereading keeps the in-memory value instead of resetting it.
        acceptedFromRing = getIntent().getBooleanExtra("ACCEPTED_FROM_RING", acceptedFromRing);
        acceptAfterDeposit = getIntent().getBooleanExtra("ACCEPT_AFTER_DEPOSIT", acceptAfterDeposit);
        if (getIntent().hasExtra("GAME_REF")) {
            gameRef = getIntent().getStringExtra("GAME_REF");
        }
        if (getIntent().hasExtra("STAKE_AMOUNT")) {
            stakeAmount = getIntent().getStringExtra("STAKE_AMOUNT");
        }
        if (getIntent().hasExtra("STAKE_TYPE")) {
            stakeType = getIntent().getStringExtra("STAKE_TYPE");
        }

        // Blank values from either source are replaced with defaults. For example, an invite with
        // stake_type "" and no STAKE_TYPE extra ends up as "Kash".
        if (gameTitle == null || gameTitle.trim().isEmpty()) {
            gameTitle = "KADI";
        }
        if (gameRef == null || gameRef.trim().isEmpty()) {
            gameRef = "kadi";
        }
        if (stakeAmount == null || stakeAmount.trim().isEmpty()) {
            stakeAmount = "25";
        }
        if (stakeType == null || stakeType.trim().isEmpty()) {
            stakeType = "Kash";
        }
    }

    private void bindViews() {
        toolbarTitle = findViewById(R.id.main_toolbar_title);
        secondaryToolbar = findViewById(R.id.secondary_toolbar);
        avatarName = findViewById(R.id.avatar_name);
        timerCountDown = findViewById(R.id.timerCountDown);
        profilePhoto = findViewById(R.id.image_profile_photo);
        recyclerView = findViewById(R.id.recycler_view);
        swipeContainer = findViewById(R.id.swipeContainer);
        acceptButton = findViewById(R.id.accept);
        rejectButton = findViewById(R.id.reject);
        exitButton = findViewById(R.id.exit);
        acceptOutsidersButton = findViewById(R.id.accept_outiders);
        swapCoinsButton = findViewById(R.id.swap_coins);
        topUpButton = findViewById(R.id.top_up);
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
        // One progress dialog serves the whole screen; showProgress only changes its message.
        progressDialog = new ProgressDialog(this);
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
    }

    private void setupList() {
        adapter = new InviteAdapter(rows);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        // The spinner is cleared at once. The fetch finishes later on its own thread and
        // re-renders when it returns.
        swipeContainer.setOnRefreshListener(() -> {
            fetchInvite();
            swipeContainer.setRefreshing(false);
        });
    }

    /**
     * Reject declines without a loader. Exit goes through handleExitClick, which may warn first.
     */
    private void setupClicks() {
        acceptButton.setOnClickListener(v -> handleContinueClick());
        rejectButton.setOnClickListener(v -> respondToInvite(false));
        exitButton.setOnClickListener(v -> handleExitClick());
        acceptOutsidersButton.setVisibility(View.GONE);

        // The nudge is read once here, and the three option buttons below capture its suggested
        // amounts. showKashTopUpOrNudge reads a fresh nudge when it sets the option labels.
        KadiAk47OptionsState.DepositNudge depositNudge =
                KadiAk47OptionsState.depositNudge();

        if (topUpButton != null) {
            topUpButton.setOnClickListener(v -> {
                // The top-up follows the stake's currency. topUpAmount gives the KES to charge,
                // and topUpCreditAmount may raise the amount credited.
                String currency = "Coins".equalsIgnoreCase(stakeType) ? "coins" : "kash";
                purchaseFromOptions(currency, topUpAmount(), topUpCreditAmount());
            });
        }

        // All three deposit options buy Kash, whatever the stake type, each with its promo credit.
        if (depositOption1Button != null) {
            depositOption1Button.setOnClickListener(v ->
                    purchaseFromOptions(
                            "kash",
                            depositNudge.suggestedDepositMin,
                            promoCreditAmount("Kash", depositNudge.suggestedDepositMin)));
        }

        if (depositOption2Button != null) {
            depositOption2Button.setOnClickListener(v ->
                    purchaseFromOptions(
                            "kash",
                            depositNudge.suggestedDepositMid,
                            promoCreditAmount("Kash", depositNudge.suggestedDepositMid)));
        }

        if (depositOption3Button != null) {
            depositOption3Button.setOnClickListener(v ->
                    purchaseFromOptions(
                            "kash",
                            depositNudge.suggestedDepositMax,
                            promoCreditAmount("Kash", depositNudge.suggestedDepositMax)));
        }
    }

    private void applyButtonColors() {
        // themeColor resolves these attributes from the current theme, so the red buttons follow
        // light or dark styling.
        int redButton = themeColor(R.attr.negativeButtonBackgroundColor);
        int redText = themeColor(R.attr.negativeButtonTextColor);

        if (rejectButton != null) {
            rejectButton.setBackgroundTintList(ColorStateList.valueOf(redButton));
            rejectButton.setTextColor(redText);
        }
        if (exitButton != null) {
            exitButton.setBackgroundTintList(ColorStateList.valueOf(redButton));
            exitButton.setTextColor(redText);
        }
    }

    private void renderInvite() {
        // Results that arrive after the activity has started finishing are ignored here, so views
        // are not touched late.
        if (isFinishing() || isDestroyed()) {
            return;
        }

        // parseAmount strips commas and formatAmount adds them back. For example, stake "1000",
        // type "kash" and game "kadi" give "1,000 Kash KADI Game Lobby".
        toolbarTitle.setText(
                formatAmount(parseAmount(stakeAmount))
                        + " "
                        + titleCase(stakeType)
                        + " "
                        + gameTitle.toUpperCase()
                        + " Game Lobby");
        toolbarTitle.setTextSize(20);
        toolbarTitle.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        avatarName.setText("Game started by: " + initiatedByName);
        secondaryToolbar.setText("Waiting for invited players to join");

        // Glide shows the placeholder while loading and the same drawable if loading fails.
        if (initiatedByProfileImage != null && !initiatedByProfileImage.isEmpty()) {
            Glide.with(getApplicationContext())
                    .load(initiatedByProfileImage)
                    .circleCrop()
                    .placeholder(R.drawable.profile)
                    .error(R.drawable.profile)
                    .into(profilePhoto);
        } else {
            profilePhoto.setImageResource(R.drawable.profile);
        }

        rows.clear();

        // With no player array, the list shows a single row for the initiator, marked accepted.
        JSONArray players = inviteJson == null ? null : inviteJson.optJSONArray("players");

        if (players == null || players.length() == 0) {
            rows.add(new InviteRow(
                    initiatedByName,
                    "Game started",
                    "accepted",
                    initiatedByProfileImage));
        } else {
            for (int i = 0; i < players.length(); i++) {
                JSONObject player = players.optJSONObject(i);
                if (player == null) {
                    continue;
                }

                String name = player.optString("name", "Player");
                String status = player.optString("status", "pending");
                String profileImage = player.optString("profile_image", "");
                // Only an accepted player reads "Game started". Every other status reads "Invite",
                // and the raw status is shown beside it.
                String detail = "accepted".equalsIgnoreCase(status)
                        ? "Game started"
                        : "Invite";

                rows.add(new InviteRow(name, detail, status, profileImage));
            }
        }

        // Every row is rebound, because the list is rebuilt from scratch on each render.
        adapter.notifyDataSetChanged();
    }

    private void fetchInvite() {
        String token = MyApplication.getInstance().getToken();
        String inviteId = inviteJson == null ? "" : inviteJson.optString("id", "");

        // Without a token or an invite id there is nothing to request, so only the local state is
        // redrawn.
        if (token == null || token.isEmpty() || inviteId.isEmpty()) {
            renderInvite();
            return;
        }

        new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                URL url = new URL(BASE_URL + "/v1/game-request?id=" + inviteId);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setRequestProperty("Authorization", "Bearer " + token);

                int responseCode = connection.getResponseCode();
                // Error responses are read too, so a server error body still reaches the JSON
                // parsing below.
                InputStream inputStream = responseCode >= 200 && responseCode < 300
                        ? connection.getInputStream()
                        : connection.getErrorStream();

                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder responseBuilder = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    responseBuilder.append(line);
                }
                reader.close();
                connection.disconnect();

                JSONObject responseJson = new JSONObject(responseBuilder.toString());
                JSONObject data = responseJson.optJSONObject("data");
                // The invite may come under data.invite or as a top-level invite; the same lookup
                // is used for the respond and continue replies.
                JSONObject refreshedInvite = data == null
                        ? responseJson.optJSONObject("invite")
                        : data.optJSONObject("invite");

                // A reply without an invite leaves the screen unchanged until the next poll.
                if (refreshedInvite != null) {
                    runOnUiThread(() -> {
                        if (isFinishing() || isDestroyed()) {
                            return;
                        }

                        // Order matters: the snapshot is stored, then the fields are reread, then
                        // the timer is checked, then the list and buttons redraw. After that,
                        // handleInviteEnded may finish the screen, and maybeOpenStartedGame may
                        // launch the game.
                        inviteJson = refreshedInvite;
                        MyApplication.getInstance().setCurrentGameInvite(refreshedInvite);
                        readInviteState();
                        restartInviteTimerIfNeeded();
                        renderInvite();
                        renderBalanceActions();
                        handleInviteEnded();
                        maybeOpenStartedGame();
                    });
                }
            } catch (Exception e) {
                // A failed request, or a body that is not JSON, only redraws what is already held.
                runOnUiThread(this::renderInvite);
            } finally {
                // Also when the read fails, so the stream and the connection are let go.
                if (connection != null) connection.disconnect();
            }
        }).start();
    }

    private void respondToInvite(boolean accepted) {
        respondToInvite(accepted, false);
    }

    /**
     * showExitLoader shows an "Exiting" progress dialog while the request runs. The exit path and
     * the timer use it; the Reject button does not.
     */
    private void respondToInvite(boolean accepted, boolean showExitLoader) {
        String token = MyApplication.getInstance().getToken();
        String inviteId = inviteJson == null ? "" : inviteJson.optString("id", "");

        if (token == null || token.isEmpty() || inviteId.isEmpty()) {
            Toast.makeText(this, "Could not load game invite", Toast.LENGTH_SHORT).show();
            return;
        }

        // Accepting with a balance below the stake sends nothing. It marks the deposit wait, which
        // hides Accept and shows the top-up actions; a later wallet update sends the accept. A
        // decline is never blocked by the balance.
        if (accepted) {
            if (currentBalance() < parseAmount(stakeAmount)) {
                acceptAfterDeposit = true;
                renderBalanceActions();
                Toast.makeText(this, "Top up to accept this invite", Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // All three buttons stay disabled until a reply or failure, so a second tap cannot send
        // another response meanwhile.
        acceptButton.setEnabled(false);
        rejectButton.setEnabled(false);
        exitButton.setEnabled(false);
        if (showExitLoader) {
            showProgress("Exiting");
        }

        new Thread(() -> {
            try {
                JSONObject payload = new JSONObject();
                // Payload is {"id": inviteId, "accepted": true|false}.
                payload.put("id", inviteId);
                payload.put("accepted", accepted);

                URL url = new URL(BASE_URL + "/v1/game-request/respond");
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Authorization", "Bearer " + token);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setDoOutput(true);

                try (OutputStream outputStream = connection.getOutputStream()) {
                    outputStream.write(payload.toString().getBytes(StandardCharsets.UTF_8));
                }

                int responseCode = connection.getResponseCode();
                InputStream inputStream = responseCode >= 200 && responseCode < 300
                        ? connection.getInputStream()
                        : connection.getErrorStream();

                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder responseBuilder = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    responseBuilder.append(line);
                }
                reader.close();
                connection.disconnect();

                JSONObject responseJson = new JSONObject(responseBuilder.toString());

                if (responseCode >= 200 && responseCode < 300) {
                    JSONObject data = responseJson.optJSONObject("data");
                    JSONObject updatedInvite = data == null
                            ? responseJson.optJSONObject("invite")
                            : data.optJSONObject("invite");

                    runOnUiThread(() -> {
                        hideProgress();
                        enableInviteButtons();

                        if (updatedInvite != null) {
                            inviteJson = updatedInvite;
                            MyApplication.getInstance().setCurrentGameInvite(updatedInvite);
                            readInviteState();
                            restartInviteTimerIfNeeded();
                            renderInvite();
                            renderBalanceActions();
                            maybeOpenStartedGame();
                        }

                        // A successful decline closes the lobby even if the reply carried no
                        // invite.
                        if (!accepted) {
                            finish();
                        }
                    });
                } else {
                    // The server's own message is shown when it gives one.
                    String message = responseJson.optString("message", "Could not respond to invite");
                    runOnUiThread(() -> {
                        hideProgress();
                        enableInviteButtons();
                        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                    });
                }
            } catch (Exception e) {
                runOnUiThread(() -> {
                    hideProgress();
                    enableInviteButtons();
                    Toast.makeText(this, "Could not respond to invite", Toast.LENGTH_SHORT).show();
                });
            }
        }).start();
    }

    /**
     * Called after every outcome of the respond and continue requests, so the buttons never stay
     * disabled after a reply.
     */
    private void enableInviteButtons() {
        acceptButton.setEnabled(true);
        rejectButton.setEnabled(true);
        exitButton.setEnabled(true);
    }

    /**
     * The warning dialog appears only when someone other than this user has accepted. Otherwise,
     * exiting declines the invite straight away with the loader.
     */
    private void handleExitClick() {
        if (hasOtherAcceptedPlayer()) {
            showCancelInviteDialog();
        } else {
            respondToInvite(false, true);
        }
    }

    /**
     * Players are matched by uuid against currentUserId, and the status check ignores case. A
     * missing players array counts as nobody else accepted.
     */
    private boolean hasOtherAcceptedPlayer() {
        JSONArray players = inviteJson == null ? null : inviteJson.optJSONArray("players");
        if (players == null) {
            return false;
        }

        String currentUserId = currentUserId();
        for (int i = 0; i < players.length(); i++) {
            JSONObject player = players.optJSONObject(i);
            if (player == null) {
                continue;
            }

            String playerId = player.optString("uuid", "");
            String status = player.optString("status", "");
            if (!currentUserId.equals(playerId) && "accepted".equalsIgnoreCase(status)) {
                return true;
            }
        }

        return false;
    }

    private void showCancelInviteDialog() {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (dialog.getWindow() != null) {
            // A transparent window background lets the custom layout's own shape show.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        }
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.fancygifdialog);

        TextView title = dialog.findViewById(R.id.title);
        TextView message = dialog.findViewById(R.id.message);
        Button negativeButton = dialog.findViewById(R.id.negativeBtn);
        Button positiveButton = dialog.findViewById(R.id.positiveBtn);
        ImageView gifImageView = dialog.findViewById(R.id.gifImageView);

        title.setText("Cancel Invite");
        message.setText("Leaving after players have accepted may cause you to lose your stake.");
        negativeButton.setText("Stay");
        positiveButton.setText("Leave");

        Glide.with(this)
                .asGif()
                .load(R.drawable.cancelinvite)
                .into(gifImageView);

        // Both the close icon and Stay just close the dialog; only Leave sends the decline.
        dialog.findViewById(R.id.dismissFab).setOnClickListener(v -> dialog.dismiss());
        negativeButton.setOnClickListener(v -> dialog.dismiss());
        positiveButton.setOnClickListener(v -> {
            dialog.dismiss();
            respondToInvite(false, true);
        });

        dialog.show();
    }

    /**
     * Compares the invite's initiated_by field with this user's id as read from the stored user
     * JSON.
     */
    private boolean isCurrentUserInitiator() {
        return inviteJson != null
                && currentUserId().equals(inviteJson.optString("initiated_by", ""));
    }

    private void showProgress(String title) {
        // Showing a dialog on a finishing activity would fail, so the call is skipped then.
        if (progressDialog == null || isFinishing() || isDestroyed()) {
            return;
        }

        progressDialog.setMessage(title);
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    private void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private void startInviteRefresh() {
        // Removing first keeps exactly one pending run, however many times this is called.
        inviteRefreshHandler.removeCallbacks(inviteRefreshRunnable);
        inviteRefreshHandler.postDelayed(inviteRefreshRunnable, 3000);
    }

    /**
     * There are three cases. A pending invitee accepts. An initiator of a still-pending invite
     * continues only when at least 2 players have accepted: with 1 accepted it shows a toast, with
     * 2 it calls continueGameRequest. Anything else tries to open the game.
     */
    private void handleContinueClick() {
        boolean currentUserIsInitiator = isCurrentUserInitiator();

        if ("pending".equalsIgnoreCase(currentPlayerStatus()) && !currentUserIsInitiator) {
            respondToInvite(true);
            return;
        }

        if (currentUserIsInitiator
                && inviteJson != null
                && "pending".equalsIgnoreCase(inviteJson.optString("status", ""))) {
            if (acceptedPlayerCount(inviteJson) < 2) {
                Toast.makeText(this, "Waiting for invited players to join", Toast.LENGTH_SHORT).show();
                return;
            }

            continueGameRequest();
            return;
        }

        openGameIfReady();
    }

    private void continueGameRequest() {
        String token = MyApplication.getInstance().getToken();
        String inviteId = inviteJson == null ? "" : inviteJson.optString("id", "");

        if (token == null || token.isEmpty() || inviteId.isEmpty()) {
            Toast.makeText(this, "Could not load game invite", Toast.LENGTH_SHORT).show();
            return;
        }

        // A short initiator sends nothing here; the top-up actions are shown instead.
        if (currentBalance() < parseAmount(stakeAmount)) {
            renderBalanceActions();
            return;
        }

        // Reject is left enabled during the continue request; only Continue and Exit are disabled.
        acceptButton.setEnabled(false);
        exitButton.setEnabled(false);
        showProgress("Starting game");

        new Thread(() -> {
            try {
                JSONObject payload = new JSONObject();
                payload.put("id", inviteId);

                // Payload is {"id": inviteId}.
                URL url = new URL(BASE_URL + "/v1/game-request/continue");
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Authorization", "Bearer " + token);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setDoOutput(true);

                try (OutputStream outputStream = connection.getOutputStream()) {
                    outputStream.write(payload.toString().getBytes(StandardCharsets.UTF_8));
                }

                int responseCode = connection.getResponseCode();
                InputStream inputStream = responseCode >= 200 && responseCode < 300
                        ? connection.getInputStream()
                        : connection.getErrorStream();

                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder responseBuilder = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    responseBuilder.append(line);
                }
                reader.close();
                connection.disconnect();

                JSONObject responseJson = new JSONObject(responseBuilder.toString());

                if (responseCode >= 200 && responseCode < 300) {
                    JSONObject data = responseJson.optJSONObject("data");
                    JSONObject updatedInvite = data == null
                            ? responseJson.optJSONObject("invite")
                            : data.optJSONObject("invite");

                    runOnUiThread(() -> {
                        hideProgress();
                        enableInviteButtons();

                        if (updatedInvite != null) {
                            inviteJson = updatedInvite;
                            MyApplication.getInstance().setCurrentGameInvite(updatedInvite);
                            readInviteState();
                            restartInviteTimerIfNeeded();
                            renderInvite();
                            renderBalanceActions();
                        }

                        // The game opens from the new snapshot, or from the old one if the reply
                        // carried no invite; openGameIfReady repeats its own checks either way.
                        openGameIfReady();
                    });
                } else {
                    String message = responseJson.optString("message", "Could not start game");
                    runOnUiThread(() -> {
                        hideProgress();
                        enableInviteButtons();
                        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                    });
                }
            } catch (Exception e) {
                runOnUiThread(() -> {
                    hideProgress();
                    enableInviteButtons();
                    Toast.makeText(this, "Could not start game", Toast.LENGTH_SHORT).show();
                });
            }
        }).start();
    }

    private void openGameIfReady() {
        // gameOpened makes this a one-time action, whichever path calls it.
        if (gameOpened || inviteJson == null) {
            return;
        }

        // The check order is: started, then funds. A started game with too little balance shows
        // the top-up actions instead of opening.
        if (!gameStarted(inviteJson)) {
            Toast.makeText(this, "Waiting for invited players to join", Toast.LENGTH_SHORT).show();
            return;
        }

        if (currentBalance() < parseAmount(stakeAmount)) {
            renderBalanceActions();
            return;
        }

        // The flag is set, and the music and polling are stopped, before launching, so nothing
        // started by this screen keeps running into the game.
        gameOpened = true;
        stopLobbyMusic();
        inviteRefreshHandler.removeCallbacks(inviteRefreshRunnable);

        // The extras use the same keys readInviteState reads, plus INVITE_ID.
        Intent intent = new Intent(this, GameManager.class);
        intent.putExtra("GAME", gameTitle);
        intent.putExtra("GAME_REF", gameRef);
        intent.putExtra("STAKE_AMOUNT", stakeAmount);
        intent.putExtra("STAKE_TYPE", stakeType);
        intent.putExtra("INVITE_ID", inviteJson.optString("id", ""));
        startActivity(intent);
        // Finishing removes the lobby from the back stack, so back from the game does not return
        // here.
        finish();
    }

    private JSONObject buildLocalGameState() {
        JSONObject gameState = new JSONObject();

        try {
            String currentUserId = currentUserId();
            int stakeAmountInt = parseAmount(stakeAmount);
            JSONArray players = new JSONArray();
            JSONObject selfPlayer = null;
            JSONArray invitePlayers = inviteJson == null ? null : inviteJson.optJSONArray("players");

            if (invitePlayers != null) {
                for (int i = 0; i < invitePlayers.length(); i++) {
                    JSONObject invitePlayer = invitePlayers.optJSONObject(i);
                    if (invitePlayer == null) {
                        continue;
                    }

                    String uuid = invitePlayer.optString("uuid", "");
                    String status = invitePlayer.optString("status", "");
                    boolean isAccepted = "accepted".equalsIgnoreCase(status);
                    boolean isSelfFromRing = acceptedFromRing
                            && currentUserId.equals(uuid)
                            && "pending".equalsIgnoreCase(status);

                    if (!isAccepted && !isSelfFromRing) {
                        continue;
                    }

                    JSONObject player = new JSONObject();
                    player.put("uuid", uuid.isEmpty() ? "player_" + i : uuid);
                    player.put("name", invitePlayer.optString("name", currentUserId.equals(uuid) ? currentUserName() : "Player"));
                    player.put("profile_image", invitePlayer.optString("profile_image", ""));
                    player.put("cards", currentUserId.equals(uuid) ? 4 : 4 + (i % 3));
                    player.put("kadi", false);

                    if (currentUserId.equals(uuid)) {
                        selfPlayer = player;
                    } else {
                        players.put(player);
                    }
                }
            }

            if (selfPlayer == null) {
                selfPlayer = new JSONObject();
                selfPlayer.put("uuid", currentUserId.isEmpty() ? "you" : currentUserId);
                selfPlayer.put("name", currentUserName());
                selfPlayer.put("profile_image", currentUserImage());
                selfPlayer.put("cards", 4);
                selfPlayer.put("kadi", false);
            }

            JSONArray orderedPlayers = new JSONArray();
            orderedPlayers.put(selfPlayer);
            for (int i = 0; i < players.length(); i++) {
                orderedPlayers.put(players.optJSONObject(i));
            }

            gameState.put("id", inviteJson == null ? "" : inviteJson.optString("id", ""));
            gameState.put("invite_id", inviteJson == null ? "" : inviteJson.optString("id", ""));
            gameState.put("game_type", gameTitle);
            gameState.put("game_ref", gameRef);
            gameState.put("currency", stakeType);
            gameState.put("stake", stakeAmount);
            gameState.put("won_amount", Math.max(stakeAmountInt, (int) (orderedPlayers.length() * stakeAmountInt * 0.9f)));
            gameState.put("currentPlayerId", selfPlayer.optString("uuid", currentUserId));
            gameState.put("players", orderedPlayers);
            gameState.put("topUnpickedIndex", 51);
            gameState.put("playTurnTimeLimit", 10000);
            gameState.put("turnStartedAt", System.currentTimeMillis() - 3000L);
            gameState.put("skipMultiPlayAvailable", true);
            gameState.put("skipMultiPlayMessage", "You have another K available for multi-play");

            JSONArray playedCards = new JSONArray();
            playedCards.put(new JSONObject().put("rank", 7).put("suit", 3).put("frontFace", true));
            gameState.put("playedCards", playedCards);

            JSONArray myCards = new JSONArray();
            myCards.put(new JSONObject().put("rank", 2).put("suit", 1).put("frontFace", true));
            myCards.put(new JSONObject().put("rank", 5).put("suit", 1).put("frontFace", true));
            myCards.put(new JSONObject().put("rank", 3).put("suit", 2).put("frontFace", true));
            myCards.put(new JSONObject().put("rank", 13).put("suit", 4).put("frontFace", true));
            gameState.put("myCards", myCards);
        } catch (Exception ignored) {
        }

        return gameState;
    }

    /**
     * The result is false with fewer than 2 players, or as soon as this user's own entry is
     * rejected or missed. Otherwise it is true when at least 2 have accepted and none are pending,
     * or when the invite itself is accepted. For example: accepted, accepted, missed gives true;
     * accepted, accepted, pending gives false unless the invite status is accepted.
     */
    private boolean gameStarted(JSONObject invite) {
        JSONArray players = invite.optJSONArray("players");
        if (players == null || players.length() <= 1) {
            return false;
        }

        int acceptedCount = 0;
        String currentUserId = currentUserId();

        for (int i = 0; i < players.length(); i++) {
            JSONObject player = players.optJSONObject(i);
            if (player == null) {
                continue;
            }

            String status = player.optString("status", "");
            if (currentUserId.equals(player.optString("uuid", ""))
                    && ("rejected".equalsIgnoreCase(status) || "missed".equalsIgnoreCase(status))) {
                return false;
            }

            if ("accepted".equalsIgnoreCase(status)) {
                acceptedCount++;
            }
        }

        return (acceptedCount >= 2 && pendingCount(players) == 0)
                || "accepted".equalsIgnoreCase(invite.optString("status", ""));
    }

    /**
     * Only a user whose own status reads accepted, including a pending one under acceptedFromRing,
     * is moved into the game automatically.
     */
    private void maybeOpenStartedGame() {
        if (inviteJson == null
                || gameOpened
                || !"accepted".equalsIgnoreCase(currentPlayerStatus())) {
            return;
        }

        if (gameStarted(inviteJson)) {
            openGameIfReady();
        }
    }

    private void startLobbyMusic() {
        // Both the general sound setting and the lobby music setting must be on.
        if (!SoundManager.gameSoundsEnabled(this)
                || !SoundManager.invitePendingMusicEnabled(this)) {
            return;
        }

        String token = MyApplication.getInstance().getToken();
        if (token == null || token.isEmpty()) {
            return;
        }

        new Thread(() -> {
            try {
                URL url = new URL(BASE_URL + "/v1/invite-pending-music");
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setRequestProperty("Authorization", "Bearer " + token);

                int responseCode = connection.getResponseCode();
                String responseBody = readResponse(connection, responseCode);
                connection.disconnect();

                // A non-2xx reply leaves the lobby silent; no error is shown.
                if (responseCode < 200 || responseCode >= 300) {
                    return;
                }

                JSONObject responseJson = new JSONObject(responseBody);
                JSONObject data = responseJson.optJSONObject("data");
                JSONArray tracks = data == null
                        ? responseJson.optJSONArray("tracks")
                        : data.optJSONArray("tracks");

                if (tracks == null || tracks.length() == 0) {
                    return;
                }

                // A track is picked at random from index 0 to length minus 1. An entry that is not
                // an object gives an empty URL, and nothing plays.
                JSONObject track = tracks.optJSONObject(new Random().nextInt(tracks.length()));
                String publicUrl = track == null ? "" : track.optString("public_url", "");
                if (!publicUrl.isEmpty()) {
                    // MediaPlayer setup and the field it is stored in are handled on the UI
                    // thread.
                    runOnUiThread(() -> playLobbyMusicUrl(publicUrl));
                }
            } catch (Exception ignored) {
            }
        }).start();
    }

    private void playLobbyMusicUrl(String musicUrl) {
        // The settings are checked again at play time. An existing player blocks a second one, so
        // repeated calls never stack tracks.
        if (isFinishing()
                || isDestroyed()
                || lobbyMusicPlayer != null
                || !SoundManager.gameSoundsEnabled(this)
                || !SoundManager.invitePendingMusicEnabled(this)) {
            return;
        }

        try {
            MediaPlayer player = new MediaPlayer();
            player.setDataSource(this, Uri.parse(musicUrl));

            float volume = SoundManager.invitePendingMusicVolume(this);
            player.setVolume(volume, volume);
            player.setLooping(true);
            // The remote track is prepared off the UI thread and starts once it is ready. A source
            // that cannot be prepared leaves the lobby silent.
            player.setOnPreparedListener(MediaPlayer::start);
            player.prepareAsync();

            // The player is stored before preparation ends, so stopLobbyMusic can reach it while
            // it is still preparing.
            lobbyMusicPlayer = player;
        } catch (Exception ignored) {
        }
    }

    private void stopLobbyMusic() {
        SoundManager.stop(lobbyMusicPlayer);
        // Clearing the field lets a later playLobbyMusicUrl start a new track.
        lobbyMusicPlayer = null;
    }

    /**
     * Counts entries whose status is accepted, ignoring case; a null invite or missing array gives
     * 0.
     */
    private int acceptedPlayerCount(JSONObject invite) {
        JSONArray players = invite == null ? null : invite.optJSONArray("players");
        if (players == null) {
            return 0;
        }

        int count = 0;
        for (int i = 0; i < players.length(); i++) {
            JSONObject player = players.optJSONObject(i);
            if (player != null && "accepted".equalsIgnoreCase(player.optString("status", ""))) {
                count++;
            }
        }

        return count;
    }

    /**
     * The caller must pass a non-null array; both callers check this first.
     */
    private int pendingCount(JSONArray players) {
        int count = 0;
        for (int i = 0; i < players.length(); i++) {
            JSONObject player = players.optJSONObject(i);
            if (player != null && "pending".equalsIgnoreCase(player.optString("status", ""))) {
                count++;
            }
        }
        return count;
    }

    /**
     * The id is looked up as user.id, then user.uuid, then top-level user_id, with the top-level
     * object used when there is no nested user. Unparseable user JSON gives "".
     */
    private String currentUserId() {
        try {
            JSONObject userJson = new JSONObject(MyApplication.getInstance().getUserJson());
            JSONObject user = userJson.optJSONObject("user");
            JSONObject source = user == null ? userJson : user;

            String id = source.optString("id", "");
            if (!id.isEmpty()) {
                return id;
            }

            id = source.optString("uuid", "");
            if (!id.isEmpty()) {
                return id;
            }

            return userJson.optString("user_id", "");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The resolved value's data is returned as is, so the attribute is expected to resolve to a
     * color.
     */
    private int themeColor(int attr) {
        TypedValue typedValue = new TypedValue();
        getTheme().resolveAttribute(attr, typedValue, true);
        return typedValue.data;
    }

    private void renderBalanceActions() {
        // Every money action starts hidden; only the branch chosen below shows one.
        hideMoneyActions();

        int stakeAmountInt = parseAmount(stakeAmount);
        int balance = currentBalance();
        boolean currentUserIsInitiator = isCurrentUserInitiator();
        String currentStatus = currentPlayerStatus();
        JSONArray players = inviteJson == null ? null : inviteJson.optJSONArray("players");
        int acceptedCount = inviteJson == null ? 0 : acceptedPlayerCount(inviteJson);
        int pendingCount = players == null ? 0 : pendingCount(players);

        // Exit is always shown, Reject never. Accept or Continue appears only when the checks
        // below allow it.
        acceptButton.setVisibility(View.GONE);
        exitButton.setVisibility(View.VISIBLE);
        rejectButton.setVisibility(View.GONE);

        // The initiator sees Continue only for a pending invite with at least 2 accepted and some
        // still pending, letting them start without waiting; once nobody is pending, the game
        // starts on its own.
        if (currentUserIsInitiator) {
            acceptButton.setText("Continue");
            String inviteStatus = inviteJson == null ? "" : inviteJson.optString("status", "");
            if ("pending".equalsIgnoreCase(inviteStatus)
                    && acceptedCount >= 2
                    && pendingCount > 0) {
                acceptButton.setVisibility(View.VISIBLE);
            }
        } else if ("pending".equalsIgnoreCase(currentStatus) && !acceptAfterDeposit) {
            acceptButton.setText("Accept");
            acceptButton.setVisibility(View.VISIBLE);
        }

        // With enough balance no money action is shown. A waiting invitee's accept is sent, then
        // the game opens if it has started. For example, a stake of 100 with a balance of 100
        // takes this branch.
        if (stakeAmountInt <= balance) {
            if (acceptAfterDeposit
                    && !isCurrentUserInitiator()
                    && "pending".equalsIgnoreCase(currentPlayerStatus())) {
                // The deposit's accept is sent once; the extra is dropped too, as every refresh
                // reads it again.
                acceptAfterDeposit = false;
                getIntent().removeExtra("ACCEPT_AFTER_DEPOSIT");
                respondToInvite(true);
            }
            maybeOpenStartedGame();
            return;
        }

        // A shortfall is routed by the stake currency. For example, a stake of 100 Kash with a
        // balance of 40 goes to showKashTopUpOrNudge(100, 40).
        if ("Coins".equalsIgnoreCase(stakeType)) {
            showCoinTopUp(stakeAmountInt, balance);
        } else {
            showKashTopUpOrNudge(stakeAmountInt, balance);
        }
    }

    private void hideMoneyActions() {
        if (swapCoinsButton != null) {
            swapCoinsButton.setVisibility(View.GONE);
        }
        if (topUpButton != null) {
            topUpButton.setVisibility(View.GONE);
        }
        if (depositPanel != null) {
            depositPanel.setVisibility(View.GONE);
        }
    }

    private void showKashTopUpOrNudge(int stakeAmountInt, int balance) {
        KadiAk47OptionsState.DepositNudge state =
                KadiAk47OptionsState.depositNudge();

        // The strict comparison means a largest option equal to the stake still shows the plain
        // top-up button.
        boolean maxOptionCoversStake = state.suggestedDepositMax > stakeAmountInt;

        if (maxOptionCoversStake) {
            // The nudge title has a {currency} placeholder, filled with Kash.
            depositTitle.setText(state.title.replace("{currency}", "Kash"));
            depositSubtitle.setText(state.subtitle);
            depositFooter.setText(state.footer);
            depositOption1.setText(formatAmount(state.suggestedDepositMin));
            depositOption2.setText(formatAmount(state.suggestedDepositMid));
            depositOption3.setText(formatAmount(state.suggestedDepositMax));
            depositPanel.setVisibility(View.VISIBLE);
            return;
        }

        // The shortfall shown is at least 25. A stake of 100 with a balance of 40 shows "Top-up
        // with 60 Kash" and "60 KASH = 60 KES", with the minimum note hidden. With a balance of
        // 90, the shortfall of 10 is raised to 25 and the note shows.
        int needed = Math.max(25, stakeAmountInt - balance);
        topUpButton.setPrefixText("You don't have enough Kash to continue");
        topUpButton.setButtonHeading("Top-up with " + formatAmount(needed) + " Kash");
        topUpButton.setButtonSubHeading(formatAmount(needed) + " KASH = " + formatAmount(needed) + " KES");
        topUpButton.setSuffixTextVisibility(needed == 25 ? View.VISIBLE : View.GONE);
        topUpButton.setSuffixText("Minimum Kash Top-up: 25 Kash");
        topUpButton.setVisibility(View.VISIBLE);
    }

    private void showCoinTopUp(int stakeAmountInt, int balance) {
        // The coin shortfall shown is at least 10,000 coins. The KES line rounds up as
        // topUpAmount charges, so 12,500 coins reads as 13 KES.
        int needed = Math.max(10000, stakeAmountInt - balance);
        topUpButton.setPrefixText("You don't have enough Coins to continue");
        topUpButton.setButtonHeading("Top-up with " + formatAmount(needed) + " Coins");
        topUpButton.setButtonSubHeading(formatAmount(needed) + " COINS = " + formatAmount((needed + 999) / 1000) + " KES");
        // The minimum note is shown only when the 10,000 floor was applied.
        topUpButton.setSuffixTextVisibility(needed == 10000 ? View.VISIBLE : View.GONE);
        topUpButton.setSuffixText("Minimum Coins Top-up: 10,000 coins");
        topUpButton.setVisibility(View.VISIBLE);
    }

    /**
     * With no cached wallet the balance is 0, so every money check treats the user as short until
     * a wallet arrives.
     */
    private int currentBalance() {
        JSONObject wallet = MyApplication.getInstance().getCachedWallet();
        if (wallet == null) {
            return 0;
        }

        if ("Coins".equalsIgnoreCase(stakeType)) {
            // For a Coins stake, bonus coins count toward the balance; Kash uses the balance field
            // alone.
            return wallet.optInt("coins", 0) + wallet.optInt("bonus_coins", 0);
        }

        return wallet.optInt("balance", 0);
    }

    /**
     * Returns the KES to charge. For Coins, the shortfall is divided by 1000 and rounded up, with
     * at least 10: a shortfall of 22,000 coins gives 22, and none gives 10. For Kash it is the
     * shortfall with at least 25: a shortfall of 60 gives 60.
     */
    private int topUpAmount() {
        int needed = Math.max(0, parseAmount(stakeAmount) - currentBalance());
        if ("Coins".equalsIgnoreCase(stakeType)) {
            return Math.max(10, (needed + 999) / 1000);
        }
        return Math.max(25, needed);
    }

    /**
     * Applies the promo table to the top-up amount in the stake's currency.
     */
    private int topUpCreditAmount() {
        return promoCreditAmount(stakeType, topUpAmount());
    }

    private void purchaseFromOptions(String currencyType, int amount, int creditAmount) {
        // Zero or negative amounts start no purchase.
        if (amount <= 0) {
            return;
        }

        // The deposit wait is set before the request, so the wallet update that follows a payment
        // sends the pending accept.
        acceptAfterDeposit = true;
        String type = "coins".equalsIgnoreCase(currencyType) ? "coins" : "kash";
        String actionType = "coins".equals(type) ? "purchase_coins" : "purchase_kash";
        // Spaces become non-breaking in the HTML message, so the phone number does not wrap.
        String phoneLabel = currentUserPhone().replace(" ", "&nbsp;");
        String initializing =
                "Initiating a M-pesa prompt of <strong>" + amount
                        + "</strong> KES<br />sent to phone: <strong>" + phoneLabel + "</strong>";
        String waiting =
                "M-pesa prompt of <strong>" + amount
                        + "</strong> KES<br />sent to phone: <strong>" + phoneLabel
                        + "</strong>.<br />Please wait to enter m-pesa pin";

        showMpesaPromptDialog(initializing, true);
        // The credited amount is never below the amount paid.
        sendPurchaseRequest(type, actionType, amount, Math.max(amount, creditAmount), waiting);
    }

    private void sendPurchaseRequest(
            String type,
            String actionType,
            int amount,
            int creditAmount,
            String waitingMessage) {
        String token = MyApplication.getInstance().getToken();
        // Without a token no request is sent.
        if (token == null || token.isEmpty()) {
            Toast.makeText(this, "Please sign in again", Toast.LENGTH_SHORT).show();
            return;
        }

        new Thread(() -> {
            try {
                // Both Kash and Coins purchases go to this one endpoint; the type and action_type
                // fields tell them apart.
                URL url = new URL(BASE_URL + "/v1/purchase/coins");
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Authorization", "Bearer " + token);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setDoOutput(true);

                JSONObject payload = new JSONObject();
                payload.put("type", type);
                payload.put("amount", amount);
                payload.put("action_type", actionType);
                // credit_amount is sent only when the promo raises it above the paid amount; for
                // example, paying 45 Kash sends a credit of 50.
                if (creditAmount > amount) {
                    payload.put("credit_amount", creditAmount);
                }

                OutputStream os = connection.getOutputStream();
                os.write(payload.toString().getBytes());
                os.flush();
                os.close();

                int responseCode = connection.getResponseCode();
                String response = readResponse(connection, responseCode);
                connection.disconnect();

                JSONObject responseJson = new JSONObject(response);
                // Success needs both a 2xx code and success true in the body; anything else closes
                // the prompt and shows the server message or a generic one.
                boolean success = responseCode >= 200
                        && responseCode < 300
                        && responseJson.optBoolean("success", false);

                runOnUiThread(() -> {
                    if (!success) {
                        if (mpesaDialog != null) {
                            mpesaDialog.cancel();
                        }
                        Toast.makeText(
                                this,
                                responseJson.optString("message", "Error occurred"),
                                Toast.LENGTH_SHORT).show();
                        return;
                    }

                    JSONObject data = responseJson.optJSONObject("data");
                    boolean developerMode = data != null && data.optBoolean("developer_mode", false);

                    // When developer_mode is set, the payment counts as finished at once. The
                    // prompt closes, a sound plays, and the wallet is refetched, which can send
                    // the pending accept through renderBalanceActions.
                    if (developerMode) {
                        if (mpesaDialog != null) {
                            mpesaDialog.cancel();
                        }
                        SoundManager.playChingChing(this);
                        fetchMiniWallet();
                        Toast.makeText(this, "Payment completed", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // Otherwise the prompt switches to the waiting text; the new balance then
                    // arrives by wallet push.
                    showMpesaPromptDialog(waitingMessage, true);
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

    private void showMpesaPromptDialog(String message, boolean showDepositLink) {
        // One dialog is built once and reused. Later calls only swap its message and reset its
        // listeners.
        if (mpesaDialog == null) {
            mpesaDialog = new Dialog(this);
            mpesaDialog.setContentView(R.layout.dialog_mpesa_prompt_sent);
            mpesaDialog.setCancelable(true);
        }

        TextView messageText = mpesaDialog.findViewById(R.id.message);
        Button cancel = mpesaDialog.findViewById(R.id.cancel);
        Button depositManually = mpesaDialog.findViewById(R.id.deposit_manually);

        messageText.setText(Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY));
        cancel.setOnClickListener(v -> mpesaDialog.cancel());
        depositManually.setVisibility(showDepositLink ? View.VISIBLE : View.GONE);
        // Manual deposit leaves the lobby music off and opens DepositActivity on top of this
        // screen.
        depositManually.setOnClickListener(v -> {
            mpesaDialog.cancel();
            stopLobbyMusic();
            startActivity(new Intent(this, DepositActivity.class));
        });

        if (!mpesaDialog.isShowing() && !isFinishing() && !isDestroyed()) {
            mpesaDialog.show();
        }

        // The window is set to full width and content height after showing, overriding the
        // dialog's default size.
        if (mpesaDialog.getWindow() != null) {
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            params.copyFrom(mpesaDialog.getWindow().getAttributes());
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            mpesaDialog.getWindow().setAttributes(params);
        }
    }

    /**
     * Reads the success or error stream by response code. With no stream, it returns "{}", so
     * callers parse an empty object and fall back to their default messages.
     */
    private String readResponse(HttpURLConnection connection, int responseCode) throws Exception {
        InputStream inputStream;
        if (responseCode >= 200 && responseCode < 300) {
            inputStream = connection.getInputStream();
        } else {
            inputStream = connection.getErrorStream();
        }

        if (inputStream == null) {
            return "{}";
        }

        BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder response = new StringBuilder();
        String line;
        while ((line = br.readLine()) != null) {
            response.append(line);
        }
        br.close();
        return response.toString();
    }

    private String currentUserPhone() {
        try {
            JSONObject userJson = new JSONObject(MyApplication.getInstance().getUserJson());
            JSONObject user = userJson.optJSONObject("user");
            String phone = user != null
                    ? user.optString("phone", "")
                    : userJson.optString("phone", "");
            // "phone" stands in as display text when the user JSON has no phone or cannot be
            // parsed.
            return phone.isEmpty() ? "phone" : phone;
        } catch (Exception e) {
            return "phone";
        }
    }

    private String currentUserName() {
        try {
            JSONObject userJson = new JSONObject(MyApplication.getInstance().getUserJson());
            JSONObject user = userJson.optJSONObject("user");
            JSONObject source = user == null ? userJson : user;
            // The name comes from name, then username, then "You".
            String name = source.optString("name", "");
            if (name.isEmpty()) {
                name = source.optString("username", "");
            }
            return name.isEmpty() ? "You" : name;
        } catch (Exception e) {
            return "You";
        }
    }

    private String currentUserImage() {
        try {
            JSONObject userJson = new JSONObject(MyApplication.getInstance().getUserJson());
            JSONObject user = userJson.optJSONObject("user");
            JSONObject source = user == null ? userJson : user;
            // The image is looked up as profile_image, then profileImage, then photo; none gives
            // "".
            String image = source.optString("profile_image", "");
            if (image.isEmpty()) {
                image = source.optString("profileImage", "");
            }
            if (image.isEmpty()) {
                image = source.optString("photo", "");
            }
            return image;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * A fixed promo table. For Coins, 27 credits 30 and 45 credits 50. For any other currency, 45
     * credits 50 and 190 credits 200. Every other amount credits itself.
     */
    private int promoCreditAmount(String currencyType, int paymentAmount) {
        if ("Coins".equalsIgnoreCase(currencyType)) {
            if (paymentAmount == 27) {
                return 30;
            }
            if (paymentAmount == 45) {
                return 50;
            }
            return paymentAmount;
        }

        if (paymentAmount == 45) {
            return 50;
        }
        if (paymentAmount == 190) {
            return 200;
        }
        return paymentAmount;
    }

    private void fetchMiniWallet() {
        String token = MyApplication.getInstance().getToken();
        if (token == null || token.isEmpty()) {
            return;
        }

        new Thread(() -> {
            try {
                URL url = new URL(BASE_URL + "/v2/wallet-mini");
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setRequestProperty("Authorization", "Bearer " + token);

                int responseCode = connection.getResponseCode();
                InputStream inputStream = responseCode >= 200 && responseCode < 300
                        ? connection.getInputStream()
                        : connection.getErrorStream();

                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder responseBuilder = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    responseBuilder.append(line);
                }
                reader.close();
                connection.disconnect();

                JSONObject responseJson = new JSONObject(responseBuilder.toString());
                JSONObject data = responseJson.optJSONObject("data");

                // Only a 2xx reply with success true and a data object replaces the cached wallet;
                // failures are dropped silently.
                if (responseCode >= 200
                        && responseCode < 300
                        && responseJson.optBoolean("success", false)
                        && data != null) {
                    runOnUiThread(() -> {
                        MyApplication.getInstance().setCachedWallet(data);
                        renderBalanceActions();
                    });
                }
            } catch (Exception ignored) {
            }
        }).start();
    }

    private void startInviteTimer() {
        // The remaining time is measured before the old timer is cancelled. With no expiry in the
        // invite it is 30 seconds.
        long millisInFuture = inviteExpiryRemainingMillis();

        if (countDownTimer != null) {
            countDownTimer.cancel();
        }

        // Recorded so restartInviteTimerIfNeeded can tell whether a later invite moved the expiry.
        activeInviteExpirySeconds = inviteExpirySeconds();

        // Ticks arrive every 1000 ms; each one recomputes the label from the synced clock.
        countDownTimer = new CountDownTimer(millisInFuture, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // The label follows the server-synced expiry rather than the timer's own countdown
                int expirySeconds = Math.max(
                        0,
                        (int) Math.ceil(inviteExpiryRemainingMillis() / 1000.0));
                timerCountDown.setText("Invite expiring in " + expirySeconds + " sec");
            }

            @Override
            public void onFinish() {
                timerCountDown.setText("Invite expired");
                if (isCurrentUserInitiator()) {
                    if (inviteJson != null && acceptedPlayerCount(inviteJson) >= 2) {
                        continueGameRequest();
                    } else {
                        respondToInvite(false, true);
                    }
                } else if ("pending".equalsIgnoreCase(currentPlayerStatus())) {
                    respondToInvite(false, true);
                }
            }
        };

        countDownTimer.start();
    }

    /**
     * A new timer starts only when the server sends a positive expiry that differs from the
     * current one. A missing expiry keeps the running timer.
     */
    private void restartInviteTimerIfNeeded() {
        long expiry = inviteExpirySeconds();
        if (expiry > 0 && expiry != activeInviteExpirySeconds) {
            startInviteTimer();
        }
    }

    /**
     * Subtracts the synced clock from the expiry. For example, an expiry of 1,700,000,030 s
     * against a synced time of 1,700,000,000,000 ms leaves 30,000 ms. A passed expiry gives 1 ms,
     * so the timer finishes almost at once.
     */
    private long inviteExpiryRemainingMillis() {
        long expirySeconds = inviteExpirySeconds();
        if (expirySeconds <= 0) {
            return 30000L;
        }

        long expiresAtMillis = expirySeconds * 1000L;
        return Math.max(1, expiresAtMillis - currentServerSyncedMillis());
    }

    /**
     * Reads invite_expiry.seconds; a missing object or field gives 0, meaning no expiry.
     */
    private long inviteExpirySeconds() {
        JSONObject inviteExpiry = inviteJson == null ? null : inviteJson.optJSONObject("invite_expiry");
        if (inviteExpiry == null) {
            return 0L;
        }

        return inviteExpiry.optLong("seconds", 0L);
    }

    /**
     * The offset is server time minus device time. For example, server 1,000 s plus 500,000,000
     * nanos is 1,000,500 ms; with the device at 1,000,200 ms, the offset is 300. A missing or
     * non-positive time keeps the previous offset.
     */
    private void syncServerTime(JSONObject invite) {
        JSONObject serverTime = invite == null ? null : invite.optJSONObject("server_time");
        if (serverTime == null) {
            return;
        }

        long serverSeconds = serverTime.optLong("seconds", 0L);
        if (serverSeconds <= 0) {
            return;
        }

        long serverMillis = serverSeconds * 1000L + Math.round(serverTime.optLong("nanos", 0L) / 1_000_000.0);
        serverTimeOffsetMillis = serverMillis - System.currentTimeMillis();
    }

    private long currentServerSyncedMillis() {
        return System.currentTimeMillis() + serverTimeOffsetMillis;
    }

    private void handleInviteEnded() {
        if (gameOpened || inviteJson == null) {
            return;
        }

        // An invite that has ended as a whole closes the lobby before this user's own entry is
        // checked.
        String inviteStatus = inviteJson.optString("status", "");
        if ("rejected".equalsIgnoreCase(inviteStatus)
                || "missed".equalsIgnoreCase(inviteStatus)
                || "expired".equalsIgnoreCase(inviteStatus)) {
            Toast.makeText(this, "Game request ended", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        JSONArray players = inviteJson.optJSONArray("players");
        if (players == null) {
            return;
        }

        String currentUserId = currentUserId();

        // Only this user's entry matters; the loop returns after the first match, whatever its
        // status.
        for (int i = 0; i < players.length(); i++) {
            JSONObject player = players.optJSONObject(i);
            if (player == null || !currentUserId.equals(player.optString("uuid", ""))) {
                continue;
            }

            String status = player.optString("status", "");
            if ("rejected".equalsIgnoreCase(status)
                    || "missed".equalsIgnoreCase(status)
                    || "expired".equalsIgnoreCase(status)) {
                Toast.makeText(this, "You are no longer part of this game request", Toast.LENGTH_SHORT).show();
                finish();
            }

            return;
        }
    }

    /**
     * Returns this user's status from the players array. It is "" when there is no invite, no
     * array, or no matching uuid, and pending reads as accepted when acceptedFromRing is set.
     */
    private String currentPlayerStatus() {
        if (inviteJson == null) {
            return "";
        }

        String currentUserId = currentUserId();
        JSONArray players = inviteJson.optJSONArray("players");
        if (players == null) {
            return "";
        }

        for (int i = 0; i < players.length(); i++) {
            JSONObject player = players.optJSONObject(i);
            if (player != null && currentUserId.equals(player.optString("uuid", ""))) {
                if (acceptedFromRing && "pending".equalsIgnoreCase(player.optString("status", ""))) {
                    return "accepted";
                }
                return player.optString("status", "");
            }
        }

        return "";
    }

    /**
     * Commas are removed before parsing, so "1,250" gives 1250. Null, decimals such as "25.50", or
     * text all give 0.
     */
    private int parseAmount(String amount) {
        try {
            return Integer.parseInt(amount.replace(",", ""));
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Always uses US grouping, so 10000 gives "10,000" whatever the device locale.
     */
    private String formatAmount(int amount) {
        return NumberFormat.getNumberInstance(Locale.US).format(amount);
    }

    /**
     * Upper-cases the first letter and lower-cases the rest, so "KASH" gives "Kash".
     */
    private String titleCase(String value) {
        if (value == null || value.isEmpty()) {
            return "";
        }

        return value.substring(0, 1).toUpperCase() + value.substring(1).toLowerCase();
    }

    /**
     * Back behaves like Exit: it declines, or warns first, rather than closing the screen
     * directly.
     */
    @Override
    public void onBackPressed() {
        handleExitClick();
    }

    private static class InviteRow {
        final String title;
        final String subtitle;
        final String status;
        final String profileImage;

        InviteRow(String title, String subtitle, String status, String profileImage) {
            this.title = title;
            this.subtitle = subtitle;
            this.status = status;
            // The image is trimmed, and null becomes "", so the adapter can test it with isEmpty
            // alone.
            this.profileImage = profileImage == null ? "" : profileImage.trim();
        }
    }

    /**
     * Binds InviteRow entries into the generic list row layout, hiding the parts of that layout
     * this screen does not use.
     */
    private static class InviteAdapter extends RecyclerView.Adapter<InviteAdapter.InviteViewHolder> {
        private final List<InviteRow> rows;

        InviteAdapter(List<InviteRow> rows) {
            this.rows = rows;
        }

        @NonNull
        @Override
        public InviteViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_row_generic_activity, parent, false);
            return new InviteViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull InviteViewHolder holder, int position) {
            InviteRow row = rows.get(position);
            holder.title.setText(row.title);
            // Each row reads as the subtitle with a colon, then the raw status in color, for
            // example "Invite:" then "pending".
            holder.messageText.setText(row.subtitle + ":");
            holder.messageTextEmphasis.setText(row.status);
            holder.messageTextEmphasis.setVisibility(View.VISIBLE);
            holder.messageTextEmphasis.setTextColor(statusColor(holder, row.status));
            hideOptionalBadges(holder);
            bindProfileImage(holder, row);
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }

        /**
         * With an image, the initials text is hidden so a recycled view does not show old
         * initials. Without one, a plain circle and the initials are shown.
         */
        private void bindProfileImage(InviteViewHolder holder, InviteRow row) {
            if (!row.profileImage.isEmpty()) {
                holder.iconText.setVisibility(View.GONE);
                Glide.with(holder.itemView.getContext())
                        .load(row.profileImage)
                        .circleCrop()
                        .placeholder(R.drawable.profile)
                        .error(R.drawable.profile)
                        .into(holder.profileImage);
                return;
            }

            holder.profileImage.setImageResource(R.drawable.bg_circle);
            holder.iconText.setText(initials(row.title));
            holder.iconText.setVisibility(View.VISIBLE);
        }

        /**
         * The shared row layout has badges that never apply here, so all of them are hidden on
         * every bind.
         */
        private void hideOptionalBadges(InviteViewHolder holder) {
            holder.time.setVisibility(View.GONE);
            holder.winRatio.setVisibility(View.GONE);
            holder.contactIndicator.setVisibility(View.GONE);
            holder.verifiedIndicator.setVisibility(View.GONE);
            holder.onlineIndicator.setVisibility(View.GONE);
            holder.messageTypeIcon.setVisibility(View.GONE);
            holder.ellipsisAnimation.setVisibility(View.GONE);
        }

        /**
         * Green marks accepted and red marks rejected, missed or expired, ignoring case. Any other
         * status uses the title's current text color.
         */
        private int statusColor(InviteViewHolder holder, String status) {
            String normalized = status == null ? "" : status.toLowerCase(Locale.US);
            if ("accepted".equals(normalized)) {
                return holder.itemView.getContext().getColor(R.color.green_900);
            }
            if ("rejected".equals(normalized)
                    || "missed".equals(normalized)
                    || "expired".equals(normalized)) {
                return holder.itemView.getContext().getColor(R.color.red_900);
            }
            return holder.title.getCurrentTextColor();
        }

        /**
         * Blank names give "V". One word gives its first letter, and more words give the first
         * letters of the first two: "red fox hunt" gives "RF".
         */
        private String initials(String name) {
            if (name == null || name.trim().isEmpty()) {
                return "V";
            }

            String[] words = name.trim().split("\\s+");
            if (words.length == 1) {
                return words[0].substring(0, 1).toUpperCase(Locale.US);
            }

            return (words[0].substring(0, 1) + words[1].substring(0, 1))
                    .toUpperCase(Locale.US);
        }

        /**
         * Looks up every child view once, at creation, so binding does no view lookups.
         */
        static class InviteViewHolder extends RecyclerView.ViewHolder {
            final TextView title;
            final TextView messageText;
            final TextView messageTextEmphasis;
            final TextView time;
            final TextView iconText;
            final TextView winRatio;
            final ImageView profileImage;
            final ImageView contactIndicator;
            final ImageView verifiedIndicator;
            final ImageView onlineIndicator;
            final ImageView messageTypeIcon;
            final View ellipsisAnimation;

            InviteViewHolder(@NonNull View itemView) {
                super(itemView);
                title = itemView.findViewById(R.id.list_title);
                messageText = itemView.findViewById(R.id.message_text);
                messageTextEmphasis = itemView.findViewById(R.id.message_text_emphasis);
                time = itemView.findViewById(R.id.time);
                iconText = itemView.findViewById(R.id.icon_text);
                winRatio = itemView.findViewById(R.id.win_ratio);
                profileImage = itemView.findViewById(R.id.icon_profile);
                contactIndicator = itemView.findViewById(R.id.is_contact_indicator);
                verifiedIndicator = itemView.findViewById(R.id.is_verified_indicator);
                onlineIndicator = itemView.findViewById(R.id.online_indicator);
                messageTypeIcon = itemView.findViewById(R.id.message_type_icon);
                ellipsisAnimation = itemView.findViewById(R.id.ellipsis_animation);
            }
        }
    }
}
