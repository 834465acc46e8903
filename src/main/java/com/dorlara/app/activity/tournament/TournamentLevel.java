/*
 * Holds one prize step of a tournament, read from a JSON object in which a missing step number or
 * prize defaults to 0; Tournament sorts its levels by step number.
 */
package com.dorlara.app.activity.tournament;

import java.io.Serializable;

import org.json.JSONObject;

public class TournamentLevel implements Serializable {
    private final int stepNumber;
    private final int prizeMoney;

    public TournamentLevel(JSONObject json) {
        this.stepNumber = json.optInt("step_number", 0);
        this.prizeMoney = json.optInt("prize_money", 0);
    }

    public int getStepNumber() {
        return stepNumber;
    }

    public int getPrizeMoney() {
        return prizeMoney;
    }
}
