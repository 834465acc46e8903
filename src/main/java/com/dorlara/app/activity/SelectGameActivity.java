/*
 * Runs the home screen: a list of games fetched from the server, pull-to-refresh, and entries to
 * the wallet, gift, connections, profile, settings pages, legal pages and sign-out. loadGames
 * fetches on a worker thread, then replaces the shared games list on the UI thread. The adapter
 * holds that same list and redraws after notifyDataSetChanged. Taps on a card come back through
 * the OnGameClickListener methods, which choose the next screen by game type. signOut tells the
 * server about the push token first and the session second, and only then clears the local
 * session.
 */
package com.dorlara.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dorlara.app.MyApplication;
import com.dorlara.app.R;
import com.dorlara.app.activity.kwikies.BlitzLobbyActivity;
import com.dorlara.app.activity.tournament.TournamentDetailsActivity;
import com.dorlara.app.adapter.SelectGameAdapter;
import com.dorlara.app.kadiak47.KadiAk47GameSpec;
import com.dorlara.app.kadiak47.KadiAk47HowToPlayLauncher;
import com.dorlara.app.kadiak47.KadiAk47Launcher;
import com.dorlara.app.model.SelectGame;
import com.dorlara.app.network.AuthApi;
import com.dorlara.app.network.FcmTokenUploader;
import com.dorlara.app.util.SystemBarInsets;
import com.dorlara.app.wallet.WalletActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The home: the games from the server (normal games, the tournament and the blitz lobby) and the
 * ways to the other screens.
 */
public class SelectGameActivity extends AppCompatActivity implements SelectGameAdapter.OnGameClickListener {

    private static final String BASE_URL = "https://game-backend.example";
    /** How long sign-out gives the push-token deactivation before the token is revoked. */
    private static final long SIGN_OUT_PAUSE_MS = 700;

