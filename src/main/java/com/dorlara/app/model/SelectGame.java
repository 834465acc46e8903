/*
 * Holds the data shown for one selectable game: text, art and icon references, identifiers, a game
 * type, and optional JSON strings for tournament and blitz details. It has only plain fields with
 * getters and setters.
 */
package com.dorlara.app.model;

public class SelectGame {

   /**
    * Values for gameType. The no-argument constructor leaves gameType at 0, which equals NORMAL.
    */
   public static final int NORMAL = 0;
   public static final int TOURNAMENT = 1;
   public static final int BLITZ = 2;


   private int gameType;
   /**
    * Raw JSON text kept as given; nothing in this class parses it.
    */
   private String blitzGameJson;
   private String description;
   private String gameArt;
   private String gameIcon;
   private String gameRef;
   private String gameUUID;
   private String howToPlay;
   private String title;
   private String tournamentJson;


   public SelectGame() {
   }

   /**
    * Maps gameName to title, gameDescription to description and gameHowToPlay to howToPlay.
    * tournamentJson and blitzGameJson stay null until their setters are called.
    */
   public SelectGame(String gameName, String gameDescription,
                     String gameArt, String gameIcon,
                     String gameHowToPlay, String gameRef, String gameUUID,
                     int gameType) {

      this.title = gameName;
      this.description = gameDescription;
      this.gameArt = gameArt;
      this.gameIcon = gameIcon;
      this.howToPlay = gameHowToPlay;
      this.gameRef = gameRef;
      this.gameUUID = gameUUID;
      this.gameType = gameType;
   }


   public String getTitle() {
      return title;
   }

   public String getDescription() {
      return description;
   }

   public String getGameArt() {
      return gameArt;
   }

   public String getGameIcon() {
      return gameIcon;
   }

   public String getHowToPlay() {
      return howToPlay;
   }

   public String getGameRef() {
      return gameRef;
   }

   public String getGameUUID() {
      return gameUUID;
   }

   public int getGameType() {
      return gameType;
   }

   public String getTournamentJson() {
      return tournamentJson;
   }

   public void setTitle(String title) {
      this.title = title;
   }

   public void setDescription(String description) {
      this.description = description;
   }

   public void setGameArt(String gameArt) {
      this.gameArt = gameArt;
   }

   public void setGameIcon(String gameIcon) {
      this.gameIcon = gameIcon;
   }

   public void setHowToPlay(String howToPlay) {
      this.howToPlay = howToPlay;
   }

   public void setGameRef(String gameRef) {
      this.gameRef = gameRef;
   }

   public void setGameUUID(String gameUUID) {
      this.gameUUID = gameUUID;
   }

   public void setGameType(int gameType) {
      this.gameType = gameType;
   }

   public void setTournamentJson(String tournamentJson) {
      this.tournamentJson = tournamentJson;
   }

   public String getBlitzGameJson() {
      return blitzGameJson;
   }

   public void setBlitzGameJson(String blitzGameJson) {
      this.blitzGameJson = blitzGameJson;
   }
}
