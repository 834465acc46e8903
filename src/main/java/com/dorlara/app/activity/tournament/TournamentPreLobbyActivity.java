/*
 * A waiting lobby before a tournament level starts. It reads the tournament from the launching
 * intent's JSON, fills in the lobby texts and runs a countdown. When the countdown ends it asks
 * for the level to start, over the realtime connection when that is connected and otherwise by an
 * HTTP POST on a background thread. Both paths, and the realtime level-started event, end in
 * openGame, which opens GameManager with the invite id. The startRequested and levelStarted flags
 * stop duplicate starts, and each failed attempt clears startRequested and retries through the
 * shared handler after 5 seconds. Entering the final minute plays an alarm once, turns the exit
 * button red and sends a lobby join.
 */
package com.dorlara.app.activity.tournament;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import cn.iwgang.countdownview.CountdownView;

import com.airbnb.lottie.LottieAnimationView;
import com.dorlara.app.MyApplication;
import com.dorlara.app.R;
import com.dorlara.app.activity.GameManager;
import com.dorlara.app.classes.ui.AdvancedButton;
import com.dorlara.app.engine.AlarmHelper;
import com.dorlara.app.network.TournamentLobbyRealtimeManager;
import com.dorlara.app.utils.SoundManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class TournamentPreLobbyActivity extends AppCompatActivity {
  /**
   * Root address for the HTTP start request; startTournamentLevel appends the path.
   */
  private static final String BASE_URL = "https://tournament-backend.example";

  private Tournament tournament;
  private CountdownView countdownView;
  private TextView bottomText;
  private AdvancedButton exitLobbyButton;
  /**
   * Created in onCreate on the main thread, so its callbacks (start retries, the final-minute
   * step) run there and can touch views; onDestroy clears them.
   */
  private Handler handler;
  /**
   * Created with the activity; its listener is added in startTournamentLobbyRealtime and removed
   * in onDestroy.
   */
  private final TournamentLobbyRealtimeManager tournamentLobbyRealtimeManager =
      new TournamentLobbyRealtimeManager();
  /**
   * True while a start attempt is under way, which blocks re-entry; each failure path sets it back
   * to false before scheduling a retry.
   */
  private boolean startRequested;
  /**
   * Set once a game has been opened and never cleared, so later invites are ignored.
   */
  private boolean levelStarted;
  /**
   * Keeps the final-minute alarm to a single play even if enterFinalMinute runs more than once.
   */
  private boolean finalMinuteAlarmPlayed;
  /** The music volume before the first sound raised it; null while no sound has it raised. */
  private Integer volumeBeforeSounds;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_tournament_pre_lobby);
    getWindow().setStatusBarColor(getResources().getColor(android.R.color.white));
    getWindow().setNavigationBarColor(getResources().getColor(android.R.color.white));
    // The light navigation-bar flag exists only from API 26, so older devices get only light
    // status-bar icons.
    int uiOptions =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
            : View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
    getWindow().getDecorView().setSystemUiVisibility(uiOptions);
    View content = findViewById(android.R.id.content);
    // setPadding takes pixels, so this adds 32 px below the content.
    content.setPadding(
        content.getPaddingLeft(),
        content.getPaddingTop(),
        content.getPaddingRight(),
        content.getPaddingBottom() + 32);

    countdownView = findViewById(R.id.count_down_timer);
    bottomText = findViewById(R.id.bottom_text);
    exitLobbyButton = findViewById(R.id.exit_lobby);
    handler = new Handler();

    // A missing or unparsable extra ends the activity before any view binding, countdown or
    // realtime connection starts.
    try {
      tournament = Tournament.fromJson(getIntent().getStringExtra("TOURNAMENT_JSON"));
    } catch (Exception e) {
      Toast.makeText(this, "Could not load tournament lobby", Toast.LENGTH_SHORT).show();
      finish();
      return;
    }

    bindViews();
    startTournamentLobbyRealtime();
    // The same value drives the visible countdown and the scheduled final-minute and start
    // callbacks.
    long countDown = tournament.getCountDownMilliseconds();
    countdownView.start(countDown);
    scheduleLobbyTimers(countDown);
  }

  @Override
  protected void onDestroy() {
    if (handler != null) {
      // Drops any pending start retry or final-minute callback so none fires after teardown.
      handler.removeCallbacksAndMessages(null);
    }
    tournamentLobbyRealtimeManager.removeListener(tournamentLobbyListener);
    tournamentLobbyRealtimeManager.stop();
    super.onDestroy();
  }

  @Override
  public void onBackPressed() {
    // The back button goes through the same check as the exit button.
    confirmExit();
  }

  private void bindViews() {
    ((TextView) findViewById(R.id.lobby_title))
        .setText(
            tournament.getDescription()
                + " Level "
                + tournament.getCurrentLevel()
                + " of "
                + tournament.getBatchMaxLevel()
                + " Lobby");
    ((TextView) findViewById(R.id.terms_and_conditions))
        .setText(
            Html.fromHtml(
                "You're on level <strong>"
                    + tournament.getCurrentLevel()
                    + "</strong> of <strong>"
                    + tournament.getBatchMaxLevel()
                    + "</strong>, with a chance to win <strong>"
                    + tournament.getMaxTournamentPayout()
                    + " "
                    + tournament.getPrizeMoneyCurrency()
                    + "</strong>. The maximum"
                    + " number of levels depends on your group size. Gamers are grouped"
                    + " by their purchase time, and tickets bought <strong>early</strong> have an increased"
                    + " chance of unlocking"
                    + " <strong>more levels</strong>."));
    // Html.fromHtml renders the <strong> tags in these texts as bold.
    bottomText.setText(Html.fromHtml(tournament.getTournamentPrefixString(false)));

    LottieAnimationView animationView = findViewById(R.id.animation_view);
    TextView purchaseMessage = findViewById(R.id.purchase_message);
    // After a purchase the success animation plays once; the wording says purchased for a paid
    // ticket and claimed for one with a cost of 0.
    if (getIntent().getBooleanExtra("PURCHASED_TICKET", false)) {
      animationView.setAnimation(R.raw.sucess);
      animationView.setRepeatCount(0);
      animationView.setVisibility(View.VISIBLE);
      purchaseMessage.setVisibility(View.VISIBLE);
      purchaseMessage.setText(
          tournament.getTicketCost() > 0
              ? "Purchased Tournament Ticket successfully"
              : "Claimed Tournament Ticket Successfully");
    } else {
      animationView.setVisibility(View.GONE);
      purchaseMessage.setVisibility(View.GONE);
    }

    RecyclerView playersView = findViewById(R.id.rvMain);
    playersView.setVisibility(View.GONE);

    updateExitButtonState();
    exitLobbyButton.setOnClickListener(v -> confirmExit());
    bottomText.setText(Html.fromHtml(tournament.getTournamentPrefixString(false)));
  }

  /**
   * The timeOut argument is not read here; the realtime start request always sends timeOut true.
   */
  private void startTournamentLevel(boolean timeOut) {
    if (startRequested) {
      return;
    }
    startRequested = true;
    // The level has started, so its reminder is no longer wanted.
    new AlarmHelper(this).cancelAlarm(tournament.getUuid());
    bottomText.setText("Starting tournament level...");
    playStartSound();

    // On the realtime path no HTTP call is made; the outcome arrives through onLevelStarted or
    // onLobbyMessage.
    if (tournamentLobbyRealtimeManager.isConnected()) {
      tournamentLobbyRealtimeManager.sendStartNow(lobbyPayload(true));
      return;
    }

    // Android does not allow network calls on the main thread, so the request runs on a new thread
    // and returns results through runOnUiThread.
    new Thread(
            () -> {
              try {
                JSONObject body = new JSONObject();
                body.put("tournament_uuid", tournament.getUuid());
                HttpURLConnection connection = openConnection(BASE_URL + "/v1/tournament/start");
                try (OutputStream outputStream = connection.getOutputStream()) {
                  outputStream.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
                JSONObject response = readJson(connection);
                int statusCode = connection.getResponseCode();
                // A non-2xx status or a body without success true counts as not ready; the
                // server's message is shown, or a default, and the start is retried after 5
                // seconds.
                if (statusCode < 200 || statusCode >= 300 || !response.optBoolean("success", false)) {
                  String message = response.optString("message", "Waiting for more tournament players");
                  runOnUiThread(
                      () -> {
                        // The request can finish after the activity is gone, so nothing is touched
                        // or rescheduled then.
                        if (isDestroyed()) {
                          return;
                        }
                        startRequested = false;
                        bottomText.setText(message);
                        handler.postDelayed(startRunnable, 5000);
                      });
                  return;
                }
                JSONObject data = response.optJSONObject("data");
                // The invite id is read from the "data" object when it exists, else from the top
                // level; a missing id becomes empty, which openGame treats as not ready.
                String inviteId = data == null ? response.optString("invite_id", "") : data.optString("invite_id", "");
                runOnUiThread(() -> openGame(inviteId));
              } catch (Exception e) {
                runOnUiThread(
                    () -> {
                      if (isDestroyed()) {
                        return;
                      }
                      startRequested = false;
                      bottomText.setText("Waiting for tournament connection");
                      handler.postDelayed(startRunnable, 5000);
                    });
              }
            })
        .start();
  }

  private void openGame(String inviteId) {
    // The realtime event and the HTTP response can both deliver an invite; only the first one
    // opens the game, and none once the user has left the lobby.
    if (levelStarted || isFinishing() || isDestroyed()) {
      return;
    }
    // An empty id clears the pending start and retries it after 5 seconds.
    if (inviteId == null || inviteId.isEmpty()) {
      bottomText.setText("Waiting for tournament game");
      startRequested = false;
      handler.postDelayed(startRunnable, 5000);
      return;
    }
    levelStarted = true;
    // Stops the realtime connection before leaving, so no further lobby events arrive.
    tournamentLobbyRealtimeManager.stop();
    Intent intent = new Intent(TournamentPreLobbyActivity.this, GameManager.class);
    intent.putExtra("INVITE_ID", inviteId);
    intent.putExtra("GAME", tournament.getTournamentType());
    startActivity(intent);
    finish();
  }

  private void confirmExit() {
    // With more than 60000 ms (one minute) left the lobby closes at once; inside the final minute
    // a confirmation is shown, and "Stay" only dismisses it.
    if (tournament.getCountDownMilliseconds() > 60000) {
      finish();
      return;
    }
    new AlertDialog.Builder(this)
        .setTitle("Unsafe Exit")
        .setMessage(
            "Exiting the tournament lobby this close to the start of the tournament might lead to you losing your stake")
        .setIcon(R.drawable.cancelinvite)
        .setPositiveButton("Leave", (dialog, which) -> finish())
        .setNegativeButton("Stay", null)
        .show();
  }

  private void playStartSound() {
    playTournamentSound(R.raw.whistle);
  }

  private void playFinalMinuteAlarm() {
    playTournamentSound(R.raw.subtle_alarm);
  }

  private void playTournamentSound(int resourceId) {
    if (!SoundManager.gameSoundsEnabled(this)) {
      return;
    }
    try {
      // Raise the music stream to full volume while playing, then restore the level from before
      // the first sound, also when a second sound starts while the first still plays.
      AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
      // Captured only when no sound currently holds the volume raised, so overlapping sounds
      // restore the level from before the first one.
      if (volumeBeforeSounds == null) {
        volumeBeforeSounds = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
      }
      int originalVolume = volumeBeforeSounds;
      audioManager.setStreamVolume(
          AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
      MediaPlayer player = MediaPlayer.create(this, resourceId);
      // Plays at half of the stream volume, which was raised to its maximum just before.
      player.setVolume(0.5f, 0.5f);
      player.setOnCompletionListener(
          mp -> {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
            volumeBeforeSounds = null;
            mp.release();
          });
      player.start();
    } catch (Exception ignored) {
    }
  }

  /**
   * Pending callbacks are removed first so that repeated calls do not stack. Example: 180000 ms
   * schedules the final minute at 120000 and the start at 180000; 30000 enters the final minute at
   * once and starts at 30000; 0 or less skips the final minute and starts after the 500 ms floor.
   */
  private void scheduleLobbyTimers(long countDownMillis) {
    handler.removeCallbacks(startRunnable);
    handler.removeCallbacks(finalMinuteRunnable);
    if (countDownMillis > 60000) {
      handler.postDelayed(finalMinuteRunnable, countDownMillis - 60000);
    } else if (countDownMillis > 0) {
      enterFinalMinute();
    }
    handler.postDelayed(startRunnable, Math.max(500, countDownMillis));
  }

  private void enterFinalMinute() {
    // Re-reads the countdown, so the exit button switches to its red warning state.
    updateExitButtonState();
    if (!finalMinuteAlarmPlayed) {
      finalMinuteAlarmPlayed = true;
      playFinalMinuteAlarm();
    }
    sendLobbyJoin();
  }

  /**
   * Kept as fields so that removeCallbacks can match the same instances that were posted.
   */
  private final Runnable startRunnable = () -> startTournamentLevel(false);
  private final Runnable finalMinuteRunnable = this::enterFinalMinute;

  private void startTournamentLobbyRealtime() {
    String token = MyApplication.getInstance().getToken();
    tournamentLobbyRealtimeManager.addListener(tournamentLobbyListener);
    tournamentLobbyRealtimeManager.start(
        token,
        tournament.getUuid(),
        tournament.getTicketDate(),
        tournament.getCurrentLevel());
  }

  private final TournamentLobbyRealtimeManager.Listener tournamentLobbyListener =
      new TournamentLobbyRealtimeManager.Listener() {
        @Override
        public void onConnected(JSONObject data) {
          // Joins as soon as the connection opens; this join is sent whether or not the final
          // minute has begun.
          sendLobbyJoin();
        }

        @Override
        public void onLobbyMessage(JSONObject data) {
          String message = data.optString("message", "");
          if (!message.trim().isEmpty()) {
            bottomText.setText(message);
          }
          // A lobby message while a start is pending means the level has not begun yet, so the
          // start is retried after 5 seconds.
          if (startRequested && !levelStarted) {
            startRequested = false;
            handler.postDelayed(startRunnable, 5000);
          }
        }

        @Override
        public void onLevelStarted(JSONObject data) {
          // Accepts the invite id under either "invite_id" or "inviteId", falling back to empty.
          String inviteId = data.optString("invite_id", data.optString("inviteId", ""));
          openGame(inviteId);
        }

        @Override
        public void onLobbyError(String message) {
          if (message != null && !message.trim().isEmpty()) {
            bottomText.setText(message);
          }
        }
      };

  private void sendLobbyJoin() {
    // Sent only while connected; there is no HTTP fallback for joining.
    if (!tournamentLobbyRealtimeManager.isConnected()) {
      return;
    }
    tournamentLobbyRealtimeManager.sendJoin(lobbyPayload(false));
  }

  /**
   * timeOut is true only for start requests; if a put fails, the payload is returned with the
   * fields added before the failure.
   */
  private JSONObject lobbyPayload(boolean timeOut) {
    JSONObject payload = new JSONObject();
    try {
      payload.put("tournament_uuid", tournament.getUuid());
      payload.put("ticket_date", tournament.getTicketDate());
      payload.put("level", tournament.getCurrentLevel());
      payload.put("timeOut", timeOut);
    } catch (Exception ignored) {
    }
    return payload;
  }

  /**
   * Builds a JSON POST with the app's bearer token and 10-second connect and read timeouts;
   * setDoOutput is needed before the body can be written.
   */
  private HttpURLConnection openConnection(String url) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    connection.setRequestMethod("POST");
    connection.setRequestProperty("Authorization", "Bearer " + MyApplication.getInstance().getToken());
    connection.setRequestProperty("Content-Type", "application/json");
    connection.setDoOutput(true);
    connection.setConnectTimeout(10000);
    connection.setReadTimeout(10000);
    return connection;
  }

  private JSONObject readJson(HttpURLConnection connection) throws Exception {
    int statusCode = connection.getResponseCode();
    // Non-2xx responses are read from the error stream, so the server's message is still
    // available.
    InputStream stream =
        statusCode >= 200 && statusCode < 300 ? connection.getInputStream() : connection.getErrorStream();
    StringBuilder builder = new StringBuilder();
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream))) {
      String line;
      while ((line = reader.readLine()) != null) {
        // Lines are joined without separators, which leaves JSON content valid; a body that is not
        // JSON throws, and the caller shows "Waiting for tournament connection" and retries.
        builder.append(line);
      }
    }
    return new JSONObject(builder.toString());
  }

  private void updateExitButtonState() {
    // Uses the same one-minute threshold as confirmExit: green with the safe-exit note before it,
    // red with the stake warning inside it.
    if (tournament.getCountDownMilliseconds() > 60000) {
      exitLobbyButton.setButtonBackgroundColor(getResources().getColor(R.color.green_900));
      exitLobbyButton.setSuffixText(
          "Safe to exit; expect Ring request within 60 seconds of the start of the level."
              + " Missing the request risks losing your stake.");
    } else {
      exitLobbyButton.setButtonBackgroundColor(getResources().getColor(R.color.red_900));
      exitLobbyButton.setSuffixText(
          "Exiting the tournament lobby this close to the start of the tournament might"
              + " lead to you losing your stake");
    }
  }
}
