/*
 * Exercises the wallet screens under Robolectric against a backend started before each test. Most
 * tests sign a fresh user in, move money through the backend's wallet routes, open the wallet,
 * deposit, withdraw, swap or gift screen, and then check balances, toasts, dialogs and the
 * transaction list. The screens fetch on other threads and the wallet also listens to a stream, so
 * assertions wait through until, waitFor or streamUntil instead of checking at once. The helpers
 * read list rows by binding them straight through the adapter, and fetching() inspects every
 * thread's stack to tell whether a wallet fetch is still running.
 */
package com.dorlara.app.wallet;

import static com.dorlara.app.TestSupport.call;
import static com.dorlara.app.TestSupport.click;
import static com.dorlara.app.TestSupport.nextStarted;
import static com.dorlara.app.TestSupport.open;
import static com.dorlara.app.TestSupport.text;
import static com.dorlara.app.TestSupport.type;
import static com.dorlara.app.TestSupport.until;
import static com.dorlara.app.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dorlara.app.MyApplication;
import com.dorlara.app.R;
import com.dorlara.app.TestSupport;
import com.dorlara.app.activity.ClaimGiftActivity;
import com.dorlara.app.activity.SelectGameActivity;
import com.dorlara.app.network.WalletRealtimeManager;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import standin.Backend;

/** The wallet, deposit, withdraw, redeem and swap, the missing-transaction check, the daily gift, the live balance. */
@RunWith(RobolectricTestRunner.class)
public class WalletTest {

    @Before
    public void setUp() {
        // Starts the backend before every test, ahead of any sign-in or wallet call.
        Backend.start();
    }

    /** Signs a new user in and returns the phone. */
    private static String signedIn(String name) throws Exception {
        // signedInUser answers with a JSON whose user object holds the phone that the wallet
        // routes key on.
        return TestSupport.signedInUser(name).getJSONObject("user").getString("phone");
    }

    /** The user pays amount KES into the paybill (M-Pesa, as only a test may). */
    private static void paybill(String phone, int amount) throws Exception {
        // The pay route credits the amount to the user's wallet; asserting success makes a
        // rejected payment fail here rather than in a later, less clear assertion.
        assertTrue(call("POST", "/_standin/wallet/pay", new JSONObject().put("phone", phone).put("amount", amount))
                .getBoolean("success"));
    }

    private static boolean shows(Activity a, int id, String text) {
        // Waits until the view shows exactly this text; the screens update only after their fetch
        // returns.
        return until(() -> text.equals(text(a, id)));
    }

