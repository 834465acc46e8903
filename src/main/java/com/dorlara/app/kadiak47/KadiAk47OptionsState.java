/*
 * Supplies fixed stake lists, zero balances and a set of low-balance deposit prompts for the
 * card-game options screen. Every method returns constants, and the gameRef parameters are never
 * read.
 */
package com.dorlara.app.kadiak47;

import java.util.Arrays;
import java.util.List;

public class KadiAk47OptionsState {
    private KadiAk47OptionsState() {
    }

    /**
     * The stakes are in ascending order, and KadiAk47HowToPlayContent takes the last one as the
     * highest. A new fixed-size list is returned on each call: set works, while add and remove
     * throw UnsupportedOperationException.
     */
    public static List<Integer> kashStakes(String gameRef) {
        return Arrays.asList(25, 50, 100, 250, 500, 1000);
    }

    public static List<Integer> coinStakes(String gameRef) {
        return Arrays.asList(1000, 2500, 5000, 10000);
    }

    /**
     * Both balance methods return 0 whatever the state.
     */
    public static int dummyKashBalance() {
        return 0;
    }

    public static int dummyCoinBalance() {
        return 0;
    }

    public static DepositNudge depositNudge() {
        // The {currency} placeholder in the title is left unreplaced here. The three kash amounts
        // are 25, 45 and 190, followed by the coin amounts 10, 27 and 45.
        return new DepositNudge(
                "You are Running Low on {currency}",
                "Send money into your Kad1A Account",
                "Send money into your Kad1A Account",
                "Send money into your Kad1A Account",
                25, 45, 190,
                10, 27, 45
        );
    }

    /**
     * Fields are public and final, and the constructor is private, so depositNudge is the only way
     * to create one.
     */
    public static class DepositNudge {
        public final String title;
        public final String subtitle;
        public final String footer;
        public final String coinFooter;
        public final int suggestedDepositMin;
        public final int suggestedDepositMid;
        public final int suggestedDepositMax;
        public final int suggestedCoinDepositMin;
        public final int suggestedCoinDepositMid;
        public final int suggestedCoinDepositMax;

        private DepositNudge(String title, String subtitle, String footer, String coinFooter,
                             int suggestedDepositMin, int suggestedDepositMid, int suggestedDepositMax,
                             int suggestedCoinDepositMin, int suggestedCoinDepositMid, int suggestedCoinDepositMax) {
            this.title = title;
            this.subtitle = subtitle;
            this.footer = footer;
            this.coinFooter = coinFooter;
            this.suggestedDepositMin = suggestedDepositMin;
            this.suggestedDepositMid = suggestedDepositMid;
            this.suggestedDepositMax = suggestedDepositMax;
            this.suggestedCoinDepositMin = suggestedCoinDepositMin;
            this.suggestedCoinDepositMid = suggestedCoinDepositMid;
            this.suggestedCoinDepositMax = suggestedCoinDepositMax;
        }
    }
}
