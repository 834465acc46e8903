/*
 * Drives the tournament screens under Robolectric against the backend's tournament, wallet and
 * lobby routes. Each test first reshapes the tournament by posting changes through tournament(),
 * then opens the details screen, presses its button and follows the started intents into the
 * pre-lobby and on to the game table. The setup signs a user in and records every MediaPlayer
 * created, so tests can tell which sound played; the teardown stops the game socket. The screens
 * fetch and poll on their own, so the helpers read the countdown and button headings, and poll()
 * advances the main looper by the details' poll interval.
 */
package com.dorlara.app.tournament;

import static com.dorlara.app.TestSupport.call;
import static com.dorlara.app.TestSupport.nextStarted;
import static com.dorlara.app.TestSupport.open;
import static com.dorlara.app.TestSupport.text;
import static com.dorlara.app.TestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.iwgang.countdownview.CountdownView;

import com.dorlara.app.MyApplication;
import com.dorlara.app.R;
import com.dorlara.app.TestSupport;
import com.dorlara.app.activity.GameManager;
import com.dorlara.app.activity.SelectGameActivity;
import com.dorlara.app.activity.tournament.TournamentDetailsActivity;
import com.dorlara.app.activity.tournament.TournamentPreLobbyActivity;
import com.dorlara.app.engine.AlarmHelper;
import com.dorlara.app.network.TournamentLobbyRealtimeManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Tournaments: the details and the ticket, the pre-lobby and the level start, the exit, the reminder. */
@RunWith(RobolectricTestRunner.class)
public class TournamentTest {

    /**
     * Phone of the user signed in before each test: the key for the wallet and lobby routes, and
     * the value given as ticket_for so the tournament counts that user as a ticket holder.
     */
    private String phone;
    /**
     * Shadows of the MediaPlayers created during a test, in creation order: sounds.get(0) is the
     * first sound a screen made and the last element the most recent.
     */
    private final List<ShadowMediaPlayer> sounds = new ArrayList<>();

    @Before
    public void signIn() throws Exception {
        phone = TestSupport.signedInUser("Achieng").getJSONObject("user").getString("phone");
        // Every media source gets a 500 ms length and no preparation delay, so players the screens
        // create can prepare and play under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(shadow));
    }

    @After
    public void closeTheGameSocket() {
        // A level's table left open would draw the level's later moves onto the next test's table.
        MyApplication.getInstance().getGameRealtimeManager().stop();
    }