    private static boolean toast(String text) {
        return until(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static String dialogText(int id) {
        // Returns an empty string when there is no dialog yet or the view is not a TextView, so it
        // can be polled inside until without throwing before the dialog appears.
        Dialog d = ShadowDialog.getLatestDialog();
        View v = d == null ? null : d.findViewById(id);
        return v instanceof TextView ? ((TextView) v).getText().toString() : "";
    }

    /** The list row at position, bound as the adapter binds it. */
    private static View row(Activity wallet, int position) {
        // Creates a fresh holder and binds it instead of reading laid-out children, so any
        // position can be read without measuring or laying out the list; headers and transactions
        // differ in view type, so the type is asked for the position.
        RecyclerView rv = wallet.findViewById(R.id.rvTransactions);
        // The unchecked cast fixes the holder type, which createViewHolder and bindViewHolder
        // need.
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) rv.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(rv, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    private static String rowText(Activity wallet, int position, int id) {
        return ((TextView) row(wallet, position).findViewById(id)).getText().toString();
    }

    private static int rows(Activity wallet) {
        return ((RecyclerView) wallet.findViewById(R.id.rvTransactions)).getAdapter().getItemCount();
    }

    /** True while a fetch that a wallet screen started is still on its thread. */
    private static boolean fetching() {
        // Returns true if any thread's stack holds a frame of WalletActivity, meaning work that
        // the wallet screen started is still running.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().equals(WalletActivity.class.getName())) return true;
            }
        }
        return false;
    }

    private static void pick(AutoCompleteTextView dropdown, String label) {
        // Sets the label without filtering, so the dropdown list stays shut, then calls the item
        // listener directly so the screen reacts as it would to a pick.
        dropdown.setText(label, false);
        dropdown.getOnItemClickListener().onItemClick(null, null, 0, 0);
    }

    // ---- 1. Home -> Wallet: balances, transactions under day headers, the empty state, refresh

    @Test
    public void homeOpensWalletEmptyThenRefreshShowsBalancesAndTodaysTransactions() throws Exception {
        String phone = signedIn("Wanjiku");
        SelectGameActivity home = Robolectric.buildActivity(SelectGameActivity.class).setup().get();
        click(home, R.id.btnWallet);
        // The wallet is opened from the home screen's wallet button.
        Activity wallet = open(nextStarted(home));
        // Opening fetches twice (onCreate and onStart); both land before the payment, or the later
        // one, answered before it, may show the unpaid wallet after the refresh.
        assertTrue(until(() -> !fetching() && wallet.findViewById(R.id.empty_state_layout).getVisibility() == View.VISIBLE));
        // A new user has no transactions, so the empty state shows with a Refresh action.
        assertEquals("No Transactions found", text(wallet, R.id.empty_state_msg_heading));
        assertEquals("Refresh", text(wallet, R.id.empty_state_action_button));

        // 500 KES paid after the screen settled; the Refresh button then fetches again.
        paybill(phone, 500);
        click(wallet, R.id.empty_state_action_button);
        // The wallet stream may still bring the wallet as it was before the payment; its next
        // event, seconds later, settles the balance on the paid one.
        assertTrue(waitFor(() -> rows(wallet) == 2 && "500".equals(text(wallet, R.id.currency_amount_primary))));
        // Coins stay 0, and the tertiary label reads Rafiki Coins here but Referral Points in the
        // cached-wallet test.
        assertEquals("0", text(wallet, R.id.currency_amount_secondary));
        assertEquals("Rafiki Coins:", text(wallet, R.id.currency_name_tertiary));
        assertEquals(View.VISIBLE, wallet.findViewById(R.id.swipeContainer).getVisibility());
        // Two rows: the Today header at 0 and the purchase at 1.
        assertEquals("Today", rowText(wallet, 0, R.id.header_title));
        assertEquals("Purchase Kash", rowText(wallet, 1, R.id.list_title));
        assertEquals("+ Kash", rowText(wallet, 1, R.id.message_text));
        assertEquals("500", rowText(wallet, 1, R.id.message_text_emphasis));

        paybill(phone, 250);
        // SwipeRefreshLayout keeps its listener in the private field mListener; reflection reaches
        // it so onRefresh runs as a pull would, with no touch gesture.
        Field pull = SwipeRefreshLayout.class.getDeclaredField("mListener");
        pull.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) pull.get(wallet.findViewById(R.id.swipeContainer))).onRefresh();
        // 500 plus 250 gives 750, and three rows: the header and two purchases.
        assertTrue(waitFor(() -> rows(wallet) == 3 && "750".equals(text(wallet, R.id.currency_amount_primary))));
    }

    @Test
    public void cachedWalletStaysOnAFailedFetchGroupedByDayWithTheRainBonusIcon() throws Exception {
        MyApplication app = MyApplication.getInstance();
        // With an expired token the fetch fails with the Unauthenticated. toast, and the screen
        // keeps showing the cached wallet set below.
        app.setToken("expired-token");
        // Two transactions are stamped now and fall under Today; the third has a fixed older
        // timestamp, so it gets its own day header, formatted as day and short month.
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        JSONArray list = new JSONArray()
                .put(new JSONObject().put("uuid", "a").put("transaction_action_type", "rain_bonus")
                        .put("transaction_type", "").put("currency_type", "bonus_coins").put("amount", 30).put("created_at", now))
                .put(new JSONObject().put("uuid", "b").put("transaction_action_type", "play_reduction")
                        .put("transaction_type", "play").put("currency_type", "coins").put("amount", -20).put("created_at", now))
                .put(new JSONObject().put("uuid", "c").put("transaction_action_type", "withdraw_kash")
                        .put("transaction_type", "withdraw").put("currency_type", "kash").put("amount", -150)
                        .put("created_at", "2024-01-05 10:30:00"));
        // Balance 1234 shows with grouping as 1,234.
        app.setCachedWallet(new JSONObject().put("balance", 1234).put("coins", 5).put("transactions", list));

        Activity wallet = Robolectric.buildActivity(WalletActivity.class).setup().get();
        assertTrue(toast("Unauthenticated."));
        assertEquals("1,234", text(wallet, R.id.currency_amount_primary));
        assertEquals("Referral Points:", text(wallet, R.id.currency_name_tertiary));
        // Five rows: the Today header, two transactions from today, the older day's header and the
        // withdrawal.
        assertEquals(5, rows(wallet));
        assertEquals("Today", rowText(wallet, 0, R.id.header_title));
        assertEquals("05 Jan", rowText(wallet, 3, R.id.header_title));
        View rain = row(wallet, 1);
        assertEquals("Rain Bonus", ((TextView) rain.findViewById(R.id.list_title)).getText().toString());
        // The rain bonus row hides icon_back and shows money_rain_icon, while the other rows show
        // a letter: P for the play reduction, S for the withdrawal.
        assertEquals(View.GONE, rain.findViewById(R.id.icon_back).getVisibility());
        assertEquals(R.drawable.money_rain_icon,
                shadowOf(((ImageView) rain.findViewById(R.id.icon_profile)).getDrawable()).getCreatedFromResId());
        assertEquals("P", rowText(wallet, 2, R.id.icon_text));
        assertEquals("- Coins", rowText(wallet, 2, R.id.message_text));
        assertEquals("S", rowText(wallet, 4, R.id.icon_text));
        // The -150 withdrawal shows as 150; the sign is carried by the - Kash label.
        assertEquals("150", rowText(wallet, 4, R.id.message_text_emphasis));
    }

    // ---- 2. Deposit: a chip or a typed amount -> the M-Pesa prompt; paid (by the test) -> credited

    @Test
    public void depositSendsMpesaPromptsAndOnlyAPaidOneIsCredited() throws Exception {
        String phone = signedIn("Baraka");
        // The controller is kept so the wallet can later be paused and resumed, which fetches
        // again.
        ActivityController<WalletActivity> controller = Robolectric.buildActivity(WalletActivity.class).setup();
        WalletActivity wallet = controller.get();
        click(wallet, R.id.deposit);
        Activity deposit = open(nextStarted(wallet));
        // The deposit screen opens with 50 in the Kash amount.
        assertEquals("50", text(deposit, R.id.layout_get_kash_amount_edit_text));

        ChipGroup kashChips = deposit.findViewById(R.id.layout_get_kash_chip_group);
        // Clicks the chip labelled 100, which fills the amount field.
        for (int i = 0; i < kashChips.getChildCount(); i++) {
            if ("100".equals(((TextView) kashChips.getChildAt(i)).getText().toString())) kashChips.getChildAt(i).performClick();
        }
        assertEquals("100", text(deposit, R.id.layout_get_kash_amount_edit_text));
        click(deposit, R.id.layout_get_kash_purchase_button);
        assertTrue(until(() -> dialogText(R.id.message).startsWith("M-pesa prompt of 100 KES")));

        // A second prompt, for 35 KES of coins, follows the unpaid 100 KES Kash prompt.
        type(deposit, R.id.layout_get_coins_amount_edit_text, "35");
        click(deposit, R.id.layout_get_coins_purchase_button);
        assertTrue(until(() -> dialogText(R.id.message).startsWith("M-pesa prompt of 35 KES")));

        // The pay route without an amount pays 35, the coins prompt, not the earlier 100.
        assertEquals(35, call("POST", "/_standin/wallet/pay", new JSONObject().put("phone", phone)).getInt("amount"));
        // Cycling the lifecycle runs onStart again, which fetches the wallet.
        controller.pause().stop().restart().start().resume();
        // 35 KES bought 35,000 Coins, a thousand coins per KES, while Kash stays 0 because the 100
        // KES prompt was never paid.
        assertTrue(shows(wallet, R.id.currency_amount_secondary, "35,000"));
        assertEquals("0", text(wallet, R.id.currency_amount_primary));
        assertEquals("Purchase Coins", rowText(wallet, 1, R.id.list_title));
    }

    @Test
    public void anAutoPurchaseSendsOnePromptAlsoWhenTheScreenIsRecreated() throws Exception {
        String phone = signedIn("Jabali");
        // These extras make DepositActivity send a 70 KES prompt by itself as it opens.
        Intent intent = new Intent(MyApplication.getInstance(), DepositActivity.class)
                .putExtra(DepositActivity.EXTRA_PURCHASE_AMOUNT, 70).putExtra(DepositActivity.EXTRA_AUTO_PURCHASE, true);
        ActivityController<DepositActivity> deposit = Robolectric.buildActivity(DepositActivity.class, intent).setup();
        assertTrue(until(() -> dialogText(R.id.message).startsWith("M-pesa prompt of 70 KES")));
        // Recreates the screen and leaves 1.5 s in which the new instance could send a second
        // prompt.
        deposit.recreate();
        TestSupport.settle(1500);
        // The first payment pays the 70 KES prompt; the second fails because no prompt is left,
        // which shows that recreation sent none.
        assertEquals(70, call("POST", "/_standin/wallet/pay", new JSONObject().put("phone", phone)).getInt("amount"));
        assertFalse(call("POST", "/_standin/wallet/pay", new JSONObject().put("phone", phone)).getBoolean("success"));
    }

    // ---- 3. Withdraw: 100..100,000 Kash; the range and the server's errors

    @Test
    public void withdrawChecksTheRangeThenDebitsAndListsTheTransaction() throws Exception {
        String phone = signedIn("Chebet");
        // The user starts with 1,000 Kash, which the withdraw screen shows once it has fetched.
        paybill(phone, 1000);
        ActivityController<WalletActivity> controller = Robolectric.buildActivity(WalletActivity.class).setup();
        WalletActivity wallet = controller.get();
        click(wallet, R.id.withdraw);
        Activity withdraw = open(nextStarted(wallet));
        assertTrue(shows(withdraw, R.id.currency_amount_primary, "1,000"));
        TextInputLayout field = withdraw.findViewById(R.id.layout_withdraw_kash_input_layout);

        // 50 is below the 100 minimum and abc is not a number; both are refused with an error on
        // the field.
        type(withdraw, R.id.layout_withdraw_kash_amount_edit_text, "50");
        click(withdraw, R.id.layout_withdraw_cash_button);
        assertEquals("value should be between 100 and 100,000", field.getError());
        type(withdraw, R.id.layout_withdraw_kash_amount_edit_text, "abc");
        click(withdraw, R.id.layout_withdraw_cash_button);
        assertEquals("Enter a numerical value to withdraw", field.getError());

        type(withdraw, R.id.layout_withdraw_kash_amount_edit_text, "300");
        click(withdraw, R.id.layout_withdraw_cash_button);
        // 300 withdrawn leaves 1,000 minus 300 = 700 Kash.
        assertTrue(toast("Withdrawal request submitted"));
        assertEquals("700", text(withdraw, R.id.currency_amount_primary));
        type(withdraw, R.id.layout_withdraw_kash_amount_edit_text, "5000");
        click(withdraw, R.id.layout_withdraw_cash_button);
        // 5,000 exceeds the 700 balance; the server's refusal appears as a toast, with both
        // amounts grouped.
        assertTrue(toast("Your Kash balance (700) is too low to withdraw 5,000."));

        controller.pause().stop().restart().start().resume();
        // Three rows after the refetch: the header, the withdrawal and the earlier deposit, with
        // the withdrawal first below the header.
        assertTrue(until(() -> rows(wallet) == 3 && "700".equals(text(wallet, R.id.currency_amount_primary))));
        assertEquals("Withdraw Kash", rowText(wallet, 1, R.id.list_title));
        assertEquals("- Kash", rowText(wallet, 1, R.id.message_text));
        assertEquals("300", rowText(wallet, 1, R.id.message_text_emphasis));
    }

    // ---- 4. Redeem and swap at the rates shown; no amount picked

    @Test
    public void redeemMovesBalancesAtOneKashPerThousand() throws Exception {
        String phone = signedIn("Duma");
        // The user starts with 10 Kash, no coins and 100,000 referral points.
        paybill(phone, 10);
        call("POST", "/_standin/wallet/points", new JSONObject().put("phone", phone).put("referral_points", 100000));
        Activity withdraw = Robolectric.buildActivity(WithdrawActivity.class).setup().get();
        assertTrue(shows(withdraw, R.id.currency_amount_tertiary, "100,000"));

        // Each redeem field comes filled with its offer, so the button works without a pick.
        assertEquals("1 Kash for 1,000 Coins", text(withdraw, R.id.layout_redeem_cash_amount_edit_text));
        // Redeeming 1 Kash for 1,000 Coins takes Kash from 10 to 9 and coins from 0 to 1,000.
        click(withdraw, R.id.layout_redeem_cash_button);
        assertTrue(shows(withdraw, R.id.currency_amount_secondary, "1,000"));
        assertEquals("9", text(withdraw, R.id.currency_amount_primary));

        assertEquals("1,000 Coins for 1 Kash", text(withdraw, R.id.layout_redeem_coins_amount_edit_text));
        // The reverse offer takes coins from 1,000 back to 0 and Kash from 9 back to 10.
        click(withdraw, R.id.layout_redeem_coins_button);
        assertTrue(shows(withdraw, R.id.currency_amount_secondary, "0"));
        assertEquals("10", text(withdraw, R.id.currency_amount_primary));

        assertEquals("100,000 Referral Points for 100 Kash", text(withdraw, R.id.layout_redeem_referral_coins_amount_edit_text));
        // 100,000 points become 100 Kash: Kash goes from 10 to 110 and points to 0.
        click(withdraw, R.id.layout_redeem_referral_coins_button);
        assertTrue(shows(withdraw, R.id.currency_amount_primary, "110"));
        assertEquals("0", text(withdraw, R.id.currency_amount_tertiary));

        // With 0 coins the server refuses the coins redemption; an emptied field is refused on the
        // spot, so the toast is checked without waiting.
        click(withdraw, R.id.layout_redeem_coins_button);
        assertTrue(toast("You do not have enough Coins (0) for 1,000."));
        ((AutoCompleteTextView) withdraw.findViewById(R.id.layout_redeem_coins_amount_edit_text)).setText("");
        click(withdraw, R.id.layout_redeem_coins_button);
        assertEquals("Please pick an amount from the dropdown", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void swapMovesBalancesAtTheShownRatesAndRejectsUnpickedAmounts() throws Exception {
        String phone = signedIn("Eko");
        // The user starts with 3 Kash and 1,000,000 Rafiki Coins.
        paybill(phone, 3);
        call("POST", "/_standin/wallet/points", new JSONObject().put("phone", phone).put("referral_points", 1000000));
        SwapActivity swap = Robolectric.buildActivity(SwapActivity.class).setup().get();
        assertTrue(shows(swap, R.id.currency_amount_primary, "3"));
        // The screen opens swapping from Coins, so the rate reads coins to Kash.
        assertEquals("Rate: 1,000 Coins = 1 Kash", text(swap, R.id.tv_rate));

        AutoCompleteTextView from = swap.findViewById(R.id.spinner_from);
        AutoCompleteTextView amount = swap.findViewById(R.id.spinner_amount);
        // Picking Kash as the source turns the target into Coins, reverses the rate and fills the
        // amount.
        pick(from, "Kash");
        assertEquals("Coins", text(swap, R.id.spinner_to));
        assertEquals("Rate: 1 Kash = 1,000 Coins", text(swap, R.id.tv_rate));
        assertEquals("1 Kash → 1,000 Coins", amount.getText().toString());
        // One swap takes Kash from 3 to 2 and coins from 0 to 1,000.
        click(swap, R.id.btn_swap);
        assertTrue(shows(swap, R.id.currency_amount_secondary, "1,000"));
        assertEquals("2", text(swap, R.id.currency_amount_primary));

        // Rafiki Coins swap one for one into Coins; the whole 1,000,000 is offered, so coins go
        // from 1,000 to 1,001,000.
        pick(from, "Rafiki Coins");
        assertEquals("1,000,000 Rafiki Coins → 1,000,000 Coins", amount.getText().toString());
        click(swap, R.id.btn_swap);
        assertTrue(shows(swap, R.id.currency_amount_secondary, "1,001,000"));
        assertEquals("0", text(swap, R.id.currency_amount_tertiary));

        // Swapping 1,000 Coins back gives 1 Kash: coins drop to 1,000,000 and Kash returns to 3.
        pick(from, "Coins");
        assertEquals("1,000 Coins → 1 Kash", amount.getText().toString());
        click(swap, R.id.btn_swap);
        assertTrue(shows(swap, R.id.currency_amount_primary, "3"));
        assertEquals("1,000,000", text(swap, R.id.currency_amount_secondary));

        // A typed amount that is not a dropdown entry and an empty amount are both refused on the
        // spot, each with its own toast.
        amount.setText("5 Kash", false);
        click(swap, R.id.btn_swap);
        assertEquals("Please pick an amount from the dropdown", ShadowToast.getTextOfLatestToast());
        amount.setText("", false);
        click(swap, R.id.btn_swap);
        assertEquals("Select an amount", ShadowToast.getTextOfLatestToast());
    }

    // ---- 5. Fix a missing transaction

    @Test
    public void fixMissingTransactionChecksTheCodeAndCreditsALostPayment() throws Exception {
        String phone = signedIn("Faraji");
        // With credit false, the payment is recorded with a code but not credited, which is what a
        // lost payment looks like; the route returns that code.
        String code = call("POST", "/_standin/wallet/pay", new JSONObject().put("phone", phone).put("amount", 200)
                .put("credit", false)).getString("transaction_code");
        WalletActivity wallet = Robolectric.buildActivity(WalletActivity.class).setup().get();
        assertTrue(until(() -> wallet.findViewById(R.id.empty_state_layout).getVisibility() == View.VISIBLE));

        click(wallet, R.id.fix_missing_transactions);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // An empty code is refused with a field error before any request goes out.
        dialog.findViewById(R.id.check_transactions).performClick();
        assertEquals("Transaction Code is empty", ((TextInputLayout) dialog.findViewById(R.id.transaction_code_til)).getError());

        ((TextView) dialog.findViewById(R.id.transaction_code_tiet)).setText("QZX1234567");
        dialog.findViewById(R.id.check_transactions).performClick();
        assertTrue(toast("We could not find an M-Pesa payment with code QZX1234567."));
        assertTrue(dialog.isShowing());

        ((TextView) dialog.findViewById(R.id.transaction_code_tiet)).setText(" " + code + " ");
        dialog.findViewById(R.id.check_transactions).performClick();
        assertTrue(toast("Transaction credited"));
        assertFalse(dialog.isShowing());
        // The wallet shows the 200 and two rows: the header and the credited payment.
        assertEquals("200", text(wallet, R.id.currency_amount_primary));
        assertEquals(2, rows(wallet));

        // Checking the same code again is refused as already credited.
        click(wallet, R.id.fix_missing_transactions);
        Dialog again = ShadowDialog.getLatestDialog();
        ((TextView) again.findViewById(R.id.transaction_code_tiet)).setText(code);
        again.findViewById(R.id.check_transactions).performClick();
        assertTrue(toast("Transaction " + code + " was already credited to your wallet."));
    }

    // ---- 6. Daily gift: once a day

    @Test
    public void dailyGiftFromHomeCreditsCoinsOncePerDay() throws Exception {
        String phone = signedIn("Gathoni");
        SelectGameActivity home = Robolectric.buildActivity(SelectGameActivity.class).setup().get();
        click(home, R.id.btnDailyGift);
        Intent intent = nextStarted(home);
        // Home starts the gift screen with advocacy_gift false; the default of true means a
        // missing extra also fails the assertion.
        assertFalse(intent.getBooleanExtra("advocacy_gift", true));
        ClaimGiftActivity gift = open(intent);
        assertEquals("Claim Your Daily Gift", text(gift, R.id.title));

        click(gift, R.id.redeem_gift);
        // A claim credits 1,000 Coins, and the app's cached wallet carries them at once.
        assertTrue(shows(gift, R.id.gift_message, "1,000 Coins"));
        assertEquals(1000, MyApplication.getInstance().getCachedWallet().getInt("coins"));
        click(gift, R.id.redeem_gift);
        // A second press on the same screen is refused on the spot, so the toast is checked
        // without waiting.
        assertEquals("You have already redeemed your gift", ShadowToast.getTextOfLatestToast());

        // A new gift screen from the same intent learns from the server that the gift is taken,
        // and shows why it is not offered.
        ClaimGiftActivity tomorrowNotYet = Robolectric.buildActivity(ClaimGiftActivity.class, intent).setup().get();
        click(tomorrowNotYet, R.id.redeem_gift);
        assertTrue(shows(tomorrowNotYet, R.id.gift_message, "Gift already claimed"));
        assertEquals("Gift only available for gamers who played yesterday", text(tomorrowNotYet, R.id.redeem_gift_message));

        WalletActivity wallet = Robolectric.buildActivity(WalletActivity.class).setup().get();
        // The wallet lists the header and the gift, whose row shows DR as its icon text.
        assertTrue(until(() -> rows(wallet) == 2));
        assertEquals("1,000", text(wallet, R.id.currency_amount_secondary));
        assertEquals("DR", rowText(wallet, 1, R.id.icon_text));
        assertEquals(1000, call("GET", "/_standin/wallet?phone=" + phone, null).getJSONObject("wallet").getInt("coins"));
    }

    // ---- 7. Live balance through the stream; the stream follows the session

    /** Runs the main looper's clock on in 3 s steps (the stream reconnects every 3 s) until cond holds. */
    private static boolean streamUntil(java.util.function.BooleanSupplier cond) {
        // Each check first advances the looper 3 s, so a stream reconnect comes due between
        // checks.
        return until(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            return cond.getAsBoolean();
        });
    }

    @Test
    public void aWalletChangeReachesTheOpenWalletScreenThroughTheStream() throws Exception {
        String phone = signedIn("Halima");
        WalletActivity wallet = Robolectric.buildActivity(WalletActivity.class).setup().get();
        // The empty state shows that the first fetch returned before the payment is made.
        assertTrue(until(() -> wallet.findViewById(R.id.empty_state_layout).getVisibility() == View.VISIBLE));

        paybill(phone, 250);
        // The 250 paid arrives through the stream, with no refresh.
        assertTrue(streamUntil(() -> "250".equals(text(wallet, R.id.currency_amount_primary))));
        // The stream also updates the app's cached wallet.
        assertEquals(250, MyApplication.getInstance().getCachedWallet().getInt("balance"));
    }

    @Test
    public void theStreamStartsWithARestoredSessionAndStopsAtSignOut() throws Exception {
        String phone = signedIn("Imani");
        MyApplication app = MyApplication.getInstance();
        // Stops the stream and runs onCreate again, as a restart with a saved token would; the
        // stream has to start again from the restored session.
        app.getWalletRealtimeManager().stop();
        app.onCreate();
        List<Integer> kash = new ArrayList<>();
        // Records the balance carried by each stream event.
        WalletRealtimeManager.Listener listener = w -> kash.add(w.optInt("balance"));
        app.getWalletRealtimeManager().addListener(listener);

        paybill(phone, 40);
        assertTrue(streamUntil(() -> kash.contains(40)));

        // A stop and a start with the same token (a pause and a resume) leave one stream: one
        // event a reconnect at most.
        app.getWalletRealtimeManager().stop();
        app.getWalletRealtimeManager().start(app.getToken());
        kash.clear();
        // Four 3 s steps, each followed by 500 ms for the network; one stream yields at most five
        // events in that time.
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            TestSupport.settle(500);
        }
        assertTrue(kash.toString(), kash.size() <= 5);

        // An empty token signs the user out, which stops the stream and clears the cached wallet.
        app.setToken("");
        paybill(phone, 60);
        // Ten 3 s steps pass without any event showing the 100 balance (40 plus 60), so no stream
        // is running.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            TestSupport.settle(100);
        }
        assertFalse(kash.contains(100));
        assertEquals(null, app.getCachedWallet());
    }
}