    /**
     * The adapter gets this list by reference. Only the UI-thread block in loadGames changes it.
     */
    private final List<SelectGame> games = new ArrayList<>();
    private SelectGameAdapter adapter;
    private SwipeRefreshLayout swipeRefresh;
    private TextView tvEmpty;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_game);
        SystemBarInsets.configureLightScreen(this);
        SystemBarInsets.applyContentBottomPadding(this);

        RecyclerView rvGames = findViewById(R.id.rvGames);
        swipeRefresh = findViewById(R.id.swipeRefresh);
        tvEmpty = findViewById(R.id.tvEmpty);
        adapter = new SelectGameAdapter(this, games, this);
        rvGames.setLayoutManager(new LinearLayoutManager(this));
        rvGames.setAdapter(adapter);
        swipeRefresh.setOnRefreshListener(this::loadGames);
        findViewById(R.id.btnWallet).setOnClickListener(v -> startActivity(new Intent(this, WalletActivity.class)));
        findViewById(R.id.btnDailyGift).setOnClickListener(v -> startActivity(
                new Intent(this, ClaimGiftActivity.class).putExtra("advocacy_gift", false)));
        findViewById(R.id.btnConnections).setOnClickListener(v -> startActivity(new Intent(this, ConnectionsActivity.class)));
        wireAccountEntries();

        loadGames();
    }

    /** Back on the home after another screen: the cards show what changed there (a ticket bought). */
    @Override
    protected void onRestart() {
        super.onRestart();
        loadGames();
    }

    private void loadGames() {
        // The spinner turns off only in the UI-thread block below, which runs on success and
        // failure alike.
        swipeRefresh.setRefreshing(true);
        // The token is read on the UI thread before the worker starts.
        String token = MyApplication.getInstance().getToken();
        new Thread(() -> {
            List<SelectGame> loaded = new ArrayList<>();
            String error = null;
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(BASE_URL + "/v1/games").openConnection();
                conn.setRequestProperty("Authorization", "Bearer " + token);
                conn.setRequestProperty("Accept", "application/json");
                int status = conn.getResponseCode();
                // A non-2xx body is still read, so the server's message can be shown.
                InputStream in = status >= 200 && status < 300 ? conn.getInputStream() : conn.getErrorStream();
                StringBuilder sb = new StringBuilder();
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(in))) {
                    String line;
                    while ((line = reader.readLine()) != null) sb.append(line);
                }
                JSONObject response = new JSONObject(sb.toString());
                JSONArray data = response.optJSONArray("data");
                // A response without a data array counts as an error. Its message, or the fallback
                // text, goes to the empty view.
                if (data == null) {
                    error = response.optString("message", "Could not load the games");
                } else {
                    for (int i = 0; i < data.length(); i++) {
                        // getJSONObject throws on an element that is not an object. The catch then
                        // sets the error, but any games parsed before that element stay in loaded
                        // and are shown.
                        loaded.add(parseGame(data.getJSONObject(i)));
                    }
                }
            } catch (Exception e) {
                error = "Could not load the games";
            }
            // An effectively final copy, so the lambda can capture it.
            String finalError = error;
            runOnUiThread(() -> {
                swipeRefresh.setRefreshing(false);
                // The list is replaced whole, so a load that fails with nothing parsed empties the
                // cards.
                games.clear();
                games.addAll(loaded);
                adapter.notifyDataSetChanged();
                // The empty view is visible only when no game is listed. Its text changes only
                // when an error occurred.
                tvEmpty.setVisibility(games.isEmpty() ? View.VISIBLE : View.GONE);
                if (finalError != null) tvEmpty.setText(finalError);
            });
        }).start();
    }

    private static SelectGame parseGame(JSONObject o) {
        // Any type other than tournament or blitz, including a missing type, is treated as a
        // normal game.
        String type = o.optString("type", "normal");
        int gameType = "tournament".equals(type) ? SelectGame.TOURNAMENT
                : "blitz".equals(type) ? SelectGame.BLITZ : SelectGame.NORMAL;
        // Missing string fields come through as empty strings.
        SelectGame game = new SelectGame(o.optString("title"), o.optString("description"),
                o.optString("game_art"), o.optString("game_icon"), o.optString("how_to_play"),
                o.optString("ref"), o.optString("uuid"), gameType);
        JSONObject tournament = o.optJSONObject("tournament");
        // Nested settings are kept as JSON text for the screens that open them.
        if (tournament != null) game.setTournamentJson(tournament.toString());
        JSONObject blitz = o.optJSONObject("blitz");
        if (blitz != null) game.setBlitzGameJson(blitz.toString());
        return game;
    }

    @Override
    public void onPlayClicked(SelectGame game) {
        // The three type checks are separate ifs, but a game has one type, so at most one of them
        // runs. For a normal game where KadiAk47GameSpec.supports is false, nothing opens.
        if (game.getGameType() == SelectGame.NORMAL && KadiAk47GameSpec.supports(game)) {
            KadiAk47Launcher.openOptions(this, game);
        }
        // The blitz game opens its lobby with the game's blitz settings
        if (game.getGameType() == SelectGame.BLITZ) {
            String blitzJson = game.getBlitzGameJson();
            if (blitzJson == null || blitzJson.trim().isEmpty()) {
                // Without blitz settings the lobby still receives the game's ref. quote escapes
                // it, so ref abc gives {"game_ref":"abc"}.
                blitzJson = "{\"game_ref\":" + JSONObject.quote(game.getGameRef()) + "}";
            }
            startActivity(new Intent(this, BlitzLobbyActivity.class).putExtra("BLITZ_GAME_JSON", blitzJson));
        }
        // The tournament opens its details with the tournament the list carries
        if (game.getGameType() == SelectGame.TOURNAMENT) {
            // The tournament JSON is passed exactly as the list gave it.
            startActivity(new Intent(this, TournamentDetailsActivity.class)
                    .putExtra("TOURNAMENT_JSON", game.getTournamentJson()));
        }
    }

    @Override
    public void onHowToPlayClicked(SelectGame game) {
        // How-to-play goes to the same launcher for every game type.
        KadiAk47HowToPlayLauncher.open(this, game);
    }

    // ---- profile, settings pages, legal pages, sign-out -----------------------------------

    private void wireAccountEntries() {
        findViewById(R.id.btnProfile).setOnClickListener(v -> startActivity(new Intent(this, ProfileActivity.class)));
        findViewById(R.id.btnNotificationsSettings).setOnClickListener(v -> openSettingsPage("notifications_and_sounds"));
        findViewById(R.id.btnDoNotDisturb).setOnClickListener(v -> openSettingsPage("do_not_disturb"));
        findViewById(R.id.btnGameRequestSettings).setOnClickListener(v -> openSettingsPage("game_request_node"));
        findViewById(R.id.btnPreferredStake).setOnClickListener(v -> openSettingsPage("preferred_stake"));
        findViewById(R.id.btnTerms).setOnClickListener(v -> openLegalPage("Terms and Conditions", "terms_and_conditions"));
        findViewById(R.id.btnPrivacy).setOnClickListener(v -> openLegalPage("Privacy Policy", "privacy_policy"));
        findViewById(R.id.btnSignOut).setOnClickListener(v -> signOut());
    }

    /** The page's title comes from SettingsExtraActivity's own names for its pages. */
    private void openSettingsPage(String page) {
        startActivity(new Intent(this, SettingsExtraActivity.class).putExtra("SETTING_PAGE", page));
    }

    private void openLegalPage(String title, String page) {
        startActivity(new Intent(this, HTMLActivity.class)
                .putExtra("ACTIVITY_TITLE", title)
                .putExtra("HTML_PAGE", page));
    }

    /**
     * Tells the server (push token off, then the session itself), forgets the session here and
     * opens Login as the only screen. The deactivation needs the token to be still valid and
     * gives no callback, so the logout waits a moment for it on a worker thread.
     */
    private void signOut() {
        // Disabled first, so repeated taps cannot start a second sign-out.
        findViewById(R.id.btnSignOut).setEnabled(false);
        MyApplication app = MyApplication.getInstance();
        // Sent while the session token is still valid; the logout below ends that session.
        FcmTokenUploader.deactivate(this, app.getToken());
        new Thread(() -> {
            try {
                // An interrupt only shortens the wait; sign-out carries on.
                Thread.sleep(SIGN_OUT_PAUSE_MS);
            } catch (InterruptedException ignored) {
            }
            // The local session is cleared only after the server logout calls back. Login then
            // replaces the whole task.
            AuthApi.logout(() -> runOnUiThread(() -> {
                app.signOut();
                Intent intent = new Intent(this, LoginActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }));
        }).start();
    }
}
