/*
 * Shows one tournament's details and drives ticket purchase from this screen. The tournament comes
 * from the TOURNAMENT_JSON intent extra or, when that is missing, from the first entry of the
 * tournaments endpoint; bindTournament then fills the views and sets the purchase button. The
 * button opens the pre-lobby, claims a free ticket, or starts a paid wallet top-up. After a top-up
 * the screen polls the tournaments endpoint every 2.5 seconds, and also on each wallet realtime
 * event, until the ticket shows as bought or 24 polls pass. Network calls run on plain threads and
 * post results back with runOnUiThread, and waitingForWalletTopUp is the shared flag that starts
 * and stops polling.
 */
package com.dorlara.app.activity.tournament;

import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.iwgang.countdownview.CountdownView;

import com.dorlara.app.MyApplication;
import com.dorlara.app.R;
import com.dorlara.app.classes.ui.AdvancedButton;
import com.dorlara.app.engine.AlarmHelper;
import com.dorlara.app.network.WalletRealtimeManager;
import com.dorlara.app.receiver.AlarmReceiver;
import com.dorlara.app.utils.SoundManager;
import com.dorlara.app.wallet.DepositActivity;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TournamentDetailsActivity extends AppCompatActivity {
    private static final String BASE_URL = "https://tournaments.backend.example";

    private Tournament tournament;
    private TournamentLevelAdapter adapter;
    private ProgressBar progressBar;
    private TextView startTime;
    private TextView terms;
    private CountdownView countdownView;
    private AdvancedButton purchaseTicket;
    /**
     * True only while a paid top-up awaits confirmation; every poll step checks it, so clearing it
     * ends the loop.
     */
    private boolean waitingForWalletTopUp;
    /**
     * Polls scheduled since the top-up began; purchaseKashForTicket resets it to 0, and it is
     * capped at 24, about a minute at 2.5 seconds each.
     */
    private int ticketPollAttempts;

    /**
     * The poll is moved onto the UI thread, where the counter and views are touched; each event
     * adds one delayed poll and counts toward the 24-attempt cap.
     */
    private final WalletRealtimeManager.Listener walletRealtimeListener = data -> {
        if (waitingForWalletTopUp) {
            runOnUiThread(this::pollTicketPurchase);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tournament_details);

        getWindow().setStatusBarColor(getResources().getColor(android.R.color.white));
        getWindow().setNavigationBarColor(getResources().getColor(android.R.color.white));
        // The light navigation bar flag exists only from API 26, so older versions set just the
        // light status bar flag.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
                : View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        getWindow().getDecorView().setSystemUiVisibility(flags);

        View root = findViewById(android.R.id.content);
        // Adds 32 pixels of bottom padding on top of whatever the content view already had.
        root.setPadding(root.getPaddingLeft(), root.getPaddingTop(), root.getPaddingRight(), root.getPaddingBottom() + 32);

        progressBar = findViewById(R.id.progress_bar);
        startTime = findViewById(R.id.tournament_start_time);
        terms = findViewById(R.id.terms_and_conditions);
        countdownView = findViewById(R.id.count_down_timer);
        purchaseTicket = findViewById(R.id.purchase_ticket);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());

        RecyclerView recyclerView = findViewById(R.id.rvMain);
        adapter = new TournamentLevelAdapter();
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        // Branch order matters: coming soon is checked first, then a held ticket, then a free
        // ticket, and only a priced ticket starts the M-Pesa top-up.
        purchaseTicket.setOnClickListener(v -> {
            if (tournament == null) return;
            if (tournament.isComingSoon()) {
                Toast.makeText(this, "Tournament Coming Soon", Toast.LENGTH_SHORT).show();
            } else if (tournament.hasPurchasedTicket()) {
                openPreLobby(false);
            } else if (tournament.getTicketCost() == 0) {
                // A free ticket is claimed at once; nothing is paid through M-Pesa.
                purchaseTicket(true);
            } else {
                purchaseKashForTicket();
            }
        });

        // A null or empty extra, or the literal text null, counts as missing and triggers a fetch
        // instead.
        String json = getIntent().getStringExtra("TOURNAMENT_JSON");
        if (json == null || json.isEmpty() || "null".equals(json)) {
            fetchTournament();
        } else {
            bindTournament(json);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The listener is registered only while the screen is started, so wallet events arriving
        // while it is stopped schedule no poll.
        MyApplication.getInstance().getWalletRealtimeManager().addListener(walletRealtimeListener);
    }

    @Override
    protected void onStop() {
        MyApplication.getInstance().getWalletRealtimeManager().removeListener(walletRealtimeListener);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Ends a pending M-Pesa wait, so its polls stop with the screen.
        waitingForWalletTopUp = false;
        super.onDestroy();
    }

    /**
     * Parses the payload, replaces the stored tournament, then refreshes the title, player count,
     * start text, countdown, levels, terms and button. Any failure, including a malformed payload,
     * shows a toast and closes the screen. Each poll response calls it again, so the views follow
     * the latest server state.
     */
    private void bindTournament(String json) {
        try {
            tournament = Tournament.fromJson(json);

            TextView toolbarTitle = findViewById(R.id.main_toolbar_title);
            toolbarTitle.setText(tournament.getDescription() + " Options");

            TextView playersPerLevel = findViewById(R.id.players_per_level);
            playersPerLevel.setText(String.valueOf(tournament.getMaxPlayers()));

            // Coming soon is checked first here and again for the button, so a coming-soon
            // tournament never shows ticket actions even when a ticket is held.
            if (tournament.isComingSoon()) {
                startTime.setText("Tournament Coming Soon");
                countdownView.stop();
            } else {
                startTime.setText(Html.fromHtml(tournament.getTournamentPrefixString(false)));
                countdownView.start(tournament.getCountDownMilliseconds());
            }

            List<TournamentLevel> levels = tournament.getLevels();
            // The adapter receives the configured level count alongside the levels actually
            // present.
            adapter.setLevels(levels, tournament.getMaxLevels());

            terms.setText(Html.fromHtml(
                    "Minimum guaranteed levels: <strong>3</strong> for a chance to win "
                            + "<strong>" + tournament.getMaxTournamentPayout() + " " + tournament.getPrizeMoneyCurrency() + "</strong>. "
                            + "Max levels depend on group size. Gamers grouped by purchase time. "
                            + "<strong>Buy early</strong> to increase your chances of playing <strong>more levels</strong>. "
                            + "See More <u>Terms and Conditions</u>."
            ));

            if (tournament.isComingSoon()) {
                purchaseTicket.setEnabled(false);
                purchaseTicket.setAlpha(.75f);
                purchaseTicket.setButtonHeading("Tournament Coming Soon");
                purchaseTicket.setButtonSubHeading("Check back later");
            } else if (tournament.hasPurchasedTicket()) {
                purchaseTicket.setEnabled(true);
                purchaseTicket.setAlpha(1f);
                purchaseTicket.setButtonHeading("Go To Tournament Lobby");
                purchaseTicket.setButtonSubHeading("Level " + tournament.getCurrentLevel() + " of " + tournament.getBatchMaxLevel());
                scheduleReminder();
            } else if (tournament.getTicketCost() == 0) {
                purchaseTicket.setEnabled(true);
                purchaseTicket.setAlpha(1f);
                purchaseTicket.setButtonHeading("Claim Free Ticket");
                purchaseTicket.setButtonSubHeading("This tournament's ticket costs nothing");
            } else {
                purchaseTicket.setEnabled(true);
                purchaseTicket.setAlpha(1f);
                purchaseTicket.setButtonHeading("Pay " + tournament.getTicketCost() + " KES");
                purchaseTicket.setButtonSubHeading("Ticket purchase uses fresh M-Pesa payment");
            }
        } catch (Exception e) {
            Toast.makeText(this, "Could not load tournament", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * A held ticket: the reminder (AlarmReceiver) is set for a few minutes before the user's level
     * starts, replacing any set before. A level that starts sooner gets none.
     */
    private void scheduleReminder() {
        // The trigger time is now + countDown − REMINDER_LEAD_MS, which is the lead before the
        // level starts; the cancel runs first even when nothing new is scheduled.
        AlarmHelper alarmHelper = new AlarmHelper(this);
        alarmHelper.cancelAlarm(tournament.getUuid());
        long countDown = tournament.getCountDownMilliseconds();
        if (countDown > AlarmReceiver.REMINDER_LEAD_MS) {
            alarmHelper.scheduleAlarm(System.currentTimeMillis() + countDown - AlarmReceiver.REMINDER_LEAD_MS,
                    AlarmReceiver.TYPE_TOURNAMENT_REMINDER, tournament.getUuid());
        }
    }

    /**
     * Called only when no tournament came in the intent; it takes the first entry of the list
     * endpoint. An empty list or any network or parse error closes the screen after a toast.
     */
    private void fetchTournament() {
        showLoading(true);
        new Thread(() -> {
            try {
                HttpURLConnection connection = openConnection(BASE_URL + "/v1/tournaments", "GET", false);
                JSONObject response = readJson(connection);
                JSONArray array = response.optJSONArray("tournaments");
                JSONObject tournamentJson = array == null || array.length() == 0 ? null : array.optJSONObject(0);

                runOnUiThread(() -> {
                    showLoading(false);
                    if (tournamentJson == null) {
                        Toast.makeText(this, "Tournament not found", Toast.LENGTH_SHORT).show();
                        finish();
                        return;
                    }
                    bindTournament(tournamentJson.toString());
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    showLoading(false);
                    Toast.makeText(this, "Could not load tournament", Toast.LENGTH_SHORT).show();
                    finish();
                });
            }
        }).start();
    }

    /**
     * Asks the server to issue the ticket directly; the only caller uses it for free tickets. A
     * 402 reply switches to the M-Pesa top-up, and other non-2xx codes or success false show the
     * server's message. On success the returned tournament is bound again and the pre-lobby opens
     * with the purchase sound.
     */
    private void purchaseTicket(boolean startedPurchase) {
        if (tournament == null) return;
        // Clears any pending top-up wait first, so a running poll loop stops before this direct
        // purchase.
        waitingForWalletTopUp = false;
        showLoading(true);

        new Thread(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("tournament_uuid", tournament.getUuid());
                body.put("source", "tournament_details_activity");

                HttpURLConnection connection = openConnection(BASE_URL + "/v1/purchase/tournament-ticket", "POST", true);
                writeBody(connection, body);

                JSONObject response = readJson(connection);
                int responseCode = connection.getResponseCode();
                if (responseCode == 402) {
                    runOnUiThread(() -> {
                        showLoading(false);
                        purchaseKashForTicket();
                    });
                    return;
                }

                // A 2xx reply with success false is still a failure; when the body has no message
                // the generic text is shown.
                if (responseCode < 200 || responseCode >= 300 || !response.optBoolean("success", false)) {
                    String message = response.optString("message", "Could not buy ticket");
                    runOnUiThread(() -> {
                        showLoading(false);
                        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                    });
                    return;
                }

                JSONArray array = response.optJSONArray("tournaments");
                JSONObject updated = array == null || array.length() == 0 ? null : array.optJSONObject(0);
                runOnUiThread(() -> {
                    showLoading(false);
                    // The pre-lobby opens even if the response held no tournament, using the one
                    // bound before.
                    if (updated != null) bindTournament(updated.toString());
                    openPreLobby(true);
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    showLoading(false);
                    Toast.makeText(this, "Could not buy ticket", Toast.LENGTH_SHORT).show();
                });
            }
        }).start();
    }

    /**
     * Starts a wallet top-up for the ticket cost, tagged as a tournament ticket purchase. The flag
     * and counter are set before the request, so realtime events that arrive meanwhile already
     * count as polls. On a successful start the prompt dialog shows and polling begins; otherwise
     * a toast shows the server message.
     */
    private void purchaseKashForTicket() {
        if (tournament == null) return;
        waitingForWalletTopUp = true;
        ticketPollAttempts = 0;
        showLoading(true);

        new Thread(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("type", "kash");
                body.put("amount", tournament.getTicketCost());
                body.put("credit_amount", tournament.getTicketCost());
                body.put("action_type", "purchase_tournament_ticket");
                body.put("tournament_uuid", tournament.getUuid());

                HttpURLConnection connection = openConnection(BASE_URL + "/v1/purchase/coins", "POST", true);
                writeBody(connection, body);

                JSONObject response = readJson(connection);
                int responseCode = connection.getResponseCode();

                runOnUiThread(() -> {
                    showLoading(false);
                    if (responseCode >= 200 && responseCode < 300 && response.optBoolean("success", false)) {
                        showMpesaPrompt();
                        pollTicketPurchase();
                    } else {
                        Toast.makeText(this, response.optString("message", "Could not start deposit"), Toast.LENGTH_SHORT).show();
                    }
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    showLoading(false);
                    Toast.makeText(this, "Could not start deposit", Toast.LENGTH_SHORT).show();
                });
            }
        }).start();
    }

    /**
     * The copied window attributes are applied after show() to stretch the dialog to full width.
     * The manual deposit button closes the dialog and opens the deposit screen, while polling
     * carries on.
     */
    private void showMpesaPrompt() {
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_mpesa_prompt_sent);
        dialog.setCancelable(true);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        lp.copyFrom(window.getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

        TextView message = dialog.findViewById(R.id.message);
        message.setText(Html.fromHtml("M-pesa prompt of <strong>" + tournament.getTicketCost() + "</strong> KES<br />sent to your phone.<br />Please wait to enter m-pesa pin"));

        Button cancel = dialog.findViewById(R.id.cancel);
        cancel.setOnClickListener(v -> dialog.cancel());

        Button deposit = dialog.findViewById(R.id.deposit_manually);
        deposit.setOnClickListener(v -> {
            dialog.cancel();
            Intent intent = new Intent(this, DepositActivity.class);
            startActivity(intent);
        });

        dialog.show();
        window.setAttributes(lp);
    }

    /**
     * Schedules one status check 2.5 seconds later on the main looper. It returns at once when the
     * wait has ended or no tournament is bound. The 25th call clears the wait and shows a toast
     * instead, so at most 24 checks are scheduled per top-up.
     */
    private void pollTicketPurchase() {
        if (!waitingForWalletTopUp || tournament == null) return;
        if (ticketPollAttempts >= 24) {
            waitingForWalletTopUp = false;
            Toast.makeText(this, "Still waiting for M-Pesa confirmation", Toast.LENGTH_SHORT).show();
            return;
        }

        ticketPollAttempts++;
        new Handler(Looper.getMainLooper()).postDelayed(this::fetchTournamentForTicketStatus, 2500);
    }

    /**
     * Checks the flag again, since onDestroy, a success or a direct purchase may have cleared it
     * during the delay. Any response is bound for display; a held ticket ends the wait and opens
     * the pre-lobby, while no data or an error schedules the next poll.
     */
    private void fetchTournamentForTicketStatus() {
        if (!waitingForWalletTopUp || tournament == null) return;
        new Thread(() -> {
            try {
                HttpURLConnection connection = openConnection(BASE_URL + "/v1/tournaments", "GET", false);
                JSONObject response = readJson(connection);
                JSONArray array = response.optJSONArray("tournaments");
                JSONObject updated = array == null || array.length() == 0 ? null : array.optJSONObject(0);

                runOnUiThread(() -> {
                    if (updated != null) {
                        bindTournament(updated.toString());
                        try {
                            // A separate parse gives the ticket check its own object; if it fails,
                            // control falls through to the next poll.
                            Tournament updatedTournament = Tournament.fromJson(updated.toString());
                            if (updatedTournament.hasPurchasedTicket()) {
                                waitingForWalletTopUp = false;
                                tournament = updatedTournament;
                                openPreLobby(true);
                                return;
                            }
                        } catch (Exception ignored) {
                        }
                    }
                    pollTicketPurchase();
                });
            } catch (Exception e) {
                runOnUiThread(this::pollTicketPurchase);
            }
        }).start();
    }

    /**
     * Passes the current raw JSON and whether the ticket was just bought, then finishes this
     * screen so going back skips it.
     */
    private void openPreLobby(boolean justPurchased) {
        if (justPurchased) {
            SoundManager.playChingChing(this);
        }
        Intent intent = new Intent(this, TournamentPreLobbyActivity.class);
        // An empty extra is sent when no tournament is bound.
        intent.putExtra("TOURNAMENT_JSON", tournament == null ? "" : tournament.getRawJson());
        intent.putExtra("PURCHASED_TICKET", justPurchased);
        startActivity(intent);
        finish();
    }

    /**
     * Each request carries the app's bearer token and a JSON content type, with 10-second connect
     * and read timeouts; output is enabled only for requests that write a body.
     */
    private HttpURLConnection openConnection(String url, String method, boolean withBody) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Authorization", "Bearer " + MyApplication.getInstance().getToken());
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        connection.setDoOutput(withBody);
        return connection;
    }

    private void writeBody(HttpURLConnection connection, JSONObject body) throws Exception {
        try (OutputStream os = connection.getOutputStream()) {
            os.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Reads the error stream for non-2xx codes, so the server's message can still be parsed. Lines
     * are joined without newlines, which JSON does not need, and an empty or non-JSON body throws.
     */
    private JSONObject readJson(HttpURLConnection connection) throws Exception {
        int responseCode = connection.getResponseCode();
        InputStream inputStream = responseCode >= 200 && responseCode < 300
                ? connection.getInputStream()
                : connection.getErrorStream();
        StringBuilder responseBuilder = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
            String line;
            while ((line = reader.readLine()) != null) {
                responseBuilder.append(line);
            }
        }
        return new JSONObject(responseBuilder.toString());
    }

    private void showLoading(boolean loading) {
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
    }
}
