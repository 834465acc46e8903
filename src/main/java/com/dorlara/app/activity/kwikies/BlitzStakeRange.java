/*
 * Holds a stake range and two modes, and tidies the values on the way in and on the way out. A
 * null stake amount reads as -1, and a mode outside its two allowed constants is replaced by the
 * default when set and reads as the default when fetched. Matching is exact and case-sensitive, so
 * setStakeMode("Fixed") stores "flexible".
 */
package com.dorlara.app.activity.kwikies;

import java.io.Serializable;

public class BlitzStakeRange implements Serializable {

    public static final String PLAYERS_TWO_ONLY = "two_players_only";
    public static final String PLAYERS_TWO_OR_MORE = "two_or_more_players";
    public static final String STAKE_TYPE_FIXED = "fixed";
    public static final String STAKE_TYPE_FLEXIBLE = "flexible";


    private Integer fixedStake;

    private Integer maximumStake;

    private Integer minimumStake;

    private String playerMode;

    private String stakeMode;

    /**
     * -1 marks an unset amount, so callers can test the int result without a null check. The two
     * getters below follow the same rule.
     */
    public int getFixedStake() {
        return this.fixedStake != null ? this.fixedStake : -1;
    }

    public int getMaximumStake() {
        return this.maximumStake != null ?  this.maximumStake: -1;
    }

    public int getMinimumStake() {
        return this.minimumStake != null ? this.minimumStake : -1;
    }

    /**
     * The setter's check is repeated here because the field stays null until setPlayerMode runs,
     * and a null field reads as two_or_more_players.
     */
    public String getPlayerMode() {
        if (PLAYERS_TWO_OR_MORE.equals(playerMode) ||
                PLAYERS_TWO_ONLY.equals(playerMode))
            return this.playerMode;
        return PLAYERS_TWO_OR_MORE;
    }

    /**
     * An unset stake mode reads as flexible, in the same way as the player mode above.
     */
    public String getStakeMode() {
        if (STAKE_TYPE_FIXED.equals(stakeMode) ||
                STAKE_TYPE_FLEXIBLE.equals(stakeMode))
            return this.stakeMode;

        return  STAKE_TYPE_FLEXIBLE;
    }

    public void setFixedStake(Integer fixedStake) {
        this.fixedStake = fixedStake;
    }

    public void setMaximumStake(Integer maximumStake) {
        this.maximumStake = maximumStake;
    }

    public void setMinimumStake(Integer minimumStake) {
        this.minimumStake = minimumStake;
    }

    public void setPlayerMode(String playerMode) {
        if (PLAYERS_TWO_OR_MORE.equals(playerMode) ||
                PLAYERS_TWO_ONLY.equals(playerMode))
            this.playerMode = playerMode;
        else
            this.playerMode = PLAYERS_TWO_OR_MORE;
    }

    public void setStakeMode(String stakeMode) {

        if (STAKE_TYPE_FIXED.equals(stakeMode) ||
                STAKE_TYPE_FLEXIBLE.equals(stakeMode))
            this.stakeMode = stakeMode;
        else
            this.stakeMode = STAKE_TYPE_FLEXIBLE;

    }
}
