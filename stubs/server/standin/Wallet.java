package standin;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;

import okhttp3.mockwebserver.MockResponse;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.Backend.Reply;
import standin.Backend.Request;

/**
 * Wallets: four balances per user and their transactions; M-Pesa purchases (billing: they stay
 * unpaid until a test's own control call pays them), withdrawals, redeem and swap at the rates the
 * screens show (1 Kash = 1,000 Coins = 1,000 referral points; referral points to Coins 1:1), the
 * missing-transaction check, the daily gift and advocacy gifts, and the "wallet" event stream.
 */
final class Wallet {

    static final String REFERRAL_NAME = "Rafiki Coins";
    static final int RATE = 1000;
    static final int DAILY_GIFT_COINS = 1000;

    /** One user's balances and transactions, newest first. */
    static final class Account {
        int kash;
        int coins;
        int referralPoints;
        int bonusCoins;
        String lastGiftDay = "";
        final List<JSONObject> transactions = new ArrayList<>();

        JSONObject toJson(boolean withTransactions) {
            JSONObject o = Backend.obj("balance", kash, "coins", coins, "referral_points", referralPoints,
                    "referral_points_name", REFERRAL_NAME, "bonus_coins", bonusCoins);
            return withTransactions ? put(o, "transactions", new JSONArray(transactions)) : o;
        }
    }

    /** An M-Pesa payment the app asked for; code is the M-Pesa receipt once it is paid. */
    static final class Payment {
        final String checkoutId = "ws_CO_" + State.randomHex(8);
        final String code = "S" + State.randomHex(5).toUpperCase(Locale.US).substring(1);
        String userId;
        String type;
        int amount;
        int credit;
        boolean paid;
        boolean credited;
        /** The purchase request, for what it buys once paid ({@link #ON_PAID}). */
        JSONObject request = new JSONObject();
    }

    /**
     * What a paid purchase buys with its credit, by action_type (a tournament ticket): run with
     * the paying user and the purchase request once the payment is credited.
     */
    static final Map<String, BiConsumer<State.User, JSONObject>> ON_PAID = new HashMap<>();

    /** A gift another gamer sent ("advocacy"). */
    static final class Gift {
        final String uuid = UUID.randomUUID().toString();
        String userId;
        String from;
        int coins;
        String status = "pending";
    }

    private static final Map<String, Account> ACCOUNTS = new HashMap<>();
    private static final Map<String, Payment> PAYMENTS = new LinkedHashMap<>();
    private static final Map<String, Gift> GIFTS = new HashMap<>();

    private Wallet() {
    }

    static void register() {
        ACCOUNTS.clear();
        PAYMENTS.clear();
        GIFTS.clear();
        Backend.route("GET", "/v2/wallet", r -> wallet(r, true));
        Backend.route("GET", "/v2/wallet-mini", r -> wallet(r, false));
        Backend.route("GET", "/v2/wallet/realtime", Wallet::stream);
        Backend.route("POST", "/v1/purchase/coins", Wallet::purchase);
        Backend.route("POST", "/v2/wallet/fix-transaction", Wallet::fixTransaction);
        Backend.route("GET", "/v2/wallet/fix-transaction/status", Wallet::fixStatus);
        Backend.route("POST", "/v1/withdraw", Wallet::withdraw);
        Backend.route("POST", "/v1/redeem", Wallet::redeem);
        Backend.route("POST", "/v1/swap", Wallet::swap);
        Backend.route("GET", "/v1/reward", Wallet::dailyGift);
        Backend.route("POST", "/v1/advocacy/gift/claim", Wallet::claimGift);
        Backend.route("POST", "/v1/advocacy/gift/ignore", Wallet::ignoreGifts);

        // Control plane (tests only): pay M-Pesa, read a wallet, give points, send a gift.
        Backend.route("POST", "/_standin/wallet/pay", Wallet::pay);
        Backend.route("GET", "/_standin/wallet", r -> {
            Account a = account(userByPhone(r, r.query("phone")));
            return Reply.ok(Backend.obj("success", true, "wallet", a.toJson(true)));
        });
        Backend.route("POST", "/_standin/wallet/points", r -> {
            // Referral points and bonus coins, which the stand-in has no other way to give.
            Account a = account(userByPhone(r, r.str("phone")));
            int points = r.body.optInt("referral_points", 0);
            int bonus = r.body.optInt("bonus_coins", 0);
            a.referralPoints += points;
            a.bonusCoins += bonus;
            if (points != 0) {
                record(a, "referral_bonus", "referral", "referral_coins", points);
            }
            if (bonus != 0) {
                record(a, "bonus_credit", "bonus", "bonus_coins", bonus);
            }
            return Reply.ok(Backend.obj("success", true, "wallet", a.toJson(false)));
        });
        Backend.route("POST", "/_standin/wallet/gift", r -> {
            Gift g = new Gift();
            g.userId = userByPhone(r, r.str("phone")).id;
            g.from = r.str("from");
            g.coins = r.body.optInt("coins", 500);
            GIFTS.put(g.uuid, g);
            return Reply.ok(Backend.obj("success", true, "uuid", g.uuid));
        });
    }

