/*
 * Serves the card table over Backend routes: register seeds each bot user's wallet and installs
 * the game, voice-note and /_standin control routes, and start turns a Setup into a Game kept in a
 * static map by invite id. Game holds the draw pile, hands, played pile and turn counters; socket
 * frames reach Game.act, and after an accepted action broadcast sends each open socket its own
 * user's view, while a refused one gets only a result and its sender's view. Bot moves, turn
 * limits and the game clock run through later on one daemon thread under the State lock, and each
 * task re-checks over or turnNo so a stale one does nothing. Stakes are charged from the seats
 * only when finish runs, and the winner's share is then paid through purse.
 */
package standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.Backend.Reply;
import standin.Backend.Request;

/**
 * The game table's referee: a plain one, not the game's server. It deals a 52-card deck, applies
 * each action a seat sends, passes the turn, plays the stand-in's own players, times out turns,
 * ends the game (a hand is empty, the game clock runs out, the draw pile is spent, everyone else
 * left) and settles the stake through {@link #purse}.
 *
 * <p>Rules it applies. Kadi: on your turn play one card that is an Ace or matches the top card's
 * rank or suit (the suit an Ace asked for replaces the top card's suit), or pick one card; either
 * ends the turn. An Ace asks for the suit the client sends ("chosenSuit"). AK47: on your turn pick
 * one card first, from the draw pile or (with two or more cards on the pile) the top of the played
 * pile, then play any one card but the one taken from the pile; the play ends the turn. A timed-out
 * turn draws one card (AK47: unless already picked) and passes. Kadi reshuffles the played pile
 * (all but its top) into an empty draw pile; AK47 ends when the draw pile is spent.
 *
 * <p>Wire: GET /v1/game-state, the game socket /v1/game/realtime (format at the top of the app's
 * network.GameRealtimeManager), POST /v1/game-voice-note/upload, POST /v1/game-request/forfeit.
 * Other areas start games with {@link #start(Setup)}.
 */
public final class Referee {

    static final String[] SUITS = {"", "clubs", "hearts", "spades", "diamonds"};
    static final int HAND = 4;

    /** Where stakes go and winnings come from: the Wallet area's wallets. */
    public static volatile Purse purse = new WalletPurse();

    /** Delay before one of the stand-in's players moves; hold stops them until a control call. */
    static volatile long botDelayMs = 1500;
    static volatile boolean holdBots;
    /** Turn limit of new games. */
    static volatile long turnMs = 15000;

