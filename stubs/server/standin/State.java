package standin;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The stand-in's in-memory data. Handlers run while holding this object's lock (see
 * {@link Backend}), so the plain collections need no further locking.
 */
public final class State {

    private static final SecureRandom RANDOM = new SecureRandom();

    public final Map<String, User> users = new LinkedHashMap<>();
    public final Map<String, User> usersByPhone = new HashMap<>();
    /** Bearer token to user id. */
    public final Map<String, String> tokens = new HashMap<>();
    /** User id to that user's settings ("page:name" to value). */
    public final Map<String, Map<String, String>> settings = new HashMap<>();
    /** Phone to the code it may still verify. */
    public final Map<String, Sms> codes = new HashMap<>();
    /** Phone to the last text message sent to it. */
    public final Map<String, Sms> lastSms = new HashMap<>();
    /** The last text sent to any phone. */
    public Sms latestSms;
    /** Phones that passed verify-phone with RESET_PASSWORD and may set a new password once. */
    public final Set<String> resetAllowed = new HashSet<>();
    /** User id to device id to the push-token record. */
    public final Map<String, Map<String, JSONObject>> devices = new HashMap<>();
    public final Config config = new Config();
    /** The home screen's game list, in order. */
    public final List<Game> games = new ArrayList<>();
    public Tournament tournament;
    public Blitz blitz;

    // ---- users ---------------------------------------------------------------------------

    public static final class User {
        public final String id = UUID.randomUUID().toString();
        public String name;
        public String phone;
        public String email;
        public String password;
        public String referralCode;
        public String profileImage = "";
        public boolean verified;
        /** One of the stand-in's own players. */
        public boolean bot;

        public JSONObject toJson() {
            return Backend.obj("id", id, "uuid", id, "name", name, "phone", phone, "email", email,
                    "referral_code", referralCode, "profile_image", profileImage);
        }
    }

    public User addUser(String name, String phone, String email, String password, boolean verified, boolean bot) {
        User u = new User();
        u.name = name;
        u.phone = phone(phone);
        u.email = email;
        u.password = password;
        u.verified = verified;
        u.bot = bot;
        u.referralCode = referralCode(name);
        users.put(u.id, u);
        usersByPhone.put(u.phone, u);
        return u;
    }

    public User userByPhone(String phone) {
        return usersByPhone.get(phone(phone));
    }

    public User userByToken(String token) {
        String id = tokens.get(token);
        return id == null ? null : users.get(id);
    }

    public String issueToken(User u) {
        String token = randomHex(20);
        tokens.put(token, u.id);
        return token;
    }

    public Map<String, String> settingsOf(User u) {
        return settings.computeIfAbsent(u.id, k -> new LinkedHashMap<>());
    }

    /** "+254 712 345 678", "254712345678" and " 254712345678" all become "+254712345678". */
    public static String phone(String raw) {
        String p = raw == null ? "" : raw.replaceAll("[\\s\\-()]", "");
        return !p.isEmpty() && Character.isDigit(p.charAt(0)) ? "+" + p : p;
    }

    private String referralCode(String name) {
        String letters = (name == null ? "" : name).toUpperCase(Locale.US).replaceAll("[^A-Z]", "") + "DOR";
        String code;
        do {
            code = letters.substring(0, 3) + (1000 + RANDOM.nextInt(9000));
        } while (referralTaken(code));
        return code;
    }

    private boolean referralTaken(String code) {
        for (User u : users.values()) {
            if (code.equals(u.referralCode)) {
                return true;
            }
        }
        return false;
    }

    // ---- text messages -------------------------------------------------------------------

    public static final class Sms {
        public final String phone;
        public final String code;
        /** SIGNUP or RESET_PASSWORD. */
        public final String type;
        public final String text;

        Sms(String phone, String code, String type) {
            this.phone = phone;
            this.code = code;
            this.type = type;
            this.text = "your Dorlara code is " + code;
        }
    }

    /** "Sends" a new 6-digit code: it replaces any earlier one and is printed on stdout. */
    public Sms sendCode(String phone, String type) {
        Sms sms = new Sms(phone(phone), String.format(Locale.US, "%06d", RANDOM.nextInt(1_000_000)), type);
        codes.put(sms.phone, sms);
        lastSms.put(sms.phone, sms);
        latestSms = sms;
        System.out.println("[stand-in SMS] to " + sms.phone + ": " + sms.text);
        return sms;
    }

    // ---- app config ----------------------------------------------------------------------

    /** What GET /app/config reports; set by the control plane or the standin.* properties. */
    public static final class Config {
        public boolean maintenance;
        public boolean forceUpdate;
        public String maintenanceTitle = "We'll be right back";
        public String maintenanceMessage = "Dorlara is down for maintenance. Please try again shortly.";
        public String updateTitle = "Update required";
        public String updateMessage = "A new version of Dorlara is available. Please update to keep playing.";
        /** Goes up with every change. */
        public int version = 1;

