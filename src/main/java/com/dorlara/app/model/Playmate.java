/*
 * Holds one potential opponent's profile, status flags, scores and per-currency stake ranges, and
 * turns those ranges into display text and sort keys. getStakeRangeString and the private
 * relative-score methods both read stakeArray, and for each currency they keep the last range with
 * a positive optimal stake. The comparators rank players by a relative score. That score adds a
 * bonus based on where the static chosenStake falls in the kept range. So setChosenStake must be
 * called before sorting, and its value is shared by every instance.
 */
package com.dorlara.app.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;

public class Playmate implements Serializable {

    // Both comparators sort the highest relative score first
    public static final Comparator<Playmate> KashScoreComparator = (first, second) -> Float.compare(second.getRelativeKashScore(), first.getRelativeKashScore());
    /**
     * Same ordering, using the coin range and coinScore.
     */
    public static final Comparator<Playmate> CoinScoreComparator = (first, second) -> Float.compare(second.getRelativeCoinsScore(), first.getRelativeCoinsScore());

    /**
     * Compared with StakeRange.getCurrencyId(); a range with any other id is ignored by every
     * stake method here.
     */
    private static final int COINS_ID = 1;
    private static final int KASH_ID = 4;

    private String appVersion;
    private float coinScore;
    private String lastInteractionAt;
    private float kashScore;
    private int isPlaying;
    private int isOnForeground;
    private int isInService;
    private int isContact;
    private int isVerified;
    private int isBusy;
    private int versionCode;
    /**
     * isPlaymate and isActive start at 1, while the other int flags start at 0.
     */
    private int isPlaymate = 1;
    private int isActive = 1;
    private int oneOnOneGames;
    private int oneOnOneGamesLost;
    private int oneOnOneGamesWon;
    /**
     * name and phone start empty rather than null; the other strings start null.
     */
    private String name = "";
    private String phone = "";
    private String profileImage;
    private String uuid;
    /**
     * Read by getStakeRangeString and stakeValues, and so by both comparators. A null list is
     * treated by each reader as having no ranges.
     */
    private ArrayList<StakeRange> stakeArray;
    private boolean showLastInteraction;
    private boolean showSelectionAnimation = true;
    private boolean selected;


    /**
     * Static, so one value serves every Playmate and is not written by default Java serialization.
     * It starts at 0, which counts as below any positive min stake.
     */
    private static int chosenStake;

    public Playmate() {
    }

