/*
 * Lets the player set up a multiplayer card-game request by choosing a Kash or Coins stake,
 * picking one to four playmates and sending the invite to the backend. Stake choice drives one
 * refresh path, applyStakeState, which recolours the currency toggle, rewrites the balance
 * summary, shows a top-up button or deposit panel when the cached wallet cannot cover the stake,
 * and re-renders the playmate list. The wallet and the playmate list are shared through the
 * MyApplication singleton. The activity refreshes the wallet from realtime updates and from an
 * HTTP fetch, and it polls the player list every five seconds between onStart and onStop. All
 * network work runs on plain background threads, and every UI change is posted back with
 * runOnUiThread.
 */
package com.dorlara.app.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.dorlara.app.MyApplication;
import com.dorlara.app.R;
import com.dorlara.app.adapter.PlaymateAdapter;
import com.dorlara.app.classes.ui.AdvancedButton;
import com.dorlara.app.kadiak47.KadiAk47HowToPlayLauncher;
import com.dorlara.app.kadiak47.KadiAk47OptionsState;
import com.dorlara.app.listitem.PlaymateListItem;
import com.dorlara.app.model.Playmate;
import com.dorlara.app.model.StakeRange;
import com.dorlara.app.network.WalletRealtimeManager;
import com.dorlara.app.util.SystemBarInsets;
import com.dorlara.app.utils.SoundManager;
import com.dorlara.app.wallet.DepositActivity;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The per-screen state lives in fields: stakeType is either "Kash" or "Coins", and selectedStake
 * holds the chosen amount as text. The deposit and top-up fields record what the last rendered
 * money action would charge, so the click listeners bound once in bindStakeControls always read
 * the latest amounts.
 */
public class SelectExtraGameOptionsActivity extends AppCompatActivity {

    private String gameTitle;
    private String gameRef;

    /**
     * The default is Kash with a stake of "25". onCreate does not call
     * selectStakeForCurrentBalance, so this value stays until a chip or toggle is tapped; if 25 is
     * not in the stake list, no chip starts checked.
     */
    private String stakeType = "Kash";
    private String selectedStake = "25";
    private String howToPlayHtml = "";
    /**
     * Holds the lowercase purchase type, "kash" or "coins", that is sent as the request's type
     * field. It is kept apart from stakeType, which uses the capitalised form.
     */
    private String depositPurchaseType = "kash";
    private String topUpPurchaseType = "kash";

    /**
     * Set by showDepositPanel. The Pay fields are the KES amounts charged, and the Credit fields
     * are the possibly promoted amounts from promoCreditAmount.
     */
    private int depositOption1Pay;
    private int depositOption2Pay;
    private int depositOption3Pay;
    private int depositOption1Credit;
    private int depositOption2Credit;
    private int depositOption3Credit;
    /**
     * Set by the two top-up builders. Pay and credit are always equal here, so a top-up never
     * sends credit_amount.
     */
    private int topUpPay;
    private int topUpCredit;

    private ChipGroup chipGroup;
    private TextView currencyAmount;
    private TextView currencyName;
    private TextView currencyBalance;
    private TextView depositTitle;
    private TextView depositSubtitle;
    private TextView depositFooter;
    private TextView depositOption1;
    private TextView depositOption2;
    private TextView depositOption3;
    private Button btnCash;
    private Button btnCoins;
    private View depositPanel;
    private View depositOption1Button;
    private View depositOption2Button;
    private View depositOption3Button;
    private AdvancedButton swapCoinsButton;
    private AdvancedButton topUpButton;
    /**
     * Created lazily on first use and then reused, so later calls only swap the message. That lets
     * the purchase flow turn the "initiating" text into the "waiting" text without opening a
     * second dialog.
     */
    private Dialog mpesaDialog;

