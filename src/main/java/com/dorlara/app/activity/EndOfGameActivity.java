/*
 * Shows the outcome of a finished game from one JSON state, taken from the GAME_STATE extra or,
 * failing that, from the state the application holds for INVITE_ID. onCreate reads the winner id
 * and the player's own id from that state and compares them to choose the title and the winner
 * line. The amount line and the seat lines come from the same object. The button and the system
 * back both lead home through backHome.
 */
package com.dorlara.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dorlara.app.MyApplication;
import com.dorlara.app.R;
import com.dorlara.app.util.SystemBarInsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The result of a finished game (not blitz): who won, what the player won or lost, every seat's
 * cards left, and the way back to the home. GameManager starts it with INVITE_ID, GAME_STATE (the
 * final state as JSON) and WINNER_NAME.
 */
public class EndOfGameActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_end_of_game);
        SystemBarInsets.configureLightScreen(this);
        SystemBarInsets.applyContentBottomPadding(this);

        JSONObject state = finalState();
        String winnerName = getIntent().getStringExtra("WINNER_NAME");
        // Both key spellings are accepted; with neither, winnerId is empty and the screen shows a
        // game with no winner.
        String winnerId = state.optString("winnerId", state.optString("winner_id", ""));
        String myId = myId(state);

        TextView title = findViewById(R.id.end_title);
        TextView winner = findViewById(R.id.end_winner);
        TextView amount = findViewById(R.id.end_amount);
        TextView seats = findViewById(R.id.end_players);
        Button back = findViewById(R.id.btnBackHome);

        // An empty winnerId never counts as a win, even when myId is empty as well.
        boolean won = !winnerId.isEmpty() && winnerId.equals(myId);
        title.setText(winnerId.isEmpty() ? "Game Over" : won ? "You Won" : "You Lost");
        winner.setText(winnerId.isEmpty() ? "No winner" : "Winner: " + (won ? "You" : winnerName));
        amount.setText(amountLine(state, won));
        seats.setText(seatLines(state, myId));
        back.setOnClickListener(v -> backHome());
    }

    @Override
    public void onBackPressed() {
        // Back goes home, the same way as the button, instead of using the default back behaviour.
        backHome();
    }

    private void backHome() {
        Intent intent = new Intent(this, SelectGameActivity.class);
        // If a home instance exists, CLEAR_TOP removes every screen above it and SINGLE_TOP hands
        // it this intent instead of creating a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    private JSONObject finalState() {
        String json = getIntent().getStringExtra("GAME_STATE");
        // A null, blank or unparseable extra falls through to the held state. With neither, an
        // empty object makes every lookup return its default, so the screen shows "Game Over" and
        // "No winner".
        try {
            if (json != null && !json.trim().isEmpty()) return new JSONObject(json);
        } catch (Exception ignored) {
        }
        JSONObject held = MyApplication.getInstance().getCurrentGameState(getIntent().getStringExtra("INVITE_ID"));
        return held == null ? new JSONObject() : held;
    }

    private static String myId(JSONObject state) {
        // Ids in the state come first. Otherwise the saved login JSON is read, from its "user"
        // object when there is one or else from the top level. Any failure gives an empty id,
        // which matches no winner and no seat.
        String id = state.optString("myUserId", state.optString("userId", ""));
        if (!id.isEmpty()) return id;
        try {
            JSONObject login = new JSONObject(MyApplication.getInstance().getUserJson());
            JSONObject user = login.optJSONObject("user");
            if (user == null) user = login;
            return user.optString("uuid", user.optString("id", ""));
        } catch (Exception e) {
            return "";
        }
    }

    /** The settled payout when the state carries one, else the stake at risk. */
    private static String amountLine(JSONObject state, boolean won) {
        JSONObject settlement = state.optJSONObject("walletSettlement");
        String currency = state.optString("currency", state.optString("stake_type", "Kash"));
        // A settlement's payout takes precedence over the top-level won amounts, and its currency
        // over the state's (default "Kash"). For example, payoutAmount 150 with currency "Kash"
        // gives "You won +150 Kash".
        double payout = settlement == null ? state.optDouble("won_amount", state.optDouble("wonAmount", 0))
                : settlement.optDouble("payoutAmount", 0);
        if (settlement != null) currency = settlement.optString("currency", currency);
        double stake = state.optDouble("stake", state.optDouble("stake_amount", 0));
        if (won) return "You won +" + plain(payout) + " " + currency;
        // A result that is not a win and has no positive stake gives an empty line.
        return stake > 0 ? "You lost your stake of " + plain(stake) + " " + currency : "";
    }

    private static String seatLines(JSONObject state, String myId) {
        JSONArray players = state.optJSONArray("players");
        if (players == null) return "";
        StringBuilder lines = new StringBuilder();
        for (int i = 0; i < players.length(); i++) {
            JSONObject player = players.optJSONObject(i);
            if (player == null) continue;
            String id = player.optString("uuid", player.optString("userId", player.optString("user_id", "")));
            // Only the seat whose id equals myId is labelled "You". A seat with no name shows as
            // "Player".
            String name = id.equals(myId) ? "You" : player.optString("name", "Player");
            // cards falls back to cardCount and then to 0. Exactly 1 takes the singular, so 3
            // gives "Player: 3 cards left".
            int cards = player.optInt("cards", player.optInt("cardCount", 0));
            // A newline goes before every line except the first, so the text has no trailing
            // break.
            if (lines.length() > 0) lines.append('\n');
            lines.append(name).append(": ").append(cards).append(cards == 1 ? " card left" : " cards left");
        }
        return lines.toString();
    }

    private static String plain(double value) {
        // Whole numbers lose their ".0": 150.0 prints "150", while 12.5 stays "12.5".
        return value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(value);
    }
}
