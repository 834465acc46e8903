/*
 * Holds one game's state as a serializable bean. The constructor gives nearly every field an empty
 * string, zero, false or an immutable empty list, and nearly every getter substitutes the same
 * default when a setter has stored null, so callers can read fields without null checks. The
 * exceptions are tournament, nextTournament and blitzGame, which start as null and are returned as
 * stored. The current player id falls back to the first player in the list, and the next and
 * previous ids fall back to the current one. Name lookups and the kadi check scan the players
 * list, and two string fields can also be read as integers that default to 0.
 */
package com.dorlara.app.model;

import com.dorlara.app.activity.kwikies.BlitzGame;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

public class GameState implements Serializable {

    private String currency;
    private Integer currentPlayer;
    private String currentPlayerId;

    private String errorMessage;
    private Integer fullGameTimeLimit;
    private Boolean gameOver;
    private String gameRequestId;
    private String gameStateId;
    private String gameType;
    private Integer gameTypeId;
    private Boolean hasDuplicatePlayerScores;
    private String id;
    private String inviteId;
    private Boolean isRematch;
    private Boolean kickback;
    /**
     * This and the other list fields start as Collections.emptyList(), which is immutable, so
     * adding to a getter's result before a setter supplies a real list throws
     * UnsupportedOperationException.
     */
    private List<MyCard> myCards;
    private String nextPlayerId;
    private Boolean paid;
    private List<PickedCard> pickedCards;
    private Integer playCount;
    private Integer playTurnTimeLimit;
    private List<PlayedCard> playedCards;
    private Integer playerIndex;
    private List<GamePlayer> players;
    private String previousPlayerId;
    private String sharedStateId;
    private String stake;
    private Boolean timeOutTournament;
    private Integer topUnpickedIndex;
    /**
     * Not set by the constructor and not defaulted by its getter, so it stays null until
     * setTournament is called.
     */
    private Tournament tournament;
    private String unPickedCardAction;
    private String unPickedCardActionMetadata;
    private Integer userId;
    private String winnerId;
    private Number wonAmount;

    private Tournament nextTournament;

    private BlitzGame blitzGame;
    private Boolean blitzMode;


    /**
     * wonAmount is stored as an Integer 0 here. A fresh instance has both id and gameStateId
     * empty, so isValid() is false until one of them is set.
     */
    public GameState() {
        id = "";
        currency = "";
        currentPlayer = 0;
        currentPlayerId = "";
        errorMessage = "";
        fullGameTimeLimit = 0;
        gameOver = false;
        gameType = "";
        hasDuplicatePlayerScores = false;
        isRematch = false;
        kickback = false;
        myCards = Collections.emptyList();
        nextPlayerId = "";
        paid = false;
        pickedCards = Collections.emptyList();
        playCount = 0;
        playTurnTimeLimit = 0;
        playedCards = Collections.emptyList();
        playerIndex = 0;
        players = Collections.emptyList();
        previousPlayerId = "";
        stake = "";
        timeOutTournament = false;
        topUnpickedIndex = 0;
        unPickedCardAction = "";
        unPickedCardActionMetadata = "";
        winnerId = "";
        wonAmount = 0;
        userId = 0;
        sharedStateId = "";
        gameRequestId = "";
        gameStateId = "";
        gameTypeId = 0;
        inviteId = "";
        blitzMode = false;
    }

    /**
     * Scans players in list order and returns the name of the first whose user id equals playerId.
     * When several players share an id, the earliest one wins. The result is an empty string when
     * nothing matches or the list is null or empty.
     */
    private String getPlayerName(String playerId) {
        for (GamePlayer player : getPlayers()) {
            if (player.getUserId().equals(playerId)) {
                return player.getName();
            }
        }

        return "";
    }

    public String getCurrency() {
        return currency == null ? "" : currency;
    }

    public Integer getCurrentPlayer() {
        return currentPlayer == null ? 0 : currentPlayer;
    }

    /**
     * A null or empty current id resolves to the first player's id. For example, currentPlayerId
     * "" with players [A, B] gives A's id, and with no players the result is an empty string.
     */
    public String getCurrentPlayerId() {
        return currentPlayerId == null || currentPlayerId.isEmpty() ? getFirstPlayerId() : currentPlayerId;
    }

    public String getCurrentPlayerName() {
        return getPlayerName(getCurrentPlayerId());
    }

    public String getErrorMessage() {
        return errorMessage == null ? "" : errorMessage;
    }

    public Integer getFullGameTimeLimit() {
        return fullGameTimeLimit == null ? 0 : fullGameTimeLimit;
    }

    public Boolean getGameOver() {
        return gameOver == null ? false : gameOver;
    }

    public String getGameRequestId() {
        return gameRequestId == null ? "" : gameRequestId;
    }

