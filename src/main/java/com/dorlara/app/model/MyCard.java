/*
 * A serializable card record holding a uid, index, rank, suit, front-face flag, and an action name
 * with a metadata string. The constructor and the getters use the same defaults: rank and suit 1,
 * index 0, false, and empty strings. As a result, a field a setter has set to null reads the same
 * as on a freshly built card.
 */
package com.dorlara.app.model;

import java.io.Serializable;

public class MyCard implements Serializable {

    private String cardAction;
    private String cardActionMetadata;
    private Boolean frontFace;
    private Integer index;
    private Integer rank;
    private Integer suit;
    private String uid;

    public MyCard() {
        uid = "";
        index = 0;
        // Rank and suit start at 1 while index starts at 0. The getters repeat these values for
        // null, so changing a default here means changing its getter too.
        rank = 1;
        suit = 1;
        frontFace = false;
        cardActionMetadata = "";
        cardAction = "";
    }

    public String getCardAction() {
        return cardAction == null ? "" : cardAction;
    }

    /**
     * Kept as a raw string with no parsing. It reads as empty both when unset and when null.
     */
    public String getCardActionMetadata() {
        return cardActionMetadata == null ? "" : cardActionMetadata;
    }

    public Boolean getFrontFace() {
        return frontFace == null ? false : frontFace;
    }

    public Integer getIndex() {
        return index == null ? 0 : index;
    }

    public Integer getRank() {
        return rank == null ? 1 : rank;
    }

    public Integer getSuit() {
        return suit == null ? 1 : suit;
    }

    public String getUid() {
        return uid == null ? "" : uid;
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

    public void setIndex(Integer index) {
        this.index = index;
    }

    public void setRank(Integer rank) {
        this.rank = rank;
    }

    public void setSuit(Integer suit) {
        this.suit = suit;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }
}
