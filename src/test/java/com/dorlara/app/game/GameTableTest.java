/*
 * Plays the card table, GameManager, against the test backend's referee. Each test starts a game
 * between the signed-in user and one bot, deals a chosen hand and top card, opens the table, and
 * waits until the own stack shows that hand. Moves are made as a user makes them, by dragging card
 * views onto the played pile or tapping views. They are checked in the referee's stored game, in
 * the views and messages of the table, or in the last state pushed over the game socket. Some
 * tests hand made-up states straight to the table's socket listener to check the table's own rule
 * messages.
 */
package com.dorlara.app.game;

import static com.dorlara.app.TestSupport.call;
import static com.dorlara.app.TestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.dorlara.app.MyApplication;
import com.dorlara.app.R;
import com.dorlara.app.TestSupport;
import com.dorlara.app.activity.EndOfGameActivity;
import com.dorlara.app.activity.GameManager;
import com.dorlara.app.activity.SelectGameActivity;
import com.dorlara.app.activity.kwikies.BlitzLobbyActivity;
import com.dorlara.app.cards.CardEngine;
import com.dorlara.app.cards.CardStack;
import com.dorlara.app.cards.PlayingCard;
import com.dorlara.app.components.MicrophoneRecorderView;
import com.dorlara.app.network.GameRealtimeManager;
import com.dorlara.app.utils.SoundManager;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The card table against the stand-in's referee: a game of the signed-in user and one stand-in player. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class GameTableTest {

    /**
     * The signed-in user's uuid, set before each test and compared with the referee's seat and
     * current-player ids.
     */
    private String me;
    /**
     * Invite id of the game the current test plays; every referee call and the table's intent name
     * it.
     */
    private String invite;
    private GameManager table;
    /**
     * Controller of the table activity, kept so tests can pause, resume, stop and destroy it.
     */
    private ActivityController<GameManager> screen;

    @Before
    public void signIn() throws Exception {
        me = TestSupport.signedInUser("Wanjiru").getJSONObject("user").getString("uuid");
        // hold_bots keeps the bot from moving on its own, and a 120000 ms turn limit gives two
        // minutes per turn. Only botMove advances the bot, and no turn times out during a test.
        call("POST", "/_standin/referee", new JSONObject().put("hold_bots", true).put("turn_ms", 120000));
    }

    @After
    public void releaseTheStandInPlayers() throws Exception {
        // The socket closes first, so no move of the released players reaches the next test's start.
        MyApplication.getInstance().getGameRealtimeManager().stop();
        // Puts the referee back to free-moving bots and 15-second turns once the socket is
        // stopped.
        call("POST", "/_standin/referee", new JSONObject().put("hold_bots", false).put("turn_ms", 15000));
    }

    @Test
    public void playsMatchingCardsDrawsAndAsksTheAceSuit() throws Exception {
        // hand takes rank and suit pairs, so this deals 7/3, 9/2, 1/4 and 4/1 over a 5/2 top card.
        // 7/3 matches neither rank nor suit of 5/2; 9/2 matches the suit; 1/4 is the ace that asks
        // for a suit.
        open("kadi", hand(7, 3, 9, 2, 1, 4, 4, 1), card(5, 2));

        drag(own(7, 3));
        // The refused card stays in hand, so the own stack still holds all four cards.
        assertTrue(until(() -> "Card must match suit or number".equals(text(R.id.skipMultiPlayMessage))));
        assertEquals(4, stack(CardEngine.gameEngine.getOwnStackIndex()).size());

        drag(own(9, 2));
        // The referee accepts 9/2: its top card becomes rank 9 and the current player is no longer
        // me.
        assertTrue(until(() -> seen().optJSONObject("top").optInt("rank") == 9 && !me.equals(seen().optString("current"))));
        assertEquals(3, stack(CardEngine.gameEngine.getOwnStackIndex()).size());

        // Lets the bot play once and waits until the turn is back with me and the turn timer text
        // shows.
        botMove();
        int before = hand().length();
        // Tapping the top card of the draw stack draws one card. Both the referee's hand and the
        // own stack must grow by one, from 3 to 4.
        stack(CardEngine.gameEngine.getDrawStackIndex()).topCard().view.performClick();
        assertTrue(until(() -> hand().length() == before + 1 && stack(CardEngine.gameEngine.getOwnStackIndex()).size() == before + 1));

        botMove();
        drag(own(1, 4));
        // Playing the ace opens the suit chooser dialog. Picking Hearts must be stored by the
        // referee as required_suit 2 and shown by the table as the suit status.
        View chooser = ShadowDialog.getLatestDialog().findViewById(R.id.HeartsFab);
        chooser.performClick();
        assertTrue(until(() -> seen().optInt("required_suit") == 2
                && table.findViewById(R.id.suitToPickStatus).getVisibility() == View.VISIBLE));
    }


    @Test
    public void emojiSoundsRefreshAndExit() throws Exception {
        open("kadi", hand(7, 3, 9, 2, 6, 4), card(5, 2));
        table.findViewById(R.id.emojiButton).performClick();
        assertEquals(View.VISIBLE, table.findViewById(R.id.emojiPanel).getVisibility());
        // Picking an emoji closes the panel, shows it on my own seat and sends it. It comes back
        // as the lastGameMessage of a pushed state.
        table.findViewById(R.id.emoji_fire).performClick();
        assertEquals(View.GONE, table.findViewById(R.id.emojiPanel).getVisibility());
        assertEquals(View.VISIBLE, table.findViewById(R.id.currentPlayerEmoji).getVisibility());
        assertTrue(until(() -> "emoji_fire".equals(pushedMessage().optString("messageData"))));

        // Tapping both the mute button and the timer button must leave game sounds and timer
        // sounds both off as SoundManager reads them.
        table.findViewById(R.id.muteButton).performClick();
        table.findViewById(R.id.timeOutTimer).performClick();
        assertFalse(SoundManager.gameSoundsEnabled(table) || SoundManager.timerSoundsEnabled(table));

        // Refresh shows its toast at once, then a loading view that hides again when the reload
        // ends.
        table.findViewById(R.id.refresh).performClick();
        assertEquals("Refreshing game...", ShadowToast.getTextOfLatestToast());
        assertTrue(until(() -> !table.isLoadingVisible()));

        table.findViewById(R.id.closeBtn).performClick();
        Dialog exit = ShadowDialog.getLatestDialog();
        assertEquals("Alaa! You want to exit?", ((TextView) exit.findViewById(R.id.title)).getText().toString());
        // The exit dialog's negative button confirms leaving here. The referee then marks my seat
        // as not playing, and the table goes to the end-of-game screen.
        exit.findViewById(R.id.negativeBtn).performClick();
        assertTrue(until(() -> !seat(me).optBoolean("playing")));
        assertEquals(EndOfGameActivity.class.getName(), nextScreen().getComponent().getClassName());
    }

    @Test
    public void finishedGameShowsTheResultAndLeadsHome() throws Exception {
        open("kadi", hand(7, 3, 9, 2), card(5, 2));
        // Ending the game on the referee with me as winner reaches the table over the socket;
        // nextScreen waits out the table's delay before the end screen.
        call("POST", "/_standin/game/end", new JSONObject().put("invite_id", invite).put("winner_id", me));
        Intent end = nextScreen();
        // The end screen is given the invite id, shows a won title for the winner, and its back
        // button leads to the home.
        assertEquals(invite, end.getStringExtra("INVITE_ID"));
        EndOfGameActivity screen = TestSupport.open(end);
        assertEquals("You Won", TestSupport.text(screen, R.id.end_title));
        screen.findViewById(R.id.btnBackHome).performClick();
        assertEquals(SelectGameActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void heldMicUploadsAndSendsAVoiceNote() throws Exception {
        open("kadi", hand(7, 3, 9, 2), card(5, 2));
        // Recording needs RECORD_AUDIO, so it is granted on the shadow application before the long
        // press starts the recorder.
        shadowOf(table.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        View mic = table.findViewById(R.id.micButton);
        mic.performLongClick();
        // Holds for one second of both the looper's clock and real time before an ACTION_UP lifts
        // the finger and ends the recording.
        pass(1000);
        long t = SystemClock.uptimeMillis();
        mic.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
        // The finished note is uploaded and sent as a voice_note message whose data contains the
        // voice-note upload path.
        assertTrue(until(() -> "voice_note".equals(pushedMessage().optString("messageType"))));
        assertTrue(pushedMessage().optString("messageData").contains("/v1/game-voice-note/"));
    }

    /** The table's own rule checks, on states handed to the screen as the socket would. */
    @Test
    public void rulesOfHandedStates() throws Exception {
        open("kadi", hand(7, 3, 9, 2, 5, 1), card(5, 2));
        // The bot is the user in the second seat of the referee's game.
        String bot = seats().optJSONObject(1).optString("user_id");

        // A state where the bot played 2/2 and left a pick of 2 pending. The table shows the pick
        // message, and a card that does not block is refused with its own message.
        hand(state(bot).put("pendingPickCount", 2).put("unPickedCardAction", "pick-multiple-cards")
                .put("unPickedCardActionMetadata", "2").put("playedCards", played(bot, 2, 2)));
        assertEquals(View.VISIBLE, table.findViewById(R.id.pickCardStatus).getVisibility());
        assertEquals("Pick 2 cards", text(R.id.pickCardMessage));
        drag(own(7, 3));
        assertEquals("Pick 2 cards or block", text(R.id.skipMultiPlayMessage));

        // A pending jump aimed at me shows the jump prompt and turns the skip button into Accept
        // Jump; playing 9/2, which is not a J, is refused.
        hand(state(bot).put("pendingJump", new JSONObject().put("targetPlayerId", me)).put("play_count", 2));
        assertEquals("Play J or Accept Jump", text(R.id.skipMultiPlayMessage));
        assertEquals("Accept Jump", text(R.id.skipMultiPlayButton));
        drag(own(9, 2));
        assertEquals("Play J or accept the jump", text(R.id.skipMultiPlayMessage));

        // The bot's 8/2 with a pending question makes the table ask me to follow 8, and 7/3 is
        // refused because it does not answer the question.
        hand(state(bot).put("pendingQuestion", new JSONObject().put("rank", 8).put("suit", 2))
                .put("playedCards", played(bot, 8, 2)));
        assertTrue(text(R.id.skipMultiPlayMessage).startsWith("Follow 8"));
        drag(own(7, 3));
        assertEquals("Answer the question card or pick", text(R.id.skipMultiPlayMessage));

        // In ak47, playing before picking is refused while ak47PickedThisTurn is false. Once it is
        // true, the card just picked from the play stack, uid card-5-1, cannot be dropped back.
        hand(state(bot).put("game_type", "ak47").put("ak47PickedThisTurn", false).put("play_count", 4));
        drag(own(9, 2));
        assertEquals("you have to pick before you play", text(R.id.skipMultiPlayMessage));
        hand(state(bot).put("game_type", "ak47").put("ak47PickedThisTurn", true)
                .put("pickedPlayStackCard", card(5, 1).put("uid", "card-5-1")).put("play_count", 5));
        drag(own(5, 1));
        assertEquals("You cant pick and drop a card from the play stack", text(R.id.skipMultiPlayMessage));
    }

    @Test
    public void turnBarRunsOnAfterPauseAndResume() throws Exception {
        open("kadi", hand(7, 3, 9, 2), card(5, 2));
        // Pausing and resuming must not freeze the turn countdown: its text is read after one
        // second and must differ 1.5 seconds later.
        screen.pause().resume();
        pass(1000);
        String shown = text(R.id.currentPlayerProgressBarText);
        pass(1500);
        assertFalse(shown.equals(text(R.id.currentPlayerProgressBarText)));
    }

    @Test
    public void leavingTheTableStopsTheRecordingAndDropsTheWaitingAction() throws Exception {
        open("kadi", hand(7, 3, 9, 2), card(5, 2));
        shadowOf(table.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        table.findViewById(R.id.micButton).performLongClick();
        MicrophoneRecorderView recorder = table.findViewById(R.id.recorder_view);
        assertTrue(recorder.isRecording());
        GameRealtimeManager socket = MyApplication.getInstance().getGameRealtimeManager();
        // With the socket stopped, the emoji sent next cannot leave and waits.
        socket.stop();
        table.findViewById(R.id.emojiButton).performClick();
        table.findViewById(R.id.emoji_fire).performClick();
        // Destroying the screen must stop the recorder and drop the waiting emoji, so after the
        // socket restarts and 1.5 seconds pass, no pushed message carries data.
        screen.pause().stop().destroy();
        assertFalse(recorder.isRecording());
        socket.start(MyApplication.getInstance().getToken(), invite);
        pass(1500);
        assertEquals("", pushedMessage().optString("messageData"));
    }

    @Test
    public void opponentsEmojiPlaysThrough() throws Exception {
        open("kadi", hand(7, 3, 9, 2), card(5, 2));
        String bot = seats().optJSONObject(1).optString("user_id");
        // Hands in a state carrying the bot's emoji message. After one second, its Lottie
        // animation in the first player row must be past halfway.
        hand(state(bot).put("lastGameMessage", new JSONObject().put("id", "m1").put("messageType", "emoji")
                .put("messageData", "emoji_fire").put("userId", bot)));
        pass(1000);
        RecyclerView rows = table.findViewById(R.id.playersRecycleView);
        LottieAnimationView emoji = rows.getChildAt(0).findViewById(R.id.emojiView);
        assertTrue(emoji.getProgress() > 0.5f);
    }

    @Test
    public void aNewSeatLeavesNoStaleStacks() throws Exception {
        open("kadi", hand(7, 3, 9, 2), card(5, 2));
        JSONObject three = state(seats().optJSONObject(1).optString("user_id"));
        // A third player is added to a fresh state. After it is handed in, exactly five views
        // tagged engine_stack may remain in the main layout, so no stack from before is left
        // behind.
        three.getJSONArray("players").put(new JSONObject().put("uuid", "third").put("name", "Third").put("cards", 4));
        hand(three);
        int stacks = 0;
        for (int i = 0; i < table.mainGameLayout.getChildCount(); i++) {
            if ("engine_stack".equals(table.mainGameLayout.getChildAt(i).getTag())) stacks++;
        }
        assertEquals(5, stacks);
    }

    @Test
    public void blitzLobbyMatchesPlaysAndTakesTheResultBack() throws Exception {
        // Gives the user a purse of 500 so the blitz lobby has a balance to show.
        call("POST", "/_standin/purse", new JSONObject().put("user_id", me).put("balance", 500));
        SelectGameActivity home = Robolectric.buildActivity(SelectGameActivity.class).setup().get();
        RecyclerView games = home.findViewById(R.id.rvGames);
        assertTrue(until(() -> games.getAdapter().getItemCount() > 0));
        int last = games.getAdapter().getItemCount() - 1; // the stand-in lists the blitz game last
        // Scrolling and letting 100 ms pass lays the last row out, so it has a view holder to
        // click.
        games.scrollToPosition(last);
        pass(100);
        games.findViewHolderForAdapterPosition(last).itemView.performClick();
        Intent toLobby = shadowOf(home).getNextStartedActivity();
        assertEquals(BlitzLobbyActivity.class.getName(), toLobby.getComponent().getClassName());
        BlitzLobbyActivity lobby = TestSupport.open(toLobby);
        assertTrue(TestSupport.text(lobby, R.id.currency_balance).startsWith("Combined Balance"));
        assertTrue(until(() -> TestSupport.text(lobby, R.id.remaining_seconds).endsWith("s")));
        assertTrue(TestSupport.text(lobby, R.id.cash_minimum).endsWith("Kash"));

        lobby.findViewById(R.id.play_blitz_game).performClick();
        // The lobby's play tap must reach the backend's blitz queue as play_active; match_now then
        // pairs the user at once.
        assertTrue(until(() -> control("/_standin/blitz").contains("\"play_active\":true")));
        call("POST", "/_standin/blitz", new JSONObject().put("match_now", true));
        Intent matched = TestSupport.nextStarted(lobby);
        assertEquals(GameManager.class.getName(), matched.getComponent().getClassName());
        invite = matched.getStringExtra("INVITE_ID");
        table = TestSupport.open(matched);
        observePushes();
        // The matched blitz table must show a four-card own hand before the game is ended.
        rendered(4);

        call("POST", "/_standin/game/end", new JSONObject().put("invite_id", invite).put("winner_id", me));
        Intent back = nextScreen();
        // When a blitz game ends, the table returns to the blitz lobby instead of the end-of-game
        // screen, and the lobby shows the result title.
        assertEquals(BlitzLobbyActivity.class.getName(), back.getComponent().getClassName());
        BlitzLobbyActivity result = TestSupport.open(back);
        assertEquals("You Won", TestSupport.text(result, R.id.title));
    }

    // ---- helpers ----

    private void open(String type, JSONArray hand, JSONObject top) throws Exception {
        // Starts a game of the given type for me against one bot; the returned invite id names it
        // in every later call.
        invite = call("POST", "/_standin/game/start", new JSONObject().put("user_id", me).put("bots", 1)
                .put("game_type", type)).getString("invite_id");
        // The dealt top card moves aside first (to 10 of diamonds, which no test names), so every
        // card a test names is free to deal.
        call("POST", "/_standin/game/deal", new JSONObject().put("invite_id", invite).put("top", card(10, 4)));
        // Deals my hand and the chosen top card, and setting current to me makes it my turn.
        call("POST", "/_standin/game/deal", new JSONObject().put("invite_id", invite).put("user_id", me)
                .put("hand", hand).put("top", top).put("current", me));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameManager.class)
                .putExtra("INVITE_ID", invite).putExtra("GAME", type);
        screen = Robolectric.buildActivity(GameManager.class, intent).setup();
        table = screen.get();
        // The push listener is added before waiting for the render, so pushed states that arrive
        // during the render are recorded.
        observePushes();
        rendered(hand.length());
    }

    /** Waits for the first table (the fetched state and the socket's) to be on the screen. */
    private void rendered(int cards) {
        // Polls in 50 ms steps, up to 300 of them (about 15 seconds), until loading is hidden, the
        // stacks exist, and the own stack's view sits in the main layout with the expected number
        // of cards.
        for (int i = 0; i < 300 && !(!table.isLoadingVisible() && CardEngine.allStacks != null
                && stack(CardEngine.gameEngine.getOwnStackIndex()).view.getParent() == table.mainGameLayout
                && stack(CardEngine.gameEngine.getOwnStackIndex()).size() == cards); i++) {
            pass(50);
        }
        assertEquals(table.mainGameLayout, stack(CardEngine.gameEngine.getOwnStackIndex()).view.getParent());
        assertEquals(cards, stack(CardEngine.gameEngine.getOwnStackIndex()).size());
        // A further 300 ms lets work queued by the first render run before the test acts.
        pass(300);
    }

    /**
     * Records each state the socket pushes into pushed[0], so it always holds the newest one; the
     * other callbacks do nothing.
     */
    private void observePushes() {
        MyApplication.getInstance().getGameRealtimeManager().addListener(new GameRealtimeManager.Listener() {
            @Override
            public void onGameStateChanged(JSONObject state) {
                pushed[0] = state;
            }

            @Override
            public void onGameActionResult(JSONObject response) {
            }

            @Override
            public void onGameError(String message) {
            }
        });
    }

    /**
     * Makes the bot play one move, then waits until the turn is mine again and the turn timer text
     * ends in "s".
     */
    private void botMove() throws Exception {
        call("POST", "/_standin/game/bot-move", new JSONObject().put("invite_id", invite));
        assertTrue(until(() -> me.equals(seen().optString("current"))
                && text(R.id.currentPlayerProgressBarText).endsWith("s")));
    }

    /**
     * Fetches the referee's stored game afresh on each call. A failure becomes an AssertionError,
     * so the call can sit inside until's lambdas.
     */
    private JSONObject seen() {
        try {
            return call("GET", "/_standin/game?invite_id=" + invite, null).getJSONObject("game");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * My cards as the referee holds them, or an empty array when no seat has my uuid.
     */
    private JSONArray hand() {
        JSONArray seats = seen().optJSONArray("seats");
        for (int i = 0; i < seats.length(); i++) {
            if (me.equals(seats.optJSONObject(i).optString("user_id"))) return seats.optJSONObject(i).optJSONArray("cards");
        }
        return new JSONArray();
    }

    /** Lets the app's clock and the real one run for a while. */
    private static void pass(long millis) {
        // Advances the main looper's clock and real time together in 50 ms steps. The time is
        // rounded up to whole steps, so 100 makes two steps and 120 makes three.
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** The next screen the table opens (the end of game waits 2.5 s on the final table). */
    private Intent nextScreen() {
        Intent[] next = new Intent[1];
        // Waits up to 200 steps of 50 ms, about ten seconds, which covers the 2.5 s the table
        // waits before the end screen; fails when nothing was started.
        for (int i = 0; i < 200 && next[0] == null; i++) {
            pass(50);
            next[0] = shadowOf(table).getNextStartedActivity();
        }
        assertTrue(next[0] != null);
        return next[0];
    }

    private static String control(String path) {
        try {
            // Posts an empty body to a control path and returns the answer as text, so callers can
            // check for a substring.
            return call("POST", path, new JSONObject()).toString();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private JSONArray seats() {
        return seen().optJSONArray("seats");
    }

    /**
     * Returns an empty object when the user has no seat, so optBoolean("playing") reads false.
     */
    private JSONObject seat(String userId) {
        JSONArray seats = seats();
        for (int i = 0; i < seats.length(); i++) {
            if (userId.equals(seats.optJSONObject(i).optString("user_id"))) return seats.optJSONObject(i);
        }
        return new JSONObject();
    }

    /** The last game message in a state the socket pushed. */
    private JSONObject pushedMessage() {
        // Gives an empty object when nothing has been pushed or the state has no message, so
        // optString calls read "" instead of failing.
        JSONObject message = pushed[0] == null ? null : pushed[0].optJSONObject("lastGameMessage");
        return message == null ? new JSONObject() : message;
    }

    /**
     * A one-slot array lets the listener's anonymous class replace the value; it keeps only the
     * newest pushed state.
     */
    private final JSONObject[] pushed = new JSONObject[1];

    /** A state of my turn against the bot, with my hand as the referee dealt it. */
    private JSONObject state(String bot) throws Exception {
        // Copies my hand as the referee dealt it, card by card; hand() fetches the game again on
        // each call.
        JSONArray mine = new JSONArray();
        for (int i = 0; i < hand().length(); i++) mine.put(hand().optJSONObject(i));
        long now = System.currentTimeMillis();
        // My turn against the bot. The turn start and the server clock are both set to now with a
        // 60000 ms limit, so the handed turn begins fresh.
        return new JSONObject().put("game_type", "kadi").put("myUserId", me).put("currentPlayerId", me)
                .put("players", new JSONArray()
                        .put(new JSONObject().put("uuid", me).put("name", "Wanjiru").put("cards", mine.length()))
                        .put(new JSONObject().put("uuid", bot).put("name", "Bot").put("cards", 4)))
                .put("myCards", mine).put("playedCards", played(bot, 5, 2)).put("topUnpickedIndex", 30)
                .put("playTurnTimeLimit", 60000).put("turnStartedAt", now).put("serverNow", now);
    }

    private static JSONArray played(String by, int rank, int suit) throws Exception {
        // The pile has 6/2 beneath and the given card on top, marked as played by the given
        // player.
        return new JSONArray().put(card(6, 2)).put(card(rank, suit).put("playerUuid", by));
    }

    /** Hands a state to the table the way the game socket does. */
    private void hand(JSONObject state) {
        // Fetches the table's private gameRealtimeListener by reflection and calls it directly,
        // without the socket; 100 ms then lets the table react.
        GameRealtimeManager.Listener listener = ReflectionHelpers.getField(table, "gameRealtimeListener");
        listener.onGameStateChanged(state);
        pass(100);
    }

    private static CardStack stack(int index) {
        return CardEngine.allStacks[index];
    }

    private PlayingCard own(int rank, int suit) {
        // Finds the card's view in the own stack by rank and suit, failing with the missing card
        // named.
        for (PlayingCard c : stack(CardEngine.gameEngine.getOwnStackIndex()).cards) {
            if (c.getRank() == rank && c.getSuit() == suit) return c;
        }
        throw new AssertionError("no " + rank + "/" + suit + " in the hand");
    }

    /** Drags the card onto the played pile with a finger, as the table sees it. */
    private void drag(PlayingCard card) {
        // The finger goes down at the card's centre, moves to the played pile's centre 50 ms
        // later, and lifts there, the path the table's touch handling reads as a drop on the pile.
        RectF pile = stack(CardEngine.gameEngine.getPlayedStackIndex()).getBounds();
        float x = card.view.getX() + card.view.getWidth() / 2f, y = card.view.getY() + card.view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        card.view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        card.view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, pile.centerX(), pile.centerY(), 0));
        card.view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, pile.centerX(), pile.centerY(), 0));
        // settle lets background work from the drop run before the caller checks the result.
        TestSupport.settle(100);
    }

    private String text(int id) {
        return String.valueOf(((TextView) table.findViewById(id)).getText());
    }

    static JSONObject card(int rank, int suit) throws Exception {
        return new JSONObject().put("rank", rank).put("suit", suit);
    }

    /**
     * Reads the arguments as rank and suit pairs, so hand(7, 3, 9, 2) is 7/3 and 9/2; an odd count
     * throws at the last index.
     */
    static JSONArray hand(int... rankSuit) throws Exception {
        JSONArray a = new JSONArray();
        for (int i = 0; i < rankSuit.length; i += 2) a.put(card(rankSuit[i], rankSuit[i + 1]));
        return a;
    }

    @Test
    public void blitzLobbyLeavesOnBadGameJson() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BlitzLobbyActivity.class);
        // A BLITZ_GAME_JSON that is an empty array must make the lobby finish itself during setup.
        assertTrue(TestSupport.open(intent.putExtra("BLITZ_GAME_JSON", "[]")).isFinishing());
    }
}
