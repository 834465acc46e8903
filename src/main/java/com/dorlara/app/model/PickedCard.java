/*
 * A serializable record of a picked card holding an index, suit, rank and a player uuid string.
 * Each getter maps null to the constructor's default: 0 for index, 1 for suit and rank, and an
 * empty string for the uuid.
 */
package com.dorlara.app.model;

import java.io.Serializable;

public class PickedCard implements Serializable {

    private Integer index;
    private Integer suit;
    private Integer rank;
    private String playerUuid;

    public PickedCard() {
        index = 0;
        suit = 1;
        rank = 1;
        playerUuid = "";
    }

    public Integer getIndex() {
        return index == null ? 0 : index;
    }

    public Integer getSuit() {
        return suit == null ? 1 : suit;
    }

    public Integer getRank() {
        return rank == null ? 1 : rank;
    }
    /**
     * Returns an empty string when the uuid is null, so a comparison against a real id simply
     * fails instead of throwing.
     */
    public String getPlayerUuid() {
        return playerUuid == null ? "" : playerUuid;
    }

    public void setIndex(Integer index) {
        this.index = index;
    }

    public void setSuit(Integer suit) {
        this.suit = suit;
    }

    public void setRank(Integer rank) {
        this.rank = rank;
    }
    public void setPlayerUuid(String playerUuid) {
        this.playerUuid = playerUuid;
    }
}
