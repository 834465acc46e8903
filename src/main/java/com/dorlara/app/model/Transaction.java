package com.dorlara.app.model;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Transaction implements Comparable<Transaction>  {

   private Integer amount = 0;
   private String uuid;
   private String createdAt;

   private String currencyType = "coins";
   private String transactionActionType = "play_reduction";
   private String transactionType = "withdraw";

   private boolean shortDateFormat = false;

   public Transaction() {
   }


   public String getUuid() {
      return uuid;
   }

   public void setUuid(String uuid) {
      this.uuid = uuid;
   }


   public String getCreatedAt() {
      return createdAt;
   }

   public void setCreatedAt(String createdAt) {
      this.createdAt = createdAt;
   }

   /**
    * Each format is tried on a new SimpleDateFormat using the device's default locale and time
    * zone. The quoted 'Z' is matched as a literal, so those formats are read in UTC instead.
    * Returns null when nothing parses. A longer format is tried first because a shorter one could
    * match a prefix and drop the time part.
    */
   public Date getCreatedAtDate() {
      if (createdAt == null) {
         return null;
      }

      // Tried in order; the first format that parses wins
      String[] formats = {
         "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
         "yyyy-MM-dd'T'HH:mm:ss'Z'",
         "yyyy-MM-dd HH:mm:ss",
         "yyyy-MM-dd"
      };

      for (String format : formats) {
         try {
            SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.getDefault());
            if (format.endsWith("'Z'")) {
               sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            }
            return sdf.parse(createdAt);
         } catch (Exception ignored) {}
      }


      return null;
   }


   public Integer getAmount() {
      return amount == null ? 0 : amount;
   }

   public void setAmount(Integer amount) {
      this.amount = amount;
   }


   public String getCurrencyType() {
      return currencyType == null ? "coins" : currencyType;
   }

   public void setCurrencyType(String currencyType) {
      this.currencyType = currencyType;
   }

   public String getTransactionActionType() {
      return transactionActionType == null ? "play_reduction" : transactionActionType;
   }

   public void setTransactionActionType(String transactionActionType) {
      this.transactionActionType = transactionActionType;
   }

   public String getTransactionType() {
      return transactionType == null ? "withdraw" : transactionType;
   }

   public void setTransactionType(String transactionType) {
      this.transactionType = transactionType;
   }

   public boolean getShortDateFormat() {
      return shortDateFormat;
   }

   public void setShortDateFormat(boolean shortDateFormat) {
      this.shortDateFormat = shortDateFormat;
   }

   /**
    * Orders newest first. When either date is missing or unparseable the result is 0, which can
    * make sorting inconsistent. This method parses createdAt on every call.
    */
   @Override
   public int compareTo(Transaction transaction) {
      if (transaction == null || transaction.getCreatedAtDate() == null || getCreatedAtDate() == null) {
         return 0;
      }
      return transaction.getCreatedAtDate().compareTo(getCreatedAtDate());
   }
}