        public void update(JSONObject o) {
            maintenance = o.optBoolean("maintenance", maintenance);
            forceUpdate = o.optBoolean("force_update", forceUpdate);
            maintenanceTitle = o.optString("maintenance_title", maintenanceTitle);
            maintenanceMessage = o.optString("maintenance_message", maintenanceMessage);
            updateTitle = o.optString("update_title", updateTitle);
            updateMessage = o.optString("update_message", updateMessage);
            version++;
        }

        public JSONObject toJson() {
            return Backend.obj("maintenance", maintenance, "force_update", forceUpdate,
                    "maintenance_title", maintenanceTitle, "maintenance_message", maintenanceMessage,
                    "update_title", updateTitle, "update_message", updateMessage, "config_version", version);
        }
    }

    // ---- games ---------------------------------------------------------------------------

    /** One entry of the home screen's list; type is normal, tournament or blitz. */
    public static final class Game {
        public final String uuid = UUID.randomUUID().toString();
        public final String ref;
        public final String type;
        public String title;
        public String description;
        public String howToPlay;

        public Game(String ref, String type, String title, String description, String howToPlay) {
            this.ref = ref;
            this.type = type;
            this.title = title;
            this.description = description;
            this.howToPlay = howToPlay;
        }
    }

    /** A tournament as activity.tournament.Tournament reads it. */
    public static final class Tournament {
        public final String uuid = UUID.randomUUID().toString();
        public String ref;
        public String title;
        public String description;
        public String tournamentType;
        public int ticketCost;
        public String currency = "Kash";
        public String prizeMoneyCurrency = "Kash";
        public int maxPlayers;
        /** Seconds. */
        public int levelDuration;
        /** Epoch ms of level 1. */
        public long startAt;
        /** Prize money of each level, level 1 first; 0 means "qualifies for the next level". */
        public final List<Integer> prizes = new ArrayList<>();
        public final Set<String> ticketHolders = new HashSet<>();
        /** User id to the level that user plays next (1 when absent). */
        public final Map<String, Integer> levelOf = new HashMap<>();

        public JSONObject toJson(User viewer) {
            boolean ticket = viewer != null && ticketHolders.contains(viewer.id);
            int level = viewer == null ? 1 : levelOf.getOrDefault(viewer.id, 1);
            JSONArray levels = new JSONArray();
            int maxPrize = 0;
            for (int i = 0; i < prizes.size(); i++) {
                levels.put(Backend.obj("step_number", i + 1, "prize_money", prizes.get(i)));
                maxPrize = Math.max(maxPrize, prizes.get(i));
            }
            return Backend.obj("uuid", uuid, "ref", ref, "title", title, "description", description,
                    "tournament_type", tournamentType, "ticket_cost", ticketCost, "currency", currency,
                    "prize_money_currency", prizeMoneyCurrency, "max_give_away", maxPrize,
                    "max_players", maxPlayers, "max_levels", prizes.size(), "current_level", level,
                    "batch_max_level", prizes.size(), "level_duration", levelDuration,
                    "start_at", isoUtc(startAt), "ticket_date", isoUtc(startAt).substring(0, 10),
                    "purchased_ticket", ticket, "is_active", true, "coming_soon", false,
                    "tournament_levels", levels);
        }
    }

    /** A blitz ("Kwikies") game as activity.kwikies.BlitzLobbyActivity reads it. */
    public static final class Blitz {
        public String ref;
        public String title;
        public String description;
        public String howToPlay;
        public String countDownText = "Next game starts in";
        public String currency = "Kash";
        public int defaultMinimum;
        public int defaultMaximum;
        public int minimumMaximum;
        public int maximumMinimum;
        /** Seconds between round starts. */
        public int levelDuration;
        public int lockSettingChangeTime;
        public int maxLevelPlayDuration;
        public final List<Integer> stakes = new ArrayList<>();
        /** Epoch ms of the first round; rounds follow every levelDuration seconds. */
        public long firstRoundAt = System.currentTimeMillis();

        public long nextRoundAt(long now) {
            long period = levelDuration * 1000L;
            long done = Math.max(0, now - firstRoundAt) / period;
            return firstRoundAt + (done + 1) * period;
        }

        public JSONObject toJson(long now) {
            return Backend.obj("game_title", title, "game_description", description,
                    "count_down_text", countDownText, "currency", currency, "game_ref", ref,
                    "game_how_to_play", howToPlay, "default_minimum", defaultMinimum,
                    "default_maximum", defaultMaximum, "minimum_maximum", minimumMaximum,
                    "maximum_minimum", maximumMinimum, "show_help", true, "show_leaderboard", false,
                    "show_rains", false, "show_balance_after_loss", true, "level_duration", levelDuration,
                    "lock_setting_change_time", lockSettingChangeTime,
                    "max_level_play_duration", maxLevelPlayDuration, "server_time", now,
                    "round_start_at", nextRoundAt(now), "stake_array", new JSONArray(stakes));
        }
    }

    // ---- helpers -------------------------------------------------------------------------

    public static String isoUtc(long epochMs) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(epochMs));
    }

    public static String randomHex(int bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes; i++) {
            sb.append(String.format("%02x", RANDOM.nextInt(256)));
        }
        return sb.toString();
    }
}
