/*
 * Holds one game's settings in nullable fields set through setters, plus a few getters that
 * compute a value instead of returning a field. getChipLabels and getDefaultFixedStakeValue both
 * read stakeArray by position and take the same middle item, so the default fixed stake equals the
 * centre chip label. The three show flags read as false when unset, while the other getters return
 * null when a field is unset. The nested RainsConfig is also Serializable, so a whole instance can
 * be serialized as long as the stake list it holds can be.
 */
package com.dorlara.app.activity.kwikies;

import java.io.Serializable;
import java.util.List;

public class BlitzGame implements Serializable {

    /**
     * Every field is a wrapper or reference type, so a field that was never set stays null rather
     * than zero or false, and callers of the plain getters must allow for that.
     */
    private String countDownText;
    private String currency;
    private Integer defaultMaximum;
    private Integer defaultMinimum;
    private String gameArt;
    private String gameDescription;
    private String gameHowToPlay;
    private String gameIcon;
    private String gameRef;
    private String gameTitle;
    private Integer levelDuration;
    private Integer levelStartGracePeriod;
    private Integer lockSettingChangeTime;
    private Integer maxLevelPlayDuration;
    private Integer maxPlayersToStart;
    private Integer maximumMinimum;
    private Integer minPlayersToStart;
    private Integer minimumMaximum;
    private Double postTimesUpWinPercentage;
    private Double preTimesUpWinPercentage;
    /**
     * getShowRains reads only its own flag, so it can return true while this nested config is
     * still null.
     */
    private RainsConfig rainsConfig;
    private Boolean showBalanceAfterLoss;
    private Boolean showHelp;
    private Boolean showLeaderboard;
    private Boolean showRains;
    /**
     * Items are picked by index, not by value, so the order stored here is the order the chips
     * take.
     */
    private List<Integer> stakeArray;
    private Long serverTime;
    private Long roundStartAt;

    /**
     * Leaves every field null until the setters run.
     */
    public BlitzGame() {
    }


    /**
     * Returns three labels from the middle of stakeArray, or an empty array when there are fewer
     * than three stakes. For example, [50, 100, 200, 500, 1000, 2000] has size 6, which is
     * adjusted to 5, giving centre index 2, so subList(1, 4) yields "100 Kash", "200 Kash" and
     * "500 Kash". With exactly three stakes the centre index is 1 and all three are used.
     */
    public String[] getChipLabels() {
        List<Integer> stakes = getStakeArray();

        // Ensure we have at least 3 items for the centered triplet
        if (stakes == null || stakes.size() < 3) {
            return new String[0];
        }

        int size = stakes.size();

        // For an even number of items, use size - 1 so the lower of the two middle items is picked
        // If size is 6, we treat it as 5 so that 5/2 = 2 (the 3rd item)
        int adjustedSize = (size % 2 == 0) ? size - 1 : size;
        // Once size is at least 3, centerIndex is at least 1 (3 gives 1, 4 gives 3/2 = 1), so
        // centerIndex - 1 never drops below zero and centerIndex + 2 never passes size.
        int centerIndex = adjustedSize / 2;

        // Slice the triplet [index-1, index, index+1]
        List<Integer> sub = stakes.subList(centerIndex - 1, centerIndex + 2);

        // Format each stake as a chip label
        String[] result = new String[3];
        for (int i = 0; i < sub.size(); i++) {
            // Each label is the stake value followed by " Kash", so 200 becomes "200 Kash".
            result[i] = sub.get(i) + " Kash";
        }

        return result;
    }

    /**
     * Returns the stake at the middle index, using the same slice as getChipLabels. [50, 100, 200,
     * 500, 1000, 2000] gives 200 and [10, 20, 30] gives 20. It expects at least three stakes, the
     * same condition under which getChipLabels returns labels.
     */
    public int getDefaultFixedStakeValue() {
        List<Integer> stakes = getStakeArray();

        int size = stakes.size();

        // Same middle item as the centre chip label:
        // for an even size, size - 1 is used so the lower of the two middle items is picked.
        int adjustedSize = (size % 2 == 0) ? size - 1 : size;
        int middleIndex = adjustedSize / 2;

        // The centre of the triplet [index-1, index, index+1]
        return stakes.subList(middleIndex - 1, middleIndex + 2).get(1);

    }

    public String getCountDownText() {
        return countDownText;
    }

    public String getCurrency() {
        return currency;
    }

    public Integer getDefaultMaximum() {
        return defaultMaximum;
    }

    public Integer getDefaultMinimum() {
        return defaultMinimum;
    }

    public String getGameArt() {
        return gameArt;
    }

    public String getGameDescription() {
        return gameDescription;
    }

    public String getGameHowToPlay() {
        return gameHowToPlay;
    }

    public String getGameIcon() {
        return gameIcon;
    }

    public String getGameRef() {
        return gameRef;
    }

    public String getGameTitle() {
        return gameTitle;
    }

    public Integer getLevelDuration() {
        return levelDuration;
    }

