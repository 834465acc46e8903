package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.Backend.Reply;
import standin.Backend.Request;

/**
 * Tournaments: the list with the viewer's ticket, buying a ticket, the level start and the
 * lobby socket, for the tournament Games seeds ({@link State#tournament}).
 *
 * <p>A ticket that costs money is bought through M-Pesa (the Wallet area: unpaid until a test
 * pays it); a ticket that costs nothing is the user's at once. A level starts, from its start time
 * on, at a table of the referee with the user and the stand-in's own players.
 */
final class Tournaments {

    /** A level may be started this early, for clocks a little ahead of the stand-in's. */
    private static final long START_SLACK_MS = 2000;

    /** User id and level ("id:level") to the invite id of that user's table. */
    private static final Map<String, String> tables = new HashMap<>();
    /** Open lobby sockets to their user id. */
    private static final Map<WebSocket, String> lobby = new HashMap<>();
    /** Users who sent join, and how many start-now each sent (read by tests). */
    private static final Set<String> joined = new HashSet<>();
    private static final Map<String, Integer> startRequests = new HashMap<>();

    private Tournaments() {
    }

    static void register() {
        // For the start command: -Dstandin.tournamentStartsIn=90 (seconds), -Dstandin.tournamentTicketCost=0.
        State.Tournament seeded = Backend.state().tournament;
        seeded.ticketCost = Integer.getInteger("standin.tournamentTicketCost", seeded.ticketCost);
        if (Long.getLong("standin.tournamentStartsIn") != null) {
            seeded.startAt = System.currentTimeMillis() + Long.getLong("standin.tournamentStartsIn") * 1000L;
        }
        Backend.route("GET", "/v1/tournaments", r -> Reply.ok(Backend.obj("success", true,
                "tournaments", new JSONArray().put(r.state.tournament.toJson(r.user())))));
        Backend.route("POST", "/v1/purchase/tournament-ticket", Tournaments::claimTicket);
        // The app buys a paid ticket through M-Pesa (Wallet's /v1/purchase/coins, unpaid until a
        // test pays it with /_standin/wallet/pay): once paid, the Kash it credits buys the ticket.
        Wallet.ON_PAID.put("purchase_tournament_ticket", (u, purchase) -> {
            State.Tournament t = Backend.state().tournament;
            if (matches(t, purchase.optString("tournament_uuid")) && !t.ticketHolders.contains(u.id)
                    && Wallet.spend(u, "kash", t.ticketCost, "tournament_ticket")) {
                t.ticketHolders.add(u.id);
            }
        });
        Backend.route("POST", "/v1/tournament/start", Tournaments::startOverHttp);
        Backend.route("GET", "/v1/tournament/lobby/realtime", Tournaments::openLobby);

        Backend.route("POST", "/_standin/tournament", Tournaments::control);
        Backend.route("GET", "/_standin/tournament/lobby", r -> {
            State.User u = r.state.userByPhone(r.query("phone"));
            if (u == null) {
                return Reply.fail(404, "No user with phone " + r.query("phone"));
            }
            return Reply.ok(Backend.obj("success", true, "connected", lobby.containsValue(u.id),
                    "joined", joined.contains(u.id), "start_requests", startRequests.getOrDefault(u.id, 0),
                    "invite_id", tables.getOrDefault(u.id + ":1", "")));
        });
    }

    // ---- tickets -------------------------------------------------------------------------

    /** A free ticket is the user's at once; a paid one comes from the Kash balance, or 402. */
    private static Reply claimTicket(Request r) {
        State.User u = r.user();
        State.Tournament t = r.state.tournament;
        if (!matches(t, r.str("tournament_uuid"))) {
            return Reply.fail(404, "Tournament not found.");
        }
        if (!t.ticketHolders.contains(u.id) && t.ticketCost > 0
                && !Wallet.spend(u, "kash", t.ticketCost, "tournament_ticket")) {
            return Reply.fail(402, "The ticket costs " + t.ticketCost + " Kash. Pay for it with M-Pesa.");
        }
        t.ticketHolders.add(u.id);
        return Reply.ok(Backend.obj("success", true, "message", "Tournament ticket claimed",
                "tournaments", new JSONArray().put(t.toJson(u))));
    }

    // ---- the level start -----------------------------------------------------------------

    private static Reply startOverHttp(Request r) throws Exception {
        State.User u = r.user();
        State.Tournament t = r.state.tournament;
        if (!matches(t, r.str("tournament_uuid"))) {
            return Reply.fail(404, "Tournament not found.");
        }
        JSONObject started = startLevel(r.state, t, u);
        if (started.has("invite_id")) {
            return Reply.ok(Backend.obj("success", true, "message", "Tournament level started", "data", started));
        }
        return Reply.ok(Backend.obj("success", false, "message", started.getString("message")));
    }

