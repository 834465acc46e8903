package standin;

import org.json.JSONObject;

/**
 * Where the referee takes stakes from and pays winnings to. The referee only needs a user's
 * balances and a way to move an amount in or out of one of them; the Wallet area keeps the
 * real wallets ({@link WalletPurse}).
 *
 * <p>Balances are named as the wallet JSON names them: "balance" (Kash), "coins", "bonus_coins".
 * 1 Kash = 1000 Coins.
 */
public interface Purse {

    /** The user's balances: {balance, coins, bonus_coins} (missing keys count as 0). */
    JSONObject wallet(State.User user);

    /**
     * Adds amount to one balance (a negative amount takes it away) and records why, as a wallet
     * transaction's action type ("play_reduction", "game_win").
     */
    void add(State.User user, String balance, long amount, String why);
}