    public String getGameStateId() {
        return gameStateId == null ? "" : gameStateId;
    }

    public String getGameType() {
        return gameType == null ? "" : gameType;
    }

    public Integer getGameTypeId() {
        return gameTypeId == null ? 0 : gameTypeId;
    }

    public Boolean getHasDuplicatePlayerScores() {
        return hasDuplicatePlayerScores == null ? false : hasDuplicatePlayerScores;
    }

    public String getId() {
        return id == null ? "" : id;
    }

    public String getInviteId() {
        return inviteId == null ? "" : inviteId;
    }

    public Boolean getIsRematch() {
        return isRematch == null ? false : isRematch;
    }

    public Boolean getKickback() {
        return kickback == null ? false : kickback;
    }

    /**
     * Returns the stored list itself, not a copy, so changes to it are visible through this
     * object. A null field reads as an immutable empty list.
     */
    public List<MyCard> getMyCards() {
        return myCards == null ? Collections.emptyList() : myCards;
    }

    /**
     * Falls back through getCurrentPlayerId. With nextPlayerId and currentPlayerId both empty and
     * players [A, B], the result is A's id.
     */
    public String getNextPlayerId() {
        return nextPlayerId == null || nextPlayerId.isEmpty() ? getCurrentPlayerId() : nextPlayerId;
    }

    public String getNextPlayerName() {
        return getPlayerName(getNextPlayerId());
    }

    /**
     * Like tournament, it has no default, so this returns null until a setter stores a value.
     */
    public Tournament getNextTournament() {
        return nextTournament;
    }

    public Boolean getPaid() {
        return paid == null ? false : paid;
    }

    public List<PickedCard> getPickedCards() {
        return pickedCards == null ? Collections.emptyList() : pickedCards;
    }

    public Integer getPlayCount() {
        return playCount == null ? 0 : playCount;
    }

    public Integer getPlayTurnTimeLimit() {
        return playTurnTimeLimit == null ? 0 : playTurnTimeLimit;
    }

    public List<PlayedCard> getPlayedCards() {
        return playedCards == null ? Collections.emptyList() : playedCards;
    }

    public Integer getPlayerIndex() {
        return playerIndex == null ? 0 : playerIndex;
    }

    /**
     * Every player lookup in this class goes through this getter, so a null players field behaves
     * exactly like an empty list.
     */
    public List<GamePlayer> getPlayers() {
        return players == null ? Collections.emptyList() : players;
    }

    /**
     * Uses the same fallback chain as the next id: null or empty resolves to the current id, and
     * from there to the first player's id.
     */
    public String getPreviousPlayerId() {
        return previousPlayerId == null || previousPlayerId.isEmpty() ? getCurrentPlayerId() : previousPlayerId;
    }

    public String getPreviousPlayerName() {
        return getPlayerName(getPreviousPlayerId());
    }

    public String getSharedStateId() {
        return sharedStateId == null ? "" : sharedStateId;
    }

    public String getStake() {
        return stake == null ? "" : stake;
    }


    /**
     * Parses the stake as a decimal int, so "250" gives 250. An input such as "", "12.5", "abc" or
     * a value above Integer.MAX_VALUE throws NumberFormatException, which is caught and yields 0,
     * so a result of 0 can also mean the stake was unparsable.
     */
    public int getStakeValue() {
        try {
            return Integer.parseInt(getStake());
        } catch (NumberFormatException e) {
            return 0;
        }

    }

    public Boolean getTimeOutTournament() {
        return timeOutTournament == null ? false : timeOutTournament;
    }

    public Integer getTopUnpickedIndex() {
        return topUnpickedIndex == null ? 0 : topUnpickedIndex;
    }

    /**
     * No default is applied, so callers must handle null.
     */
    public Tournament getTournament() {
        return tournament;
    }

    public String getUnPickedCardAction() {
        return unPickedCardAction == null ? "" : unPickedCardAction;
    }

    public String getUnPickedCardActionMetadata() {
        return unPickedCardActionMetadata == null ? "" : unPickedCardActionMetadata;
    }


