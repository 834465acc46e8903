package standin;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

/** The referee's purse on the Wallet area's accounts: stakes and winnings are wallet transactions. */
final class WalletPurse implements Purse {

    @Override
    public JSONObject wallet(State.User user) {
        return Wallet.account(user).toJson(false);
    }

    @Override
    public void add(State.User user, String balance, long amount, String why) {
        if (amount == 0) {
            return;
        }
        Wallet.Account a = Wallet.account(user);
        String currency;
        switch (balance) {
            case "balance":
                a.kash += amount;
                currency = "kash";
                break;
            case "coins":
                a.coins += amount;
                currency = "coins";
                break;
            default:
                a.bonusCoins += amount;
                currency = "bonus_coins";
                break;
        }
        String at = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US).format(new Date());
        a.transactions.add(0, Backend.obj("uuid", UUID.randomUUID().toString(), "transaction_action_type", why,
                "transaction_type", amount < 0 ? "play_reduction" : "game_win", "currency_type", currency,
                "amount", amount, "created_at", at));
    }
}
