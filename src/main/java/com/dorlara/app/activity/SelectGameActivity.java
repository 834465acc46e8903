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
import com.dorlara.app.adapter.SelectGameAdapter;
import com.dorlara.app.model.SelectGame;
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

        loadGames();
    }

    private void loadGames() {
        swipeRefresh.setRefreshing(true);
        String token = MyApplication.getInstance().getToken();
        new Thread(() -> {
            List<SelectGame> loaded = new ArrayList<>();
            String error = null;
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(BASE_URL + "/v1/games").openConnection();
                conn.setRequestProperty("Authorization", "Bearer " + token);
                conn.setRequestProperty("Accept", "application/json");
                int status = conn.getResponseCode();
                InputStream in = status >= 200 && status < 300 ? conn.getInputStream() : conn.getErrorStream();
                StringBuilder sb = new StringBuilder();
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(in))) {
                    String line;
                    while ((line = reader.readLine()) != null) sb.append(line);
                }
                JSONObject response = new JSONObject(sb.toString());
                JSONArray data = response.optJSONArray("data");
                if (data == null) {
                    error = response.optString("message", "Could not load the games");
                } else {
                    for (int i = 0; i < data.length(); i++) {
                        loaded.add(parseGame(data.getJSONObject(i)));
                    }
                }
            } catch (Exception e) {
                error = "Could not load the games";
            }
            String finalError = error;
            runOnUiThread(() -> {
                swipeRefresh.setRefreshing(false);
                games.clear();
                games.addAll(loaded);
                adapter.notifyDataSetChanged();
                tvEmpty.setVisibility(games.isEmpty() ? View.VISIBLE : View.GONE);
                if (finalError != null) tvEmpty.setText(finalError);
            });
        }).start();
    }

    private static SelectGame parseGame(JSONObject o) {
        String type = o.optString("type", "normal");
        int gameType = "tournament".equals(type) ? SelectGame.TOURNAMENT
                : "blitz".equals(type) ? SelectGame.BLITZ : SelectGame.NORMAL;
        SelectGame game = new SelectGame(o.optString("title"), o.optString("description"),
                o.optString("game_art"), o.optString("game_icon"), o.optString("how_to_play"),
                o.optString("ref"), o.optString("uuid"), gameType);
        JSONObject tournament = o.optJSONObject("tournament");
        if (tournament != null) game.setTournamentJson(tournament.toString());
        JSONObject blitz = o.optJSONObject("blitz");
        if (blitz != null) game.setBlitzGameJson(blitz.toString());
        return game;
    }

    @Override
    public void onPlayClicked(SelectGame game) {
    }

    @Override
    public void onHowToPlayClicked(SelectGame game) {
    }
}
