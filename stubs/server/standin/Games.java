package standin;

import java.util.Arrays;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.Backend.Reply;
import standin.Backend.Request;

/** The home screen's game list: Kadi, AK47, today's tournament and the Kwikies blitz game. */
final class Games {

    private static final String KADI_RULES = "<h3>Kadi</h3>"
            + "<p>Each player gets 4 cards. On your turn play a card that matches the suit or the rank"
            + " of the top card, or pick one from the deck.</p>"
            + "<ul><li><b>2</b> and <b>3</b>: the next player picks 2 or 3 cards unless they answer with"
            + " another 2 or 3.</li>"
            + "<li><b>Joker</b>: the next player picks 5.</li>"
            + "<li><b>A</b>: ask for any suit.</li>"
            + "<li><b>J</b>: jump the next player. <b>K</b>: kick back, the direction reverses.</li>"
            + "<li><b>Q</b> and <b>8</b> ask a question: follow them with an answer card of the same"
            + " suit, or pick.</li></ul>"
            + "<p>Say <i>Niko Kadi</i> when you are one turn from finishing. You win by playing your last"
            + " card, and the last card must be an answer card (4, 5, 6, 7, 9 or 10).</p>";

    private static final String AK47_RULES = "<h3>AK47</h3>"
            + "<p>Played like Kadi: match the suit or the rank of the top card, and use the action cards"
            + " to make others pick, to skip, to reverse or to ask for a suit.</p>"
            + "<p>In AK47 you may also pick the top card of the played pile instead of the deck, once per"
            + " turn, when at least two cards are on the pile.</p>"
            + "<p>The first player to clear their hand wins the round and takes the pot, less the house"
            + " share.</p>";

    private static final String KWIKIES_RULES = "<h3>Kadi Kwikies</h3>"
            + "<p>Quick Kadi rounds that start every minute. Choose a stake range and whether you play"
            + " against one player or more; when the countdown ends you are matched with players whose"
            + " range overlaps yours.</p>"
            + "<p>Settings lock a few seconds before each round. Each round lasts at most three minutes;"
            + " when time is up the player with the fewest cards wins.</p>";

    private Games() {
    }

    static void register() {
        State s = Backend.state();
        s.games.add(new State.Game("kadi", "normal", "Kadi",
                "The classic Kenyan card game for 2 to 5 players.", KADI_RULES));
        s.games.add(new State.Game("ak47", "normal", "AK47",
                "Kadi with a twist: pick from the played pile.", AK47_RULES));

        State.Tournament t = new State.Tournament();
        t.ref = "kadi_daily_tournament";
        t.title = "Kadi Daily Tournament";
        t.description = "Kadi Tournament";
        t.tournamentType = "kadi";
        t.ticketCost = 20;
        t.maxPlayers = 5;
        t.levelDuration = 480;
        t.startAt = laterToday(System.currentTimeMillis());
        t.prizes.addAll(Arrays.asList(0, 0, 100, 500, 1500, 5000));
        s.tournament = t;
        s.games.add(new State.Game(t.ref, "tournament", t.title,
                "Win your way up six levels to the top prize.", KADI_RULES));

        State.Blitz b = new State.Blitz();
        b.ref = "kadi_kwikies";
        b.title = "Kadi Kwikies";
        b.description = "Fast Kadi rounds every minute";
        b.howToPlay = KWIKIES_RULES;
        b.defaultMinimum = 10;
        b.defaultMaximum = 1000;
        b.minimumMaximum = 20;
        b.maximumMinimum = 100;
        b.levelDuration = 60;
        b.lockSettingChangeTime = 5;
        b.maxLevelPlayDuration = 180;
        b.stakes.addAll(Arrays.asList(10, 20, 50, 100, 250, 500, 1000));
        s.blitz = b;
        s.games.add(new State.Game(b.ref, "blitz", b.title, b.description, b.howToPlay));

        Backend.route("GET", "/v1/games", Games::list);
    }

    private static Reply list(Request r) throws Exception {
        State.User viewer = r.userOrNull();
        JSONArray data = new JSONArray();
        for (State.Game g : r.state.games) {
            JSONObject entry = Backend.obj("uuid", g.uuid, "ref", g.ref, "type", g.type, "title", g.title,
                    "description", g.description, "how_to_play", g.howToPlay);
            if ("tournament".equals(g.type)) {
                entry.put("tournament", r.state.tournament.toJson(viewer));
            } else if ("blitz".equals(g.type)) {
                entry.put("blitz", r.state.blitz.toJson(System.currentTimeMillis()));
            }
            data.put(entry);
        }
        return Reply.ok(Backend.obj("success", true, "data", data));
    }

    /** 9 PM today (local time) while that is half an hour away, else halfway to midnight. */
    static long laterToday(long now) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(now);
        c.set(Calendar.HOUR_OF_DAY, 21);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        if (c.getTimeInMillis() - now >= 30 * 60_000L) {
            return c.getTimeInMillis();
        }
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.add(Calendar.DAY_OF_YEAR, 1);
        long halfway = now + (c.getTimeInMillis() - now) / 2;
        return Math.max(now + 60_000L, halfway - halfway % 60_000L);
    }
}