    /**
     * Applies the same parse-or-0 rule as getStakeValue to the unpicked-card action metadata, so
     * non-numeric or empty metadata reads as 0.
     */
    public int getUnPickedCardActionMetadataInt() {
        try {
            return Integer.parseInt(getUnPickedCardActionMetadata());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public Integer getUserId() {
        return userId == null ? 0 : userId;
    }

    public String getWinnerId() {
        return winnerId == null ? "" : winnerId;
    }

    /**
     * A null amount reads as an Integer 0. Otherwise the stored Number keeps whatever subtype the
     * setter received.
     */
    public Number getWonAmount() {
        return wonAmount == null ? 0 : wonAmount;
    }

    /**
     * Returns true at the first player whose getKadi() is true. With a null or empty players list
     * the loop never runs, so the result is false.
     */
    public boolean isAnyoneKadi() {
        for (GamePlayer player : getPlayers()) {
            if (player.getKadi()) {
                return true;
            }
        }
        return false;
    }

    /**
     * A state counts as valid when at least one of id and gameStateId is non-empty. Null values
     * count as empty through their getters.
     */
    public boolean isValid() {
        return !getId().isEmpty() || !getGameStateId().isEmpty();
    }

    /**
     * Reads element 0 only after the emptiness check, so an empty or null list yields an empty
     * string instead of an IndexOutOfBoundsException.
     */
    public String getFirstPlayerId() {
        return getPlayers().isEmpty() ? "" : getPlayers().get(0).getUserId();
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setCurrentPlayer(Integer currentPlayer) {
        this.currentPlayer = currentPlayer;
    }

    public void setCurrentPlayerId(String currentPlayerId) {
        this.currentPlayerId = currentPlayerId;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public void setFullGameTimeLimit(Integer fullGameTimeLimit) {
        this.fullGameTimeLimit = fullGameTimeLimit;
    }

    public void setGameOver(Boolean gameOver) {
        this.gameOver = gameOver;
    }

    public void setGameRequestId(String gameRequestId) {
        this.gameRequestId = gameRequestId;
    }

    public void setGameStateId(String gameStateId) {
        this.gameStateId = gameStateId;
    }

    public void setGameType(String gameType) {
        this.gameType = gameType;
    }

    public void setGameTypeId(Integer gameTypeId) {
        this.gameTypeId = gameTypeId;
    }

    public void setHasDuplicatePlayerScores(Boolean hasDuplicatePlayerScores) {
        this.hasDuplicatePlayerScores = hasDuplicatePlayerScores;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setInviteId(String inviteId) {
        this.inviteId = inviteId;
    }

    public void setIsRematch(Boolean isRematch) {
        this.isRematch = isRematch;
    }

    public void setKickback(Boolean kickback) {
        this.kickback = kickback;
    }

    public void setMyCards(List<MyCard> myCards) {
        this.myCards = myCards;
    }

    public void setNextPlayerId(String nextPlayerId) {
        this.nextPlayerId = nextPlayerId;
    }

    public void setNextTournament(Tournament nextTournament) {
        this.nextTournament = nextTournament;
    }

    public void setPaid(Boolean paid) {
        this.paid = paid;
    }

    public void setPickedCards(List<PickedCard> pickedCards) {
        this.pickedCards = pickedCards;
    }

    public void setPlayCount(Integer playCount) {
        this.playCount = playCount;
    }

    public void setPlayTurnTimeLimit(Integer playTurnTimeLimit) {
        this.playTurnTimeLimit = playTurnTimeLimit;
    }

    public void setPlayedCards(List<PlayedCard> playedCards) {
        this.playedCards = playedCards;
    }

    public void setPlayerIndex(Integer playerIndex) {
        this.playerIndex = playerIndex;
    }

    /**
     * Stores the reference as given. Null is allowed, because getPlayers maps it to an empty list
     * and every id and name lookup then resolves to an empty string.
     */
    public void setPlayers(List<GamePlayer> players) {
        this.players = players;
    }

    public void setPreviousPlayerId(String previousPlayerId) {
        this.previousPlayerId = previousPlayerId;
    }

    public void setSharedStateId(String sharedStateId) {
        this.sharedStateId = sharedStateId;
    }

    public void setStake(String stake) {
        this.stake = stake;
    }

    public void setTimeOutTournament(Boolean timeOutTournament) {
        this.timeOutTournament = timeOutTournament;
    }

    public void setTopUnpickedIndex(Integer topUnpickedIndex) {
        this.topUnpickedIndex = topUnpickedIndex;
    }

    public void setTournament(Tournament tournament) {
        this.tournament = tournament;
    }

    public void setUnPickedCardAction(String unPickedCardAction) {
        this.unPickedCardAction = unPickedCardAction;
    }

    public void setUnPickedCardActionMetadata(String unPickedCardActionMetadata) {
        this.unPickedCardActionMetadata = unPickedCardActionMetadata;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    public void setWinnerId(String winnerId) {
        this.winnerId = winnerId;
    }

    public void setWonAmount(Number wonAmount) {
        this.wonAmount = wonAmount;
    }

    /**
     * Returned as stored. It is null on a fresh instance, independent of the blitzMode flag.
     */
    public BlitzGame getBlitzGame() {
        return blitzGame;
    }

    public void setBlitzGame(BlitzGame blitzGame) {
        this.blitzGame = blitzGame;
    }

    public Boolean getBlitzMode() {
        return blitzMode == null ? false : blitzMode;
    }

    public void setBlitzMode(Boolean blitzMode) {
        this.blitzMode = blitzMode;
    }
}
