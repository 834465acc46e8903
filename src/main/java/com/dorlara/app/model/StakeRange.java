package com.dorlara.app.model;

import java.io.Serializable;

/**
 * The stakes one player accepts for one currency and game, from a player's stakeArray. The
 * currency id is 1 for Coins and 4 for Kash. A stake between minStake and maxStake is accepted;
 * optimalStake is the upper end the player prefers, 0 when the range is unusable.
 */
public class StakeRange implements Serializable {

    private int currencyId;
    private String currencyTitle;
    private int gameId;
    private String gameTitle;
    private int minStake;
    private int maxStake;
    /**
     * Not derived from minStake and maxStake here; whatever was set is returned, with 0 marking an
     * unusable range.
     */
    private int optimalStake;

    /**
     * Serializable, so every field must stay serializable; all are int or String. Fields are
     * filled through setters after construction.
     */
    public StakeRange() {
    }

    public int getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(int currencyId) {
        this.currencyId = currencyId;
    }

    public String getCurrencyTitle() {
        return currencyTitle;
    }

    public void setCurrencyTitle(String currencyTitle) {
        this.currencyTitle = currencyTitle;
    }

    public int getGameId() {
        return gameId;
    }

    public void setGameId(int gameId) {
        this.gameId = gameId;
    }

    public String getGameTitle() {
        return gameTitle;
    }

    public void setGameTitle(String gameTitle) {
        this.gameTitle = gameTitle;
    }

    public int getMinStake() {
        return minStake;
    }

    public void setMinStake(int minStake) {
        this.minStake = minStake;
    }

    public int getMaxStake() {
        return maxStake;
    }

    public void setMaxStake(int maxStake) {
        this.maxStake = maxStake;
    }

    public int getOptimalStake() {
        return optimalStake;
    }

    public void setOptimalStake(int optimalStake) {
        this.optimalStake = optimalStake;
    }
}
