/*
 * Holds one tournament's settings and its list of prize levels, and derives the payout figures
 * shown for it. Most getters replace a null field with a fallback, so callers do not see null. The
 * fallback can differ from the field's starting value: currency starts as Kash yet reads as empty
 * once set to null, and batchMaxLevel starts at 6 yet reads as 0. The payout methods read
 * tournamentLevels by list position, so the order set by the caller decides which prize is
 * returned.
 */
package com.dorlara.app.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Tournament implements Serializable {
   private String uuid = "";
   private String ref= "";
   private String title= "";
   private String description= "";
   private String currency= "Kash";
   private String prizeMoneyCurrency= "Kash";
   private String startAt= "";
   /**
    * Starting values apply until a setter or deserialization replaces them: ticket cost 20, level
    * 1 and six levels.
    */
   private Integer ticketCost = 20;
   private Integer currentLevel = 1;
   private Integer levelDuration = 0;
   private Integer maxLevelPlayDuration = 0;
   private Integer maxLevels = 6;
   private Integer batchMaxLevel = 6;
   private Integer maxPlayers = 0;
   private Integer maxGiveAway = 0;
   private String maxGiveAwayImage = "";
   private String gameArt = "";
   private String gameArtType = "";
   /**
    * Through getEffectiveLevel, this flag decides whether currentLevel counts at all.
    */
   private Boolean purchasedTicket = false;
   private String ctaButton = "";
   private String singularButtonHeader = "";
   private String tournamentType = "";

   /**
    * May become null through setTournamentLevels; getTournamentLevels then returns a new empty
    * list.
    */
   private List<TournamentLevel> tournamentLevels = new ArrayList<>();


   public Tournament() {
   }


   public Integer getBatchMaxLevel() {
      return batchMaxLevel == null ? 0 : batchMaxLevel;
   }
   public String getCtaButton() {
      return ctaButton == null ? "" : ctaButton;
   }
   public String getCurrency() {
      return currency == null ? "" : currency;
   }
   /**
    * Falls back to 1 on null, unlike the numeric getters that fall back to 0.
    */
   public Integer getCurrentLevel() {
      return currentLevel == null ? 1 : currentLevel;
   }
   public String getDescription() {
      return description == null ? "" : description;
   }
   /**
    * Uses currentLevel only after a ticket is bought and reports level 1 otherwise. Example:
    * currentLevel 4 gives 1 when purchasedTicket is false and 4 when it is true.
    */
   public int getEffectiveLevel() {
      return getPurchasedTicket() ? getCurrentLevel() : 1;
   }
   public String getGameArt() {
      return gameArt == null ? "" : gameArt;
   }
   public String getGameArtType() {
      return gameArtType == null ? "" : gameArtType;
   }
   public Integer getLevelDuration() {
      return levelDuration == null ? 0 : levelDuration;
   }
   public Integer getMaxGiveAway() {
      return maxGiveAway == null ? 0 : maxGiveAway;
   }
   public String getMaxGiveAwayImage() {
      return maxGiveAwayImage == null ? "" : maxGiveAwayImage;
   }
   public Integer getMaxLevelPlayDuration() {
      return maxLevelPlayDuration == null ? 0 : maxLevelPlayDuration;
   }
   public Integer getMaxLevels() {
      return maxLevels == null ? 0 : maxLevels;
   }
   public Integer getMaxPlayers() {
      return maxPlayers == null ? 0 : maxPlayers;
   }

   /**
    * Takes the prize of the level at position batchMaxLevel - 1 in list order, not by step number.
    * Example: batchMaxLevel 6 reads index 5. A batchMaxLevel of 0 or below is clamped to index 0,
    * and one beyond the list size to the last level.
    */
   public String getMaxTournamentPayout() {
      // Returns the text 0 when there are no levels. A null batchMaxLevel reads as 0 and so picks
      // the first level.
      return getTournamentLevels().isEmpty() ? "0" : String.valueOf(
         getTournamentLevels()
            .get(Math.max(0, Math.min(getBatchMaxLevel(), getTournamentLevels().size()) - 1))
            .getPrizeMoney());
   }
   /**
    * Uses currentLevel as a zero-based index, so level 1 reads the second list entry. Example:
    * with six levels, currentLevel 5 reads index 5, while currentLevel 6 returns 0 because the
    * size is not greater.
    */
   public int getNextPayout() {
      if (getTournamentLevels().size() > getCurrentLevel()) {
         TournamentLevel level = getTournamentLevels().get(getCurrentLevel());
         return level.getPrizeMoney();
      }
      return 0;
   }
   public String getPrizeMoneyCurrency() {
      return prizeMoneyCurrency == null ? "" : prizeMoneyCurrency;
   }
   public Boolean getPurchasedTicket() {
      return purchasedTicket == null ? false : purchasedTicket;
   }
   public String getRef() {
      return ref == null ? "" : ref;
   }
   public String getSingularButtonHeader() {
      return singularButtonHeader == null ? "" : singularButtonHeader;
   }
   public String getStartAt() {
      return startAt == null ? "" : startAt;
   }
   public Integer getTicketCost() {
      return ticketCost == null ? 0 : ticketCost;
   }
   public String getTitle() {
      return title == null ? "" : title;
   }
   /**
    * A null list yields a fresh empty list on each call, so items added to it are not kept by the
    * tournament.
    */
   public List<TournamentLevel> getTournamentLevels() {
      return tournamentLevels == null ? new ArrayList<>() : tournamentLevels;
   }
   /**
    * Returns the same fixed text whatever the two flags are.
    */
   public String getTournamentPrefixString(boolean isTightSpace, boolean showUtc) {
      return "Tournament Starts";
   }
   public String getTournamentStartTimeHTML() {
      return getTournamentPrefixString(false, true);
   }
   public String getTournamentType() {
      return tournamentType == null ? "" : tournamentType;
   }
   public String getUuid() {
      return uuid == null ? "" : uuid;
   }
   public void setCtaButton(String ctaButton) {
      this.ctaButton = ctaButton;
   }
   public void setCurrency(String currency) {
      this.currency = currency;
   }
   public void setCurrentLevel(Integer currentLevel) {
      this.currentLevel = currentLevel;
   }
   public void setDescription(String description) {
      this.description = description;
   }
   public void setGameArt(String gameArt) {
      this.gameArt = gameArt;
   }
   public void setGameArtType(String gameArtType) {
      this.gameArtType = gameArtType;
   }
   public void setLevelDuration(Integer levelDuration) {
      this.levelDuration = levelDuration;
   }
   public void setBatchMaxLevel(Integer batchMaxLevel) {
      this.batchMaxLevel = batchMaxLevel;
   }
   public void setMaxGiveAway(Integer maxGiveAway) {
      this.maxGiveAway = maxGiveAway;
   }
   public void setMaxGiveAwayImage(String maxGiveAwayImage) {
      this.maxGiveAwayImage = maxGiveAwayImage;
   }
   public void setMaxLevelPlayDuration(Integer maxLevelPlayDuration) {
      this.maxLevelPlayDuration = maxLevelPlayDuration;
   }
   public void setMaxLevels(Integer maxLevels) {
      this.maxLevels = maxLevels;
   }
   public void setMaxPlayers(Integer maxPlayers) {
      this.maxPlayers = maxPlayers;
   }
   public void setPrizeMoneyCurrency(String prizeMoneyCurrency) {
      this.prizeMoneyCurrency = prizeMoneyCurrency;
   }
   public void setPurchasedTicket(Boolean purchasedTicket) {
      this.purchasedTicket = purchasedTicket;
   }
   public void setRef(String ref) {
      this.ref = ref;
   }
   public void setStartAt(String startAt) {
      this.startAt = startAt;
   }
   public void setTicketCost(Integer ticketCost) {
      this.ticketCost = ticketCost;
   }
   public void setTitle(String title) {
      this.title = title;
   }
   /**
    * Stores the list as passed, so the caller's later changes or sorting affect the payout
    * methods.
    */
   public void setTournamentLevels(List<TournamentLevel> tournamentLevels) {
      this.tournamentLevels = tournamentLevels;
   }
   public void setTournamentType(String tournamentType) {
      this.tournamentType = tournamentType;
   }
   public void setUuid(String uuid) {
      this.uuid = uuid;
   }

   public long getCountDownMilliseconds() {
      return 0;
   }

   public int getTicketCtaBackground() {
      return 0;
   }

   public int getTicketCtaTextColor() {
      return 0;
   }
}
