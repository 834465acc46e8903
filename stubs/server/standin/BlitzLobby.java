package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.Backend.Reply;
import standin.Backend.Request;

/**
 * The blitz ("Kwikies") lobby socket, /v1/blitz-lobby/realtime?game_ref=. Rounds follow
 * {@link State.Blitz#nextRoundAt}; when a round ends every member with play on is matched: players
 * whose play mode is the same and whose stake ranges overlap sit together at the lowest stake all of
 * them accept, and the stand-in's own players fill the table (two seats for "two_players_only",
 * four otherwise). The game runs on the {@link Referee}; each seated member gets "game-started".
 *
 * <p>Sent: "connected" (snapshot + stats) on open, "lobby-stats" (snapshot + stats) every 5 s, on
 * every join/leave and after each round, "blitz-lobby-message" {message_type, message} when a
 * member cannot cover the stake, "game-started" {invite_id, inviteId, gameState}. Received:
 * "ping" {playActive, stakeMode, playMode, minStake, maxStake, fixedStake} and "pause".
 */
final class BlitzLobby {

    /** One open lobby socket. */
    static final class Member {
        final WebSocket ws;
        final State.User user;
        final long joinedAt = System.currentTimeMillis();
        boolean playActive;
        boolean fixed;
        boolean twoOnly;
        int min;
        int max;
        int fixedStake;

        Member(WebSocket ws, State.User user) {
            this.ws = ws;
            this.user = user;
        }

        int low() {
            return fixed ? fixedStake : min;
        }

        int high() {
            return fixed ? fixedStake : max;
        }
    }

