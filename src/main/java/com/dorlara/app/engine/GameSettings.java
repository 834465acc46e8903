/*
 * Wraps a private SharedPreferences file of game options, statistics, timer values and saved
 * board, undo and score data. Getters read one key each with a default given in code, and savers
 * write one key each through helpers that open an editor and apply it. The constructor writes the
 * card back and animation speed defaults when they are absent, before anything reads them.
 */
package com.dorlara.app.engine;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

public class GameSettings {
    public static final int DEFAULT_CARD_THEME = 0;
    /**
     * Opened once in the constructor; apply updates the in-memory values at once, so a getter
     * right after a saver sees the new value in this process.
     */
    private final SharedPreferences prefs;

    public GameSettings(Context context) {
        // MODE_PRIVATE restricts the file to the calling app or apps sharing its user ID.
        this.prefs = context.getSharedPreferences("decoded_card_engine", Context.MODE_PRIVATE);
        writeMissingDefaults();
    }

    public boolean isRtl() {
        return prefs.getBoolean("rtl", false);
    }

    public int getCardTheme() {
        return prefs.getInt("card_theme", DEFAULT_CARD_THEME);
    }

    public int getCardBackColumn() {
        // These defaults must match the values written in writeMissingDefaults, or a fresh
        // install and a read before migration would disagree.
        return prefs.getInt("card_back_column", 9);
    }

    public int getCardBackRow() {
        return prefs.getInt("card_back_row", 1);
    }

    public boolean isFourColorCards() {
        return prefs.getBoolean("four_color_cards", false);
    }

    public boolean isFreeDrag() {
        return prefs.getBoolean("free_drag", false);
    }

    public int getMaxUndos() {
        // MoveHistory.trimEntries reads this as the cap on kept undo entries.
        return prefs.getInt("max_undos", 20);
    }

    public boolean isGameSounds() {
        return prefs.getBoolean("game_sounds", true);
    }

    public String getMusicTrack() {
        // Kept as a string; the default is the text "0", not a number.
        return prefs.getString("music_track", "0");
    }

    public int getMusicVolume() {
        return prefs.getInt("music_volume", 40);
    }

    public String getWinSound() {
        return prefs.getString("win_sound", "0");
    }

    public float getAnimationSpeed() {
        // Stored as a float; reading a key stored as another type throws ClassCastException, so it
        // must be written with putFloat, as writeMissingDefaults does.
        return prefs.getFloat("animation_speed", 2.0f);
    }

    public int getPlayCount() {
        // Statistics counters read 0 until first saved.
        return prefs.getInt("play_count", 0);
    }

    public int getWinCount() {
        return prefs.getInt("win_count", 0);
    }

    public boolean isWasWon() {
        return prefs.getBoolean("was_won", false);
    }

    public boolean isGameWon() {
        return prefs.getBoolean("game_won", false);
    }

    public boolean isWonAndReloaded() {
        return prefs.getBoolean("won_and_reloaded", false);
    }

    public boolean isFirstCardMoved() {
        return prefs.getBoolean("first_card_moved", false);
    }

    public boolean isForceNewDeal() {
        return prefs.getBoolean("force_new_deal", false);
    }

    public boolean isAnimateDeal() {
        return prefs.getBoolean("animate_deal", false);
    }

    public boolean isDisableAutocomplete() {
        return prefs.getBoolean("disable_autocomplete", false);
    }

    public boolean isFullyRandomShuffle() {
        return prefs.getBoolean("fully_random_shuffle", false);
    }

    public boolean isDisableSave() {
        return prefs.getBoolean("disable_save", false);
    }

    public boolean isAutoDetectWin() {
        return prefs.getBoolean("auto_detect_win", true);
    }

    public boolean isHideTimer() {
        return prefs.getBoolean("hide_timer", false);
    }

    public long getTotalScore() {
        return prefs.getLong("total_score", 0L);
    }

    public long getTotalTime() {
        return prefs.getLong("total_time", 0L);
    }

    public long getTimerShownTime() {
        return prefs.getLong("timer_shown_time", 0L);
    }

    public long getTimerEndTime() {
        // GameTimer.resume combines this with getTimerLimit to rebuild its end time.
        return prefs.getLong("timer_end_time", 0L);
    }

