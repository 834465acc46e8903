/*
 * A serializable record of a played card holding action strings, a face flag, a player uuid, a
 * play count, rank, suit, rotation, x and y coordinates, and an untyped play time. The four int
 * fields are primitives, so they can never be null and their getters need no fallback. Rank, suit
 * and rotation start at 0, unlike the 1 that MyCard and PickedCard use for rank and suit. The
 * boxed fields fall back to empty strings, false or 0.0 in their getters.
 */
package com.dorlara.app.model;

import java.io.Serializable;

public class PlayedCard implements Serializable {

    private String cardAction;
    private String cardActionMetadata;
    private Boolean frontFace;
    private String playerUuid;
    private int playCount;
    private int rank;
    private int rotation;
    private int suit;
    /**
     * Typed as Object and left unset by the constructor, so it can be null, and callers must check
     * its runtime type before use.
     */
    private Object timePlayed;
    private Double x;
    private Double y;

    public PlayedCard() {
        cardAction = "";
        cardActionMetadata = "";
        frontFace = false;
        playCount = 0;
        playerUuid = "";
        x = 0.0;
        y = 0.0;
    }


    public String getCardAction() {
        return cardAction == null ? "" : cardAction;
    }

    public String getCardActionMetadata() {
        return cardActionMetadata == null ? "" : cardActionMetadata;
    }

    public Boolean getFrontFace() {
        return frontFace == null ? false : frontFace;
    }

    public int getPlayCount() {
        return playCount;
    }

    public String getPlayerUuid() {
        return playerUuid == null ? "" : playerUuid;
    }

    public int getRank() {
        return rank;
    }

    public int getRotation() {
        return rotation;
    }

    public int getSuit() {
        return suit;
    }

    /**
     * Returns the field unchanged with no default, unlike the other getters here.
     */
    public Object getTimeplayed() {
        return timePlayed;
    }

    /**
     * A null coordinate reads as 0.0. The int literal is widened because the conditional takes
     * type double, and the result is then boxed back to Double.
     */
    public Double getX() {
        return x == null ? 0 : x;
    }

    public Double getY() {
        return y == null ? 0 : y;
    }


    public void setCardAction(String cardAction) {
        this.cardAction = cardAction;
    }

    public void setCardActionMetadata(String cardActionMetadata) {
        this.cardActionMetadata = cardActionMetadata;
    }

    public void setFrontFace(Boolean frontFace) {
        this.frontFace = frontFace;
    }

    public void setPlayCount(int playCount) {
        this.playCount = playCount;
    }

    public void setPlayerUuid(String playerUuid) {
        this.playerUuid = playerUuid;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public void setSuit(int suit) {
        this.suit = suit;
    }

    public void setTimeplayed(Object timePlayed) {
        this.timePlayed = timePlayed;
    }

    public void setX(Double x) {
        this.x = x;
    }

    public void setY(Double y) {
        this.y = y;
    }
}
