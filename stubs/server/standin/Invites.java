package standin;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.Backend.Reply;
import standin.Backend.Request;

/**
 * Gamers, play history and game requests: the players lists (the stand-in's own players, the
 * user's contacts and everyone the user shared a game request with), contacts and presence, the
 * requests of the options screens, the lobby and the ring, and the lobby music.
 *
 * <p>The stand-in's own players answer an invite as their persona says (accept or decline after a
 * moment, or not at all while away); one that is asked for a stake outside its range declines. An
 * invite to a real user is queued as a push for each push token that user registered; the start
 * command's {@code push} step (or a test) takes them from {@code /_standin/pushes}. An invite is
 * open for {@link #EXPIRY_SECONDS}, the countdown the lobby and the ring show; at its end the
 * players who did not answer have missed it. Once two or more players are in and nobody is left
 * to answer (or the initiator continues), the game starts on the referee.
 *
 * <p>Control: POST /_standin/invites makes one of the stand-in's players invite a user;
 * GET /_standin/invites?id= shows an invite; GET /_standin/pushes?token= takes the queued pushes.
 */
final class Invites {

    /** How long an invite stays open, in seconds. */
    static final int EXPIRY_SECONDS = 30;
    private static final int KASH = 4;
    private static final int COINS = 1;

    /** How one of the stand-in's players answers invites. */
    private static final class Persona {
        final boolean online;
        final boolean busy;
        /** null: never answers. */
        final Boolean accepts;
        final long delayMs;

        Persona(boolean online, boolean busy, Boolean accepts, long delayMs) {
            this.online = online;
            this.busy = busy;
            this.accepts = accepts;
            this.delayMs = delayMs;
        }
    }

    private static final Map<String, Persona> PERSONAS = new HashMap<>();

    static {
        PERSONAS.put("Wanjiru Kamau", new Persona(true, false, true, 2000));
        PERSONAS.put("Otieno Ochieng", new Persona(true, false, true, 3500));
        PERSONAS.put("Amina Hassan", new Persona(true, true, false, 1500));
        PERSONAS.put("Kiprop Cheruiyot", new Persona(false, false, null, 0));
        PERSONAS.put("Baraka Mwangi", new Persona(true, false, true, 4000));
        PERSONAS.put("Njeri Wambui", new Persona(true, false, false, 2500));
    }

    private static final Persona DEFAULT_PERSONA = new Persona(true, false, true, 2500);

    /** One game request; the initiator is the first player. */
    static final class Invite {
        final String id = UUID.randomUUID().toString();
        final String gameRef;
        final String stakeType;
        final int stake;
        final State.User initiator;
        final long createdAt = System.currentTimeMillis();
        final long expiresAt = createdAt + EXPIRY_SECONDS * 1000L;
        /** User to status (pending, accepted, rejected, missed), initiator first. */
        final Map<State.User, String> players = new LinkedHashMap<>();
        /** pending, accepted (the game started), rejected, expired. */
        String status = "pending";

        Invite(String gameRef, String stakeType, int stake, State.User initiator) {
            this.gameRef = gameRef;
            this.stakeType = stakeType;
            this.stake = stake;
            this.initiator = initiator;
            players.put(initiator, "accepted");
        }

        String title() {
            return "ak47".equals(gameRef) ? "AK47" : "Kadi";
        }

        int count(String playerStatus) {
            int n = 0;
            for (String s : players.values()) {
                if (s.equals(playerStatus)) n++;
            }
            return n;
        }