    public int getHintCount() {
        return prefs.getInt("hint_count", 0);
    }

    public boolean isTimerEnabled() {
        return prefs.getBoolean("timer_enabled", true);
    }

    public int getTimerLimit() {
        // With the default 0, GameTimer.resume sets its end time to now plus the stored end time.
        return prefs.getInt("timer_limit", 0);
    }

    public boolean isRestoreMoves() {
        return prefs.getBoolean("restore_moves", false);
    }

    public int getMinimumMoves() {
        // EnsureMovability plays moves until its count equals this value; the default of 1 means
        // one move.
        return prefs.getInt("minimum_moves", 1);
    }

    public boolean isAutoDealEnabled() {
        return prefs.getBoolean("auto_deal", false);
    }

    public void saveCardVisibility(ArrayList<Integer> states) {
        // ArrayList.toString stores text such as "[1, 0, 1]", so a reader must parse that
        // bracketed, comma-separated form.
        putString("card_visibility", states.toString());
    }

    public void saveUndoCount(int count) {
        putInt("undo_count", count);
    }

    public void saveUndoCards(ArrayList<Integer> list, String index) {
        // The index string is the key suffix: MoveHistory.saveEntries passes "0" for the oldest
        // entry, giving undo_cards_0.
        putString("undo_cards_" + index, list.toString());
    }

    public void saveUndoStacks(ArrayList<Integer> list, String index) {
        putString("undo_stacks_" + index, list.toString());
    }

    public void saveUndoOrder(ArrayList<Integer> list, String index) {
        putString("undo_order_" + index, list.toString());
    }

    public void saveUndoFlipped(ArrayList<Integer> list, String index) {
        putString("undo_flipped_" + index, list.toString());
    }

    public void saveStack(ArrayList<Integer> list, int index) {
        // An int index gives keys such as stack_0 and stack_1.
        putString("stack_" + index, list.toString());
    }

    public void saveDealOrder(ArrayList<Integer> list) {
        putString("deal_order", list.toString());
    }

    public void saveTopScores(long[][] scores) {
        putString("top_scores", Integer.toString(scores.length));
    }

    public void saveRecentScores(long[][] scores) {
        putString("recent_scores", Integer.toString(scores.length));
    }

    public void saveTotalScore(long score) {
        // Writes the same key getTotalScore reads, so the value round-trips as a long.
        putLong("total_score", score);
    }

    public void saveTotalTime(long time) {
        putLong("total_time", time);
    }

    public void saveCurrentScore(long score) {
        putLong("current_score", score);
    }

    public void savePlayCount(int count) {
        putInt("play_count", count);
    }

    public void saveWinCount(int count) {
        putInt("win_count", count);
    }

    public void saveWasWon(boolean b) {
        putBoolean("was_won", b);
    }

    public void saveGameWon(boolean b) {
        putBoolean("game_won", b);
    }

    public void saveWonAndReloaded(boolean b) {
        putBoolean("won_and_reloaded", b);
    }

    public void saveFirstCardMoved(boolean b) {
        putBoolean("first_card_moved", b);
    }

    public void saveTimerShownTime(long time) {
        putLong("timer_shown_time", time);
    }

    public void saveTimerPaused(boolean b) {
        putBoolean("timer_paused", b);
    }

    public void saveTimerPausedAt(long time) {
        putLong("timer_paused_at", time);
    }

    public void saveTimerStartedAt(long time) {
        putLong("timer_started_at", time);
    }

    public void saveHintCount(int count) {
        putInt("hint_count", count);
    }

    private void putString(String key, String value) {
        // Each save opens its own editor and applies separately, so a run of saves is several
        // writes rather than one batch.
        prefs.edit().putString(key, value).apply();
    }

    private void putInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    private void putLong(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    private void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    private void writeMissingDefaults() {
        // Both keys are written only when neither exists; if just one is stored, the other is read
        // through its getter default.
        if (!prefs.contains("card_back_column") && !prefs.contains("card_back_row")) {
            prefs.edit().putInt("card_back_column", 9).putInt("card_back_row", 1).apply();
        }
        // Checked on its own, so an existing card back does not stop the speed default being
        // written.
        if (!prefs.contains("animation_speed")) {
            prefs.edit().putFloat("animation_speed", 2.0f).apply();
        }
    }
}
