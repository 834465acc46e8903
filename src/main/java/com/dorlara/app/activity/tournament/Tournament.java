/*
 * Parses one tournament's JSON into a value object and derives the text and timings the tournament
 * screens show. The constructor reads each field with a fallback default, clamps the current level
 * and batch maximum, and builds a level list sorted by step number. The countdown and prefix
 * methods parse the start time again on each call, and fall back to the current time when it
 * cannot be parsed. The JSON string is kept unchanged so the object can be handed on as text and
 * parsed again.
 */
package com.dorlara.app.activity.tournament;

import java.io.Serializable;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class Tournament implements Serializable {
    /**
     * Kept as received so getRawJson can pass the exact payload on as an intent extra.
     */
    private final String rawJson;

    private final String uuid;
    private final String ref;
    private final String title;
    private final String description;
    private final String tournamentType;

    private final int ticketCost;
    private final String currency;
    private final String prizeMoneyCurrency;
    private final int maxGiveAway;
    private final int maxPlayers;
    private final int maxLevels;
    private final int currentLevel;
    private final int batchMaxLevel;
    private final int levelDuration;

    private final String startAt;
    private final String ticketDate;
    private final boolean purchasedTicket;
    private final boolean active;
    private final boolean comingSoon;

    /**
     * Sorted by step number once the constructor finishes; getMaxTournamentPayout relies on that
     * order when it indexes by level.
     */
    private final List<TournamentLevel> levels = new ArrayList<>();

    public Tournament(JSONObject json) {
        this.rawJson = json.toString();
        this.uuid = json.optString("uuid", "");
        this.ref = json.optString("ref", "");
        this.title = json.optString("title", "Tournament");
        this.description = json.optString("description", "Kadi Tournament");
        this.tournamentType = json.optString("tournament_type", "kadi");
        this.ticketCost = json.optInt("ticket_cost", 20);
        this.currency = json.optString("currency", "Kash");
        this.prizeMoneyCurrency = json.optString("prize_money_currency", "Kash");
        this.maxGiveAway = json.optInt("max_give_away", 5000);
        this.maxPlayers = json.optInt("max_players", 5);
        this.maxLevels = json.optInt("max_levels", 6);
        // Clamped to at least 1, so a missing, zero or negative current_level reads as level 1.
        this.currentLevel = Math.max(1, json.optInt("current_level", 1));
        // Never below currentLevel: with current_level 4 and batch_max_level 3 the batch maximum
        // becomes 4; an absent batch_max_level defaults to maxLevels.
        this.batchMaxLevel = Math.max(currentLevel, json.optInt("batch_max_level", maxLevels));
        // Seconds per level; getCountDownMilliseconds multiplies it by 1000.
        this.levelDuration = json.optInt("level_duration", 480);
        this.startAt = json.optString("start_at", "");
        this.ticketDate = json.optString("ticket_date", "");
        this.purchasedTicket = json.optBoolean("purchased_ticket", false);
        this.active = json.optBoolean("is_active", true);
        // Defaults to the inverse of is_active, so a payload with is_active false and no
        // coming_soon counts as coming soon.
        this.comingSoon = json.optBoolean("coming_soon", !active);

        JSONArray levelArray = json.optJSONArray("tournament_levels");
        if (levelArray != null) {
            for (int i = 0; i < levelArray.length(); i++) {
                JSONObject level = levelArray.optJSONObject(i);
                // Entries that are not JSON objects are skipped rather than failing the whole
                // parse.
                if (level != null) {
                    levels.add(new TournamentLevel(level));
                }
            }
        }

        // List.sort is stable, so levels sharing a step number keep their payload order; levels
        // without step_number get 0 and sort first.
        levels.sort(Comparator.comparingInt(TournamentLevel::getStepNumber));
    }

    /**
     * Throws when the text is not a JSON object; the activity catches this and reports a load
     * failure.
     */
    public static Tournament fromJson(String json) throws Exception {
        return new Tournament(new JSONObject(json));
    }

    public String getRawJson() {
        return rawJson;
    }

    public String getUuid() {
        return uuid;
    }

    public String getRef() {
        return ref;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getTournamentType() {
        return tournamentType;
    }

    public int getTicketCost() {
        return ticketCost;
    }

    public String getCurrency() {
        return currency;
    }

    public String getPrizeMoneyCurrency() {
        return prizeMoneyCurrency;
    }

    public int getMaxGiveAway() {
        return maxGiveAway;
    }

    public int getMaxPlayers() {
        return maxPlayers;
    }

    public int getMaxLevels() {
        return maxLevels;
    }

    public int getCurrentLevel() {
        return currentLevel;
    }

    public String getTicketDate() {
        return ticketDate;
    }

    public int getBatchMaxLevel() {
        return batchMaxLevel;
    }

    public boolean hasPurchasedTicket() {
        return purchasedTicket;
    }

    public boolean isActive() {
        // Both flags must agree: an active tournament that is also flagged coming_soon is reported
        // as not active.
        return active && !comingSoon;
    }

    public boolean isComingSoon() {
        // Exact complement of isActive, so every tournament is either active or coming soon.
        return comingSoon || !active;
    }

    public List<TournamentLevel> getLevels() {
        // Returns a copy, so callers cannot reorder or change the stored levels.
        return new ArrayList<>(levels);
    }

    /**
     * A ticket holder counts down to the start of their current level, not the tournament: with
     * level 3 and 480-second levels the target is start plus 2 × 480 × 1000 = 960,000 ms. The
     * result is clamped at 0 once that moment has passed.
     */
    public long getCountDownMilliseconds() {
        long startMs = parseStartAt();
        long levelOffsetMs = purchasedTicket
                ? (long) Math.max(0, currentLevel - 1) * levelDuration * 1000L
                : 0L;

        return Math.max(0L, startMs + levelOffsetMs - System.currentTimeMillis());
    }

    /**
     * Builds an HTML snippet with the start day (Today, Tomorrow or a dd MMM date) and time in the
     * device's time zone. The price wording appears only when expanded, priced and not yet bought;
     * a ticket holder gets the level wording.
     */
    public String getTournamentPrefixString(boolean isExpanded) {
        Date startDate = new Date(parseStartAt());

        Calendar startCalendar = Calendar.getInstance();
        startCalendar.setTime(startDate);

        Calendar today = Calendar.getInstance();
        Calendar tomorrow = Calendar.getInstance();
        // Tomorrow is the current moment plus one calendar day, so the match is by date rather
        // than by a 24-hour window.
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);

        String day;
        if (sameDay(startCalendar, today)) {
            day = "Today";
        } else if (sameDay(startCalendar, tomorrow)) {
            day = "Tomorrow";
        } else {
            day = new SimpleDateFormat("dd MMM", Locale.US).format(startDate);
        }

        String time = new SimpleDateFormat("hh:mm a", Locale.US).format(startDate);

        if (isExpanded && ticketCost > 0 && !purchasedTicket) {
            return "Tournament Starts <strong>" + day + "</strong> "
                    + "at <strong>" + time + "</strong>, Ticket Costs "
                    + "<strong>" + ticketCost + " " + currency + "</strong>";
        }

        if (purchasedTicket) {
            return "Tournament Level <strong>" + currentLevel + "</strong> starts "
                    + "<strong>" + day + "</strong> at <strong>" + time + "</strong>";
        }

        return "Tournament Starts <strong>" + day + "</strong> at <strong>" + time + "</strong>";
    }

    public String getSingularButtonHeader() {
        if (purchasedTicket) {
            return "Go To Tournament Lobby";
        }
        // The prize amount is grouped with commas, so 5000 shows as 5,000.
        return "Pay " + ticketCost + " " + currency + " win upto " + format(maxGiveAway) + " " + prizeMoneyCurrency;
    }

    /**
     * Reads the prize of the level at position batchMaxLevel in the sorted list, capped at the
     * list size: with batchMaxLevel 4 and six levels it reads index 3; with no levels the index is
     * -1 and maxGiveAway is used.
     */
    public String getMaxTournamentPayout() {
        int maxLevelIndex = Math.min(batchMaxLevel, levels.size()) - 1;
        int amount = maxLevelIndex >= 0 ? levels.get(maxLevelIndex).getPrizeMoney() : maxGiveAway;
        return format(amount);
    }

    /**
     * Tries the form with milliseconds first and then the form without, both read as UTC. An empty
     * or unparsable start_at yields the current time, so the countdown is 0 and the prefix shows
     * today's date and time.
     */
    private long parseStartAt() {
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            return format.parse(startAt).getTime();
        } catch (Exception ignored) {
            try {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                return format.parse(startAt).getTime();
            } catch (Exception ignoredAgain) {
                return System.currentTimeMillis();
            }
        }
    }

    /**
     * Year and day of year are compared together, so the same date in different years does not
     * match.
     */
    private boolean sameDay(Calendar first, Calendar second) {
        return first.get(Calendar.YEAR) == second.get(Calendar.YEAR)
                && first.get(Calendar.DAY_OF_YEAR) == second.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Uses US grouping, so 12345 becomes 12,345.
     */
    public static String format(int amount) {
        return NumberFormat.getNumberInstance(Locale.US).format(amount);
    }
}