    @Test
    public void homeCardShowsDetailsAndAnUnpaidTicketWaitsForMpesa() throws Exception {
        // A 20 KES ticket and a start an hour away; the ticket is not yet the user's.
        tournament(new JSONObject().put("ticket_cost", 20).put("starts_in_seconds", 3600));
        SelectGameActivity home = Robolectric.buildActivity(SelectGameActivity.class).setup().get();
        RecyclerView games = home.findViewById(R.id.rvGames);
        assertTrue(until(() -> games.getAdapter().getItemCount() == 4));
        // RecyclerView creates view holders only when laid out, so without this measure and layout
        // findViewHolderForAdapterPosition would return null; 8000 px is tall enough to lay out
        // all four cards.
        games.measure(0, 0);
        games.layout(0, 0, 1080, 8000);
        games.findViewHolderForAdapterPosition(2).itemView.performClick();
        Intent toDetails = nextStarted(home);
        // The card passes the tournament to the details screen as JSON in TOURNAMENT_JSON, and the
        // unpaid ticket shows there as purchased_ticket false.
        assertTrue(toDetails.getStringExtra("TOURNAMENT_JSON").contains("\"purchased_ticket\":false"));

        TournamentDetailsActivity details = open(toDetails);
        assertEquals("Kadi Tournament Options", text(details, R.id.main_toolbar_title));
        assertEquals(6, ((RecyclerView) details.findViewById(R.id.rvMain)).getAdapter().getItemCount());
        // The countdown is start minus now: with 3600 s it begins just under 3,600,000 ms, and the
        // lower bound leaves up to 100 s for loading.
        assertTrue(until(() -> remaining(details) > 3500_000 && remaining(details) <= 3600_000));
        assertTrue(text(details, R.id.tournament_start_time).startsWith("Tournament Starts"));
        assertTrue(text(details, R.id.terms_and_conditions).contains("5,000 Kash"));
        assertEquals("Pay 20 KES", heading(details, R.id.purchase_ticket));

        // Pressing pay sends the M-Pesa prompt and shows its dialog; nothing is paid in this test.
        press(details, R.id.purchase_ticket);
        assertTrue(until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        TextView prompt = ShadowDialog.getLatestDialog().findViewById(R.id.message);
        assertTrue(prompt.getText().toString().contains("M-pesa prompt of 20 KES"));
        // Each time the toast is not yet showing, poll() advances the looper 2.5 s so the details'
        // payment check runs once more; it has to report that it is still waiting.
        assertTrue(until(() -> poll("Still waiting for M-Pesa confirmation".equals(ShadowToast.getTextOfLatestToast()))));
        // While the ticket is unpaid, the details screen must not move on to the pre-lobby.
        assertNull(shadowOf(details).getNextStartedActivity());
    }

    @Test
    public void paidTicketOpensThePreLobbyOncePaid() throws Exception {
        tournament(new JSONObject().put("ticket_cost", 20).put("starts_in_seconds", 3600));
        TournamentDetailsActivity details = details("Pay 20 KES");
        press(details, R.id.purchase_ticket);
        assertTrue(until(() -> ShadowDialog.getLatestDialog() != null));
        // One 2.5 s poll round passes before the payment.
        poll(false);
        // The pay route without an amount pays the pending 20 KES prompt; a later poll round then
        // finds the ticket paid.
        call("POST", "/_standin/wallet/pay", new JSONObject().put("phone", phone));
        Intent[] next = new Intent[1];
        // next[0] carries the started intent out of the lambda; every failed check advances one
        // more poll round.
        assertTrue(until(() -> poll((next[0] = shadowOf(details).getNextStartedActivity()) != null)));
        TournamentPreLobbyActivity lobby = open(next[0]);
        assertEquals("Purchased Tournament Ticket successfully", text(lobby, R.id.purchase_message));
        JSONObject wallet = call("GET", "/_standin/wallet?phone=" + phone, null).getJSONObject("wallet");
        // The 20 KES paid is spent entirely on the 20 KES ticket, so the wallet ends at 0.
        assertEquals(0, wallet.getInt("balance"));
    }

    @Test
    public void freeTicketIsTheUsersAtOnce() throws Exception {
        // A cost of 0 turns the button into a claim: pressing it opens the pre-lobby directly,
        // with no prompt and no polling.
        tournament(new JSONObject().put("ticket_cost", 0));
        TournamentDetailsActivity free = details("Claim Free Ticket");
        press(free, R.id.purchase_ticket);
        TournamentPreLobbyActivity freeLobby = open(nextStarted(free));
        assertEquals("Claimed Tournament Ticket Successfully", text(freeLobby, R.id.purchase_message));
    }

    @Test
    public void heldTicketWaitsInThePreLobbyAndTheLevelOpensAtTheTable() throws Exception {
        // Lets AlarmHelper schedule exact alarms; without this the alarm counts below would not
        // hold.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // ticket_for makes the user a ticket holder; 50 s puts the start inside the final minute.
        String uuid = tournament(new JSONObject().put("ticket_for", phone).put("starts_in_seconds", 50))
                .getJSONObject("tournament").getString("uuid");
        TournamentDetailsActivity details = details("Go To Tournament Lobby");
        AlarmHelper helper = new AlarmHelper(details);
        // Two reminders for this tournament at different times and one for another tournament;
        // once the level starts, only the other tournament's reminder is left, so the start clears
        // this tournament's reminders and no others.
        long at = System.currentTimeMillis() + 60_000;
        helper.scheduleAlarm(at, "tournament_reminder", uuid);
        helper.scheduleAlarm(at + 60_000, "tournament_reminder", uuid);
        helper.scheduleAlarm(at, "tournament_reminder", "another-tournament");
        ShadowAlarmManager alarms = shadowOf(details.getSystemService(AlarmManager.class));
        assertEquals(3, alarms.getScheduledAlarms().size());
        press(details, R.id.purchase_ticket);
        TournamentPreLobbyActivity lobby = open(nextStarted(details));

        // The lobby countdown lies between 20 s and 50 s: below the 50 s start, with up to 30 s
        // allowed for loading.
        assertTrue(until(() -> remaining(lobby) > 20_000 && remaining(lobby) <= 50_000));
        assertTrue(text(lobby, R.id.lobby_title).contains("Level 1 of 6"));
        // Inside the final minute the exit button reads Exiting; ten minutes out it reads Safe to
        // exit instead (see exitWarnsOnlyInTheFinalMinute).
        assertTrue(((TextView) lobby.findViewById(R.id.button_suffix_text)).getText().toString().startsWith("Exiting"));
        assertEquals(R.raw.subtle_alarm, sounds.get(0).getSourceResId());
        // Waits until the backend's lobby state records the user as joined, before the start is
        // moved.
        assertTrue(until(() -> lobbyState().optBoolean("joined")));

        // Moves the start to now on the server, then runs the looper clock 50 s so the lobby
        // countdown reaches zero and the level start goes out.
        tournament(new JSONObject().put("starts_in_seconds", 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(50));
        Intent toTable = nextStarted(lobby);
        assertEquals(GameManager.class.getName(), toTable.getComponent().getClassName());
        // The most recently created sound is the whistle, played as the table opens.
        assertEquals(R.raw.whistle, sounds.get(sounds.size() - 1).getSourceResId());
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals("another-tournament", MyApplication.getAlarms().get(0).getTournamentUuid());

        GameManager table = open(toTable);
        // The table has finished loading when its spinner is gone and its title names the level.
        assertTrue(until(() -> !table.isLoadingVisible() && "Tournament Level 1".equals(text(table, R.id.game_title))));
        JSONObject game = call("GET", "/_standin/game?invite_id=" + toTable.getStringExtra("INVITE_ID"), null)
                .getJSONObject("game");
        // The level's game on the server seats 5 players.
        assertEquals(5, game.getJSONArray("seats").length());
    }

    @Test
    public void exitWarnsOnlyInTheFinalMinute() throws Exception {
        // 50 s to the start is inside the final minute, where leaving the lobby warns first.
        tournament(new JSONObject().put("ticket_for", phone).put("starts_in_seconds", 50));
        TournamentPreLobbyActivity lobby = preLobby();
        press(lobby, R.id.exit_lobby);
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Unsafe Exit", shadowOf(warning).getTitle().toString());
        // The negative button keeps the lobby open; the back press then brings up the same
        // warning, and its positive button finishes the lobby.
        warning.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertFalse(lobby.isFinishing());
        lobby.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(until(lobby::isFinishing));

        // Clears the recorded alert dialogs so the null check below fails only if the second lobby
        // raises a warning of its own.
        ShadowAlertDialog.reset();
        // Ten minutes to the start is outside the final minute, so exit finishes the lobby at once
        // with no dialog.
        tournament(new JSONObject().put("starts_in_seconds", 600));
        TournamentPreLobbyActivity early = preLobby();
        assertTrue(((TextView) early.findViewById(R.id.button_suffix_text)).getText().toString().startsWith("Safe to exit"));
        press(early, R.id.exit_lobby);
        assertTrue(early.isFinishing());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void leavingWhileTheStartRequestIsOutOpensNoGame() throws Exception {
        tournament(new JSONObject().put("ticket_for", phone).put("starts_in_seconds", 50));
        TournamentPreLobbyActivity lobby = preLobby();
        // Without the lobby socket the start goes out as an HTTP request.
        ReflectionHelpers.<TournamentLobbyRealtimeManager>getField(lobby, "tournamentLobbyRealtimeManager").stop();
        // A start due now, and 50 s of looper time, make the countdown run out so the start
        // request goes out; the lobby then finishes before the answer arrives.
        tournament(new JSONObject().put("starts_in_seconds", 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(50));
        lobby.finish();
        // A non-empty invite_id on the server shows that the start request arrived.
        assertTrue(until(() -> !lobbyState().optString("invite_id").isEmpty()));
        // Gives the response time to come back; the finished lobby must still not start the table.
        TestSupport.settle(500);
        assertNull(shadowOf(lobby).getNextStartedActivity());
    }

    @Test
    public void heldTicketSchedulesTheReminderWhichObeysTheSetting() throws Exception {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // An hour out, the reminder falls in the future and is scheduled when the details open.
        JSONObject t = tournament(new JSONObject().put("ticket_for", phone).put("starts_in_seconds", 3600));
        Context app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        NotificationManager notifications = app.getSystemService(NotificationManager.class);

        details("Go To Tournament Lobby");
        assertEquals(1, alarms.getScheduledAlarms().size());
        long start = t.getLong("start_at_ms");
        // The reminder fires five minutes before the start: start_at_ms minus 300,000 ms.
        assertEquals(start - 5 * 60_000, alarms.peekNextScheduledAlarm().getTriggerAtMs());
        MyApplication.getInstance().onCreate(); // a restart keeps the list
        assertEquals(1, MyApplication.getAlarms().size());

        // Firing the alarm posts one notification and removes the alarm from the app's list.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        assertTrue(until(() -> shadowOf(notifications).size() == 1));
        assertEquals("Tournament starts soon", shadowOf(notifications).getAllNotifications().get(0)
                .extras.getCharSequence("android.title").toString());
        assertTrue(MyApplication.getAlarms().isEmpty());

        // With tournament_reminders stored as the string false, the details schedule a new alarm
        // but firing it posts nothing, so the count stays at 1.
        app.getSharedPreferences("decoded_settings", Context.MODE_PRIVATE).edit()
                .putString("notifications_and_sounds:tournament_reminders", "false").commit();
        details("Go To Tournament Lobby");
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        TestSupport.settle(200);
        assertEquals(1, shadowOf(notifications).size());
    }

    @Test
    public void batchPayoutWithFewerLevelsIsTheLastLevels() {
        // Four levels with prizes of 100, 200, 300 and 400: the maximum payout is the last level's
        // 400, not their sum of 1000.
        com.dorlara.app.model.Tournament t = new com.dorlara.app.model.Tournament();
        for (int i = 1; i <= 4; i++) {
            com.dorlara.app.model.TournamentLevel level = new com.dorlara.app.model.TournamentLevel();
            level.setPrizeMoney(i * 100);
            t.getTournamentLevels().add(level);
        }
        assertEquals("400", t.getMaxTournamentPayout());
    }

    // ---- helpers ----

    private static JSONObject tournament(JSONObject changes) throws Exception {
        // Posts only the changed fields to the tournament route and returns the response, from
        // which tests read the uuid and start_at_ms.
        return call("POST", "/_standin/tournament", changes);
    }

    /**
     * Wraps the checked exception in an AssertionError so that lobbyState can be called inside
     * until's lambda.
     */
    private JSONObject lobbyState() {
        try {
            return call("GET", "/_standin/tournament/lobby?phone=" + phone, null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The details as the reminder opens them: the tournament loads, its button shows heading. */
    private static TournamentDetailsActivity details(String heading) {
        // Built without extras, the screen loads the tournament itself; it waits until the button
        // heading matches, which shows the ticket state has been loaded.
        TournamentDetailsActivity details = Robolectric.buildActivity(TournamentDetailsActivity.class).setup().get();
        assertTrue(until(() -> heading.equals(heading(details, R.id.purchase_ticket))));
        return details;
    }

    /**
     * Only valid for a held ticket, where the details button leads straight to the pre-lobby.
     */
    private static TournamentPreLobbyActivity preLobby() {
        TournamentDetailsActivity details = details("Go To Tournament Lobby");
        press(details, R.id.purchase_ticket);
        return open(nextStarted(details));
    }

    private static long remaining(Activity activity) {
        return ((CountdownView) activity.findViewById(R.id.count_down_timer)).getRemainTime();
    }

    private static String heading(Activity activity, int button) {
        // Each button is a compound layout: the heading is its child view button_heading.
        return String.valueOf(((TextView) activity.findViewById(button).findViewById(R.id.button_heading)).getText());
    }

    private static void press(Activity activity, int button) {
        // Clicks go to the button's child button_body, which carries the listener.
        activity.findViewById(button).findViewById(R.id.button_body).performClick();
    }

    /** Lets the details' 2.5 s poll come round once; returns done. */
    private static boolean poll(boolean done) {
        // Advances the looper only while the condition fails, so a condition that already holds
        // costs no extra looper time.
        if (!done) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        }
        return done;
    }
}
