/*
 * Drives the invite flow end to end under Robolectric against the test backend reached through
 * TestSupport: picking gamers or history rows, choosing stake and players, waiting in the lobby,
 * and answering or silencing an incoming ring. Each test signs in first through the @Before
 * method, which leaves a fixed purse that later balance and stake assertions depend on. The
 * private helpers build invites through the app's own API, deliver pushes straight to the
 * messaging service, and look up list rows by title. Because lists, wallets and answers arrive
 * asynchronously, most checks poll with waitFor instead of asserting at once.
 */
package com.dorlara.app.invite;

import static com.dorlara.app.TestSupport.waitFor;
import static com.dorlara.app.TestSupport.call;
import static com.dorlara.app.TestSupport.click;
import static com.dorlara.app.TestSupport.open;
import static com.dorlara.app.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.dorlara.app.MyApplication;
import com.dorlara.app.R;
import com.dorlara.app.TestSupport;
import com.dorlara.app.activity.ConnectionsActivity;
import com.dorlara.app.activity.GameManager;
import com.dorlara.app.activity.InvitePendingActivity;
import com.dorlara.app.activity.RingActivity;
import com.dorlara.app.activity.SelectExtraGameOptionsActivity;
import com.dorlara.app.activity.SelectGameActivity;
import com.dorlara.app.adapter.GameHistoryAdapter;
import com.dorlara.app.adapter.GamersAdapter;
import com.dorlara.app.fragment.GameHistoryFragment;
import com.dorlara.app.fragment.GamersFragment;
import com.dorlara.app.model.Playmate;
import com.dorlara.app.network.FcmTokenUploader;
import com.dorlara.app.network.GameRequestMessagingService;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Gamers and history, game options, the invite lobby, the incoming ring. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class InvitesTest {

    /**
     * The signed-in user's JSON from signIn; its phone keys the purse and invite calls, and its id
     * is matched against player uuids in playerStatus.
     */
    private JSONObject me;

    /** A signed-in user holding 50,000 Coins and 500 Kash. */
    @Before
    public void signIn() throws Exception {
        me = TestSupport.signedInUser("Inviter").getJSONObject("user");
        // The "Current Balance" texts and stake checks below rely on these figures: 50,000 shows
        // as Coins and 500 as Kash.
        call("POST", "/_standin/purse", new JSONObject().put("phone", me.getString("phone"))
                .put("coins", 50000).put("balance", 500));
    }

    /**
     * Tapping a gamer row opens the options as a dialog on the Connections screen, not as a new
     * activity, so the dialog is read through ShadowDialog.
     */
    @Test
    public void gamersListTapOpensGameOptionsThenPlayOpensTheLobby() throws Exception {
        ConnectionsActivity connections = Robolectric.buildActivity(ConnectionsActivity.class).setup().get();
        RecyclerView gamers = tab(connections, GamersFragment.class);
        // The gamers list fills after a fetch, so the row is polled rather than expected right
        // after setup.
        assertTrue(waitFor(() -> row(gamers, "Wanjiru Kamau") != null));

        row(gamers, "Wanjiru Kamau").performClick();
        Dialog options = ShadowDialog.getLatestDialog();
        assertEquals("Kadi Game Options", dialogText(options, R.id.game_title));
        // The signIn purse of 50,000 Coins is formatted with a thousands separator, giving
        // "50,000".
        assertTrue(waitFor(() -> dialogText(options, R.id.currency_balance).equals("Current Balance: 50,000 Coins")));
        options.findViewById(R.id.play_button).performClick();

        Intent lobby = started(connections);
        assertEquals(InvitePendingActivity.class.getName(), lobby.getComponent().getClassName());
        JSONArray players = MyApplication.getInstance().getCurrentGameInvite().getJSONArray("players");
        // The invite stored on the application is what the lobby reads; the tapped gamer is
        // expected at index 1 of its players.
        assertEquals("Wanjiru Kamau", players.getJSONObject(1).getString("name"));
    }

    /**
     * Unlike the dialog path, the home screen starts a full options activity, which open builds
     * from the started intent.
     */
    @Test
    public void homeKadiOptionsSendTheInviteToTheLobby() throws Exception {
        SelectGameActivity home = Robolectric.buildActivity(SelectGameActivity.class).setup().get();
        RecyclerView games = home.findViewById(R.id.rvGames);
        assertTrue(waitFor(() -> games.getChildCount() > 0));
        games.getChildAt(0).performClick(); // Kadi
        SelectExtraGameOptionsActivity options = open(started(home));
        assertEquals("KADI Options", text(options, R.id.game_options_title));
        // This screen first shows the Kash balance, 500 from signIn, before the Coins button
        // switches currency.
        assertTrue(waitFor(() -> text(options, R.id.currency_balance).equals("Current Balance: 500 Kash")));

        RecyclerView players = options.findViewById(R.id.rvPhoneBook);
        assertTrue(waitFor(() -> row(players, "Otieno Ochieng") != null));
        // With 50,000 Coins, half is 25,000, and the stake the screen picks is expected to be
        // 10,000.
        click(options, R.id.btnCoins); // the largest stake under half the balance
        row(players, "Otieno Ochieng").performClick();
        // startsWith is used because the heading goes on after the invite count.
        assertTrue(text(options, R.id.heading_subtext).startsWith("Stake: 10,000, Invite: 1"));
        click(options, R.id.play_button);

        InvitePendingActivity lobby = open(started(options));
        // The lobby title joins the stake, currency and game, so "10,000 Coins KADI" shows the
        // options reached the lobby unchanged.
        assertEquals("10,000 Coins KADI Game Lobby", text(lobby, R.id.main_toolbar_title));
    }

    @Test
    public void optionsTakeOneToFourPlayersAndOfferATopUpAboveTheBalance() throws Exception {
        // The options activity is built directly with the game extras, skipping the home screen.
        SelectExtraGameOptionsActivity options = Robolectric.buildActivity(SelectExtraGameOptionsActivity.class,
                new Intent().putExtra("GAME", "AK47").putExtra("GAME_REF", "ak47")).setup().get();
        RecyclerView players = options.findViewById(R.id.rvPhoneBook);
        String[] five = {"Wanjiru Kamau", "Otieno Ochieng", "Amina Hassan", "Kiprop Cheruiyot", "Baraka Mwangi"};
        // Waiting for the fifth name guarantees all five rows are loaded before any are clicked.
        assertTrue(waitFor(() -> row(players, five[4]) != null));
        for (String name : five) {
            row(players, name).performClick();
        }
        // The fifth click is refused with a toast, so the count in the heading stays at 4.
        assertEquals("Select between 1 - 4 players to proceed", ShadowToast.getTextOfLatestToast());
        assertTrue(text(options, R.id.heading_subtext).contains("Invite: 4"));

        click(options, R.id.btnCash);
        // The purse holds 500 Kash, so a 1,000 stake is above the balance and the top-up control
        // appears.
        chip(options, "1000").performClick(); // 1,000 Kash with 500 Kash held
        assertEquals(View.VISIBLE, options.findViewById(R.id.top_up).getVisibility());
        click(options, R.id.play_button);
        assertEquals("Top up to send this game request", ShadowToast.getTextOfLatestToast());
        // Checked without polling: the blocked play starts nothing, so no intent should ever be
        // queued.
        assertNull(shadowOf(options).getNextStartedActivity());
    }

    @Test
    public void lobbyShowsAnswersOpensTheTableAndExitLeaves() throws Exception {
        // 1,000 Coins exactly covers the Coins 1,000 stake that the lobby helper always uses.
        call("POST", "/_standin/purse", new JSONObject().put("phone", me.getString("phone")).put("coins", 1000));
        // The wallet stream started at sign-in brings its next event 2.5 s after the lobby opens:
        // after the answers start the game, before the lobby's 3-second poll sees it started.
        List<JSONObject> wallets = new CopyOnWriteArrayList<>();
        // Collects every wallet event so the test can tell when the stream has delivered its first
        // one.
        MyApplication.getInstance().getWalletRealtimeManager().addListener(wallets::add);
        assertTrue(TestSupport.until(() -> !wallets.isEmpty()));
        // Advances the main looper clock by 500 ms, which fixes where the stream's next event
        // lands relative to the lobby's timers.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        InvitePendingActivity lobby = lobby("Wanjiru Kamau", "Amina Hassan");
        // The table may open only after every invitee has answered, so the rejection is awaited
        // before the started intent is read.
        assertTrue(waitFor(() -> "rejected".equals(status(lobby, "Amina Hassan"))));
        Intent table = started(lobby);
        assertEquals(GameManager.class.getName(), table.getComponent().getClassName());
        assertEquals("accepted", status(lobby, "Wanjiru Kamau"));

        InvitePendingActivity waiting = lobby("Otieno Ochieng", "Kiprop Cheruiyot");
        // The id is kept before exit so the backend's own record can be checked once the lobby is
        // gone.
        String id = MyApplication.getInstance().getCurrentGameInvite().getString("id");
        assertTrue(waitFor(() -> "accepted".equals(status(waiting, "Otieno Ochieng"))));
        click(waiting, R.id.exit);
        Dialog cancel = ShadowDialog.getLatestDialog();
        assertEquals("Cancel Invite", dialogText(cancel, R.id.title));
        cancel.findViewById(R.id.positiveBtn).performClick();
        assertTrue(waitFor(waiting::isFinishing));
        // Confirming the cancel dialog has to reach the backend, not just close the screen, so the
        // stored invite must read "rejected".
        assertEquals("rejected", invite(id).getString("status"));
    }

    @Test
    public void aDepositCoveringTheStakeSendsTheWaitingAcceptOnce() throws Exception {
        // The same purse object is sent again later with its coins changed, so it is kept in a
        // variable.
        JSONObject purse = new JSONObject().put("phone", me.getString("phone")).put("coins", 0);
        List<JSONObject> wallets = new CopyOnWriteArrayList<>();
        MyApplication.getInstance().getWalletRealtimeManager().addListener(wallets::add);
        // Posted only after the listener is in place, so the zero-Coins event cannot be missed.
        call("POST", "/_standin/purse", purse);
        // The lobby opens once the wallet stream has brought the short balance, not the one before.
        assertTrue(waitFor(() -> wallets.stream().anyMatch(w -> w.optLong("coins", -1) == 0)));
        JSONObject invite = call("POST", "/_standin/invites", purse).getJSONObject("invite"); // Coins 1,000
        MyApplication.getInstance().setCurrentGameInvite(invite);
        // ACCEPT_AFTER_DEPOSIT makes the lobby hold its accept until the wallet covers the stake.
        InvitePendingActivity lobby = Robolectric.buildActivity(InvitePendingActivity.class,
                new Intent().putExtra("ACCEPT_AFTER_DEPOSIT", true)).setup().get();
        // put changes the shared purse object in place: 50,000 Coins now covers the 1,000 stake,
        // so the waiting accept should fire.
        call("POST", "/_standin/purse", purse.put("coins", 50000));
        assertEquals(GameManager.class.getName(), started(lobby).getComponent().getClassName());
        // One second lets any further wallet events arrive, so a repeated accept would have time
        // to show its toast.
        TestSupport.settle(1000);
        assertFalse(ShadowToast.showedToast("This game request has ended.")); // a second accept
    }

    @Test
    public void pushRingsAndAnswerDismissOrDoNotDisturbRespond() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The push token must be registered and the upload settled before the backend can push an
        // invite to this device.
        FcmTokenUploader.upload(app, MyApplication.getInstance().getToken());
        TestSupport.settle(1000);
        // Gives the app a known wallet without waiting for the stream.
        MyApplication.getInstance().setCachedWallet(new JSONObject().put("coins", 50000).put("balance", 500));

        RingActivity ring = ring("Otieno Ochieng");
        RecyclerView others = ring.findViewById(R.id.recycler_view);
        assertTrue(waitFor(() -> others.getAdapter().getItemCount() == 1)); // the mended lookup leaves the user out
        assertNotNull(row(others, "Otieno Ochieng"));
        // The id comes from the ring's intent before answering, since the activity may finish
        // afterwards.
        String answered = id(ring);
        click(ring, R.id.answer);
        Intent lobby = started(ring);
        assertEquals(InvitePendingActivity.class.getName(), lobby.getComponent().getClassName());
        assertTrue(lobby.getBooleanExtra("ACCEPTED_FROM_RING", false));
        // The answer must reach the backend, so the user's own entry in the stored invite is
        // checked, not just the screen.
        assertEquals("accepted", playerStatus(invite(answered)));

        // No other players this time: only dismiss and do-not-disturb are exercised.
        RingActivity dismissed = ring();
        click(dismissed, R.id.dismiss);
        assertTrue(waitFor(dismissed::isFinishing));
        assertEquals("rejected", playerStatus(invite(id(dismissed))));

        RingActivity snoozed = ring();
        click(snoozed, R.id.do_not_disturb);
        assertEquals("Do Not Disturb for 12 hours", ShadowToast.getTextOfLatestToast());
        assertTrue(waitFor(snoozed::isFinishing));
        assertEquals("rejected", playerStatus(invite(id(snoozed))));
        // Besides rejecting the invite, do-not-disturb must leave the application snoozed.
        assertTrue(MyApplication.getInstance().isNotificationSnoozed());
    }

    @Test
    public void snoozeSilencesGameRequestsUntilTheUserSendsOne() throws Exception {
        // The invite is nested as a JSON string because deliver puts each value into the Bundle as
        // a string.
        JSONObject push = new JSONObject().put("type", "game_request").put("title", "Wanjiru Kamau invites you")
                .put("invite", new JSONObject().put("id", "x").toString());
        SharedPreferences settings = RuntimeEnvironment.getApplication().getSharedPreferences("decoded_settings", 0);
        // Turns on the do-not-disturb setting together with the 12-hour snooze so that both are in
        // force.
        settings.edit().putString("do_not_disturb:main_setting", "true").apply();
        MyApplication.getInstance().snoozeNotificationsFor12Hours();
        deliver(push);
        // While snoozed the service posts no notification under the invite id, so notification
        // returns null.
        assertNull(notification());

        MyApplication.getInstance().clearDoNotDisturbForOutgoingRequest();
        // Clearing for an outgoing request switches the stored setting back to "false".
        assertEquals("false", settings.getString("do_not_disturb:main_setting", ""));
        deliver(push);
        // With the snooze lifted the same push now posts a notification, and it must carry a
        // full-screen intent to ring.
        assertNotNull(notification().fullScreenIntent);
    }

    @Test
    public void playHistoryRowOpensOptionsPresetToThatGame() throws Exception {
        // Sends a prior request through the API so the history tab has a row to show.
        api("POST", "/v1/game-request", request("Coins", 2500, "Njeri Wambui"));
        ConnectionsActivity connections = Robolectric.buildActivity(ConnectionsActivity.class).setup().get();
        ((ViewPager) connections.findViewById(R.id.viewpager)).setCurrentItem(1);
        RecyclerView history = tab(connections, GameHistoryFragment.class);
        assertTrue(waitFor(() -> row(history, "Njeri Wambui") != null));

        row(history, "Njeri Wambui").performClick();
        Dialog options = ShadowDialog.getLatestDialog();
        // The dialog is preset from the history row: a stake of 2,500 and the Coins currency.
        assertEquals("2,500", dialogText(options, R.id.currency_amount));
        assertEquals("Coins.", dialogText(options, R.id.currency_name));
        assertNotNull(row(options.findViewById(R.id.rvWidget), "Njeri Wambui"));
    }

    @Test
    public void tabsDetachedWhileFetchingLoadAgainWhenAttached() throws Exception {
        api("POST", "/v1/game-request", request("Coins", 2500, "Njeri Wambui"));
        // The host is paused and stopped before any tab is added, so the tabs are created while it
        // is not running.
        ActivityController<AppCompatActivity> host = Robolectric.buildActivity(AppCompatActivity.class)
                .setup().pause().stop();
        FragmentManager fm = host.get().getSupportFragmentManager();
        Fragment gamers = new GamersFragment();
        Fragment history = new GameHistoryFragment();
        // A spare tab first warms the host up, so the others detach while their fetch still runs.
        for (Fragment tab : new Fragment[]{new GameHistoryFragment(), gamers, history}) {
            fm.beginTransaction().add(android.R.id.content, tab).commitNowAllowingStateLoss(); // starts a fetch
            fm.beginTransaction().detach(tab).commitNowAllowingStateLoss(); // a tab switch while it runs
        }
        // Starting and resuming the host happens only after every tab has been detached mid-fetch.
        host.start().resume();
        // Two seconds let the fetches started while attached finish while their tabs are still
        // detached.
        TestSupport.settle(2000);
        // Plain commitNow is used now that the host is resumed and state loss cannot occur.
        fm.beginTransaction().attach(gamers).attach(history).commitNow();
        // Both tabs must show their rows after reattaching, which means the detached fetch was not
        // simply dropped.
        assertTrue(waitFor(() -> row(gamers.requireView().findViewById(R.id.rvWidget), "Wanjiru Kamau") != null));
        assertTrue(waitFor(() -> row(history.requireView().findViewById(R.id.rvWidget), "Njeri Wambui") != null));
    }

    @Test
    public void recycledRowsShowTheirOwnPhotoAndSelection() {
        // Wrapping the application in the app theme lets the row layouts resolve their themed
        // attributes when inflated.
        Context app = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        GameHistoryAdapter.HistoryItem photo =
                new GameHistoryAdapter.HistoryItem("Wanjiru Kamau", "", "", "", "outgoing");
        photo.profileImage = "https://backend.example/media/profile/gone.png"; // fails: the error image
        RecyclerView.Adapter history = new GameHistoryAdapter(app, Arrays.asList(photo,
                new GameHistoryAdapter.HistoryItem("Njeri Wambui", "", "", "", "outgoing")));
        // One holder is bound twice below to mimic a recycled row.
        RecyclerView.ViewHolder row = history.createViewHolder(new FrameLayout(app), 0);
        // 720 px is the 360 dp screen width at xhdpi's 2x density; the height spec of 0 is
        // unspecified, so the row takes its own height.
        row.itemView.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), 0);
        row.itemView.layout(0, 0, 720, row.itemView.getMeasuredHeight()); // the photo loads at its size
        history.bindViewHolder(row, 0);
        // Rebinding to the second item before the first photo fails tests that the late failure
        // does not land on this row.
        history.bindViewHolder(row, 1); // the photo is still loading
        TestSupport.settle(2000);
        ImageView icon = row.itemView.findViewById(R.id.icon_profile);
        // After settling, the icon must hold bg_circle, not the error image from the first item's
        // failed photo.
        assertEquals(R.drawable.bg_circle, shadowOf(icon.getDrawable()).getCreatedFromResId());

        // Two default playmates give two positions whose selection state can be told apart.
        RecyclerView.Adapter gamers = new GamersAdapter(app, Arrays.asList(new Playmate(), new Playmate()));
        RecyclerView.ViewHolder first = gamers.createViewHolder(new FrameLayout(app), 0);
        gamers.bindViewHolder(first, 0);
        first.itemView.findViewById(R.id.row_container).performClick(); // selects the first gamer
        RecyclerView.ViewHolder again = gamers.createViewHolder(new FrameLayout(app), 0);
        // A fresh holder bound to position 0 must show the selection, so selection follows the
        // position rather than the holder.
        gamers.bindViewHolder(again, 0);
        gamers.bindViewHolder(first, 1);
        assertEquals(app.getColor(R.color.colorRowSelected), background(again));
        // The holder that was clicked, now bound to position 1, must show a ColorDrawable of color
        // 0; background returns -1 for other drawables.
        assertEquals(0, background(first));
    }

    // ---- helpers ------------------------------------------------------------------------------

    private static Intent started(Activity activity) {
        // A one-element array lets the lambda store the intent; if the wait times out, the result
        // is null.
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** The lobby of a Coins 1,000 Kadi invite the user sent to the named players. */
    private InvitePendingActivity lobby(String... names) throws Exception {
        // Always a Coins 1,000 Kadi request; names are resolved to player records by request.
        JSONObject invite = api("POST", "/v1/game-request", request("Coins", 1000, names))
                .getJSONObject("data").getJSONObject("invite");
        MyApplication.getInstance().setCurrentGameInvite(invite);
        // The lobby reads the invite from the application, so it must be stored before the
        // activity is built.
        return Robolectric.buildActivity(InvitePendingActivity.class, new Intent().putExtra("GAME", "Kadi")).setup().get();
    }

    /** A stand-in player invites the user; the push reaches the app's service and rings. */
    private RingActivity ring(String... others) throws Exception {
        JSONObject sent = call("POST", "/_standin/invites", new JSONObject().put("phone", me.getString("phone"))
                .put("with", new JSONArray(others)));
        // Exactly one push is expected, because this device's token is the only one registered.
        assertEquals(1, sent.getInt("pushes"));
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        // Takes the first push queued for this device's token and hands it to the messaging
        // service.
        deliver(call("GET", "/_standin/pushes?token=" + token, null).getJSONArray("pushes").getJSONObject(0));
        // The ring activity is started from the intent saved in the notification's full-screen
        // intent, as tapping it would.
        Intent ring = shadowOf(notification().fullScreenIntent).getSavedIntent();
        return Robolectric.buildActivity(RingActivity.class, ring).setup().get();
    }

    /**
     * Converts every value to a string with getString, since a RemoteMessage carries only string
     * data, then calls the service's handler directly.
     */
    private static void deliver(JSONObject data) throws Exception {
        Bundle bundle = new Bundle();
        for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
            String key = keys.next();
            bundle.putString(key, data.getString(key));
        }
        Robolectric.setupService(GameRequestMessagingService.class).onMessageReceived(new RemoteMessage(bundle));
    }

    private static Notification notification() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads only the notification posted under the invite id; null when none was posted.
        Notification n = shadowOf(nm).getNotification(GameRequestMessagingService.INVITE_NOTIFICATION_ID);
        // Cancelling everything means the next call sees only notifications posted after this one.
        nm.cancelAll();
        return n;
    }

    private static String id(RingActivity ring) throws Exception {
        // The ring activity carries its invite as JSON text in INVITE_JSON.
        return new JSONObject(ring.getIntent().getStringExtra("INVITE_JSON")).getString("id");
    }

    private static JSONObject invite(String id) throws Exception {
        return call("GET", "/_standin/invites?id=" + id, null).getJSONObject("invite");
    }

    /**
     * Finds the signed-in user's entry by matching the player uuid to the user id; null when the
     * user is not among the players.
     */
    private String playerStatus(JSONObject invite) throws Exception {
        JSONArray players = invite.getJSONArray("players");
        for (int i = 0; i < players.length(); i++) {
            if (players.getJSONObject(i).getString("uuid").equals(me.getString("id"))) {
                return players.getJSONObject(i).getString("status");
            }
        }
        return null;
    }

    private static String status(Activity lobby, String name) {
        View row = row(lobby.findViewById(R.id.recycler_view), name);
        // The answer status is the emphasised text of the player's lobby row; null when the row is
        // not found.
        return row == null ? null : String.valueOf(((TextView) row.findViewById(R.id.message_text_emphasis)).getText());
    }

    /** The list of a Connections tab. */
    private static RecyclerView tab(ConnectionsActivity connections, Class<? extends Fragment> page) {
        // The first fragment of the requested class wins; none found fails the test with an
        // AssertionError.
        for (Fragment f : connections.getSupportFragmentManager().getFragments()) {
            if (page.isInstance(f)) return f.requireView().findViewById(R.id.rvWidget);
        }
        throw new AssertionError("no " + page.getSimpleName() + " tab");
    }

    /** The clickable row whose title is the name, scrolled onto the screen; null when none is. */
    private static View row(View list, String name) {
        RecyclerView rv = (RecyclerView) list;
        // A missing adapter ends the search at once with null, as no rows are loaded yet.
        for (int i = 0; rv.getAdapter() != null && i < rv.getAdapter().getItemCount(); i++) {
            rv.scrollToPosition(i);
            // Scrolling only requests a layout; idling the main looper runs it so the holder for
            // position i exists.
            shadowOf(Looper.getMainLooper()).idle();
            RecyclerView.ViewHolder holder = rv.findViewHolderForAdapterPosition(i);
            TextView title = holder == null ? null : holder.itemView.findViewById(R.id.list_title);
            if (title != null && name.equals(String.valueOf(title.getText()))) {
                // The row container is returned because that view, not the title, receives the
                // clicks.
                return holder.itemView.findViewById(R.id.row_container);
            }
        }
        return null;
    }

    private static View chip(Activity activity, String stake) {
        ViewGroup chips = activity.findViewById(R.id.chip_group);
        for (int i = 0; i < chips.getChildCount(); i++) {
            // Matches the chip whose label equals the stake exactly, such as "1000" with no
            // separator.
            if (stake.equals(String.valueOf(((TextView) chips.getChildAt(i)).getText()))) return chips.getChildAt(i);
        }
        throw new AssertionError("no " + stake + " chip");
    }

    private static int background(RecyclerView.ViewHolder row) {
        Drawable d = row.itemView.findViewById(R.id.row_container).getBackground();
        // -1 marks a background that is not a plain color, so it cannot match a real color or 0.
        return d instanceof ColorDrawable ? ((ColorDrawable) d).getColor() : -1;
    }

    private static String dialogText(Dialog dialog, int id) {
        return String.valueOf(((TextView) dialog.findViewById(id)).getText());
    }

    private JSONObject request(String stakeType, int stake, String... names) throws Exception {
        JSONArray players = new JSONArray();
        // Players are looked up by exact name in the gamers list; names with no match are skipped,
        // and a name listed twice is added twice.
        JSONArray all = api("GET", "/v1/players?context=gamers", null).getJSONArray("data");
        for (String name : names) {
            for (int i = 0; i < all.length(); i++) {
                if (all.getJSONObject(i).getString("name").equals(name)) players.put(all.getJSONObject(i));
            }
        }
        return new JSONObject().put("gameType", "kadi").put("stakeType", stakeType)
                .put("stakeAmount", String.valueOf(stake)).put("players", players);
    }

    /** A call as the signed-in app makes it. */
    private static JSONObject api(String method, String path, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("https://game-backend.example" + path).openConnection();
        c.setRequestMethod(method);
        // Authenticates with the signed-in app's own token, so calls act as that user.
        c.setRequestProperty("Authorization", "Bearer " + MyApplication.getInstance().getToken());
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        // Codes of 400 and above are read from the error stream, so an error body is still parsed
        // as JSON instead of throwing.
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