        JSONObject toJson() throws Exception {
            JSONArray list = new JSONArray();
            for (Map.Entry<State.User, String> p : players.entrySet()) {
                list.put(Backend.obj("uuid", p.getKey().id, "name", p.getKey().name, "phone", p.getKey().phone,
                        "profile_image", p.getKey().profileImage, "status", p.getValue()));
            }
            long now = System.currentTimeMillis();
            return Backend.obj("id", id, "game_type", title(), "game_ref", gameRef, "stake_amount", stake,
                    "stake_type", stakeType, "initiated_by", initiator.id, "initiated_by_name", initiator.name,
                    "initiated_by_phone", initiator.phone, "initiated_by_profile_image", initiator.profileImage,
                    "status", status, "players", list, "created_at", State.isoUtc(createdAt),
                    "invite_expiry", Backend.obj("seconds", expiresAt / 1000),
                    "server_time", Backend.obj("seconds", now / 1000, "nanos", (now % 1000) * 1_000_000L));
        }
    }

    private static final List<Invite> INVITES = new ArrayList<>();
    /** User id to the phone numbers of that user's phone book. */
    private static final Map<String, Set<String>> CONTACTS = new HashMap<>();
    /** User id to when that user last said it is on the app. */
    private static final Map<String, Long> SEEN = new HashMap<>();
    /** Push token to the pushes waiting for it. */
    private static final Map<String, List<JSONObject>> PUSHES = new HashMap<>();
    private static final ScheduledExecutorService LATER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "standin-invites");
        t.setDaemon(true);
        return t;
    });

    private static State state;

    private Invites() {
    }

    static void register() {
        state = Backend.state();
        state.addUser("Baraka Mwangi", "+254755000505", "baraka@players.example", State.randomHex(8), true, true);
        state.addUser("Njeri Wambui", "+254766000606", "njeri@players.example", State.randomHex(8), true, true);

        Backend.route("GET", "/v1/players", Invites::players);
        Backend.route("GET", "/v1/play-history", Invites::history);
        Backend.route("POST", "/v1/contacts/sync", Invites::syncContacts);
        Backend.route("POST", "/v1/presence", Invites::presence);
        Backend.route("POST", "/v1/game-request", Invites::create);
        Backend.route("GET", "/v1/game-request", Invites::show);
        Backend.route("POST", "/v1/game-request/respond", Invites::respond);
        Backend.route("POST", "/v1/game-request/continue", Invites::continueGame);
        Backend.route("GET", "/v1/invite-pending-music", Invites::music);
        Backend.route("GET", "/media/lobby/{name}", r -> Reply.raw(new MockResponse()
                .setHeader("Content-Type", "audio/wav").setBody(new Buffer().write(silentWav()))));

        Backend.route("POST", "/_standin/invites", Invites::inviteFromBot);
        Backend.route("GET", "/_standin/invites", r -> {
            Invite invite = find(r.query("id"));
            return invite == null ? Reply.fail(404, "No such game request.")
                    : Reply.ok(Backend.obj("success", true, "invite", settle(invite).toJson()));
        });
        Backend.route("GET", "/_standin/pushes", r -> {
            List<JSONObject> queued = PUSHES.remove(r.query("token"));
            return Reply.ok(Backend.obj("success", true, "pushes", new JSONArray(queued == null ? new ArrayList<>() : queued)));
        });
    }

    // ---- players, contacts, presence ------------------------------------------------------

    private static Reply players(Request r) throws Exception {
        State.User me = r.user();
        JSONArray data = new JSONArray();
        for (State.User u : r.state.users.values()) {
            boolean contact = CONTACTS.getOrDefault(me.id, new HashSet<>()).contains(u.phone);
            String last = lastInteraction(me, u);
            if (u == me || !(u.bot || contact || !last.isEmpty())) {
                continue;
            }
            Persona p = persona(u);
            boolean online = u.bot ? p.online : System.currentTimeMillis() - SEEN.getOrDefault(u.id, 0L) < 120_000;
            int busy = u.bot && p.busy ? 1 : 0;
            data.put(Backend.obj("uuid", u.id, "name", u.name, "phone", u.phone, "profileImage", u.profileImage,
                    "kashScore", 0, "coinScore", 0, "isBusy", busy, "isPlaying", busy,
                    "isContact", contact ? 1 : 0, "isPlaymate", 1, "isVerified", u.verified ? 1 : 0,
                    "isInService", online ? 1 : 0, "isOnForeground", online ? 1 : 0, "isActive", online ? 1 : 0,
                    "oneOnOneGames", 0, "oneOnOneGamesWon", 0, "oneOnOneGamesLost", 0,
                    "lastInteractionAt", last, "showLastInteraction", !last.isEmpty(),
                    "appVersion", "1.0", "versionCode", 1, "stakeArray", stakeArray(r.state, u)));
        }
        return Reply.ok(Backend.obj("success", true, "data", data));
    }

    /** When me and u last shared a game request, "" if never. */
    private static String lastInteraction(State.User me, State.User u) {
        for (int i = INVITES.size() - 1; i >= 0; i--) {
            Invite invite = INVITES.get(i);
            if (invite.players.containsKey(me) && invite.players.containsKey(u)) {
                return State.isoUtc(invite.createdAt);
            }
        }
        return "";
    }

    /** The stakes u takes, from u's "preferred stake" settings (Kash 25-1,000, Coins 1,000-10,000). */
    private static JSONArray stakeArray(State s, State.User u) {
        Map<String, String> settings = s.settingsOf(u);
        JSONArray ranges = new JSONArray();
        for (String currency : new String[]{"kash", "coins"}) {
            String key = "preferred_stake:stake_kadi_";
            if ("false".equals(settings.get(key + currency))) {
                continue;
            }
            boolean kash = "kash".equals(currency);
            int min = amount(settings.get(key + "min_" + currency), kash ? 25 : 1000);
            int max = amount(settings.get(key + "max_" + currency), kash ? 1000 : 10000);
            ranges.put(Backend.obj("currencyId", kash ? KASH : COINS, "currencyTitle", kash ? "Kash" : "Coins",
                    "gameId", 1, "gameTitle", "Kadi", "minStake", min, "maxStake", max, "optimalStake", max));
        }
        return ranges;
    }

    private static int amount(String text, int fallback) {
        try {
            return Integer.parseInt(text.replace(",", "").trim());
        } catch (Exception e) {
            return fallback;
        }
    }

    private static Reply syncContacts(Request r) {
        State.User me = r.user();
        Set<String> phones = new HashSet<>();
        JSONArray list = r.body.optJSONArray("phones");
        for (int i = 0; list != null && i < list.length(); i++) {
            String phone = State.phone(list.optString(i));
            phones.add(phone.startsWith("+") || phone.isEmpty() ? phone : "+254" + phone.replaceFirst("^0", ""));
        }
        CONTACTS.put(me.id, phones);
        return Reply.done(phones.size() + " contacts synced.");
    }

    private static Reply presence(Request r) {
        State.User me = r.user();
        if (r.body.optBoolean("online", true)) {
            SEEN.put(me.id, System.currentTimeMillis());
        } else {
            SEEN.remove(me.id);
        }
        return Reply.done("Presence saved.");
    }

    // ---- play history ---------------------------------------------------------------------

    private static Reply history(Request r) throws Exception {
        State.User me = r.user();
        JSONArray activities = new JSONArray();
        for (int i = INVITES.size() - 1; i >= 0; i--) {
            Invite invite = settle(INVITES.get(i));
            if (!invite.players.containsKey(me)) {
                continue;
            }
            JSONArray players = new JSONArray();
            for (State.User u : invite.players.keySet()) {
                players.put(Backend.obj("user_id", u.id, "name", u.name, "phone", u.phone, "profile_image", u.profileImage));
            }
            boolean played = "accepted".equals(invite.status);
            Referee.Game game = played ? Referee.gameOf(invite.id) : null;
            boolean over = game != null && game.over && !game.winnerId.isEmpty();
            boolean won = over && game.winnerId.equals(me.id);
            activities.put(Backend.obj("created_at", State.isoUtc(invite.createdAt), "players", players,
                    "game_type", invite.gameRef, "stake_type", invite.stakeType, "stake_amount", invite.stake,
                    "my_status", over ? (won ? "won" : "lost") : invite.players.get(me), "status", invite.status,
                    "winner_id", over ? game.winnerId : "", "win_amount", won ? game.wonAmount : 0,
                    "activity_type", played ? "game_play" : "game_request", "initiated_by_uuid", invite.initiator.id));
        }
        return Reply.ok(Backend.obj("success", true, "data", Backend.obj("activities", activities)));
    }

    // ---- game requests --------------------------------------------------------------------

    private static Reply create(Request r) throws Exception {
        State.User me = r.user();
        String gameRef = r.str("gameType").toLowerCase();
        String stakeType = "coins".equalsIgnoreCase(r.str("stakeType")) ? "Coins" : "Kash";
        int stake = amount(r.str("stakeAmount"), 0);
        JSONArray list = r.body.optJSONArray("players");
        if (!"kadi".equals(gameRef) && !"ak47".equals(gameRef)) {
            return Reply.fail(422, "Unknown game " + r.str("gameType") + ".");
        }
        if (stake <= 0) {
            return Reply.fail(422, "Choose a stake.");
        }
        if (list == null || list.length() < 1 || list.length() > 4) {
            return Reply.fail(422, "Select between 1 - 4 players to proceed");
        }
        if (!Referee.canAfford(me, stake, stakeType)) {
            return Reply.fail(422, "Top up to send this game request");
        }
        Invite invite = new Invite(gameRef, stakeType, stake, me);
        for (int i = 0; i < list.length(); i++) {
            JSONObject p = list.optJSONObject(i);
            String id = p == null ? "" : p.optString("uuid", p.optString("userId", ""));
            State.User u = r.state.users.get(id);
            if (u == null || u == me) {
                return Reply.fail(422, "Unknown player " + (p == null ? "" : p.optString("name", id)) + ".");
            }
            invite.players.put(u, "pending");
        }
        open(invite);
        return Reply.ok(Backend.obj("success", true, "message", "Game request sent.", "data",
                Backend.obj("invite", invite.toJson())));
    }

    private static Reply show(Request r) throws Exception {
        State.User me = r.user();
        Invite invite = find(r.query("id"));
        if (invite == null || !invite.players.containsKey(me)) {
            return Reply.fail(404, "Game request not found.");
        }
        return Reply.ok(Backend.obj("success", true, "data", Backend.obj("invite", settle(invite).toJson())));
    }

    private static Reply respond(Request r) throws Exception {
        State.User me = r.user();
        Invite invite = find(r.str("id"));
        if (invite == null || !invite.players.containsKey(me)) {
            return Reply.fail(404, "Game request not found.");
        }
        boolean accepted = r.body.optBoolean("accepted", false);
        settle(invite);
        if (!"pending".equals(invite.status)) {
            if (accepted) {
                return Reply.fail(409, "This game request has ended.");
            }
        } else if (accepted && !Referee.canAfford(me, invite.stake, invite.stakeType)) {
            return Reply.fail(422, "Top up to accept this invite");
        } else if (!accepted || "pending".equals(invite.players.get(me))) {
            invite.players.put(me, accepted ? "accepted" : "rejected");
            if (!accepted && me == invite.initiator) {
                invite.status = "rejected";
            }
            settle(invite);
        }
        return Reply.ok(Backend.obj("success", true, "message", accepted ? "You are in." : "You left the game request.",
                "data", Backend.obj("invite", invite.toJson())));
    }

    private static Reply continueGame(Request r) throws Exception {
        State.User me = r.user();
        Invite invite = find(r.str("id"));
        if (invite == null || invite.initiator != me) {
            return Reply.fail(404, "Game request not found.");
        }
        settle(invite);
        if ("pending".equals(invite.status)) {
            if (invite.count("accepted") < 2) {
                return Reply.fail(422, "Waiting for invited players to join");
            }
            invite.players.replaceAll((u, s) -> "pending".equals(s) ? "missed" : s);
            start(invite);
        }
        if ("rejected".equals(invite.status)) {
            return Reply.fail(422, "A player's balance no longer covers the stake.");
        } else if (!"accepted".equals(invite.status)) {
            return Reply.fail(409, "This game request has ended.");
        }
        return Reply.ok(Backend.obj("success", true, "message", "Game started.", "data",
                Backend.obj("invite", invite.toJson())));
    }

    private static Invite find(String id) {
        for (Invite invite : INVITES) {
            if (invite.id.equals(id)) return invite;
        }
        return null;
    }

    /** Adds the invite: the stand-in's players answer later, real invitees get a push. */
    private static void open(Invite invite) throws Exception {
        INVITES.add(invite);
        for (State.User u : invite.players.keySet()) {
            if (u == invite.initiator) {
                continue;
            }
            if (u.bot) {
                Persona p = persona(u);
                if (p.accepts != null) {
                    later(p.delayMs, () -> answer(invite, u, p.accepts && inRange(invite, u)));
                }
            } else {
                push(invite, u);
            }
        }
        later(invite.expiresAt - invite.createdAt + 50, () -> settle(invite));
    }

    private static boolean inRange(Invite invite, State.User u) {
        JSONArray ranges = stakeArray(state, u);
        for (int i = 0; i < ranges.length(); i++) {
            JSONObject range = ranges.optJSONObject(i);
            if (range.optInt("currencyId") == ("Coins".equals(invite.stakeType) ? COINS : KASH)) {
                return invite.stake >= range.optInt("minStake") && invite.stake <= range.optInt("maxStake");
            }
        }
        return false;
    }

    private static void answer(Invite invite, State.User u, boolean accepts) {
        settle(invite);
        if ("pending".equals(invite.status) && "pending".equals(invite.players.get(u))) {
            invite.players.put(u, accepts ? "accepted" : "rejected");
            settle(invite);
        }
    }

    /**
     * Brings a pending invite up to date: at its expiry the silent players have missed it; with
     * nobody left to answer it starts once two are in, else it ends.
     */
    private static Invite settle(Invite invite) {
        if (!"pending".equals(invite.status)) {
            return invite;
        }
        if (System.currentTimeMillis() >= invite.expiresAt) {
            invite.players.replaceAll((u, s) -> "pending".equals(s) ? "missed" : s);
        }
        if (invite.count("pending") == 0) {
            if (invite.count("accepted") >= 2) {
                start(invite);
            } else {
                invite.status = System.currentTimeMillis() >= invite.expiresAt ? "expired" : "rejected";
            }
        }
        return invite;
    }

    /** The players who are in start the game on the referee, which takes their stakes at its end. */
    private static void start(Invite invite) {
        Referee.Setup setup = new Referee.Setup();
        setup.inviteId = invite.id;
        setup.gameType = invite.gameRef;
        setup.stake = invite.stake;
        setup.currency = invite.stakeType;
        invite.players.forEach((u, s) -> {
            if ("accepted".equals(s)) setup.players.add(u);
        });
        try {
            Referee.start(setup);
            invite.status = "accepted";
        } catch (IllegalStateException e) { // a player's balance no longer covers the stake
            invite.status = "rejected";
        }
    }

    private static void push(Invite invite, State.User to) throws Exception {
        Map<String, JSONObject> devices = state.devices.get(to.id);
        if (devices == null) {
            return;
        }
        JSONObject data = Backend.obj("type", "game_request",
                "title", invite.initiator.name + " invites you",
                "body", String.format("%,d %s %s game", invite.stake, invite.stakeType, invite.title()),
                "invite", invite.toJson().toString());
        for (JSONObject device : devices.values()) {
            if (device.optBoolean("active")) {
                PUSHES.computeIfAbsent(device.optString("token"), k -> new ArrayList<>()).add(data);
            }
        }
    }

    private static Persona persona(State.User u) {
        return PERSONAS.getOrDefault(u.name, DEFAULT_PERSONA);
    }

    private static void later(long delayMs, Runnable task) {
        LATER.schedule(() -> {
            synchronized (state) {
                try {
                    task.run();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }, Math.max(0, delayMs), TimeUnit.MILLISECONDS);
    }

    // ---- lobby music ----------------------------------------------------------------------

    private static Reply music(Request r) {
        r.user();
        JSONArray tracks = new JSONArray();
        for (String name : new String[]{"lobby-1.wav", "lobby-2.wav"}) {
            tracks.put(Backend.obj("title", name, "public_url", "https://backend.example/media/lobby/" + name));
        }
        return Reply.ok(Backend.obj("success", true, "data", Backend.obj("tracks", tracks)));
    }

    /** One second of silence, 8 kHz 8-bit mono. */
    private static byte[] silentWav() {
        int samples = 8000;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes("RIFF".getBytes());
        writeInt(out, 36 + samples);
        out.writeBytes("WAVEfmt ".getBytes());
        writeInt(out, 16);
        out.write(1);
        out.write(0);
        out.write(1);
        out.write(0);
        writeInt(out, 8000);
        writeInt(out, 8000);
        out.write(1);
        out.write(0);
        out.write(8);
        out.write(0);
        out.writeBytes("data".getBytes());
        writeInt(out, samples);
        for (int i = 0; i < samples; i++) out.write(128);
        return out.toByteArray();
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        for (int i = 0; i < 4; i++) out.write((v >> (8 * i)) & 0xff);
    }

    // ---- control --------------------------------------------------------------------------

    /**
     * One of the stand-in's players invites a user: {phone or token (a push token the user
     * registered), from (a player's name; the first that
     * accepts invites when absent), with (more of its players' names), game_ref, stake_type,
     * stake_amount}. Answers with the invite and how many pushes were queued.
     */
    private static Reply inviteFromBot(Request r) throws Exception {
        State.User to = r.str("token").isEmpty() ? r.state.userByPhone(r.str("phone")) : owner(r.str("token"));
        if (to == null) {
            return Reply.fail(404, "No account uses this phone number or push token.");
        }
        State.User from = null;
        for (State.User u : r.state.users.values()) {
            if (u.bot && (r.str("from").isEmpty() ? Boolean.TRUE.equals(persona(u).accepts) : u.name.equals(r.str("from")))) {
                from = u;
                break;
            }
        }
        if (from == null) {
            return Reply.fail(404, "No such player of the stand-in: " + r.str("from"));
        }
        String gameRef = r.str("game_ref").isEmpty() ? "kadi" : r.str("game_ref");
        String stakeType = "kash".equalsIgnoreCase(r.str("stake_type")) ? "Kash" : "Coins";
        Invite invite = new Invite(gameRef, stakeType, amount(r.str("stake_amount"), "Kash".equals(stakeType) ? 50 : 1000), from);
        invite.players.put(to, "pending");
        JSONArray with = r.body.optJSONArray("with");
        for (int i = 0; with != null && i < with.length(); i++) {
            for (State.User u : r.state.users.values()) {
                if (u.bot && u != from && u.name.equals(with.optString(i))) invite.players.put(u, "pending");
            }
        }
        int before = queued();
        open(invite);
        return Reply.ok(Backend.obj("success", true, "invite", invite.toJson(), "pushes", queued() - before));
    }

    /** The user who registered the push token, or null. */
    private static State.User owner(String token) {
        for (Map.Entry<String, Map<String, JSONObject>> e : state.devices.entrySet()) {
            for (JSONObject device : e.getValue().values()) {
                if (token.equals(device.optString("token"))) return state.users.get(e.getKey());
            }
        }
        return null;
    }

    private static int queued() {
        int n = 0;
        for (List<JSONObject> list : PUSHES.values()) n += list.size();
        return n;
    }
}