    public static void setChosenStake(int chosenStake) {
        Playmate.chosenStake = chosenStake;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getProfileImage() {
        return profileImage;
    }

    public void setProfileImage(String profileImage) {
        this.profileImage = profileImage;
    }

    public float getKashScore() {
        return kashScore;
    }

    public void setKashScore(float kashScore) {
        this.kashScore = kashScore;
    }

    public float getCoinScore() {
        return coinScore;
    }

    public void setCoinScore(float coinScore) {
        this.coinScore = coinScore;
    }

    public int getIsBusy() {
        return isBusy;
    }

    public void setIsBusy(int isBusy) {
        this.isBusy = isBusy;
    }

    public int getIsContact() {
        return isContact;
    }

    public void setIsContact(int isContact) {
        this.isContact = isContact;
    }

    public int getIsInService() {
        return isInService;
    }

    public void setIsInService(int isInService) {
        this.isInService = isInService;
    }

    public int getIsOnForeground() {
        return isOnForeground;
    }

    public void setIsOnForeground(int isOnForeground) {
        this.isOnForeground = isOnForeground;
    }

    public int getIsPlaying() {
        return isPlaying;
    }

    public void setIsPlaying(int isPlaying) {
        this.isPlaying = isPlaying;
    }

    public int getIsPlaymate() {
        return isPlaymate;
    }

    public void setIsPlaymate(int isPlaymate) {
        this.isPlaymate = isPlaymate;
    }

    public int getIsVerified() {
        return isVerified;
    }

    public void setIsVerified(int isVerified) {
        this.isVerified = isVerified;
    }

    public int getIsActive() {
        return isActive;
    }

    public void setIsActive(int isActive) {
        this.isActive = isActive;
    }

    public int getOneOnOneGames() {
        return oneOnOneGames;
    }

    public void setOneOnOneGames(int oneOnOneGames) {
        this.oneOnOneGames = oneOnOneGames;
    }

    public int getOneOnOneGamesWon() {
        return oneOnOneGamesWon;
    }

    public void setOneOnOneGamesWon(int oneOnOneGamesWon) {
        this.oneOnOneGamesWon = oneOnOneGamesWon;
    }

    public int getOneOnOneGamesLost() {
        return oneOnOneGamesLost;
    }

    public void setOneOnOneGamesLost(int oneOnOneGamesLost) {
        this.oneOnOneGamesLost = oneOnOneGamesLost;
    }

    public String getLastInteractionAt() {
        return lastInteractionAt;
    }

    public void setLastInteractionAt(String lastInteractionAt) {
        this.lastInteractionAt = lastInteractionAt;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public ArrayList<StakeRange> getStakeArray() {
        return stakeArray;
    }

    /**
     * The list is stored as passed, so later changes to it by the caller change the stake text and
     * the sort results.
     */
    public void setStakeArray(ArrayList<StakeRange> stakeArray) {
        this.stakeArray = stakeArray;
    }

    public boolean getShowLastInteraction() {
        return showLastInteraction;
    }

    public void setShowLastInteraction(boolean showLastInteraction) {
        this.showLastInteraction = showLastInteraction;
    }

    public boolean getShowSelectionAnimation() {
        return showSelectionAnimation;
    }

    public void setShowSelectionAnimation(boolean showSelectionAnimation) {
        this.showSelectionAnimation = showSelectionAnimation;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Builds text such as Kash 100-500 or 50 Coins, with Kash always first. A currency is shown
     * only if its kept range has a min above 0. It shows one number when min equals optimal, and
     * min-optimal otherwise.
     */
    public String getStakeRangeString() {
        if (stakeArray == null || stakeArray.isEmpty()) {
            return "";
        }

        int kashMin = 0;
        int kashOptimal = 0;
        int coinMin = 0;
        int coinOptimal = 0;

        // When several ranges share a currency and have a positive optimal stake, the last one in
        // the list wins; ranges with an optimal of 0 or less are skipped.
        for (StakeRange range : stakeArray) {
            if (range.getCurrencyId() == KASH_ID && range.getOptimalStake() > 0) {
                kashMin = range.getMinStake();
                kashOptimal = range.getOptimalStake();
            } else if (range.getCurrencyId() == COINS_ID && range.getOptimalStake() > 0) {
                coinMin = range.getMinStake();
                coinOptimal = range.getOptimalStake();
            }
        }

        StringBuilder value = new StringBuilder();
        if (kashMin > 0) {
            if (kashMin == kashOptimal) {
                value.append(formatNumber(kashMin)).append(" Kash");
            } else {
                value.append("Kash ").append(formatNumber(kashMin)).append("-").append(formatNumber(kashOptimal));
            }
        }

        if (coinMin > 0) {
            // The separator is added only when a Kash part exists, so a coins-only result has no
            // leading or.
            if (value.length() > 0) {
                value.append(" or ");
            }
            if (coinMin == coinOptimal) {
                value.append(formatNumber(coinMin)).append(" Coins");
            } else {
                value.append("Coins ").append(formatNumber(coinMin)).append("-").append(formatNumber(coinOptimal));
            }
        }

        return value.toString().trim();
    }

    /**
     * Returns 0 when no Kash range is kept. Otherwise it returns kashScore plus 10 when
     * chosenStake lies in [min, optimal], plus 7 when below min, and plus 4 when above optimal.
     * Example: kashScore 3.5 with range 100 to 500 gives 10.5 for chosenStake 50 and 7.5 for
     * chosenStake 600.
     */
    private float getRelativeKashScore() {
        StakeValues values = stakeValues(KASH_ID);
        if (values.optimal == 0) {
            return 0;
        }
        if (chosenStake >= values.min && chosenStake <= values.optimal) {
            return kashScore + 10f;
        } else if (chosenStake < values.min) {
            return kashScore + 7f;
        }
        return kashScore + 4f;
    }

    /**
     * Same bonus rules as the Kash version, applied to the coin range and coinScore.
     */
    private float getRelativeCoinsScore() {
        StakeValues values = stakeValues(COINS_ID);
        if (values.optimal == 0) {
            return 0;
        }
        if (chosenStake >= values.min && chosenStake <= values.optimal) {
            return coinScore + 10f;
        } else if (chosenStake < values.min) {
            return coinScore + 7f;
        }
        return coinScore + 4f;
    }

    /**
     * Returns the min and optimal of the last range for the currency with a positive optimal
     * stake. It returns 0 and 0 when stakeArray is null or nothing matches, which the score
     * methods treat as no range.
     */
    private StakeValues stakeValues(int currencyId) {
        StakeValues value = new StakeValues();
        if (stakeArray == null) {
            return value;
        }
        for (StakeRange range : stakeArray) {
            if (range.getCurrencyId() == currencyId && range.getOptimalStake() > 0) {
                value.min = range.getMinStake();
                value.optimal = range.getOptimalStake();
            }
        }
        return value;
    }

    /**
     * Adds grouping separators using the default locale; for example, 12500 becomes 12,500 in an
     * English locale.
     */
    private String formatNumber(int value) {
        return String.format("%,d", value);
    }

    private static class StakeValues {
        int min;
        int optimal;
    }

}