    /**
     * The user's table for their level once it has started: {invite_id}, the same one on every
     * call; before that, or without a ticket, {message}.
     */
    private static JSONObject startLevel(State s, State.Tournament t, State.User u) throws Exception {
        int level = t.levelOf.getOrDefault(u.id, 1);
        startRequests.merge(u.id, 1, Integer::sum);
        if (!t.ticketHolders.contains(u.id)) {
            return Backend.obj("message", "You have no ticket for " + t.title + ".");
        }
        long wait = t.levelStartAt(level) - System.currentTimeMillis();
        if (wait > START_SLACK_MS) {
            long seconds = (wait + 999) / 1000;
            return Backend.obj("message", "Level " + level + " starts in "
                    + (seconds < 120 ? seconds + " seconds" : (seconds + 59) / 60 + " minutes"));
        }
        String key = u.id + ":" + level;
        if (!tables.containsKey(key)) {
            List<State.User> players = new ArrayList<>();
            players.add(u);
            for (State.User bot : s.users.values()) {
                if (bot.bot && players.size() < t.maxPlayers) {
                    players.add(bot);
                }
            }
            Referee.Setup setup = new Referee.Setup();
            setup.gameType = t.tournamentType;
            setup.players = players;
            setup.durationSeconds = t.levelDuration;
            setup.extra.put("tournament", t.toJson(u));
            // A won level takes the user to the next one.
            setup.onEnd = g -> {
                if (u.id.equals(g.winnerId) && level < t.prizes.size()) {
                    t.levelOf.put(u.id, level + 1);
                }
            };
            tables.put(key, Referee.start(setup).id);
        }
        return Backend.obj("invite_id", tables.get(key), "level", level);
    }

    // ---- the lobby socket ----------------------------------------------------------------

    private static Reply openLobby(Request r) {
        State.User u = r.user();
        State.Tournament t = r.state.tournament;
        if (!matches(t, r.query("tournament_uuid"))) {
            return Reply.fail(404, "Tournament not found.");
        }
        State s = r.state;
        return Reply.raw(new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onOpen(WebSocket ws, Response response) {
                synchronized (s) {
                    lobby.put(ws, u.id);
                    send(ws, "connected", Backend.obj("tournament_uuid", t.uuid,
                            "level", t.levelOf.getOrDefault(u.id, 1)));
                }
            }

            @Override
            public void onMessage(WebSocket ws, String text) {
                synchronized (s) {
                    try {
                        String type = new JSONObject(text).optString("type");
                        if ("join".equals(type)) {
                            join(ws, t, u);
                        } else if ("start-now".equals(type)) {
                            JSONObject started = startLevel(s, t, u);
                            send(ws, started.has("invite_id") ? "tournament-level-started" : "tournament-lobby-message",
                                    started);
                        }
                    } catch (Exception e) {
                        send(ws, "error", Backend.obj("message", "Tournament lobby error: " + e.getMessage()));
                    }
                }
            }

            @Override
            public void onClosing(WebSocket ws, int code, String reason) {
                ws.close(1000, null);
            }

            @Override
            public void onClosed(WebSocket ws, int code, String reason) {
                synchronized (s) {
                    lobby.remove(ws);
                }
            }

            @Override
            public void onFailure(WebSocket ws, Throwable error, Response response) {
                synchronized (s) {
                    lobby.remove(ws);
                }
            }
        }));
    }

    /** A ticket holder joins: the lobby's stats go to everyone in it, a welcome to the user. */
    private static void join(WebSocket ws, State.Tournament t, State.User u) {
        if (!t.ticketHolders.contains(u.id)) {
            send(ws, "error", Backend.obj("message", "You have no ticket for " + t.title + "."));
            return;
        }
        joined.add(u.id);
        Set<String> online = new HashSet<>(lobby.values());
        online.retainAll(joined);
        JSONObject stats = Backend.obj("online", lobby.size(), "joined", online.size(),
                "ticket_holders", t.ticketHolders.size());
        for (WebSocket other : lobby.keySet()) {
            send(other, "tournament-lobby-stats", stats);
        }
        send(ws, "tournament-lobby-message", Backend.obj("message", "You are in the Level "
                + t.levelOf.getOrDefault(u.id, 1) + " lobby with " + online.size() + " gamer(s). Stay for the start."));
    }

    private static void send(WebSocket ws, String event, JSONObject data) {
        ws.send(Backend.obj("event", event, "data", data).toString());
    }

    // ---- control -------------------------------------------------------------------------

    /**
     * Tests move the start ({"starts_in_seconds": 30}), set the ticket price ({"ticket_cost": 0})
     * or hand a user a ticket ({"ticket_for": phone}, "ticket": false takes it back).
     */
    private static Reply control(Request r) {
        State.Tournament t = r.state.tournament;
        if (r.body.has("starts_in_seconds")) {
            t.startAt = System.currentTimeMillis() + r.body.optLong("starts_in_seconds") * 1000L;
        }
        t.ticketCost = r.body.optInt("ticket_cost", t.ticketCost);
        if (r.body.has("ticket_for")) {
            State.User u = r.state.userByPhone(r.str("ticket_for"));
            if (u == null) {
                return Reply.fail(404, "No user with phone " + r.str("ticket_for"));
            }
            if (r.body.optBoolean("ticket", true)) {
                t.ticketHolders.add(u.id);
            } else {
                t.ticketHolders.remove(u.id);
            }
        }
        return Reply.ok(Backend.obj("success", true, "tournament", t.toJson(null), "start_at_ms", t.startAt));
    }

    /** An empty uuid means the one tournament. */
    private static boolean matches(State.Tournament t, String uuid) {
        return uuid.isEmpty() || uuid.equals(t.uuid);
    }
}