    private static final Map<String, Game> GAMES = new LinkedHashMap<>();
    private static final Map<String, byte[]> NOTES = new HashMap<>();
    private static final ScheduledExecutorService CLOCK = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "stand-in referee");
        t.setDaemon(true);
        return t;
    });
    private static State state;

    private Referee() {
    }

    static void register() {
        state = Backend.state();
        for (State.User u : state.users.values()) {
            if (u.bot) { // the stand-in's own players bring their own stakes
                purse.add(u, "balance", 100_000, "seed");
                purse.add(u, "coins", 1_000_000, "seed");
            }
        }
        Backend.route("GET", "/v1/game-state", Referee::gameState);
        Backend.route("GET", "/v1/game/realtime", Referee::socket);
        Backend.route("POST", "/v1/game-voice-note/upload", Referee::uploadNote);
        Backend.route("GET", "/v1/game-voice-note/{file}", Referee::voiceNote);
        Backend.route("POST", "/v1/game-request/forfeit", Referee::forfeit);

        Backend.route("POST", "/_standin/referee", r -> {
            botDelayMs = r.body.optLong("bot_delay_ms", botDelayMs);
            holdBots = r.body.optBoolean("hold_bots", holdBots);
            turnMs = r.body.optLong("turn_ms", turnMs);
            for (Game g : GAMES.values()) { // released players move again
                int turn = g.turnNo;
                if (!holdBots && !g.over && g.seats.get(g.current).user.bot) {
                    later(botDelayMs, () -> botMove(g, turn, false));
                }
            }
            return Reply.ok(Backend.obj("success", true, "bot_delay_ms", botDelayMs, "hold_bots", holdBots,
                    "turn_ms", turnMs));
        });
        Backend.route("GET", "/_standin/purse", r -> Reply.ok(Backend.obj("success", true,
                "wallet", purse.wallet(person(r, r.query("user_id"), r.query("phone"))))));
        Backend.route("POST", "/_standin/purse", Referee::setPurse);
        Backend.route("POST", "/_standin/game/start", Referee::controlStart);
        Backend.route("GET", "/_standin/game", r -> Reply.ok(Backend.obj("success", true,
                "game", game(r.query("invite_id")).inside())));
        Backend.route("POST", "/_standin/game/deal", Referee::rig);
        Backend.route("POST", "/_standin/game/bot-move", r -> {
            Game g = game(r.str("invite_id"));
            if (g.over || !g.seats.get(g.current).user.bot) {
                return Reply.fail(409, "It is not one of the stand-in's players' turn.");
            }
            botMove(g, g.turnNo, true);
            return Reply.ok(Backend.obj("success", true, "game", g.inside()));
        });
        Backend.route("POST", "/_standin/game/timeout", r -> {
            Game g = game(r.str("invite_id"));
            if (!g.over) {
                g.timeOut();
                g.broadcast();
            }
            return Reply.ok(Backend.obj("success", true, "game", g.inside()));
        });
        Backend.route("POST", "/_standin/game/end", r -> {
            Game g = game(r.str("invite_id"));
            if (!g.over) {
                Seat winner = r.str("winner_id").isEmpty() ? null : g.seatOf(r.str("winner_id"));
                if (winner != null) {
                    g.finish(winner, r.str("reason").isEmpty() ? "hand_empty" : r.str("reason"), "normal");
                } else {
                    g.finishByCount(r.str("reason").isEmpty() ? "full_game_timeout" : r.str("reason"));
                }
                g.broadcast();
            }
            return Reply.ok(Backend.obj("success", true, "game", g.inside()));
        });
    }

    // ---- starting a game (for the blitz lobby, invites and tournament levels) -----------

    /** What {@link #start(Setup)} needs; only players is required. */
    public static final class Setup {
        /** The invite id the app will ask about; a new id when null. */
        public String inviteId;
        /** "kadi", "ak47", "kadi_kwikies", a tournament type...: AK47 rules when it contains "ak47". */
        public String gameType = "kadi";
        /** Seat order; the first player starts. The stand-in's own players (bot) play by themselves. */
        public List<State.User> players = new ArrayList<>();
        /** Taken from every player when the game ends; the winner gets 90 % of the pot (80 % on a card count). */
        public int stake;
        /** "Kash" or "Coins". */
        public String currency = "Kash";
        /** The game clock. */
        public int durationSeconds = 300;
        /** Fields added to every state view as they are (blitzMode, blitzGame, tournament...). */
        public JSONObject extra = new JSONObject();
        /** Called under the State lock when the game ends. */
        public Consumer<Game> onEnd;
    }

    /**
     * Deals and starts a game; callers hold the State lock (route handlers do). Throws
     * IllegalStateException with a message to show when a player cannot cover the stake.
     */
    public static Game start(Setup setup) {
        if (setup.players.size() < 2) {
            throw new IllegalArgumentException("A game needs at least two players.");
        }
        for (State.User u : setup.players) {
            if (!canAfford(u, setup.stake, setup.currency)) {
                throw new IllegalStateException(u.name + "'s balance is below the " + setup.stake + " "
                        + setup.currency + " stake. Deposit to play.");
            }
        }
        Game g = new Game(setup);
        GAMES.put(g.id, g);
        g.newTurn(g.current);
        later(g.endsAt - System.currentTimeMillis(), () -> {
            if (!g.over) {
                g.finishByCount("full_game_timeout");
                g.broadcast();
            }
        });
        return g;
    }

    /** The game of an invite, or null. */
    public static Game gameOf(String inviteId) {
        return GAMES.get(inviteId);
    }

    /** The user's state view of the game, as GET /v1/game-state answers it. */
    public static JSONObject view(Game g, State.User viewer) {
        return g.view(viewer);
    }

    /** Runs the task after ms under the State lock; a failure is printed, not lost. */
    static void later(long ms, Runnable task) {
        CLOCK.schedule(() -> {
            try {
                synchronized (state) {
                    task.run();
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }, Math.max(0, ms), TimeUnit.MILLISECONDS);
    }

    // ---- money ----------------------------------------------------------------------------

    /** Coins: coins + bonus coins; Kash: balance*1000 + coins + bonus coins (1 Kash = 1000 Coins). */
    static long poolInCoins(State.User u, String currency) {
        JSONObject w = purse.wallet(u);
        long coins = w.optLong("coins") + w.optLong("bonus_coins");
        return isCoins(currency) ? coins : w.optLong("balance") * 1000 + coins;
    }

    public static boolean canAfford(State.User u, int stake, String currency) {
        return poolInCoins(u, currency) >= (isCoins(currency) ? stake : stake * 1000L);
    }

    /** Takes the stake: Kash first, then coins, then bonus coins. */
    static void charge(State.User u, int stake, String currency) {
        if (stake <= 0) {
            return;
        }
        JSONObject w = purse.wallet(u);
        long need = isCoins(currency) ? stake : stake * 1000L;
        if (!isCoins(currency)) {
            long kash = Math.min(w.optLong("balance"), stake);
            purse.add(u, "balance", -kash, "play_reduction");
            need -= kash * 1000;
        }
        long coins = Math.min(w.optLong("coins"), need);
        purse.add(u, "coins", -coins, "play_reduction");
        if (need - coins > 0) {
            purse.add(u, "bonus_coins", -(need - coins), "play_reduction");
        }
    }

    static boolean isCoins(String currency) {
        return "coins".equalsIgnoreCase(currency);
    }

    // ---- the game -----------------------------------------------------------------------------

    static final class Card {
        final int rank;
        final int suit;

        Card(int rank, int suit) {
            this.rank = rank;
            this.suit = suit;
        }

        String uid() {
            return "card-" + rank + "-" + suit;
        }

        JSONObject json() {
            return Backend.obj("rank", rank, "suit", suit, "uid", uid());
        }

        boolean is(JSONObject c) {
            String uid = c.optString("uid", "");
            return uid.isEmpty() ? c.optInt("rank") == rank && c.optInt("suit") == suit : uid.equals(uid());
        }
    }

    static final class Seat {
        final State.User user;
        final List<Card> hand = new ArrayList<>();
        boolean playing = true;
        String exitReason = "";

        Seat(State.User user) {
            this.user = user;
        }

        int score() {
            int s = 0;
            for (Card c : hand) {
                s += c.rank;
            }
            return s;
        }
    }

    static final class Played {
        final Card card;
        final String by;
        final String action;
        final String meta;

        Played(Card card, String by, String action, String meta) {
            this.card = card;
            this.by = by;
            this.action = action;
            this.meta = meta;
        }
    }

    /** One table. Everything runs under the State lock. */
    public static final class Game {
        public final String id;
        public final String type;
        public final boolean ak47;
        public final int stake;
        public final String currency;
        final List<Seat> seats = new ArrayList<>();
        /** Top of the draw pile = last. */
        final Deque<Card> draw = new ArrayDeque<>();
        final List<Played> played = new ArrayList<>();
        final long startedAt = System.currentTimeMillis();
        final long endsAt;
        final int durationSeconds;
        final long turnLimitMs = turnMs;
        final JSONObject extra;
        final Consumer<Game> onEnd;
        final Map<WebSocket, State.User> sockets = new LinkedHashMap<>();
        int current;
        int turnNo;
        long turnStartedAt;
        /** A suit an Ace asked for (1..4), or 0. */
        int requiredSuit;
        /** AK47: the current seat picked this turn, and the card taken from the played pile. */
        boolean picked;
        Card pickedFromPile;
        int shuffleCount;
        /** The turn that follows the last reshuffle (the state says shuffleNow during it). */
        int shuffledTurn = -1;
        int playCount;
        int messageCount;
        JSONObject lastMessage;
        public boolean over;
        public String endReason = "";
        public String winnerId = "";
        public String winMode = "";
        /** {payoutAmount, currency} in the units the app shows, once settled. */
        JSONObject settlement;
        int wonAmount;

        Game(Setup s) {
            id = s.inviteId == null || s.inviteId.isEmpty() ? UUID.randomUUID().toString() : s.inviteId;
            type = s.gameType == null ? "kadi" : s.gameType;
            ak47 = type.toLowerCase(Locale.US).contains("ak47");
            stake = s.stake;
            currency = isCoins(s.currency) ? "Coins" : "Kash";
            durationSeconds = s.durationSeconds;
            endsAt = startedAt + durationSeconds * 1000L;
            extra = s.extra == null ? new JSONObject() : s.extra;
            onEnd = s.onEnd;
            for (State.User u : s.players) {
                seats.add(new Seat(u));
            }
            List<Card> deck = new ArrayList<>();
            for (int suit = 1; suit <= 4; suit++) {
                for (int rank = 1; rank <= 13; rank++) {
                    deck.add(new Card(rank, suit));
                }
            }
            Collections.shuffle(deck);
            draw.addAll(deck);
            for (int i = 0; i < HAND; i++) {
                for (Seat seat : seats) {
                    seat.hand.add(draw.removeLast());
                }
            }
            // The pile starts with a plain card (4 to 10, not the 8 question card).
            Card first = null;
            for (Card c : draw) {
                if (c.rank >= 4 && c.rank <= 10 && c.rank != 8) {
                    first = c;
                }
            }
            draw.remove(first);
            played.add(new Played(first, "", "", ""));
        }

        public List<State.User> players() {
            List<State.User> list = new ArrayList<>();
            for (Seat s : seats) {
                list.add(s.user);
            }
            return list;
        }

        /** The user sits at this running game and has not left it. */
        public boolean isPlaying(State.User u) {
            Seat s = seatOf(u.id);
            return !over && s != null && s.playing;
        }

        Seat seatOf(String userId) {
            for (Seat s : seats) {
                if (s.user.id.equals(userId)) {
                    return s;
                }
            }
            return null;
        }

        Card top() {
            return played.get(played.size() - 1).card;
        }

        int nextPlaying(int from) {
            for (int i = 1; i <= seats.size(); i++) {
                int k = (from + i) % seats.size();
                if (seats.get(k).playing) {
                    return k;
                }
            }
            return from;
        }

        int playingCount() {
            int n = 0;
            for (Seat s : seats) {
                n += s.playing ? 1 : 0;
            }
            return n;
        }

        // ---- actions ----------------------------------------------------------------------

        /** Applies one action of a seat; returns the message of a refused action, or null. */
        String act(State.User user, String action, JSONObject p) {
            Seat seat = seatOf(user.id);
            if (seat == null) {
                return "You are not playing in this game";
            }
            switch (action) {
                case "send-game-message":
                    String kind = p.optString("messageType", "");
                    if (!"emoji".equals(kind) && !"voice_note".equals(kind)) {
                        return "Unknown message type";
                    }
                    lastMessage = Backend.obj("id", id + "-" + (++messageCount), "messageType", kind,
                            "messageData", p.optString("messageData", ""), "userId", user.id);
                    return null;
                case "refresh-game-manager":
                    return null;
                default:
                    break;
            }
            if (over) {
                return "game-time-out".equals(action) || "self-exit-game".equals(action) ? null : "The game is over";
            }
            if (!seat.playing) {
                return "You have left this game";
            }
            switch (action) {
                case "self-exit-game":
                    leave(seat, "self_exit");
                    return null;
                case "rearrange-own-cards":
                    return rearrange(seat, p.optJSONArray("myCards"));
                case "game-time-out":
                    if (seats.get(current) == seat
                            && System.currentTimeMillis() >= turnStartedAt + turnLimitMs - 1000) {
                        timeOut();
                    }
                    return null;
                case "play-card":
                    return play(seat, p.optJSONObject("playedCards"));
                case "pick-card":
                    return pick(seat, "play_stack".equals(p.optString("source", ""))
                            || p.optBoolean("fromPlayStack", false));
                case "switch-player":
                case "skip-multi-play":
                    return "There is no jump or multi-play to answer";
                default:
                    return "Unknown action " + action;
            }
        }

        boolean matches(Card c) {
            Card top = top();
            int suit = requiredSuit > 0 ? requiredSuit : top.suit;
            return c.rank == 1 || c.rank == top.rank || c.suit == suit;
        }

        String play(Seat seat, JSONObject cardJson) {
            if (seats.get(current) != seat) {
                return "It is not your turn";
            }
            if (cardJson == null) {
                return "No card was played";
            }
            Card card = null;
            for (Card c : seat.hand) {
                if (c.is(cardJson)) {
                    card = c;
                }
            }
            if (card == null) {
                return "That card is not in your hand";
            }
            String action = "";
            String meta = "";
            if (ak47) {
                if (!picked) {
                    return "you have to pick before you play";
                }
                if (card == pickedFromPile) {
                    return "You cant pick and drop a card from the play stack";
                }
                requiredSuit = 0;
            } else {
                if (!matches(card)) {
                    return "Card must match suit or number";
                }
                requiredSuit = 0;
                if (card.rank == 1) {
                    int asked = suitNumber(cardJson.optString("chosenSuit",
                            cardJson.optString("cardActionMetadata", "")));
                    requiredSuit = asked > 0 ? asked : card.suit;
                    action = "suit-chosen";
                    meta = SUITS[requiredSuit];
                }
            }
            seat.hand.remove(card);
            played.add(new Played(card, seat.user.id, action, meta));
            playCount++;
            if (seat.hand.isEmpty()) {
                finish(seat, "hand_empty", "normal");
            } else {
                newTurn(nextPlaying(current));
            }
            return null;
        }

        String pick(Seat seat, boolean fromPile) {
            if (seats.get(current) != seat) {
                return "It is not your turn";
            }
            if (!ak47) {
                if (fromPile) {
                    return "Only AK47 picks from the played pile";
                }
                if (drawOne(seat)) {
                    newTurn(nextPlaying(current));
                }
                return null;
            }
            if (picked) {
                return "You have already picked";
            }
            if (fromPile) {
                if (played.size() < 2) {
                    return "You can not pick the first card";
                }
                pickedFromPile = played.remove(played.size() - 1).card;
                seat.hand.add(pickedFromPile);
                picked = true;
            } else if (drawOne(seat)) {
                picked = true;
            }
            return null;
        }

        /** Draws the top card into the hand; false when the game ended for want of cards. */
        boolean drawOne(Seat seat) {
            if (draw.isEmpty() && !ak47 && played.size() > 1) {
                List<Card> back = new ArrayList<>();
                for (Played p : played.subList(0, played.size() - 1)) {
                    back.add(p.card);
                }
                played.subList(0, played.size() - 1).clear();
                Collections.shuffle(back);
                draw.addAll(back);
                shuffleCount++;
                shuffledTurn = turnNo + 1;
            }
            if (draw.isEmpty()) {
                finishByCount("draw_pile_exhausted");
                return false;
            }
            seat.hand.add(draw.removeLast());
            return true;
        }

        String rearrange(Seat seat, JSONArray order) {
            if (order == null || order.length() != seat.hand.size()) {
                return "The new order must hold exactly the cards in your hand";
            }
            List<Card> next = new ArrayList<>();
            for (int i = 0; i < order.length(); i++) {
                JSONObject c = order.optJSONObject(i);
                for (Card card : seat.hand) {
                    if (c != null && card.is(c) && !next.contains(card)) {
                        next.add(card);
                        break;
                    }
                }
            }
            if (next.size() != seat.hand.size()) {
                return "The new order must hold exactly the cards in your hand";
            }
            seat.hand.clear();
            seat.hand.addAll(next);
            return null;
        }

        void leave(Seat seat, String reason) {
            seat.playing = false;
            seat.exitReason = reason;
            if (playingCount() == 1) {
                finish(seats.get(nextPlaying(seats.indexOf(seat))), "players_left", "normal");
            } else if (seats.get(current) == seat) {
                newTurn(nextPlaying(current));
            }
        }

        /** The current turn ran out: one card is drawn (AK47: unless picked) and the turn passes. */
        void timeOut() {
            Seat seat = seats.get(current);
            if (!(ak47 && picked) && !drawOne(seat)) {
                return;
            }
            newTurn(nextPlaying(current));
        }

        void newTurn(int seat) {
            current = seat;
            turnNo++;
            turnStartedAt = System.currentTimeMillis();
            picked = false;
            pickedFromPile = null;
            int turn = turnNo;
            if (seats.get(seat).user.bot && !holdBots) {
                later(botDelayMs, () -> botMove(this, turn, false));
            }
            later(turnLimitMs + 1000, () -> {
                if (!over && turnNo == turn) {
                    timeOut();
                    broadcast();
                }
            });
        }

        void finish(Seat winner, String reason, String mode) {
            over = true;
            endReason = reason;
            winMode = mode;
            winnerId = winner.user.id;
            turnNo++;
            if (stake > 0) {
                for (Seat s : seats) {
                    charge(s.user, stake, currency);
                }
                double payout = stake * seats.size() * ("card_count".equals(mode) ? 0.8 : 0.9);
                if (isCoins(currency)) {
                    wonAmount = (int) Math.floor(payout);
                    purse.add(winner.user, "coins", wonAmount, "game_win");
                    settlement = Backend.obj("payoutAmount", wonAmount, "currency", "Coins");
                } else {
                    long kash = (long) Math.floor(payout);
                    long coins = Math.round((payout - kash) * 1000);
                    purse.add(winner.user, "balance", kash, "game_win");
                    purse.add(winner.user, "coins", coins, "game_win");
                    wonAmount = coins > 0 ? (int) Math.round(payout * 1000) : (int) kash;
                    settlement = Backend.obj("payoutAmount", wonAmount, "currency", coins > 0 ? "Coins" : "Kash");
                }
            }
            if (onEnd != null) {
                onEnd.accept(this);
            }
        }

        /** Ends by the hands: fewest cards wins, then the lowest card score, then seat order. */
        void finishByCount(String reason) {
            Seat best = null;
            for (Seat s : seats) {
                if (s.playing && (best == null || s.hand.size() < best.hand.size()
                        || s.hand.size() == best.hand.size() && s.score() < best.score())) {
                    best = s;
                }
            }
            finish(best, reason, "card_count");
        }

        // ---- what the seats see -----------------------------------------------------------

        JSONObject view(State.User viewer) {
            long now = System.currentTimeMillis();
            Seat me = seatOf(viewer.id);
            Seat turn = seats.get(current);
            JSONArray players = new JSONArray();
            for (Seat s : seats) {
                JSONObject p = Backend.obj("uuid", s.user.id, "userId", s.user.id, "name", s.user.name,
                        "profile_image", s.user.profileImage, "cards", s.hand.size(),
                        "kadi", !ak47 && s.playing && s.hand.size() == 1, "playing", s.playing,
                        "cardsScore", s.score(), "exitReason", s.exitReason, "self", s == me);
                if (over) {
                    put(p, "myCards", cards(s.hand));
                }
                players.put(p);
            }
            JSONArray pile = new JSONArray();
            for (Played p : played) {
                JSONObject c = p.card.json();
                put(c, "playerUuid", p.by);
                if (!p.action.isEmpty()) {
                    put(c, "cardAction", p.action, "cardActionMetadata", p.meta);
                }
                pile.put(c);
            }
            JSONObject wallet = purse.wallet(viewer);
            long balance = isCoins(currency) ? wallet.optLong("coins") + wallet.optLong("bonus_coins")
                    : wallet.optLong("balance");
            boolean mine = turn == me && !over;
            JSONObject v = Backend.obj("id", id, "invite_id", id, "game_type", type, "gameType", type,
                    "myUserId", viewer.id, "players", players,
                    "currentPlayerId", over ? "" : turn.user.id, "currentPlayerName", turn.user.name,
                    "nextPlayerName", seats.get(nextPlaying(current)).user.name,
                    "playTurnTimeLimit", turnLimitMs, "turnStartedAt", turnStartedAt,
                    "currentPlayerStartedAt", turnStartedAt, "serverNow", now,
                    "fullGameStartedAt", startedAt, "fullGameEndsAt", endsAt,
                    "maxLevelPlayDuration", durationSeconds, "created_at", State.isoUtc(startedAt),
                    "myCards", me == null ? new JSONArray() : cards(me.hand), "playedCards", pile,
                    "topUnpickedIndex", draw.size() - 1, "requiredSuit", requiredSuit, "pendingPickCount", 0,
                    "ak47PickedThisTurn", mine && picked, "currency", currency, "stake", stake,
                    "stake_type", currency, "balance", balance, "gameOver", over, "endReason", endReason,
                    "winnerId", winnerId, "winMode", winMode, "won_amount", wonAmount,
                    "shuffleNow", shuffledTurn == turnNo, "shuffleCount", shuffleCount, "play_count", playCount);
            if (mine && pickedFromPile != null) {
                put(v, "pickedPlayStackCard", pickedFromPile.json());
            }
            if (settlement != null) {
                put(v, "walletSettlement", settlement);
            }
            if (lastMessage != null) {
                put(v, "lastGameMessage", lastMessage);
            }
            for (java.util.Iterator<String> keys = extra.keys(); keys.hasNext(); ) {
                String key = keys.next();
                put(v, key, extra.opt(key));
            }
            return v;
        }

        /** The whole table, for the control plane. */
        JSONObject inside() {
            JSONArray hands = new JSONArray();
            for (Seat s : seats) {
                hands.put(Backend.obj("user_id", s.user.id, "name", s.user.name, "bot", s.user.bot,
                        "playing", s.playing, "cards", cards(s.hand)));
            }
            return Backend.obj("invite_id", id, "game_type", type, "seats", hands,
                    "current", seats.get(current).user.id, "top", top().json(), "required_suit", requiredSuit,
                    "draw", draw.size(), "played", played.size(), "picked", picked, "over", over,
                    "end_reason", endReason, "winner_id", winnerId, "win_mode", winMode,
                    "settlement", settlement == null ? JSONObject.NULL : settlement);
        }

        void broadcast() {
            for (Map.Entry<WebSocket, State.User> e : sockets.entrySet()) {
                send(e.getKey(), "game-state", Backend.obj("gameState", view(e.getValue())));
            }
        }
    }

    static JSONArray cards(List<Card> hand) {
        JSONArray a = new JSONArray();
        for (Card c : hand) {
            a.put(c.json());
        }
        return a;
    }

    /** Adds keys and values to o. */
    static JSONObject put(JSONObject o, Object... keysAndValues) {
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                o.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (org.json.JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return o;
    }

    static int suitNumber(String name) {
        for (int i = 1; i < SUITS.length; i++) {
            if (SUITS[i].equalsIgnoreCase(name.trim()) || String.valueOf(i).equals(name.trim())) {
                return i;
            }
        }
        return 0;
    }

    static void send(WebSocket ws, String event, JSONObject data) {
        ws.send(Backend.obj("event", event, "data", data).toString());
    }

    // ---- the stand-in's own players ------------------------------------------------------------

    /** Kadi: the first card that matches (an Ace asks for its most held suit), else a pick. AK47: pick, then drop the highest card. */
    static void botMove(Game g, int turn, boolean locked) {
        synchronized (state) {
            if (g.over || g.turnNo != turn || (holdBots && !locked)) {
                return;
            }
            Seat seat = g.seats.get(g.current);
            if (!seat.user.bot) {
                return;
            }
            if (g.ak47) {
                g.pick(seat, false);
                if (!g.over) {
                    Card high = null;
                    for (Card c : seat.hand) {
                        high = high == null || c.rank > high.rank ? c : high;
                    }
                    g.play(seat, high.json());
                }
            } else {
                Card choice = null;
                for (Card c : seat.hand) {
                    if (choice == null && g.matches(c)) {
                        choice = c;
                    }
                }
                if (choice == null) {
                    g.pick(seat, false);
                } else {
                    JSONObject c = choice.json();
                    if (choice.rank == 1) {
                        int[] held = new int[5];
                        int best = choice.suit;
                        for (Card h : seat.hand) {
                            if (h != choice && ++held[h.suit] > held[best]) {
                                best = h.suit;
                            }
                        }
                        put(c, "chosenSuit", SUITS[best]);
                    }
                    g.play(seat, c);
                }
            }
            g.broadcast();
        }
    }

    // ---- routes ------------------------------------------------------------------------------

    private static Game game(String inviteId) {
        Game g = GAMES.get(inviteId);
        if (g == null) {
            throw new IllegalArgumentException("No game for invite " + inviteId);
        }
        return g;
    }

    /** A user by id or phone. */
    private static State.User person(Request r, String id, String phone) {
        State.User u = id.isEmpty() ? r.state.userByPhone(phone) : r.state.users.get(id);
        if (u == null) {
            throw new IllegalArgumentException("No user " + id + phone);
        }
        return u;
    }

    private static Reply gameState(Request r) {
        State.User u = r.user();
        Game g = GAMES.get(r.query("invite_id"));
        if (g == null) {
            return Reply.fail(404, "No game for this invite");
        }
        if (g.seatOf(u.id) == null) {
            return Reply.fail(403, "You are not playing in this game");
        }
        return Reply.ok(Backend.obj("success", true, "data", Backend.obj("gameState", g.view(u))));
    }

    private static Reply socket(Request r) {
        State.User u = r.user();
        Game g = GAMES.get(r.query("invite_id"));
        if (g == null) {
            return Reply.fail(404, "No game for this invite");
        }
        if (g.seatOf(u.id) == null) {
            return Reply.fail(403, "You are not playing in this game");
        }
        return Reply.raw(new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onOpen(WebSocket ws, Response response) {
                synchronized (state) {
                    g.sockets.put(ws, u);
                    send(ws, "connected", Backend.obj("gameState", g.view(u)));
                }
            }

            @Override
            public void onMessage(WebSocket ws, String text) {
                synchronized (state) {
                    JSONObject payload;
                    String action;
                    try {
                        JSONObject frame = new JSONObject(text);
                        payload = frame.optJSONObject("payload");
                        payload = payload == null ? new JSONObject() : payload;
                        action = payload.optString("action", frame.optString("type", ""));
                    } catch (Exception e) {
                        send(ws, "error", Backend.obj("message", "Unreadable game message"));
                        return;
                    }
                    String refused = g.act(u, action, payload);
                    System.out.println("[stand-in game " + g.id.substring(0, 8) + "] " + u.name + ": " + action
                            + (refused == null ? "" : " refused: " + refused));
                    send(ws, "game-action-result", Backend.obj("success", refused == null, "action", action,
                            "message", refused == null ? "" : refused));
                    if (refused == null) {
                        g.broadcast();
                    } else {
                        send(ws, "game-state", Backend.obj("gameState", g.view(u)));
                    }
                }
            }

            @Override
            public void onClosing(WebSocket ws, int code, String reason) {
                ws.close(1000, null);
                onClosed(ws, code, reason);
            }

            @Override
            public void onClosed(WebSocket ws, int code, String reason) {
                synchronized (state) {
                    g.sockets.remove(ws);
                }
            }

            @Override
            public void onFailure(WebSocket ws, Throwable t, Response response) {
                onClosed(ws, 1006, "");
            }
        }));
    }

    private static Reply forfeit(Request r) {
        State.User u = r.user();
        Game g = GAMES.get(r.str("invite_id"));
        Seat seat = g == null ? null : g.seatOf(u.id);
        if (seat == null) {
            return Reply.fail(404, "No game for this invite");
        }
        if (g.over || !seat.playing) {
            return Reply.fail(409, "This game is already over for you");
        }
        g.leave(seat, "forfeit");
        g.broadcast();
        return Reply.done("Invite forfeited");
    }

    /** multipart/form-data: invite_id and audio. */
    private static Reply uploadNote(Request r) {
        State.User u = r.user();
        Map<String, byte[]> parts = multipart(r.bytes, r.raw.getHeader("Content-Type"));
        byte[] invite = parts.get("invite_id");
        Game g = invite == null ? null : GAMES.get(new String(invite, StandardCharsets.UTF_8).trim());
        if (g == null || g.seatOf(u.id) == null) {
            return Reply.fail(404, "No game for this voice note");
        }
        byte[] audio = parts.get("audio");
        if (audio == null) {
            return Reply.fail(422, "The voice note has no audio");
        }
        String file = UUID.randomUUID() + ".3gp";
        NOTES.put(file, audio);
        return Reply.ok(Backend.obj("success", true, "message", "Voice note uploaded",
                "audioUrl", "https://game-backend.example/v1/game-voice-note/" + file));
    }

    private static Reply voiceNote(Request r) {
        byte[] audio = NOTES.get(r.params.get("file"));
        if (audio == null) {
            return Reply.fail(404, "No such voice note");
        }
        return Reply.raw(new MockResponse().setHeader("Content-Type", "audio/3gpp")
                .setBody(new Buffer().write(audio)));
    }

    static Map<String, byte[]> multipart(byte[] body, String contentType) {
        Map<String, byte[]> parts = new HashMap<>();
        int at = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (at < 0) {
            return parts;
        }
        byte[] mark = ("--" + contentType.substring(at + 9).replace("\"", "").trim())
                .getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, mark, 0);
        while (start >= 0) {
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, mark, start + mark.length);
            if (headEnd < 0 || next < 0) {
                break;
            }
            String head = new String(body, start, headEnd - start, StandardCharsets.ISO_8859_1);
            int n = head.indexOf("name=\"");
            if (n >= 0) {
                String name = head.substring(n + 6, head.indexOf('"', n + 6));
                int from = headEnd + 4;
                int to = Math.max(from, next - 2); // the part ends with CRLF before the boundary
                byte[] value = new byte[to - from];
                System.arraycopy(body, from, value, 0, value.length);
                parts.put(name, value);
            }
            start = next;
        }
        return parts;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    // ---- control plane -------------------------------------------------------------------------

    private static Reply setPurse(Request r) {
        State.User u = person(r, r.str("user_id"), r.str("phone"));
        JSONObject w = purse.wallet(u);
        for (String key : new String[]{"balance", "coins", "bonus_coins"}) {
            if (r.body.has(key)) {
                purse.add(u, key, r.body.optLong(key) - w.optLong(key), "stand-in");
            }
        }
        return Reply.ok(Backend.obj("success", true, "wallet", purse.wallet(u)));
    }

    /** {user_id|phone, game_type, bots (1..4), stake, currency, duration_s}: a game of the user against bots. */
    private static Reply controlStart(Request r) {
        Setup s = new Setup();
        s.players.add(person(r, r.str("user_id"), r.str("phone")));
        int bots = Math.max(1, Math.min(4, r.body.optInt("bots", 1)));
        for (State.User u : r.state.users.values()) {
            if (u.bot && s.players.size() <= bots) {
                s.players.add(u);
            }
        }
        s.gameType = r.body.optString("game_type", "kadi");
        s.stake = r.body.optInt("stake", 0);
        s.currency = r.body.optString("currency", "Kash");
        s.durationSeconds = r.body.optInt("duration_s", 300);
        try {
            Game g = start(s);
            return Reply.ok(Backend.obj("success", true, "invite_id", g.id, "game", g.inside()));
        } catch (IllegalStateException e) {
            return Reply.fail(422, e.getMessage());
        }
    }

    /**
     * {invite_id, user_id|phone, hand:[{rank,suit}], top:{rank,suit}, current: user id}: puts the
     * named cards into that hand (swapping out as many), the named card on the pile and the turn
     * with the named player, for tests that need to know what matches.
     */
    private static Reply rig(Request r) {
        Game g = game(r.str("invite_id"));
        JSONArray hand = r.body.optJSONArray("hand");
        if (hand != null) {
            Seat seat = g.seatOf(person(r, r.str("user_id"), r.str("phone")).id);
            List<Card> wanted = new ArrayList<>();
            for (int i = 0; i < hand.length(); i++) {
                wanted.add(take(g, hand.optJSONObject(i)));
            }
            g.draw.addAll(seat.hand);
            seat.hand.clear();
            seat.hand.addAll(wanted);
        }
        JSONObject top = r.body.optJSONObject("top");
        if (top != null) {
            Card old = g.top();
            Card c = take(g, top);
            g.played.set(g.played.size() - 1, new Played(c, "", "", ""));
            g.draw.addFirst(old);
            g.requiredSuit = 0;
        }
        if (!r.str("current").isEmpty()) {
            g.newTurn(g.seats.indexOf(g.seatOf(r.str("current"))));
        }
        g.broadcast();
        return Reply.ok(Backend.obj("success", true, "game", g.inside()));
    }

    /** Takes the named card out of wherever it is (not the pile's top) and returns it. */
    private static Card take(Game g, JSONObject named) {
        for (java.util.Iterator<Card> it = g.draw.iterator(); it.hasNext(); ) {
            Card c = it.next();
            if (c.is(named)) {
                it.remove();
                return c;
            }
        }
        for (Seat s : g.seats) {
            for (Card c : s.hand) {
                if (c.is(named)) {
                    s.hand.set(s.hand.indexOf(c), g.draw.removeLast()); // the holder gets a card for it
                    return c;
                }
            }
        }
        for (int i = 0; i < g.played.size() - 1; i++) {
            if (g.played.get(i).card.is(named)) {
                return g.played.remove(i).card;
            }
        }
        throw new IllegalArgumentException("Card " + named + " is not free to move");
    }
}