    // ---- the app's endpoints -------------------------------------------------------------

    private static Reply wallet(Request r, boolean withTransactions) {
        return Reply.ok(Backend.obj("success", true, "message", "Wallet",
                "data", account(r.user()).toJson(withTransactions)));
    }

    /** The current wallet as one "wallet" event; the stream then ends and the app reconnects. */
    private static Reply stream(Request r) {
        String event = "event: wallet\ndata: " + account(r.user()).toJson(false) + "\n\n";
        return Reply.raw(new MockResponse().setResponseCode(200)
                .setHeader("Content-Type", "text/event-stream")
                .setHeader("Cache-Control", "no-cache")
                .setBody(event));
    }

    private static Reply purchase(Request r) {
        State.User user = r.user();
        String type = r.str("type").toLowerCase(Locale.US);
        int amount = r.body.optInt("amount", 0);
        if (!type.equals("kash") && !type.equals("coins")) {
            return Reply.fail(422, "The type must be kash or coins.");
        }
        if (amount < 1 || amount > 150000) {
            return Reply.fail(422, "The amount must be between 1 and 150,000 KES.");
        }
        Payment p = new Payment();
        p.userId = user.id;
        p.type = type;
        p.amount = amount;
        p.credit = Math.max(amount, r.body.optInt("credit_amount", 0));
        p.request = r.body;
        PAYMENTS.put(p.checkoutId, p);
        System.out.println("[stand-in M-Pesa] prompt of " + amount + " KES sent to " + user.phone);
        return Reply.ok(Backend.obj("success", true,
                "message", "An M-Pesa prompt of " + amount + " KES was sent to " + user.phone + ".",
                "data", Backend.obj("developer_mode", false, "checkout_request_id", p.checkoutId,
                        "status", "pending")));
    }

    /** Credits a paid M-Pesa payment of the user's whose credit never arrived. */
    private static Reply fixTransaction(Request r) {
        State.User user = r.user();
        String code = r.str("transaction_code").toUpperCase(Locale.US);
        if (code.isEmpty()) {
            return Reply.fail(422, "The transaction code field is required.");
        }
        Payment p = paidPayment(code);
        if (p == null || !p.userId.equals(user.id)) {
            return Reply.fail(404, "We could not find an M-Pesa payment with code " + code + ".");
        }
        if (p.credited) {
            return Reply.fail(409, "Transaction " + code + " was already credited to your wallet.");
        }
        credit(p);
        return Reply.ok(Backend.obj("success", true, "message", "Transaction credited",
                "data", Backend.obj("status", "credited", "wallet", account(user).toJson(true))));
    }

    private static Reply fixStatus(Request r) {
        State.User user = r.user();
        String code = r.query("transaction_code").trim().toUpperCase(Locale.US);
        Payment p = paidPayment(code);
        if (p == null || !p.userId.equals(user.id)) {
            return Reply.fail(404, "Wrong transaction code");
        }
        return Reply.ok(Backend.obj("success", true, "message", "Transaction status",
                "data", Backend.obj("status", p.credited ? "credited" : "submitted",
                        "wallet", account(user).toJson(true))));
    }

    private static Reply withdraw(Request r) {
        State.User user = r.user();
        Account a = account(user);
        int amount = r.body.optInt("amount", 0);
        if (!"kash".equalsIgnoreCase(r.str("type"))) {
            return Reply.fail(422, "Only Kash can be withdrawn.");
        }
        if (amount < 100 || amount > 100000) {
            return Reply.fail(422, "The amount must be between 100 and 100,000 Kash.");
        }
        if (a.kash < amount) {
            return Reply.fail(422, "Your Kash balance (" + fmt(a.kash) + ") is too low to withdraw "
                    + fmt(amount) + ".");
        }
        a.kash -= amount;
        record(a, "withdraw_kash", "withdraw", "kash", -amount);
        System.out.println("[stand-in M-Pesa] payout of " + amount + " KES to " + user.phone);
        return changed(a, "Withdrawal of " + fmt(amount) + " Kash submitted.");
    }

