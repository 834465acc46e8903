/*
 * Holds a player's wallet amounts as serializable state and folds them into one fixed-point pool
 * counted in thousandths, with balance as the whole units and coins as the thousandths. Per-game
 * extras are added to the pool before it is split back into a whole part and a remainder. Getters
 * turn null fields into zero or a default label, so the pool arithmetic never unboxes a null even
 * after a setter was given null.
 */
package com.dorlara.app.model;

import java.io.Serializable;
import java.util.List;

public class Wallet implements Serializable {

    private Integer balance = 0;
    private Integer coins = 0;
    private Integer referralPoints = 0;
    private String referralPointsName = "Referral Points";
    private Integer bonus_coins = 0;
    private WalletPromo walletPromo;
    private List<Transaction> transactions = null;

    public Wallet() {
    }

    /**
     * Returns the thousandths part of the pool. Example: balance 2, coins 350, referralPoints 700
     * and game "tournament" give 2000 + 350 + 700 = 3050, so this returns 50. "blitz" also adds
     * bonus_coins, and any other game, null included, uses balance and coins only.
     */
    public long getAvailableCoinBalance(String game) {
        // The sum is done in int before widening to long, so a balance of 2,147,484 or more wraps.
        int kadiPool = getBalance()*1000+getCoins(); // 0.000 format
        if ("tournament".equals(game)) {
            kadiPool = kadiPool + getReferralPoints();
        } else if ("blitz".equals(game)) {
            kadiPool = kadiPool + (getReferralPoints() + getBonus_coins());
        }

        return kadiPool % 1000;
    }

    /**
     * Same pool as getAvailableCoinBalance, but returns the whole units: the example there gives
     * 3.
     */
    public long getAvailableKashBalance(String game) {
        int kadiPool = getBalance()*1000+getCoins(); // 0.000 format
        if ("tournament".equals(game)) {
            kadiPool = kadiPool + getReferralPoints();
        } else if ("blitz".equals(game)) {
            kadiPool = kadiPool + (getReferralPoints() + getBonus_coins());
        }

        return kadiPool / 1000;
    }

    public Integer getBalance() {
        return balance ==  null ? 0 : balance;
    }

    public void setBalance(Integer balance) {
        this.balance = balance;
    }

    public Integer getCoins() {
        return coins == null ? 0 : coins;
    }

    public void setCoins(Integer coins) {
        this.coins = coins;
    }

    public Integer getReferralPoints() {
        return referralPoints == null ? 0 : referralPoints;
    }

    public void setReferralPoints(Integer referralPoints) {
        this.referralPoints = referralPoints;
    }

    public Integer getBonus_coins() {
        return bonus_coins == null ? 0 : bonus_coins;
    }

    public void setBonus_coins(Integer bonus_coins) {
        this.bonus_coins = bonus_coins;
    }

    public String getReferralPointsName() {
        return referralPointsName == null ? "Referral Points" : referralPointsName;
    }

    public void setReferralPointsName(String referralPointsName) {
        this.referralPointsName = referralPointsName;
    }

    public WalletPromo getWalletPromo() {
        return walletPromo;
    }

    public void setWalletPromo(WalletPromo walletPromo) {
        this.walletPromo = walletPromo;
    }

    public List<Transaction> getTransactions() {
        return transactions;
    }

    public void setTransactions(List<Transaction> transactions) {
        this.transactions = transactions;
    }
}