    public Integer getLevelStartGracePeriod() {
        return levelStartGracePeriod;
    }

    public Integer getLockSettingChangeTime() {
        return lockSettingChangeTime;
    }

    public Integer getMaxLevelPlayDuration() {
        return maxLevelPlayDuration;
    }

    public Integer getMaxPlayersToStart() {
        return maxPlayersToStart;
    }

    public Integer getMaximumMinimum() {
        return maximumMinimum;
    }

    public Integer getMinPlayersToStart() {
        return minPlayersToStart;
    }

    public Integer getMinimumMaximum() {
        return minimumMaximum;
    }

    public Double getPostTimesUpWinPercentage() {
        return postTimesUpWinPercentage;
    }

    public Double getPreTimesUpWinPercentage() {
        return preTimesUpWinPercentage;
    }

    public RainsConfig getRainsConfig() {
        return rainsConfig;
    }

    public Boolean getShowBalanceAfterLoss() {
        return showBalanceAfterLoss;
    }

    /**
     * This getter and the two after it turn an unset flag into false, so unlike
     * getShowBalanceAfterLoss they never return null.
     */
    public Boolean getShowHelp() {
        return this.showHelp != null ? showHelp : false;
    }

    public Boolean getShowLeaderboard() {
        return this.showLeaderboard != null ? showLeaderboard : false;
    }

    public Boolean getShowRains() {
        return this.showRains != null ? showRains : false;
    }

    public List<Integer> getStakeArray() {
        return stakeArray;
    }

    public void setCountDownText(String countDownText) {
        this.countDownText = countDownText;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setDefaultMaximum(Integer defaultMaximum) {
        this.defaultMaximum = defaultMaximum;
    }

    public void setDefaultMinimum(Integer defaultMinimum) {
        this.defaultMinimum = defaultMinimum;
    }

    public void setGameArt(String gameArt) {
        this.gameArt = gameArt;
    }

    public void setGameDescription(String gameDescription) {
        this.gameDescription = gameDescription;
    }

    public void setGameHowToPlay(String gameHowToPlay) {
        this.gameHowToPlay = gameHowToPlay;
    }

    public void setGameIcon(String gameIcon) {
        this.gameIcon = gameIcon;
    }

    public void setGameRef(String gameRef) {
        this.gameRef = gameRef;
    }

    public void setGameTitle(String gameTitle) {
        this.gameTitle = gameTitle;
    }

    public void setLevelDuration(Integer levelDuration) {
        this.levelDuration = levelDuration;
    }

    public void setLevelStartGracePeriod(Integer levelStartGracePeriod) {
        this.levelStartGracePeriod = levelStartGracePeriod;
    }

    public void setLockSettingChangeTime(Integer lockSettingChangeTime) {
        this.lockSettingChangeTime = lockSettingChangeTime;
    }

    public void setMaxLevelPlayDuration(Integer maxLevelPlayDuration) {
        this.maxLevelPlayDuration = maxLevelPlayDuration;
    }

    public void setMaxPlayersToStart(Integer maxPlayersToStart) {
        this.maxPlayersToStart = maxPlayersToStart;
    }

    public void setMaximumMinimum(Integer maximumMinimum) {
        this.maximumMinimum = maximumMinimum;
    }

    public void setMinPlayersToStart(Integer minPlayersToStart) {
        this.minPlayersToStart = minPlayersToStart;
    }

    public void setMinimumMaximum(Integer minimumMaximum) {
        this.minimumMaximum = minimumMaximum;
    }

    public void setPostTimesUpWinPercentage(Double postTimesUpWinPercentage) {
        this.postTimesUpWinPercentage = postTimesUpWinPercentage;
    }

    public void setPreTimesUpWinPercentage(Double preTimesUpWinPercentage) {
        this.preTimesUpWinPercentage = preTimesUpWinPercentage;
    }

    public void setRainsConfig(RainsConfig rainsConfig) {
        this.rainsConfig = rainsConfig;
    }

    public void setShowBalanceAfterLoss(Boolean showBalanceAfterLoss) {
        this.showBalanceAfterLoss = showBalanceAfterLoss;
    }

    public void setShowHelp(Boolean showHelp) {
        this.showHelp = showHelp;
    }

    public void setShowLeaderboard(Boolean showLeaderboard) {
        this.showLeaderboard = showLeaderboard;
    }

    public void setShowRains(Boolean showRains) {
        this.showRains = showRains;
    }

    /**
     * The list reference is stored as given, so later changes the caller makes to it show up in
     * the chip labels and the default stake.
     */
    public void setStakeArray(List<Integer> stakeArray) {
        this.stakeArray = stakeArray;
    }

    public Long getServerTime() {
        return serverTime;
    }

    public Long getRoundStartAt() {
        return roundStartAt;
    }

    public void setServerTime(Long serverTime) {
        this.serverTime = serverTime;
    }

    public void setRoundStartAt(Long roundStartAt) {
        this.roundStartAt = roundStartAt;
    }
}
