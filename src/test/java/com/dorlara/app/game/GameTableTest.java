package com.dorlara.app.game;

import static com.dorlara.app.TestSupport.call;
import static com.dorlara.app.TestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.dorlara.app.R;
import com.dorlara.app.TestSupport;
import com.dorlara.app.activity.GameManager;
import com.dorlara.app.cards.CardEngine;
import com.dorlara.app.cards.CardStack;
import com.dorlara.app.cards.PlayingCard;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The card table against the stand-in's referee: a game of the signed-in user and one stand-in player. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class GameTableTest {

    private String me;
    private String invite;
    private GameManager table;

    @Before
    public void signIn() throws Exception {
        me = TestSupport.signedInUser("Wanjiru").getJSONObject("user").getString("uuid");
        call("POST", "/_standin/referee", new JSONObject().put("hold_bots", true).put("turn_ms", 120000));
    }

    @Test
    public void playsMatchingCardsDrawsAndAsksTheAceSuit() throws Exception {
        open("kadi", hand(7, 3, 9, 2, 1, 4, 4, 1), card(5, 2));

        drag(own(7, 3));
        assertTrue(until(() -> "Card must match suit or number".equals(text(R.id.skipMultiPlayMessage))));
        assertEquals(4, stack(CardEngine.gameEngine.getOwnStackIndex()).size());

        drag(own(9, 2));
        assertTrue(until(() -> seen().optJSONObject("top").optInt("rank") == 9 && !me.equals(seen().optString("current"))));
        assertEquals(3, stack(CardEngine.gameEngine.getOwnStackIndex()).size());

        botMove();
        int before = hand().length();
        stack(CardEngine.gameEngine.getDrawStackIndex()).topCard().view.performClick();
        assertTrue(until(() -> hand().length() == before + 1 && stack(CardEngine.gameEngine.getOwnStackIndex()).size() == before + 1));

        botMove();
        drag(own(1, 4));
        View chooser = ShadowDialog.getLatestDialog().findViewById(R.id.HeartsFab);
        chooser.performClick();
        assertTrue(until(() -> seen().optInt("required_suit") == 2
                && table.findViewById(R.id.suitToPickStatus).getVisibility() == View.VISIBLE));
    }

    // ---- helpers ----

    private void open(String type, JSONArray hand, JSONObject top) throws Exception {
        invite = call("POST", "/_standin/game/start", new JSONObject().put("user_id", me).put("bots", 1)
                .put("game_type", type)).getString("invite_id");
        call("POST", "/_standin/game/deal", new JSONObject().put("invite_id", invite).put("user_id", me)
                .put("hand", hand).put("top", top).put("current", me));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameManager.class)
                .putExtra("INVITE_ID", invite).putExtra("GAME", type);
        table = Robolectric.buildActivity(GameManager.class, intent).setup().get();
        boolean ok = until(() -> !table.isLoadingVisible() && CardEngine.allStacks != null
                && stack(CardEngine.gameEngine.getOwnStackIndex()).size() == hand.length());
        assertTrue("DEBUG loading=" + table.isLoadingVisible() + " socket=" + com.dorlara.app.MyApplication.getInstance().getGameRealtimeManager().isConnected()
                + " stacks=" + (CardEngine.allStacks == null ? -1 : stack(CardEngine.gameEngine.getOwnStackIndex()).size()), ok);
    }

    private void botMove() throws Exception {
        call("POST", "/_standin/game/bot-move", new JSONObject().put("invite_id", invite));
        assertTrue(until(() -> me.equals(seen().optString("current"))
                && text(R.id.currentPlayerProgressBarText).endsWith("s")));
    }

    private JSONObject seen() {
        try {
            return call("GET", "/_standin/game?invite_id=" + invite, null).getJSONObject("game");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private JSONArray hand() {
        JSONArray seats = seen().optJSONArray("seats");
        for (int i = 0; i < seats.length(); i++) {
            if (me.equals(seats.optJSONObject(i).optString("user_id"))) return seats.optJSONObject(i).optJSONArray("cards");
        }
        return new JSONArray();
    }

    private static CardStack stack(int index) {
        return CardEngine.allStacks[index];
    }

    private PlayingCard own(int rank, int suit) {
        for (PlayingCard c : stack(CardEngine.gameEngine.getOwnStackIndex()).cards) {
            if (c.getRank() == rank && c.getSuit() == suit) return c;
        }
        throw new AssertionError("no " + rank + "/" + suit + " in the hand");
    }

    /** Drags the card onto the played pile with a finger, as the table sees it. */
    private void drag(PlayingCard card) {
        RectF pile = stack(CardEngine.gameEngine.getPlayedStackIndex()).getBounds();
        float x = card.view.getX() + card.view.getWidth() / 2f, y = card.view.getY() + card.view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        card.view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        card.view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, pile.centerX(), pile.centerY(), 0));
        card.view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, pile.centerX(), pile.centerY(), 0));
        TestSupport.settle(100);
    }

    private String text(int id) {
        return String.valueOf(((TextView) table.findViewById(id)).getText());
    }

    static JSONObject card(int rank, int suit) throws Exception {
        return new JSONObject().put("rank", rank).put("suit", suit);
    }

    static JSONArray hand(int... rankSuit) throws Exception {
        JSONArray a = new JSONArray();
        for (int i = 0; i < rankSuit.length; i += 2) a.put(card(rankSuit[i], rankSuit[i + 1]));
        return a;
    }
}