    private RecyclerView rvPhoneBook;
    private PlaymateAdapter playmateAdapter;
    private String searchQuery = "";
    private String preselectPlaymateId = "";
    /**
     * Keeps the poller, pull-to-refresh and the empty-state button from starting overlapping
     * fetches. It is set on the main thread and cleared only in the posted result callbacks.
     */
    private boolean fetchingPlaymates;
    private final Handler playmatesHandler = new Handler(Looper.getMainLooper());
    private static final String BASE_URL = "https://api.kadi-backend.example";
    /**
     * Stores each realtime wallet push in the app-wide cache and re-runs applyStakeState, so
     * balance text and top-up prompts follow the server. It is registered in onStart and removed
     * in onStop.
     */
    private final WalletRealtimeManager.Listener walletRealtimeListener = wallet -> {
        MyApplication.getInstance().setCachedWallet(wallet);
        applyStakeState();
    };
    /**
     * Re-posts itself after every run, so a single post starts an endless five-second chain until
     * removeCallbacks in stopPlaymatesPolling breaks it.
     */
    private final Runnable playmatesRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            fetchPlaymates(false);
            playmatesHandler.postDelayed(this, 5000);
        }
    };

    /**
     * The order of these calls matters. Selections are cleared before any rendering so picks left
     * over from an earlier screen in the shared playmate list are not reused. View fields are
     * bound before setupStakeAmounts reads chipGroup. The first applyStakeState runs while
     * playmateAdapter is still null, so it skips list rendering until setupPlaymatesRecycler has
     * run.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_extra_game_options);
        SystemBarInsets.configureLightScreen(this);

        bindGameExtras();
        clearPlaymateSelections();
        bindHelpButton();
        bindStakeControls();
        bindPlayButton();
        SystemBarInsets.applyBottomMargin(findViewById(R.id.play_button));
        applyInitialVisibility();
        setupStakeAmounts();
        applyStakeState();
        setupPlaymatesRecycler();
        bindPlayerRefreshAndSearch();
        fetchPlaymates(true);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Recomputes from the cached wallet before the realtime manager starts, because the cache
        // may have changed while the activity was stopped.
        applyStakeState();
        MyApplication.getInstance().getWalletRealtimeManager().addListener(walletRealtimeListener);
        MyApplication.getInstance().getWalletRealtimeManager().start(MyApplication.getInstance().getToken());
        startPlaymatesPolling();
        // A one-off fetch one second after start, separate from the five-second chain, so the list
        // refreshes soon after returning to the screen rather than waiting a full poll interval.
        playmatesHandler.postDelayed(() -> fetchPlaymates(false), 1000);
    }

    @Override
    protected void onStop() {
        stopPlaymatesPolling();
        MyApplication.getInstance().getWalletRealtimeManager().removeListener(walletRealtimeListener);
        super.onStop();
    }

    private void bindGameExtras() {
        // May be null when the extra is absent; it is passed to the help launcher unchanged.
        howToPlayHtml = getIntent().getStringExtra("HOW_TO_PLAY");
        // Read GAME extra with null check
        gameTitle = getIntent().hasExtra("GAME")
                ? getIntent().getStringExtra("GAME") : null;
        // A blank title falls back to "KADI", and the title is then upper-cased for display and
        // for the invite payload. gameRef keeps its case here; currentUserAcceptsStakeType
        // lower-cases it only when building its preference key.
        if (gameTitle == null || gameTitle.trim().isEmpty()) gameTitle = "KADI";
        gameTitle = gameTitle.toUpperCase();

        // Read GAME_REF extra with null check
        gameRef = getIntent().hasExtra("GAME_REF")
                ? getIntent().getStringExtra("GAME_REF") : null;
        if (gameRef == null || gameRef.trim().isEmpty()) gameRef = "kadi";
        // Used once by the first successful fetchPlaymates to pre-check that playmate, then reset
        // to "".
        preselectPlaymateId = getIntent().getStringExtra("PRESELECT_PLAYMATE_ID");
        if (preselectPlaymateId == null) preselectPlaymateId = "";

        TextView gameTitleView = findViewById(R.id.game_options_title);
        if (gameTitleView != null) gameTitleView.setText(gameTitle + " Options");
    }

    private void bindHelpButton() {
        View helpButton = findViewById(R.id.helpButton);
        if (helpButton != null) helpButton.setOnClickListener(view -> KadiAk47HowToPlayLauncher
                .openOptionsHelp(this, gameTitle, gameRef, howToPlayHtml));
    }

    private void bindPlayButton() {
        View playButton = findViewById(R.id.play_button);
        if (playButton != null) playButton.setOnClickListener(view -> sendGameRequest());
    }

    /**
     * These views start hidden; applyDepositState shows at most one of the top-up button or the
     * deposit panel afterwards.
     */
    private void applyInitialVisibility() {
        setGone(R.id.model_update_error);
        setGone(R.id.top_up);
        setGone(R.id.deposit_panel);
        setGone(R.id.swap_coins);
    }

    private void setGone(int id) {
        View view = findViewById(id);
        if (view != null) view.setVisibility(View.GONE);
    }

    /**
     * Both toggle buttons run the same sequence. They switch currency, pick a stake suited to the
     * new balance, rebuild the chips so the new stake is the checked one, then refresh everything
     * that depends on the stake.
     */
    private void bindStakeControls() {
        chipGroup = findViewById(R.id.chip_group);
        currencyAmount = findViewById(R.id.currency_amount);
        currencyName = findViewById(R.id.currency_name);
        currencyBalance = findViewById(R.id.currency_balance);
        btnCash = findViewById(R.id.btnCash);
        btnCoins = findViewById(R.id.btnCoins);
        swapCoinsButton = findViewById(R.id.swap_coins);
        topUpButton = findViewById(R.id.top_up);
        depositPanel = findViewById(R.id.deposit_panel);
        depositTitle = findViewById(R.id.deposit_title);
        depositSubtitle = findViewById(R.id.deposit_sub_title);
        depositFooter = findViewById(R.id.deposit_footer);
        depositOption1 = findViewById(R.id.deposit_option_1_title);
        depositOption2 = findViewById(R.id.deposit_option_2_title);
        depositOption3 = findViewById(R.id.deposit_option_3_title);
        depositOption1Button = findViewById(R.id.deposit_option_1_button);
        depositOption2Button = findViewById(R.id.deposit_option_2_button);
        depositOption3Button = findViewById(R.id.deposit_option_3_button);

        if (btnCash != null) btnCash.setOnClickListener(view -> {
            stakeType = "Kash";
            selectStakeForCurrentBalance();
            setupStakeAmounts();
            applyStakeState();
        });
        if (btnCoins != null) btnCoins.setOnClickListener(view -> {
            stakeType = "Coins";
            selectStakeForCurrentBalance();
            setupStakeAmounts();
            applyStakeState();
        });
        // The listeners read the deposit and top-up fields when clicked rather than when bound, so
        // they always charge whatever the latest showDepositPanel or top-up builder stored.
        if (depositOption1Button != null) depositOption1Button.setOnClickListener(view ->
                purchaseFromOptions(depositPurchaseType, depositOption1Pay, depositOption1Credit));
        if (depositOption2Button != null) depositOption2Button.setOnClickListener(view ->
                purchaseFromOptions(depositPurchaseType, depositOption2Pay, depositOption2Credit));
        if (depositOption3Button != null) depositOption3Button.setOnClickListener(view ->
                purchaseFromOptions(depositPurchaseType, depositOption3Pay, depositOption3Credit));
        if (topUpButton != null) topUpButton.setOnClickListener(view ->
                purchaseFromOptions(topUpPurchaseType, topUpPay, topUpCredit));
    }

    /**
     * Rebuilds the chips from scratch for the current currency and checks only the chip whose text
     * equals selectedStake. A chip tap copies its label back into selectedStake, so the label is
     * what parseAmount later reads.
     */
    private void setupStakeAmounts() {
        if (chipGroup == null) return;
        List<Integer> stakeAmounts = currentStakeAmounts();
        chipGroup.removeAllViews();
        for (Integer amount : stakeAmounts) {
            String stake = String.valueOf(amount);
            Chip chip = (Chip) getLayoutInflater().inflate(R.layout.row_stake_chip, chipGroup, false);
            chip.setId(View.generateViewId());
            chip.setText(stake);
            chip.setChecked(stake.equals(selectedStake));
            chip.setOnClickListener(view -> {
                selectedStake = ((Chip) view).getText().toString();
                chipGroup.check(view.getId());
                applyStakeState();
            });
            chipGroup.addView(chip);
        }
    }

    /**
     * This is the central refresh used after any stake, currency or wallet change. Playmate
     * rendering is guarded because renderPlaymates sets the shared chosen stake on Playmate, and
     * the recycler does not exist during the first call from onCreate.
     */
    private void applyStakeState() {
        applyToggleColors();
        updateStakeSummary();
        applyDepositState();
        if (playmateAdapter != null) {
            renderPlaymates();
            updateSelectedPlayersCount();
        }
    }

    /**
     * Whichever currency is active gets the positive button colours, and the other gets the chip
     * colours.
     */
    private void applyToggleColors() {
        if (btnCash == null || btnCoins == null) return;
        if ("Coins".equals(stakeType)) {
            tintButton(btnCash, attrColor(R.attr.chip_background), attrColor(R.attr.colorHighEmphasis));
            tintButton(btnCoins, attrColor(R.attr.positiveButtonBackgroundColor), attrColor(R.attr.positiveButtonTextColor));
        } else {
            tintButton(btnCash, attrColor(R.attr.positiveButtonBackgroundColor), attrColor(R.attr.positiveButtonTextColor));
            tintButton(btnCoins, attrColor(R.attr.chip_background), attrColor(R.attr.colorHighEmphasis));
        }
    }

    private void updateStakeSummary() {
        int balance = currentBalance();
        if (currencyAmount != null) currencyAmount.setText(formatAmount(selectedStake));
        if (currencyName != null) currencyName.setText(stakeType + ".");
        if (currencyBalance != null) currencyBalance.setText(
                "Current Balance: " + formatAmount(balance) + " " + stakeType);
    }

    /**
     * First hides every money action and resets the stake colour, so each call starts from a clean
     * state. It then shows a prompt only when the stake exceeds the balance. For Coins the test is
     * stake <= balance, so stake 500 with 500 coins shows nothing. coinKes converts coins to KES
     * by whole thousands, so 4,500 coins count as 4.
     */
    private void applyDepositState() {
        hideOptionalMoneyActions();
        int stake = parseAmount(selectedStake);
        int balance = currentBalance();
        int coinKes = coinBalance() / 1000;

        if (currencyAmount != null) {
            currencyAmount.setTextColor(attrColor(R.attr.positiveButtonBackgroundColor));
        }
        if ("Coins".equals(stakeType)) {
            if (stake <= balance) return;
            showCoinDepositNudgeOrTopUp(stake, balance);
        } else if (stake > balance) {
            showKashDepositNudgeOrTopUp(stake, balance, coinKes);
        }
    }

    private void hideOptionalMoneyActions() {
        setGone(R.id.swap_coins);
        setGone(R.id.top_up);
        setGone(R.id.deposit_panel);
    }

    /**
     * Offers the three-option deposit panel only when the suggested maximum deposit is above the
     * stake and Kash plus coin value together still fall short. Otherwise it shows a single top-up
     * for the shortfall. Example: stake 100, kash 90 gives a shortfall of 10, raised to the 25
     * minimum, and the minimum note is shown only when the amount was clamped to exactly 25.
     */
    private void showKashDepositNudgeOrTopUp(int stake, int kash, int coinKes) {
        KadiAk47OptionsState.DepositNudge nudge = KadiAk47OptionsState.depositNudge();
        // Math.max enforces the 25 Kash minimum. For stake 200 and kash 50 the result is 150.
        int remaining = Math.max(25, stake - kash);
        boolean useDepositPicker = nudge.suggestedDepositMax > stake && (coinKes + kash) < stake;
        if (useDepositPicker) {
            showDepositPanel(nudge, "Kash", nudge.suggestedDepositMin, nudge.suggestedDepositMid, nudge.suggestedDepositMax);
            if (currencyAmount != null) {
                currencyAmount.setTextColor(attrColor(R.attr.colorHighEmphasis));
            }
            return;
        }
        // Kash top-ups are one-to-one, so pay and credit are both the remaining Kash in KES.
        topUpPurchaseType = "kash";
        topUpPay = remaining;
        topUpCredit = remaining;
        if (topUpButton != null) {
            topUpButton.setPrefixText("You don't have enough Kash to continue");
            topUpButton.setButtonHeading("Top-up with " + formatAmount(remaining) + " Kash");
            topUpButton.setButtonSubHeading(formatAmount(remaining) + " KASH = "
                    + formatAmount(remaining) + " KES");
            topUpButton.setSuffixTextVisibility(remaining == 25 ? View.VISIBLE : View.GONE);
            topUpButton.setSuffixText("Minimum Kash Top-up: 25 Kash");
            topUpButton.setVisibility(View.VISIBLE);
        }
        if (currencyAmount != null) {
            currencyAmount.setTextColor(attrColor(R.attr.mehButtonBackgroundSolidColor));
        }
    }

    /**
     * Multiplies the suggested coin-deposit maximum by 1000 before comparing it with the coin
     * stake. The panel is used when that maximum would cover the stake, and otherwise a single
     * coin top-up is built.
     */
    private void showCoinDepositNudgeOrTopUp(int stake, int coins) {
        KadiAk47OptionsState.DepositNudge nudge = KadiAk47OptionsState.depositNudge();
        if (nudge.suggestedCoinDepositMax * 1000 > stake) {
            showDepositPanel(nudge, "Coins", nudge.suggestedCoinDepositMin,
                    nudge.suggestedCoinDepositMid, nudge.suggestedCoinDepositMax);
            if (currencyAmount != null) {
                currencyAmount.setTextColor(attrColor(R.attr.colorHighEmphasis));
            }
            return;
        }
        // Coins have a 10,000 minimum top-up. The KES charge is the coin shortfall divided by 1000
        // and rounded up, with a 10 KES floor. Example: stake 25,000 and 3,000 coins gives 22,000
        // coins and 22 KES; a 12,500 shortfall gives (12,500 + 999) / 1000 = 13 KES.
        int neededCoins = Math.max(10000, stake - coins);
        int neededKes = Math.max(10, (neededCoins + 999) / 1000);
        topUpPurchaseType = "coins";
        topUpPay = neededKes;
        topUpCredit = neededKes;
        if (topUpButton != null) {
            topUpButton.setPrefixText("You don't have enough Coins to continue");
            topUpButton.setButtonHeading("Top-up with " + formatAmount(neededCoins) + " Coins");
            topUpButton.setButtonSubHeading(formatAmount(neededCoins) + " COINS = "
                    + formatAmount(neededCoins / 1000) + " KES");
            topUpButton.setSuffixTextVisibility(neededCoins == 10000 ? View.VISIBLE : View.GONE);
            topUpButton.setSuffixText("Minimum Coins Top-up: 10,000 coins");
            topUpButton.setVisibility(View.VISIBLE);
        }
        if (currencyAmount != null) {
            currencyAmount.setTextColor(attrColor(R.attr.mehButtonBackgroundSolidColor));
        }
    }

    /**
     * Remembers the pay and promoted credit amounts for each option so the click listeners can
     * charge them later. The nudge title's "{currency}" placeholder is replaced with "Kash" or
     * "Coins", and the coin footer is used only for Coins.
     */
    private void showDepositPanel(KadiAk47OptionsState.DepositNudge nudge, String currency,
                                  int option1, int option2, int option3) {
        depositPurchaseType = "Coins".equals(currency) ? "coins" : "kash";
        depositOption1Pay = option1;
        depositOption2Pay = option2;
        depositOption3Pay = option3;
        depositOption1Credit = promoCreditAmount(currency, option1);
        depositOption2Credit = promoCreditAmount(currency, option2);
        depositOption3Credit = promoCreditAmount(currency, option3);
        if (depositTitle != null) depositTitle.setText(nudge.title.replace("{currency}", currency));
        if (depositSubtitle != null) depositSubtitle.setText(nudge.subtitle);
        if (depositFooter != null) {
            depositFooter.setText("Coins".equals(currency) ? nudge.coinFooter : nudge.footer);
        }
        if (depositOption1 != null) depositOption1.setText(formatAmount(option1));
        if (depositOption2 != null) depositOption2.setText(formatAmount(option2));
        if (depositOption3 != null) depositOption3.setText(formatAmount(option3));
        if (depositPanel != null) depositPanel.setVisibility(View.VISIBLE);
    }

    /**
     * Walks the stake list in order and keeps the last amount strictly below half the balance,
     * falling back to the first entry when none qualifies. Example: amounts 25, 50, 100, 200 with
     * balance 250 gives a half of 125, so 100 is chosen. With balance 101 the half is 50, and 50 >
     * 50 is false, so 25 is chosen.
     */
    private void selectStakeForCurrentBalance() {
        List<Integer> amounts = currentStakeAmounts();
        // An empty list leaves selectedStake as it was.
        if (amounts.isEmpty()) return;
        int balance = currentBalance();
        int selected = amounts.get(0);
        for (int i = 0; i < amounts.size(); i++) {
            int amount = amounts.get(i);
            if (balance / 2 > amount || i == 0) selected = amount;
        }
        selectedStake = String.valueOf(selected);
    }

    private List<Integer> currentStakeAmounts() {
        return "Coins".equals(stakeType)
                ? KadiAk47OptionsState.coinStakes(gameRef)
                : KadiAk47OptionsState.kashStakes(gameRef);
    }

    private int currentBalance() {
        return "Coins".equals(stakeType) ? coinBalance() : kashBalance();
    }

    private int kashBalance() {
        JSONObject wallet = MyApplication.getInstance().getCachedWallet();
        return wallet == null ? 0 : wallet.optInt("balance", 0);
    }

    /**
     * Bonus coins count toward the spendable coin balance. With no cached wallet both balances
     * read as 0, so any positive stake triggers a top-up prompt.
     */
    private int coinBalance() {
        JSONObject wallet = MyApplication.getInstance().getCachedWallet();
        return wallet == null ? 0 : wallet.optInt("coins", 0) + wallet.optInt("bonus_coins", 0);
    }

    /**
     * Maps certain pay amounts to a larger credited amount. Coins turn 27 into 30 and 45 into 50;
     * Kash turns 45 into 50 and 190 into 200; any other amount credits exactly what is paid.
     */
    private int promoCreditAmount(String currency, int payAmount) {
        if ("Coins".equals(currency)) {
            if (payAmount == 27) return 30;
            if (payAmount == 45) return 50;
        } else {
            if (payAmount == 45) return 50;
            if (payAmount == 190) return 200;
        }
        return payAmount;
    }

    /**
     * A zero pay amount means no option was ever stored, so nothing is sent. Spaces in the phone
     * become &nbsp; so the number stays on one line once the HTML is rendered. The dialog opens
     * before the request starts, and Math.max keeps the credit from ever dropping below the
     * payment.
     */
    private void purchaseFromOptions(String balanceType, int payAmount, int creditAmount) {
        if (payAmount <= 0) return;
        String actionType = "coins".equals(balanceType) ? "purchase_coins" : "purchase_kash";
        String cleanPhone = currentUserPhone().replace(" ", "&nbsp;");
        String prompting = "Initiating a M-pesa prompt of <strong>" + payAmount
                + "</strong> KES<br />sent to phone: <strong>" + cleanPhone + "</strong>";
        String waiting = "M-pesa prompt of <strong>" + payAmount
                + "</strong> KES<br />sent to phone: <strong>" + cleanPhone
                + "</strong>.<br />Please wait to enter m-pesa pin";
        showMpesaPromptDialog(prompting, true);
        sendPurchaseRequest(balanceType, actionType, payAmount, Math.max(payAmount, creditAmount), waiting);
    }

    /**
     * Both Kash and Coins purchases post to the same path and differ only in type and action_type.
     * credit_amount is added only for promoted options, for example paying 45 to receive 50.
     */
    private void sendPurchaseRequest(String type, String actionType, int amount, int creditAmount,
                                     String waitingMessage) {
        String token = MyApplication.getInstance().getToken();
        if (token == null || token.isEmpty()) {
            Toast.makeText(this, "Please sign in again", Toast.LENGTH_SHORT).show();
            return;
        }
        new Thread(() -> {
            try {
                URL url = new URL(BASE_URL + "/v1/purchase/coins");
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Authorization", "Bearer " + token);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setDoOutput(true);

                JSONObject payload = new JSONObject();
                payload.put("type", type);
                payload.put("amount", amount);
                payload.put("action_type", actionType);
                if (creditAmount > amount) payload.put("credit_amount", creditAmount);
                OutputStream os = connection.getOutputStream();
                os.write(payload.toString().getBytes());
                os.flush();
                os.close();

                // Non-2xx responses are still read through the error stream, so the server's
                // message can be shown in the toast.
                int code = connection.getResponseCode();
                String body = readResponse(connection, code);
                connection.disconnect();

                JSONObject response = new JSONObject(body);
                // Success needs both a 2xx code and success:true in the body.
                boolean success = code >= 200 && code < 300 && response.optBoolean("success", false);
                runOnUiThread(() -> {
                    if (success) {
                        JSONObject data = response.optJSONObject("data");
                        // A developer_mode response is treated as already paid. The dialog closes,
                        // a sound plays and the wallet is fetched again at once, instead of
                        // waiting for an M-Pesa PIN.
                        if (data != null && data.optBoolean("developer_mode", false)) {
                            if (mpesaDialog != null) mpesaDialog.cancel();
                            SoundManager.playChingChing(SelectExtraGameOptionsActivity.this);
                            fetchMiniWallet();
                            Toast.makeText(SelectExtraGameOptionsActivity.this,
                                    "Payment completed", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Reuses the open dialog and replaces the text with the waiting message.
                        showMpesaPromptDialog(waitingMessage, true);
                    } else {
                        if (mpesaDialog != null) mpesaDialog.cancel();
                        Toast.makeText(SelectExtraGameOptionsActivity.this,
                                response.optString("message", "Error occurred"), Toast.LENGTH_SHORT).show();
                    }
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    if (mpesaDialog != null) mpesaDialog.cancel();
                    Toast.makeText(SelectExtraGameOptionsActivity.this,
                            "Error occurred", Toast.LENGTH_SHORT).show();
                });
            }
        }).start();
    }

    /**
     * Pulls a fresh wallet after a completed purchase. Failures are ignored, and the cache changes
     * only on a 2xx code, success:true and a data object, after which applyStakeState redraws the
     * screen.
     */
    private void fetchMiniWallet() {
        String token = MyApplication.getInstance().getToken();
        if (token == null || token.isEmpty()) return;
        new Thread(() -> {
            try {
                URL url = new URL(BASE_URL + "/v2/wallet-mini");
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setRequestProperty("Authorization", "Bearer " + token);
                int code = connection.getResponseCode();
                String body = readResponse(connection, code);
                connection.disconnect();

                JSONObject response = new JSONObject(body);
                JSONObject data = response.optJSONObject("data");
                if (code >= 200 && code < 300 && response.optBoolean("success", false) && data != null) {
                    runOnUiThread(() -> {
                        MyApplication.getInstance().setCachedWallet(data);
                        applyStakeState();
                    });
                }
            } catch (Exception ignored) {
            }
        }).start();
    }

    /**
     * Chooses the normal stream for 2xx codes and the error stream otherwise. A missing stream
     * becomes "{}", which parses to an empty object whose success flag reads false. Lines are
     * joined without separators.
     */
    private String readResponse(HttpURLConnection connection, int code) throws Exception {
        InputStream inputStream = code >= 200 && code < 300
                ? connection.getInputStream() : connection.getErrorStream();
        if (inputStream == null) return "{}";
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder builder = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) builder.append(line);
        reader.close();
        return builder.toString();
    }

    /**
     * Rebinds the buttons on each call because the same dialog instance is reused. The show guard
     * avoids showing twice or on a finishing or destroyed activity. The width is forced to match
     * the parent after show so the dialog fills the screen horizontally.
     */
    private void showMpesaPromptDialog(String html, boolean showDepositManually) {
        if (mpesaDialog == null) {
            mpesaDialog = new Dialog(this);
            mpesaDialog.setContentView(R.layout.dialog_mpesa_prompt_sent);
            mpesaDialog.setCancelable(true);
        }
        TextView message = mpesaDialog.findViewById(R.id.message);
        Button cancel = mpesaDialog.findViewById(R.id.cancel);
        Button depositManually = mpesaDialog.findViewById(R.id.deposit_manually);
        message.setText(Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY));
        cancel.setOnClickListener(view -> mpesaDialog.cancel());
        depositManually.setVisibility(showDepositManually ? View.VISIBLE : View.GONE);
        depositManually.setOnClickListener(view -> {
            mpesaDialog.cancel();
            startActivity(new Intent(this, DepositActivity.class));
        });
        if (!mpesaDialog.isShowing() && !isFinishing() && !isDestroyed()) mpesaDialog.show();
        if (mpesaDialog.getWindow() != null) {
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            layoutParams.copyFrom(mpesaDialog.getWindow().getAttributes());
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            mpesaDialog.getWindow().setAttributes(layoutParams);
        }
    }

    /**
     * Reads the phone from a nested "user" object when present, otherwise from the root of the
     * stored user JSON. A blank value or a parse failure yields the literal "phone" for display.
     */
    private String currentUserPhone() {
        try {
            JSONObject root = new JSONObject(MyApplication.getInstance().getUserJson());
            JSONObject user = root.optJSONObject("user");
            String phone = user != null ? user.optString("phone", "") : root.optString("phone", "");
            return phone.isEmpty() ? "phone" : phone;
        } catch (Exception e) {
            return "phone";
        }
    }

    private String currentUserName() {
        try {
            JSONObject root = new JSONObject(MyApplication.getInstance().getUserJson());
            JSONObject user = root.optJSONObject("user");
            String name = user != null ? user.optString("name", "") : root.optString("name", "");
            return name.isEmpty() ? "Player" : name;
        } catch (Exception e) {
            return "Player";
        }
    }

    private String currentUserImage() {
        try {
            JSONObject root = new JSONObject(MyApplication.getInstance().getUserJson());
            JSONObject user = root.optJSONObject("user");
            return user != null ? user.optString("profile_image", "") : root.optString("profile_image", "");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Checks run in a fixed order before anything is sent: a sign-in token, at least one selected
     * player, the user's own setting for this stake type, enough balance, and every selected
     * player's stake range. A balance failure also re-runs applyDepositState so the top-up prompt
     * appears alongside the toast.
     */
    private void sendGameRequest() {
        String token = MyApplication.getInstance().getToken();
        if (token == null || token.isEmpty()) {
            Toast.makeText(this, "Please sign in again", Toast.LENGTH_SHORT).show();
            return;
        }
        JSONArray selected = selectedPlayersPayload();
        if (selected.length() < 1) {
            Toast.makeText(this, "You need to select at least 1 player(s) to continue",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        if (!currentUserAcceptsStakeType()) {
            Toast.makeText(this, "You have disabled " + stakeType + " game requests",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        if (!hasEnoughBalanceForStake()) {
            applyDepositState();
            Toast.makeText(this, "Top up to send this game request", Toast.LENGTH_SHORT).show();
            return;
        }
        String stakeRangeError = selectedPlayersStakeRangeError();
        if (!stakeRangeError.isEmpty()) {
            Toast.makeText(this, stakeRangeError, Toast.LENGTH_LONG).show();
            return;
        }

        // The button is disabled while the request runs, and every result path, including both
        // error paths, restores the "Next" label and re-enables it.
        View playButton = findViewById(R.id.play_button);
        if (playButton instanceof Button) {
            ((Button) playButton).setText("loading");
            playButton.setEnabled(false);
        }
        MyApplication.getInstance().clearDoNotDisturbForOutgoingRequest();
        new Thread(() -> {
            try {
                URL url = new URL(BASE_URL + "/v1/game-request");
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Authorization", "Bearer " + token);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setDoOutput(true);

                JSONObject payload = new JSONObject();
                payload.put("gameType", gameRef);
                // stakeAmount is sent as the chip's text, not as a parsed integer.
                payload.put("stakeAmount", selectedStake);
                payload.put("stakeType", stakeType);
                payload.put("players", selected);
                OutputStream os = connection.getOutputStream();
                os.write(payload.toString().getBytes());
                os.flush();
                os.close();

                int code = connection.getResponseCode();
                final String body = readResponse(connection, code);
                connection.disconnect();

                // A body that is not JSON, such as an HTML error page, is shown cut to its first
                // 200 characters rather than reaching the generic error toast.
                final JSONObject response;
                try {
                    response = new JSONObject(body);
                } catch (Exception parseErr) {
                    runOnUiThread(() -> {
                        if (playButton instanceof Button) {
                            ((Button) playButton).setText("Next");
                            playButton.setEnabled(true);
                        }
                        Toast.makeText(this, "Server error: " + body.substring(0, Math.min(body.length(), 200)),
                                Toast.LENGTH_LONG).show();
                    });
                    return;
                }
                runOnUiThread(() -> {
                    if (playButton instanceof Button) {
                        ((Button) playButton).setText("Next");
                        playButton.setEnabled(true);
                    }
                    if (code < 200 || code >= 300 || !response.optBoolean("success", false)) {
                        Toast.makeText(this, response.optString("message", "Error occurred"),
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The invite is read from data.invite, or from a top-level invite when there
                    // is no data object; without either, the pending screen is not opened.
                    JSONObject data = response.optJSONObject("data");
                    JSONObject invite = data == null ? response.optJSONObject("invite")
                            : data.optJSONObject("invite");
                    if (invite == null) {
                        Toast.makeText(this, "Game request missing invite", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    openInvitePending(invite);
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    if (playButton instanceof Button) {
                        ((Button) playButton).setText("Next");
                        playButton.setEnabled(true);
                    }
                    Toast.makeText(this, e.getMessage() != null
                            ? e.getMessage() : "Error occurred", Toast.LENGTH_LONG).show();
                });
            }
        }).start();
    }

    private boolean hasEnoughBalanceForStake() {
        return currentBalance() >= parseAmount(selectedStake);
    }

    /**
     * Builds a key from the lower-cased game ref and currency. For gameRef "Kadi" with Kash it
     * reads "preferred_stake:stake_kadi_kash". A missing key counts as "true", so stakes are
     * allowed unless explicitly set to something else.
     */
    private boolean currentUserAcceptsStakeType() {
        SharedPreferences prefs = getSharedPreferences("decoded_settings", MODE_PRIVATE);
        String prefix = "stake_";
        String suffix = "Coins".equals(stakeType) ? "_coins" : "_kash";
        String ref = gameRef == null || gameRef.trim().isEmpty()
                ? "kadi" : gameRef.trim().toLowerCase(Locale.US);
        String value = prefs.getString("preferred_stake:" + prefix + ref + suffix, "true");
        return "true".equals(value);
    }

    /**
     * Currency id 1 is matched for Coins and 4 for Kash. Selected players with no ranges are not
     * checked. Otherwise the first selected player with an out-of-range matching entry, or with no
     * matching currency at all, produces the message. Example: stake 500 against a 50–200 range
     * gives "Name accepts 50 - 200 Kash". An empty string means every player passed.
     */
    private String selectedPlayersStakeRangeError() {
        int stake = parseAmount(selectedStake);
        int targetCurrencyId = "Coins".equals(stakeType) ? 1 : 4;
        List<Playmate> playmates = MyApplication.getInstance().getPlaymates();
        for (Playmate playmate : playmates) {
            if (!playmate.isSelected()) continue;
            ArrayList<StakeRange> ranges = playmate.getStakeArray();
            if (ranges == null || ranges.isEmpty()) continue;
            boolean found = false;
            for (StakeRange range : ranges) {
                if (range.getCurrencyId() != targetCurrencyId) continue;
                found = true;
                int min = range.getMinStake();
                int max = range.getMaxStake();
                if (stake < min || stake > max) {
                    return playmate.getName() + " accepts " + formatAmount(min)
                            + " - " + formatAmount(max) + " " + stakeType;
                }
            }
            if (!found) {
                return playmate.getName() + " does not accept " + stakeType + " games";
            }
        }
        return "";
    }

    /**
     * Fills only fields the server left out, so server values win. Any failure while filling is
     * ignored and the invite is still stored app-wide and opened. The stake and game are also
     * passed as intent extras.
     */
    private void openInvitePending(JSONObject invite) {
        try {
            if (!invite.has("game_type")) invite.put("game_type", gameTitle);
            if (!invite.has("game_ref")) invite.put("game_ref", gameRef);
            if (!invite.has("stake_amount")) invite.put("stake_amount", selectedStake);
            if (!invite.has("stake_type")) invite.put("stake_type", stakeType);
            if (!invite.has("initiated_by_name")) invite.put("initiated_by_name", currentUserName());
            if (!invite.has("initiated_by_phone")) invite.put("initiated_by_phone", currentUserPhone());
            if (!invite.has("initiated_by_profile_image")) invite.put("initiated_by_profile_image", currentUserImage());
            if (!invite.has("status")) invite.put("status", "pending");
        } catch (Exception ignored) {
        }
        MyApplication.getInstance().setCurrentGameInvite(invite);
        Intent intent = new Intent(this, InvitePendingActivity.class);
        intent.putExtra("GAME", gameTitle);
        intent.putExtra("GAME_REF", gameRef);
        intent.putExtra("STAKE_AMOUNT", selectedStake);
        intent.putExtra("STAKE_TYPE", stakeType);
        startActivity(intent);
    }

    /**
     * Strips commas before parsing and reformats with US grouping, so "25000" and "25,000" both
     * show as "25,000". Text that does not parse shows as "0".
     */
    private String formatAmount(String amount) {
        return formatAmount(parseAmount(amount));
    }

    private String formatAmount(int amount) {
        return NumberFormat.getNumberInstance(Locale.US).format(amount);
    }

    private int parseAmount(String value) {
        try {
            return Integer.parseInt(value.replace(",", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private void tintButton(Button button, int backgroundColor, int textColor) {
        button.setBackgroundTintList(ColorStateList.valueOf(backgroundColor));
        button.setTextColor(textColor);
    }

    /**
     * Returns the resolved attribute data directly, so the attributes passed in are expected to
     * resolve to colour values.
     */
    private int attrColor(int attr) {
        TypedValue typedValue = new TypedValue();
        getTheme().resolveAttribute(attr, typedValue, true);
        return typedValue.data;
    }

    /**
     * Returns early when a fetch is already running, so the poller and manual refreshes never
     * overlap. The refresh spinner is shown only on user-driven fetches, while failures always
     * stop it.
     */
    private void fetchPlaymates(boolean showRefreshing) {
        String token = MyApplication.getInstance().getToken();
        if (token == null || token.isEmpty()) {
            Toast.makeText(this, "Please sign in again", Toast.LENGTH_SHORT).show();
            return;
        }
        if (fetchingPlaymates) return;
        fetchingPlaymates = true;
        SwipeRefreshLayout swipeContainer = findViewById(R.id.swipeContainer);
        if (showRefreshing && swipeContainer != null) swipeContainer.setRefreshing(true);
        new Thread(() -> {
            try {
                URL url = new URL(BASE_URL + "/v1/players/?category=consolidated");
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setRequestProperty("Authorization", "Bearer " + token);
                int code = connection.getResponseCode();
                String body = readResponse(connection, code);
                connection.disconnect();

                // A malformed body throws here and lands in the catch block, which shows a toast
                // only when the fetch was user-driven, so silent polls stay quiet.
                JSONObject response = new JSONObject(body);
                boolean success = code >= 200 && code < 300 && response.optBoolean("success", false);
                runOnUiThread(() -> {
                    fetchingPlaymates = false;
                    if (!success) {
                        SwipeRefreshLayout failedContainer = findViewById(R.id.swipeContainer);
                        if (failedContainer != null) failedContainer.setRefreshing(false);
                        Toast.makeText(this, response.optString("message", "Something went wrong"),
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Selections are captured from the old list before it is replaced, and each
                    // new Playmate is re-selected by uuid. Checked players therefore survive every
                    // five-second refresh, and the one-time preselected id is applied once and
                    // then cleared.
                    HashSet<String> selectedIds = selectedPlaymateIds();
                    JSONArray data = response.optJSONArray("data");
                    ArrayList<Playmate> playmates = new ArrayList<>();
                    if (data != null) {
                        for (int i = 0; i < data.length(); i++) {
                            JSONObject item = data.optJSONObject(i);
                            if (item == null) continue;
                            Playmate playmate = new Playmate();
                            playmate.setUuid(item.optString("uuid", ""));
                            playmate.setName(item.optString("name", "Player"));
                            playmate.setPhone(item.optString("phone", ""));
                            playmate.setProfileImage(item.optString("profileImage", ""));
                            playmate.setKashScore((float) item.optDouble("kashScore", 0));
                            playmate.setCoinScore((float) item.optDouble("coinScore", 0));
                            playmate.setIsBusy(item.optInt("isBusy", 0));
                            // Missing flags default to 1 for contact, playmate and verified, and
                            // to 0 for busy, online and playing states, which affects the role
                            // filter in renderPlaymates.
                            playmate.setIsContact(item.optInt("isContact", 1));
                            playmate.setIsInService(item.optInt("isInService", 0));
                            playmate.setIsOnForeground(item.optInt("isOnForeground", 0));
                            playmate.setIsActive(item.optInt("isActive", 0));
                            playmate.setIsPlaying(item.optInt("isPlaying", 0));
                            playmate.setIsPlaymate(item.optInt("isPlaymate", 1));
                            playmate.setIsVerified(item.optInt("isVerified", 1));
                            playmate.setOneOnOneGames(item.optInt("oneOnOneGames", 0));
                            playmate.setOneOnOneGamesWon(item.optInt("oneOnOneGamesWon", 0));
                            playmate.setOneOnOneGamesLost(item.optInt("oneOnOneGamesLost", 0));
                            playmate.setLastInteractionAt(item.optString("lastInteractionAt", ""));
                            playmate.setAppVersion(item.optString("appVersion", "1.0.0"));
                            playmate.setVersionCode(item.optInt("versionCode", 1));
                            playmate.setStakeArray(parseStakeArray(item.optJSONArray("stakeArray")));
                            playmate.setShowLastInteraction(item.optBoolean("showLastInteraction", false));
                            playmate.setShowSelectionAnimation(item.optBoolean("showSelectionAnimation", true));
                            boolean preselected = !preselectPlaymateId.isEmpty()
                                    && preselectPlaymateId.equals(playmate.getUuid());
                            playmate.setSelected(selectedIds.contains(playmate.getUuid()) || preselected);
                            playmates.add(playmate);
                        }
                    }
                    MyApplication.getInstance().setPlaymates(playmates);
                    preselectPlaymateId = "";
                    renderPlaymates();
                    updateSelectedPlayersCount();
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    fetchingPlaymates = false;
                    SwipeRefreshLayout failedContainer = findViewById(R.id.swipeContainer);
                    if (failedContainer != null) failedContainer.setRefreshing(false);
                    if (showRefreshing) {
                        Toast.makeText(this, "Something went wrong", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }).start();
    }

    /**
     * When a check pushes the selected count above four, that playmate is unselected again, a
     * toast explains the limit and the list is redrawn. The count line below is updated on every
     * toggle.
     */
    private void setupPlaymatesRecycler() {
        rvPhoneBook = findViewById(R.id.rvPhoneBook);
        playmateAdapter = new PlaymateAdapter(this, (playmate, isChecked) -> {
            if (isChecked && selectedPlaymateCount() > 4) {
                playmate.setSelected(false);
                Toast.makeText(this, "Select between 1 - 4 players to proceed",
                        Toast.LENGTH_SHORT).show();
                renderPlaymates();
            }
            updateSelectedPlayersCount();
        });
        rvPhoneBook.setLayoutManager(new LinearLayoutManager(this));
        rvPhoneBook.setAdapter(playmateAdapter);
    }

    private void bindPlayerRefreshAndSearch() {
        SwipeRefreshLayout swipeContainer = findViewById(R.id.swipeContainer);
        if (swipeContainer != null) {
            swipeContainer.setOnRefreshListener(() -> fetchPlaymates(true));
            swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
                    android.R.color.holo_green_light, android.R.color.holo_orange_light,
                    android.R.color.holo_red_light);
        }
        EditText searchBox = findViewById(R.id.searchBox);
        if (searchBox != null) {
            searchBox.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
                @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // The query is stored trimmed and lower-cased, and renderPlaymates compares it
                    // against lower-cased names.
                    searchQuery = s == null ? "" : s.toString().trim().toLowerCase(Locale.US);
                    renderPlaymates();
                }
                @Override public void afterTextChanged(Editable s) { }
            });
        }
    }

    /**
     * Publishes the chosen stake to Playmate before building the list items. Only players flagged
     * as a contact or a playmate whose name contains the search text are listed. The empty state
     * has two forms: with no search it offers a Refresh button, and with a search it hides the
     * button. The spinner is always stopped at the end, which is how a successful fetch ends its
     * refresh.
     */
    private void renderPlaymates() {
        Playmate.setChosenStake(parseAmount(selectedStake));
        ArrayList<Playmate> filtered = new ArrayList<>();
        for (Playmate playmate : MyApplication.getInstance().getPlaymates()) {
            String name = playmate.getName() == null ? "" : playmate.getName().toLowerCase(Locale.US);
            boolean matchesRole = playmate.getIsContact() == 1 || playmate.getIsPlaymate() == 1;
            boolean matchesSearch = searchQuery.isEmpty() || name.contains(searchQuery);
            if (matchesRole && matchesSearch) filtered.add(playmate);
        }

        ArrayList<PlaymateListItem> items = new ArrayList<>();
        for (Playmate playmate : filtered) {
            playmate.setShowSelectionAnimation(true);
            items.add(new PlaymateListItem(playmate));
        }
        if (playmateAdapter != null) playmateAdapter.submitList(items);

        View list = findViewById(R.id.rvPhoneBook);
        View emptyState = findViewById(R.id.empty_state_layout);
        TextView emptyHeading = findViewById(R.id.empty_state_msg_heading);
        TextView emptyText = findViewById(R.id.empty_state_msg_text);
        Button actionButton = findViewById(R.id.empty_state_action_button);
        boolean empty = items.isEmpty();
        if (list != null) list.setVisibility(empty ? View.GONE : View.VISIBLE);
        if (emptyState != null) emptyState.setVisibility(empty ? View.VISIBLE : View.GONE);
        if (empty && emptyHeading != null && emptyText != null) {
            if (searchQuery.isEmpty()) {
                emptyHeading.setText("No one is online at this time");
                emptyText.setText("Click on the refresh button");
                if (actionButton != null) {
                    actionButton.setText("Refresh");
                    actionButton.setVisibility(View.VISIBLE);
                    actionButton.setOnClickListener(v -> fetchPlaymates(true));
                }
            } else {
                emptyHeading.setText("No contacts found");
                emptyText.setText("Try adjusting your search to find what you are looking for");
                if (actionButton != null) actionButton.setVisibility(View.GONE);
            }
        }
        SwipeRefreshLayout swipeContainer = findViewById(R.id.swipeContainer);
        if (swipeContainer != null) swipeContainer.setRefreshing(false);
    }

    /**
     * The pot counts the sender too and is capped at five players, then pays out 90 per cent.
     * Example: stake 50 with 2 invited gives 50 × 3 × 0.9 = 135. The int cast drops fractions, so
     * stake 25 with 1 invited gives 45.
     */
    private void updateSelectedPlayersCount() {
        int selectedCount = selectedPlaymateCount();
        int playersIncludingYou = Math.min(selectedCount + 1, 5);
        int toWin = (int) (parseAmount(selectedStake) * playersIncludingYou * 0.9);
        TextView headingText = findViewById(R.id.heading_text);
        if (headingText != null) {
            headingText.setText(Html.fromHtml(
                    "Select between <strong>1</strong> - <strong>4</strong> players to proceed",
                    Html.FROM_HTML_MODE_LEGACY));
        }
        TextView subText = findViewById(R.id.heading_subtext);
        if (subText != null) {
            if (selectedCount > 0) {
                subText.setText(Html.fromHtml("Stake: <strong>" + formatAmount(selectedStake)
                        + "</strong>, Invite: <strong>" + selectedCount
                        + "</strong>, To Win: <strong>" + formatAmount(toWin) + " " + stakeType
                        + "</strong>", Html.FROM_HTML_MODE_LEGACY));
            } else {
                subText.setText(Html.fromHtml("<strong>0</strong> selected",
                        Html.FROM_HTML_MODE_LEGACY));
            }
        }
    }

    /**
     * Reads each field from its camelCase key first and falls back to snake_case, then to 0 or "".
     * Null entries are skipped. A null array returns an empty list, which the stake-range check
     * treats as no restriction.
     */
    private ArrayList<StakeRange> parseStakeArray(JSONArray rawArray) {
        ArrayList<StakeRange> ranges = new ArrayList<>();
        if (rawArray == null) return ranges;
        for (int i = 0; i < rawArray.length(); i++) {
            JSONObject raw = rawArray.optJSONObject(i);
            if (raw == null) continue;
            StakeRange range = new StakeRange();
            range.setCurrencyId(raw.optInt("currencyId", raw.optInt("currency_id", 0)));
            range.setCurrencyTitle(raw.optString("currencyTitle", raw.optString("currency_title", "")));
            range.setGameId(raw.optInt("gameId", raw.optInt("game_id", 0)));
            range.setGameTitle(raw.optString("gameTitle", raw.optString("game_title", "")));
            range.setMinStake(raw.optInt("minStake", raw.optInt("min_stake", 0)));
            range.setMaxStake(raw.optInt("maxStake", raw.optInt("max_stake", 0)));
            range.setOptimalStake(raw.optInt("optimalStake", raw.optInt("optimal_stake", 0)));
            ranges.add(range);
        }
        return ranges;
    }

    private int selectedPlaymateCount() {
        int count = 0;
        for (Playmate playmate : MyApplication.getInstance().getPlaymates()) {
            if (playmate.isSelected()) count++;
        }
        return count;
    }

    private HashSet<String> selectedPlaymateIds() {
        HashSet<String> ids = new HashSet<>();
        for (Playmate playmate : MyApplication.getInstance().getPlaymates()) {
            if (playmate.isSelected() && playmate.getUuid() != null) ids.add(playmate.getUuid());
        }
        return ids;
    }

    /**
     * Works on the shared list in place and writes it back only if a selection was actually
     * cleared.
     */
    private void clearPlaymateSelections() {
        List<Playmate> playmates = MyApplication.getInstance().getPlaymates();
        boolean changed = false;
        for (Playmate playmate : playmates) {
            if (playmate.isSelected()) {
                playmate.setSelected(false);
                changed = true;
            }
        }
        if (changed) MyApplication.getInstance().setPlaymates(playmates);
    }

    /**
     * Removing the callback first keeps repeated onStart calls from starting two parallel
     * five-second chains.
     */
    private void startPlaymatesPolling() {
        playmatesHandler.removeCallbacks(playmatesRefreshRunnable);
        playmatesHandler.postDelayed(playmatesRefreshRunnable, 5000);
    }

    private void stopPlaymatesPolling() {
        playmatesHandler.removeCallbacks(playmatesRefreshRunnable);
    }

    /**
     * Sends the uuid under both userId and uuid, along with the display fields. A put failure
     * still adds whatever was filled in before it.
     */
    private JSONArray selectedPlayersPayload() {
        JSONArray selected = new JSONArray();
        for (Playmate playmate : MyApplication.getInstance().getPlaymates()) {
            if (!playmate.isSelected()) continue;
            JSONObject raw = new JSONObject();
            try {
                raw.put("userId", playmate.getUuid());
                raw.put("uuid", playmate.getUuid());
                raw.put("name", playmate.getName());
                raw.put("phone", playmate.getPhone());
                raw.put("profileImage", playmate.getProfileImage());
            } catch (Exception ignored) {
            }
            selected.put(raw);
        }
        return selected;
    }
}
