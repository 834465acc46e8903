/*
 * Holds one tournament level's prize and step number, with comparators that order levels by step
 * number.
 */
package com.dorlara.app.model;

import java.io.Serializable;
import java.util.Comparator;

public class TournamentLevel implements Serializable {

   /**
    * Sorting a Tournament's level list with these changes which prizes its position-based payout
    * methods return.
    */
   public static final Comparator<TournamentLevel> ASCENDING = (o1, o2) -> o1.getStepNumber() - o2.getStepNumber();
   public static final Comparator<TournamentLevel> DESCENDING = (o1, o2) -> o2.getStepNumber() - o1.getStepNumber();

   private int prizeMoney;
   private int stepNumber;


   public TournamentLevel() {
   }


   public int getPrizeMoney() {
      return prizeMoney;
   }

   public int getStepNumber() {
      return stepNumber;
   }

   public void setPrizeMoney(int prizeMoney) {
      this.prizeMoney = prizeMoney;
   }

   public void setStepNumber(int stepNumber) {
      this.stepNumber = stepNumber;
   }
}
