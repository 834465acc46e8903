package com.dorlara.app.model;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

/**
 * Serializable per-player game state: card count and score, seat index, two flags, identity
 * strings and a list of MyCard. Each boxed field has an initial value, and its getter returns a
 * fallback when the field holds null, so setters may store null while readers always receive a
 * value. The fallback matches the initial value for every field except playing.
 */
public class GamePlayer implements Serializable {
    private Integer cards = 0,
            cardsScore = 0,
            index = -1;
    private Boolean kadi = false,
            playing = true;
    private String gameStateID = "",
            exitReason = "",
            profileImage = "",
            status = "",
            name = "",
            userId = "",
            phone = "";
    /**
     * Collections.emptyList is immutable, so adding to the list from getMyCards before setMyCards
     * has been called throws UnsupportedOperationException.
     */
    private List<MyCard> myCards = Collections.emptyList();
    /**
     * Primitive, so it defaults to 0 and needs no null handling.
     */
    private int versionCode;

    public Integer getCards() {
        return cards == null ? 0 : cards;
    }

    public Integer getCardsScore() {
        return cardsScore == null ? 0 : cardsScore;
    }

    public String getExitReason() {
        return exitReason == null ? "" : exitReason;
    }

    public String getGameStateID() {
        return gameStateID == null ? "" : gameStateID;
    }

    public Integer getIndex() {
        return index == null ? -1 : index;
    }

    public Boolean getKadi() {
        return kadi == null ? false : kadi;
    }

    public List<MyCard> getMyCards() {
        // The stored list itself is returned, not a copy, so changes made through it change this
        // player.
        return myCards == null ? Collections.emptyList() : myCards;
    }

    public String getName() {
        return name == null ? "" : name;
    }

    public String getPhone() {
        return phone == null ? "" : phone;
    }

    public Boolean getPlaying() {
        // playing starts as true, but a null stored through setPlaying reads as false, unlike the
        // initial value.
        return playing == null ? false : playing;
    }

    public String getProfileImage() {
        return profileImage == null ? "" : profileImage;
    }

    public String getStatus() {
        return status == null ? "" : status;
    }

    public String getUserId() {
        return userId == null ? "" : userId;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setCards(Integer cards) {
        this.cards = cards;
    }

    public void setCardsScore(Integer cardsScore) {
        this.cardsScore = cardsScore;
    }

    public void setExitReason(String exitReason) {
        this.exitReason = exitReason;
    }

    public void setGameStateID(String gameStateID) {
        this.gameStateID = gameStateID;
    }

    public void setIndex(Integer index) {
        this.index = index;
    }

    public void setKadi(Boolean kadi) {
        this.kadi = kadi;
    }

    public void setMyCards(List<MyCard> myCards) {
        // The given list reference is stored as is, so the caller's later edits to it show through
        // getMyCards.
        this.myCards = myCards;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setPlaying(Boolean playing) {
        this.playing = playing;
    }

    public void setProfileImage(String profileImage) {
        this.profileImage = profileImage;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }
}
