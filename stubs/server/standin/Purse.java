package standin;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Where the referee takes stakes from and pays winnings to. The referee only needs a user's
 * balances and a way to move an amount in or out of one of them; the Wallet area (#3) keeps the
 * real wallets, and {@link Referee#purse} is pointed at it once it is on main. Until then
 * {@link InMemory} keeps the balances.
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

    /** Balances kept here, per user id; a user nobody has credited holds nothing. */
    final class InMemory implements Purse {
        private final Map<String, long[]> balances = new HashMap<>();

        private long[] of(State.User user) {
            return balances.computeIfAbsent(user.id, k -> new long[3]);
        }

        private static int index(String balance) {
            switch (balance) {
                case "balance":
                    return 0;
                case "coins":
                    return 1;
                case "bonus_coins":
                    return 2;
                default:
                    throw new IllegalArgumentException("No balance named " + balance);
            }
        }

        @Override
        public JSONObject wallet(State.User user) {
            long[] b = of(user);
            return Backend.obj("balance", b[0], "coins", b[1], "bonus_coins", b[2]);
        }

        @Override
        public void add(State.User user, String balance, long amount, String why) {
            long[] b = of(user);
            int i = index(balance);
            if (b[i] + amount < 0) {
                throw new IllegalStateException(user.name + " has only " + b[i] + " " + balance);
            }
            b[i] += amount;
        }
    }
}