    private static Reply redeem(Request r) {
        Account a = account(r.user());
        String type = r.str("type").toLowerCase(Locale.US);
        int amount = r.body.optInt("amount", 0);
        switch (type) {
            case "coins":
                return convert(a, "coins", amount, RATE, "kash", 1, RATE, "redeem_coins", "redeem");
            case "kash":
                return convert(a, "kash", amount, 1, "coins", RATE, 1, "redeem_kash", "redeem");
            case "referral_coins":
                return convert(a, "referral_coins", amount, 100 * RATE, "kash", 1, RATE,
                        "redeem_referral_coins", "redeem");
            default:
                return Reply.fail(422, "The type must be coins, kash or referral_coins.");
        }
    }

    /** "from"/"to" come as the screen's labels ("Coins", "Kash") or "referral_coins". */
    private static Reply swap(Request r) {
        Account a = account(r.user());
        String from = r.str("from").toLowerCase(Locale.US);
        String to = r.str("to").toLowerCase(Locale.US);
        int amount = r.body.optInt("amount", 0);
        String action = "swap_" + from + "_to_" + to;
        if (from.equals("coins") && to.equals("kash")) {
            return convert(a, "coins", amount, RATE, "kash", 1, RATE, action, "swap");
        }
        if (from.equals("kash") && to.equals("coins")) {
            return convert(a, "kash", amount, 1, "coins", RATE, 1, action, "swap");
        }
        if (from.equals("referral_coins") && to.equals("kash")) {
            return convert(a, "referral_coins", amount, 1000 * RATE, "kash", 1, RATE, action, "swap");
        }
        if (from.equals("referral_coins") && to.equals("coins")) {
            return convert(a, "referral_coins", amount, 1000 * RATE, "coins", 1, 1, action, "swap");
        }
        return Reply.fail(422, "Cannot swap " + r.str("from") + " to " + r.str("to") + ".");
    }

    /** The game's daily gift: DAILY_GIFT_COINS once per calendar day. */
    private static Reply dailyGift(Request r) {
        Account a = account(r.user());
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        if (today.equals(a.lastGiftDay)) {
            return Reply.fail(409, "You have already claimed today's gift. Come back tomorrow.");
        }
        a.lastGiftDay = today;
        a.coins += DAILY_GIFT_COINS;
        record(a, "daily_reward", "reward", "coins", DAILY_GIFT_COINS);
        return gifted(a, DAILY_GIFT_COINS, "Daily gift claimed.");
    }

    private static Reply claimGift(Request r) {
        State.User user = r.user();
        Gift g = GIFTS.get(r.str("uuid"));
        if (g == null || !g.userId.equals(user.id)) {
            return Reply.fail(404, "Gift does not exist.");
        }
        if (!g.status.equals("pending")) {
            return Reply.fail(409, "This gift was already " + g.status + ".");
        }
        g.status = "claimed";
        Account a = account(user);
        a.coins += g.coins;
        record(a, g.from.isEmpty() ? "gift" : "gift_from_" + g.from, "gift", "coins", g.coins);
        return gifted(a, g.coins, "Gift claimed.");
    }

    /** Declines the user's pending gifts ("msisdn" names the phone, as the app sends it). */
    private static Reply ignoreGifts(Request r) {
        State.User user = r.userOrNull();
        if (user == null && !r.str("msisdn").isEmpty()) {
            user = r.state.userByPhone(r.str("msisdn"));
        }
        if (user == null) {
            return Reply.fail(404, "No account uses this phone number.");
        }
        for (Gift g : GIFTS.values()) {
            if (g.userId.equals(user.id) && g.status.equals("pending")) {
                g.status = "declined";
            }
        }
        return Reply.done("Gift declined.");
    }

    // ---- control plane -------------------------------------------------------------------

    /**
     * Marks the user's latest unpaid prompt (or the one "checkout_request_id" names) paid; with an
     * "amount" instead, the user paid that many KES into the paybill for Kash. Unless "credit" is
     * false (a lost callback, for the missing-transaction check) the wallet is credited.
     */
    private static Reply pay(Request r) {
        State.User user = userByPhone(r, r.str("phone"));
        Payment p = PAYMENTS.get(r.str("checkout_request_id"));
        if (p == null && r.body.optInt("amount", 0) > 0) {
            p = new Payment();
            p.userId = user.id;
            p.type = "kash";
            p.amount = r.body.optInt("amount");
            p.credit = p.amount;
            PAYMENTS.put(p.checkoutId, p);
        } else if (p == null) {
            for (Payment each : PAYMENTS.values()) {
                if (each.userId.equals(user.id) && !each.paid) {
                    p = each;
                }
            }
        }
        if (p == null || p.paid) {
            return Reply.fail(404, "No unpaid M-Pesa payment for " + user.phone + ".");
        }
        p.paid = true;
        if (r.body.optBoolean("credit", true)) {
            credit(p);
        }
        return Reply.ok(Backend.obj("success", true, "transaction_code", p.code, "amount", p.amount,
                "credited", p.credited, "wallet", account(user).toJson(false)));
    }