    private static final List<Member> MEMBERS = new ArrayList<>();
    /** The latest blitz winners, newest first. */
    private static final List<JSONObject> WINNERS = new ArrayList<>();
    private static final List<Referee.Game> RUNNING = new ArrayList<>();
    private static final ScheduledExecutorService CLOCK = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "stand-in blitz lobby");
        t.setDaemon(true);
        return t;
    });
    private static State state;
    /** The end of the round being waited for. */
    private static long roundAt;
    private static long lastStats;

    private BlitzLobby() {
    }

    static void register() {
        state = Backend.state();
        roundAt = state.blitz.nextRoundAt(System.currentTimeMillis());
        Backend.route("GET", "/v1/blitz-lobby/realtime", BlitzLobby::socket);
        Backend.route("POST", "/_standin/blitz", BlitzLobby::control);
        CLOCK.scheduleWithFixedDelay(() -> {
            try {
                synchronized (state) {
                    long now = System.currentTimeMillis();
                    if (now >= roundAt) {
                        round(now);
                    } else if (now - lastStats >= 5000) {
                        stats(null);
                    }
                }
            } catch (RuntimeException e) {
                e.printStackTrace(); // an escaped exception would stop the rounds
            }
        }, 250, 250, TimeUnit.MILLISECONDS);
    }

    private static Reply socket(Request r) {
        State.User u = r.user();
        String ref = r.query("game_ref").isEmpty() ? state.blitz.ref : r.query("game_ref");
        if (!ref.equals(state.blitz.ref)) {
            return Reply.fail(404, "No blitz game " + ref);
        }
        return Reply.raw(new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            Member member;

            @Override
            public void onOpen(WebSocket ws, Response response) {
                synchronized (state) {
                    member = new Member(ws, u);
                    member.min = state.blitz.defaultMinimum;
                    member.max = state.blitz.defaultMaximum;
                    MEMBERS.add(member);
                    send(ws, "connected", snapshot(System.currentTimeMillis()));
                    stats(null);
                }
            }

            @Override
            public void onMessage(WebSocket ws, String text) {
                synchronized (state) {
                    try {
                        JSONObject frame = new JSONObject(text);
                        JSONObject p = frame.optJSONObject("payload");
                        p = p == null ? new JSONObject() : p;
                        if ("pause".equals(frame.optString("type"))) {
                            member.playActive = false;
                        } else if ("ping".equals(frame.optString("type"))) {
                            boolean wasActive = member.playActive;
                            member.playActive = p.optBoolean("playActive", p.optBoolean("play_active", false));
                            member.fixed = "fixed".equals(p.optString("stakeMode", p.optString("stake_mode", "")));
                            member.twoOnly = "two_players_only".equals(p.optString("playMode", p.optString("play_mode", "")));
                            member.min = Math.max(1, p.optInt("minStake", p.optInt("min_stake", member.min)));
                            member.max = Math.max(member.min, p.optInt("maxStake", p.optInt("max_stake", member.max)));
                            member.fixedStake = Math.max(1, p.optInt("fixedStake", p.optInt("fixed_stake", member.min)));
                            if (member.playActive != wasActive) {
                                stats(null);
                            }
                        } else {
                            send(ws, "error", Backend.obj("message", "Unknown lobby message " + frame.optString("type")));
                        }
                    } catch (Exception e) {
                        send(ws, "error", Backend.obj("message", "Unreadable lobby message"));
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
                    if (MEMBERS.remove(member)) {
                        stats(null);
                    }
                }
            }

            @Override
            public void onFailure(WebSocket ws, Throwable t, Response response) {
                onClosed(ws, 1006, "");
            }
        }));
    }

    /** The round ended: match every member with play on, then start the next countdown. */
    static void round(long now) {
        List<Member> waiting = new ArrayList<>();
        for (Member m : MEMBERS) {
            if (m.playActive && !playing(m.user) && !seated(waiting, m.user)) {
                if (Referee.canAfford(m.user, m.low(), state.blitz.currency)) {
                    waiting.add(m);
                } else {
                    m.playActive = false;
                    send(m.ws, "blitz-lobby-message", Referee.put(snapshot(now), "message_type", "failure",
                            "message", "Your balance is below the " + m.low() + " " + state.blitz.currency
                                    + " stake. Deposit to keep playing."));
                }
            }
        }
        while (!waiting.isEmpty()) {
            Member first = waiting.remove(0);
            List<Member> table = new ArrayList<>();
            table.add(first);
            int seats = first.twoOnly ? 2 : 4;
            int low = first.low();
            int high = first.high();
            for (Member m : new ArrayList<>(waiting)) {
                int lo = Math.max(low, m.low());
                if (table.size() < seats && m.twoOnly == first.twoOnly && lo <= Math.min(high, m.high())
                        && affordAll(table, m, lo)) {
                    table.add(m);
                    waiting.remove(m);
                    low = lo;
                    high = Math.min(high, m.high());
                }
            }
            Referee.Setup s = new Referee.Setup();
            s.gameType = state.blitz.ref;
            s.stake = low;
            s.currency = state.blitz.currency;
            s.durationSeconds = state.blitz.maxLevelPlayDuration;
            s.extra = Backend.obj("blitzMode", true, "blitzGame", state.blitz.toJson(now));
            for (Member m : table) {
                s.players.add(m.user);
            }
            for (State.User u : state.users.values()) {
                if (u.bot && s.players.size() < seats) {
                    s.players.add(u);
                }
            }
            s.onEnd = BlitzLobby::ended;
            Referee.Game g = Referee.start(s);
            RUNNING.add(g);
            for (Member m : table) {
                m.playActive = false;
                send(m.ws, "game-started", Backend.obj("invite_id", g.id, "inviteId", g.id,
                        "gameState", Referee.view(g, m.user)));
            }
            System.out.println("[stand-in blitz] round matched " + s.players.size() + " players at " + low
                    + " " + s.currency + ": " + g.id);
        }
        roundAt = state.blitz.nextRoundAt(now);
        stats(null);
    }

    private static boolean affordAll(List<Member> table, Member extra, int stake) {
        for (Member m : table) {
            if (!Referee.canAfford(m.user, stake, state.blitz.currency)) {
                return false;
            }
        }
        return Referee.canAfford(extra.user, stake, state.blitz.currency);
    }

    private static boolean seated(List<Member> members, State.User u) {
        for (Member m : members) {
            if (m.user == u) {
                return true;
            }
        }
        return false;
    }

    private static boolean playing(State.User u) {
        for (Referee.Game g : RUNNING) {
            if (g.isPlaying(u)) {
                return true;
            }
        }
        return false;
    }

    private static void ended(Referee.Game g) {
        RUNNING.remove(g);
        State.User winner = state.users.get(g.winnerId);
        WINNERS.add(0, Backend.obj("name", winner.name, "amount", g.wonAmount,
                "currency", g.settlement == null ? g.currency : g.settlement.optString("currency"),
                "profile_image", winner.profileImage));
        while (WINNERS.size() > 5) {
            WINNERS.remove(WINNERS.size() - 1);
        }
    }

    /** What the countdown needs. */
    private static JSONObject snapshot(long now) {
        long left = Math.max(0, roundAt - now);
        return Backend.obj("interval", state.blitz.levelDuration,
                "lockSettingChangeTime", state.blitz.lockSettingChangeTime, "remainingMs", left,
                "remainingSeconds", (int) Math.ceil(left / 1000.0), "serverTime", now,
                "nextRoundStartAt", roundAt, "roundStartAt", roundAt);
    }

    /** Snapshot + stats to one socket, or to every member when ws is null. */
    private static void stats(WebSocket ws) {
        long now = System.currentTimeMillis();
        int active = 0;
        JSONArray latest = new JSONArray();
        for (int i = MEMBERS.size() - 1; i >= 0; i--) {
            Member m = MEMBERS.get(i);
            active += m.playActive ? 1 : 0;
            if (latest.length() < 3) {
                latest.put(Backend.obj("profileImage", m.user.profileImage, "name", m.user.name));
            }
        }
        int inGames = 0;
        for (Referee.Game g : RUNNING) {
            inGames += g.players().size();
        }
        JSONObject data = Referee.put(snapshot(now), "online", MEMBERS.size() + inGames, "lobby", MEMBERS.size(),
                "playing", active, "latestPlayers", latest, "recent_winners", new JSONArray(WINNERS));
        if (ws != null) {
            send(ws, "lobby-stats", data);
            return;
        }
        lastStats = now;
        for (Member m : MEMBERS) {
            send(m.ws, "lobby-stats", data);
        }
    }

    private static void send(WebSocket ws, String event, JSONObject data) {
        ws.send(Backend.obj("event", event, "data", data).toString());
    }

    /**
     * {level_duration, lock_setting_change_time, max_level_play_duration}: changes the blitz game
     * (the countdown restarts from now); {match_now: true} ends the current round at once.
     */
    private static Reply control(Request r) {
        State.Blitz b = r.state.blitz;
        long now = System.currentTimeMillis();
        if (r.body.has("level_duration") || r.body.has("lock_setting_change_time")) {
            b.levelDuration = r.body.optInt("level_duration", b.levelDuration);
            b.lockSettingChangeTime = r.body.optInt("lock_setting_change_time", b.lockSettingChangeTime);
            b.firstRoundAt = now;
            roundAt = b.nextRoundAt(now);
        }
        b.maxLevelPlayDuration = r.body.optInt("max_level_play_duration", b.maxLevelPlayDuration);
        if (r.body.optBoolean("match_now", false)) {
            b.firstRoundAt = now;
            round(now);
        } else {
            stats(null);
        }
        JSONArray members = new JSONArray();
        for (Member m : MEMBERS) {
            members.put(Backend.obj("user_id", m.user.id, "play_active", m.playActive, "min", m.low(),
                    "max", m.high(), "two_players_only", m.twoOnly));
        }
        return Reply.ok(Backend.obj("success", true, "blitz", b.toJson(now), "round_at", roundAt,
                "members", members));
    }
}
