package com.dorlara.app.model;

import java.io.Serializable;

/**
 * Serializable message record of five string fields whose getters never return null.
 */
public class GameMessage implements Serializable {
    /**
     * Fields start as "", but the setters accept null. The getters map null back to "", so callers
     * can compare or parse results without null checks. The field itself still holds null, which
     * is what serialization writes.
     */
    private String date = "",
                   gameStateID = "",
                   messageData = "",
                   messageType = "",
                   userId = "";

    public String getDate() {
        return date == null ? "" : date;
    }

    public String getGameStateID() {
        return gameStateID == null ? "" : gameStateID;
    }

    public String getMessageData() {
        return messageData == null ? "" : messageData;
    }

    public String getMessageType() {
        return messageType == null ? "" : messageType;
    }

    public String getUserId() {
        return userId == null ? "" : userId;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setGameStateID(String gameStateID) {
        this.gameStateID = gameStateID;
    }

    public void setMessageData(String messageData) {
        this.messageData = messageData;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