    // ---- helpers -------------------------------------------------------------------------

    static Account account(State.User user) {
        return ACCOUNTS.computeIfAbsent(user.id, k -> new Account());
    }

    private static State.User userByPhone(Request r, String phone) {
        State.User user = r.state.userByPhone(phone);
        if (user == null) {
            throw new IllegalArgumentException("No account uses " + phone);
        }
        return user;
    }

    private static Payment paidPayment(String code) {
        for (Payment p : PAYMENTS.values()) {
            if (p.paid && p.code.equals(code)) {
                return p;
            }
        }
        return null;
    }

    /** Kash purchases credit 1 Kash per KES; Coins purchases 1,000 Coins per KES. */
    private static void credit(Payment p) {
        Account a = ACCOUNTS.computeIfAbsent(p.userId, k -> new Account());
        if (p.type.equals("coins")) {
            a.coins += p.credit * RATE;
            record(a, "purchase_coins", "deposit", "coins", p.credit * RATE);
        } else {
            a.kash += p.credit;
            record(a, "purchase_kash", "deposit", "kash", p.credit);
        }
        p.credited = true;
        BiConsumer<State.User, JSONObject> buys = ON_PAID.get(p.request.optString("action_type"));
        if (buys != null) {
            buys.accept(Backend.state().users.get(p.userId), p.request);
        }
    }

    /** Takes an amount from one balance for what action names (a tournament ticket); false when short. */
    static boolean spend(State.User user, String currency, int amount, String action) {
        Account a = account(user);
        if (balance(a, currency) < amount) {
            return false;
        }
        add(a, currency, -amount);
        record(a, action, "spend", currency, -amount);
        return true;
    }

    /**
     * Moves amount of "from" into amount / divisor * multiplier of "to". The amount must be at
     * least min and a whole number of divisors.
     */
    private static Reply convert(Account a, String from, int amount, int min, String to, int multiplier,
            int divisor, String action, String type) {
        if (amount < min || amount % divisor != 0) {
            return Reply.fail(422, "The amount must be at least " + fmt(min) + " " + label(from)
                    + (divisor > 1 ? ", in steps of " + fmt(divisor) : "") + ".");
        }
        if (balance(a, from) < amount) {
            return Reply.fail(422, "You do not have enough " + label(from) + " (" + fmt(balance(a, from))
                    + ") for " + fmt(amount) + ".");
        }
        long gain = (long) amount / divisor * multiplier;
        add(a, from, -amount);
        add(a, to, (int) gain);
        record(a, action, type, from, -amount);
        record(a, action, type, to, (int) gain);
        return changed(a, "Done: " + fmt(amount) + " " + label(from) + " for " + fmt((int) gain) + " "
                + label(to) + ".");
    }

    private static int balance(Account a, String currency) {
        return currency.equals("kash") ? a.kash : currency.equals("coins") ? a.coins : a.referralPoints;
    }

    private static void add(Account a, String currency, int delta) {
        if (currency.equals("kash")) {
            a.kash += delta;
        } else if (currency.equals("coins")) {
            a.coins += delta;
        } else {
            a.referralPoints += delta;
        }
    }

    private static String label(String currency) {
        return currency.equals("kash") ? "Kash" : currency.equals("coins") ? "Coins" : REFERRAL_NAME;
    }

    private static void record(Account a, String action, String type, String currency, int amount) {
        String at = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US).format(new Date());
        a.transactions.add(0, Backend.obj("uuid", UUID.randomUUID().toString(),
                "transaction_action_type", action, "transaction_type", type, "currency_type", currency,
                "amount", amount, "created_at", at));
    }

    private static Reply changed(Account a, String message) {
        return Reply.ok(Backend.obj("success", true, "message", message, "data", a.toJson(false)));
    }

    private static Reply gifted(Account a, int coins, String message) {
        return Reply.ok(Backend.obj("success", true, "message", message,
                "data", Backend.obj("amount", coins, "type", "Coins", "wallet", a.toJson(false))));
    }

    private static JSONObject put(JSONObject o, String key, Object value) {
        try {
            return o.put(key, value);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static String fmt(int n) {
        return NumberFormat.getNumberInstance(Locale.US).format(n);
    }
}
