/*
 * Shows the signed-in user's wallet balances and a list of transactions grouped by date. The data
 * comes from three places: the application's cached wallet, a REST fetch of the wallet endpoint,
 * and realtime push events. Every path goes through bindWalletBalances and records the wallet in
 * lastBoundWallet, which later compares and error handling depend on. Network calls run on plain
 * background threads, and their results are posted back with runOnUiThread, so every view and
 * field is touched only on the main thread. Reporting a missing transaction opens a dialog that
 * POSTs the code and then, for a pending status, polls a status endpoint on the main-looper
 * handler until a capped number of attempts is reached.
 */
package com.dorlara.app.wallet;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.dorlara.app.MyApplication;
import com.dorlara.app.R;
import com.dorlara.app.adapter.WalletTransactionAdapter;
import com.dorlara.app.model.Transaction;
import com.dorlara.app.network.WalletRealtimeManager;
import com.dorlara.app.util.SystemBarInsets;
import com.dorlara.app.utils.SoundManager;
import com.dorlara.app.wallet.items.TransactionHeaderItem;
import com.dorlara.app.wallet.items.TransactionRowItem;
import com.dorlara.app.wallet.items.WalletListItem;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class WalletActivity extends AppCompatActivity {

    private static final String BASE_URL = "https://wallet-backend.example";
    /**
     * Request code that links the deposit screen's result back to onActivityResult; only this code
     * with RESULT_OK triggers a refresh.
     */
    private static final int REQUEST_DEPOSIT = 3001;
    /**
     * Upper bound on status checks after a pending fix-transaction reply: polls at attempts 0 to 5
     * each schedule one check, so at most six requests go out about five seconds apart before the
     * still-checking toast.
     */
    private static final int MAX_FIX_TRANSACTION_POLLS = 6;

    private TextView kashAmount;
    private TextView coinsAmount;
    private TextView referralAmount;
    private TextView referralName;
    private TextView bonusAmount;
    private ImageButton depositBtn;
    private ImageButton withdrawBtn;
    private ImageButton swapBtn;
    private ImageButton giftBtn;
    private LinearLayout promoLayout;
    private LottieAnimationView promoAnimation;
    private TextView bannerTitle;
    private TextView bannerDescription;
    private TextView bannerCta;
    private View shineView;
    private Animation shineAnimation;

    private RecyclerView rvTransactions;
    private SwipeRefreshLayout swipeContainer;
    private WalletTransactionAdapter adapter;
    private ProgressDialog progressDialog;
    /**
     * Set before opening withdraw or swap, and cleared by onResume, so returning from either
     * screen refreshes the wallet once.
     */
    private boolean refreshOnResume = false;
    /**
     * Main-looper handler that runs the delayed status polls, so each poll starts on the UI
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Holds the most recently opened dialog so a successful submission can dismiss it; each tap on
     * the fix button replaces it with a new dialog.
     */
    private Dialog missingTransactionDialog;
    /**
     * Last wallet shown on screen from cache, fetch or push. The realtime listener compares new
     * events against it, and fetch failures clear the screen only while it is still null.
     */
    private JSONObject lastBoundWallet;
    // Skips the first realtime event after (re)subscribing
    private boolean ignoreNextRealtimeEvent = true;
    /**
     * Runs on whatever thread WalletRealtimeManager delivers on. It plays the credit sound only
     * when some balance rose compared with the last bound wallet, then rebinds balances without
     * touching the transaction list.
     */
    private final WalletRealtimeManager.Listener walletRealtimeListener = wallet -> {
        if (ignoreNextRealtimeEvent) {
            ignoreNextRealtimeEvent = false;
            return;
        }
        if (walletCreditIncreased(wallet, lastBoundWallet)) {
            SoundManager.playChingChing(this);
        }
        bindRealtimeWalletData(wallet);
    };

    private ConstraintLayout emptyStateLayout;
    private ImageView emptyStateImage;
    private ImageView emptyStateVector;
    private TextView emptyHeading;
    private TextView emptyText;
    private Button emptyActionButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallet);
        SystemBarInsets.configureLightScreen(this);

        bindViews();
        setupRecyclerView();
        setupClicks();
        setupPromoBanner();

        JSONObject cachedWallet = MyApplication.getInstance().getCachedWallet();
        if (cachedWallet == null) {
            fetchWallet(true);
        } else {
            bindCachedWalletData(cachedWallet);
        }
    }

    @Override
    protected void onStart() {
        // Binds the cache first so a returning screen shows the latest known values at once, then
        // refreshes silently in the background.
        super.onStart();
        JSONObject cachedWallet = MyApplication.getInstance().getCachedWallet();
        if (cachedWallet != null) {
            bindCachedWalletData(cachedWallet);
        }
        fetchWallet(false);
        // Reset before the listener is registered, so the skip already applies to the first event
        // delivered after subscribing.
        ignoreNextRealtimeEvent = true;
        MyApplication.getInstance().getWalletRealtimeManager().addListener(walletRealtimeListener);
        // start is called with the current token on every onStart, so a token that changed while
        // the screen was stopped is passed to the manager again.
        MyApplication.getInstance().getWalletRealtimeManager().start(MyApplication.getInstance().getToken());
    }

    @Override
    protected void onStop() {
        // Unregistered before super.onStop so no realtime binds reach the views while the activity
        // is not visible.
        MyApplication.getInstance().getWalletRealtimeManager().removeListener(walletRealtimeListener);
        super.onStop();
    }

    private void bindViews() {
        kashAmount = findViewById(R.id.currency_amount_primary);
        coinsAmount = findViewById(R.id.currency_amount_secondary);
        referralAmount = findViewById(R.id.currency_amount_tertiary);
        referralName = findViewById(R.id.currency_name_tertiary);
        bonusAmount = findViewById(R.id.currency_bonus_amount);
        depositBtn = findViewById(R.id.deposit);
        withdrawBtn = findViewById(R.id.withdraw);
        swapBtn = findViewById(R.id.swap);
        giftBtn = findViewById(R.id.gift);
        promoLayout = findViewById(R.id.deal_of_the_day_layout);
        bannerTitle = findViewById(R.id.banner_title);
        bannerDescription = findViewById(R.id.banner_description);
        bannerCta = findViewById(R.id.banner_CTA);
        shineView = findViewById(R.id.shine_view);
        promoAnimation = findViewById(R.id.dealOfTheDayAnimation);
        rvTransactions = findViewById(R.id.rvTransactions);
        swipeContainer = findViewById(R.id.swipeContainer);
        // Pads the list by the bottom system bar inset so its last rows are not hidden behind the
        // navigation bar.
        SystemBarInsets.applyBottomPadding(rvTransactions);

        emptyStateLayout = findViewById(R.id.empty_state_layout);
        emptyStateImage = findViewById(R.id.empty_state_image);
        emptyStateVector = findViewById(R.id.empty_state_vector);
        emptyHeading = findViewById(R.id.empty_state_msg_heading);
        emptyText = findViewById(R.id.empty_state_msg_text);
        emptyActionButton = findViewById(R.id.empty_state_action_button);

        findViewById(R.id.back_button).setOnClickListener(v -> finish());
        progressDialog = new ProgressDialog(this);
        shineAnimation = AnimationUtils.loadAnimation(this, R.anim.left_right);
    }

    private void setupRecyclerView() {
        adapter = new WalletTransactionAdapter();
        rvTransactions.setLayoutManager(new LinearLayoutManager(this));
        rvTransactions.setAdapter(adapter);
        // Pull-to-refresh fetches with the spinner on, so the fetch itself turns the spinner off
        // when it completes.
        swipeContainer.setOnRefreshListener(() -> fetchWallet(true));
    }

    private void setupClicks() {
        // Deposit is opened for a result; only a RESULT_OK return refreshes the wallet, through
        // onActivityResult.
        depositBtn.setOnClickListener(v -> startActivityForResult(new Intent(this, DepositActivity.class), REQUEST_DEPOSIT));
        withdrawBtn.setOnClickListener(v -> {
            refreshOnResume = true;
            startActivity(new Intent(this, WithdrawActivity.class));
        });
        swapBtn.setOnClickListener(v -> {
            refreshOnResume = true;
            startActivity(new Intent(this, SwapActivity.class));
        });
        giftBtn.setOnClickListener(v -> Toast.makeText(this, "Send Gift clicked", Toast.LENGTH_SHORT).show());
        findViewById(R.id.fix_missing_transactions).setOnClickListener(v -> showMissingTransactionDialog());
        // The empty-state button retries the same fetch as pull-to-refresh.
        emptyActionButton.setOnClickListener(v -> fetchWallet(true));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_DEPOSIT && resultCode == RESULT_OK) {
            fetchWallet(false);
        }
    }

    /**
     * Handles a full server wallet. A null payload shows the empty state; otherwise it updates
     * balances, lastBoundWallet and the shared cache, then rebuilds the list. A missing or empty
     * transactions array also ends in the empty state.
     */
    private void bindWalletData(JSONObject walletObj) {
        if (walletObj == null) {
            showEmptyState();
            return;
        }

        bindWalletBalances(walletObj);
        lastBoundWallet = walletObj;
        MyApplication.getInstance().setCachedWallet(walletObj);
        showTransactions(buildTransactionItems(walletObj.optJSONArray("transactions")));
    }

    /**
     * Unlike bindWalletData it does not write the cache back. It rebuilds the list only when the
     * cached object has a transactions key, so a cached wallet without one leaves the current list
     * showing.
     */
    private void bindCachedWalletData(JSONObject walletObj) {
        if (walletObj == null) {
            return;
        }
        bindWalletBalances(walletObj);
        lastBoundWallet = walletObj;
        if (walletObj.has("transactions")) {
            showTransactions(buildTransactionItems(walletObj.optJSONArray("transactions")));
        }
    }

    /**
     * Push events update balances and the cache but never the list, so transactions refresh only
     * on a fetch.
     */
    private void bindRealtimeWalletData(JSONObject walletObj) {
        if (walletObj == null) {
            return;
        }
        bindWalletBalances(walletObj);
        lastBoundWallet = walletObj;
        MyApplication.getInstance().setCachedWallet(walletObj);
    }

    /**
     * Each missing numeric key shows as 0. The referral label gets a trailing colon, which
     * humanCurrency strips again when it reuses this label.
     */
    private void bindWalletBalances(JSONObject walletObj) {
        if (walletObj == null) {
            return;
        }
        kashAmount.setText(formatNumber(walletObj.optInt("balance", 0)));
        coinsAmount.setText(formatNumber(walletObj.optInt("coins", 0)));
        referralAmount.setText(formatNumber(walletObj.optInt("referral_points", 0)));
        referralName.setText(walletObj.optString("referral_points_name", "Referral Points") + ":");
        bonusAmount.setText(formatNumber(walletObj.optInt("bonus_coins", 0)));
    }

    /**
     * True when any of the four balances is strictly higher in the new wallet; a drop in one and a
     * rise in another still counts. Example: balance 100 then 150 with coins unchanged returns
     * true. Either wallet being null returns false, so the very first bind never plays the sound.
     */
    private boolean walletCreditIncreased(JSONObject nextWallet, JSONObject previousWallet) {
        if (nextWallet == null || previousWallet == null) {
            return false;
        }
        return nextWallet.optInt("balance", 0) > previousWallet.optInt("balance", 0)
                || nextWallet.optInt("coins", 0) > previousWallet.optInt("coins", 0)
                || nextWallet.optInt("referral_points", 0) > previousWallet.optInt("referral_points", 0)
                || nextWallet.optInt("bonus_coins", 0) > previousWallet.optInt("bonus_coins", 0);
    }

    /**
     * Walks the server array in order and inserts a header whenever the date group differs from
     * the previous row's. The groups are never empty strings, so the first row always gets a
     * header. Example: two rows from today and one older row give Today, row, row, the older
     * date's header, row, which is five items. Rows from the same day that are not next to each
     * other get two headers. Non-object entries are skipped.
     */
    private List<WalletListItem> buildTransactionItems(JSONArray transactions) {
        List<WalletListItem> items = new ArrayList<>();
        if (transactions == null || transactions.length() == 0) {
            return items;
        }

        String currentGroup = "";
        for (int i = 0; i < transactions.length(); i++) {
            JSONObject transactionObj = transactions.optJSONObject(i);
            if (transactionObj == null) {
                continue;
            }

            String createdAt = transactionObj.optString("created_at", "");
            String group = formatDateHeader(createdAt);
            if (!group.equals(currentGroup)) {
                currentGroup = group;
                TransactionHeaderItem header = new TransactionHeaderItem();
                header.setHeaderTitle(currentGroup);
                items.add(header);
            }

            items.add(row(
                    transactionObj.optString("uuid", ""),
                    humanAction(transactionObj.optString("transaction_action_type", "")),
                    transactionObj.optString("transaction_type", ""),
                    humanCurrency(transactionObj.optString("currency_type", "")),
                    transactionObj.optInt("amount", 0),
                    formatTime(createdAt)
            ));
        }

        return items;
    }

    /**
     * Wraps one transaction's display values in a Transaction model inside a row item. createdAt
     * here is already the formatted time, not the raw timestamp.
     */
    private TransactionRowItem row(String uuid, String actionType, String transactionType, String currencyType, int amount, String createdAt) {
        Transaction transaction = new Transaction();
        transaction.setUuid(uuid);
        transaction.setTransactionActionType(actionType);
        transaction.setTransactionType(transactionType);
        transaction.setCurrencyType(currencyType);
        transaction.setAmount(amount);
        transaction.setCreatedAt(createdAt);

        TransactionRowItem item = new TransactionRowItem();
        item.setTransaction(transaction);
        return item;
    }

    /**
     * A null or empty list swaps the swipe container for the empty state; otherwise it restores
     * the list and hands the items to the adapter.
     */
    private void showTransactions(List<WalletListItem> items) {
        if (items == null || items.isEmpty()) {
            showEmptyState();
            return;
        }

        swipeContainer.setVisibility(View.VISIBLE);
        emptyStateLayout.setVisibility(View.GONE);
        adapter.submitList(items);
    }

    /**
     * Hides the whole list container and shows the not-found image with a Refresh button wired to
     * fetchWallet(true).
     */
    private void showEmptyState() {
        swipeContainer.setVisibility(View.GONE);
        emptyStateLayout.setVisibility(View.VISIBLE);
        emptyStateImage.setImageResource(R.drawable.error_not_found);
        emptyHeading.setText("No Transactions found");
        emptyText.setText("Click on the refresh button");
        emptyStateVector.setVisibility(View.GONE);
        emptyActionButton.setVisibility(View.VISIBLE);
        emptyActionButton.setText("Refresh");
    }

    /**
     * With no token it shows the empty state and sends no request. The spinner is turned on and
     * off only when showRefreshIndicator is true, so silent fetches never touch it.
     */
    private void fetchWallet(boolean showRefreshIndicator) {
        String token = MyApplication.getInstance().getToken();
        if (token == null || token.isEmpty()) {
            showEmptyState();
            return;
        }

        if (showRefreshIndicator) {
            swipeContainer.setRefreshing(true);
        }

        new Thread(() -> {
            try {
                URL url = new URL(BASE_URL + "/v2/wallet");
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setRequestProperty("Authorization", "Bearer " + token);

                int statusCode = connection.getResponseCode();
                // For a non-2xx status the body is read from the error stream, so server error
                // messages still reach the toast below.
                String responseBody = readResponse(connection, statusCode);
                connection.disconnect();

                // A body that is not a JSON object throws here and lands in the catch, which shows
                // the generic toast.
                JSONObject response = new JSONObject(responseBody);
                // Success needs both a 2xx status and a true success flag in the body; either
                // missing counts as failure.
                boolean success = statusCode >= 200 && statusCode < 300 && response.optBoolean("success", false);

                runOnUiThread(() -> {
                    if (showRefreshIndicator) {
                        swipeContainer.setRefreshing(false);
                    }
                    if (success) {
                        bindWalletData(response.optJSONObject("data"));
                    } else {
                        // On failure, wallet data already on screen is left in place and only the
                        // toast appears; the empty state is shown only when nothing has been bound
                        // yet.
                        if (lastBoundWallet == null) {
                            showEmptyState();
                        }
                        Toast.makeText(this, response.optString("message", "Try Again Later"), Toast.LENGTH_SHORT).show();
                    }
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    if (showRefreshIndicator) {
                        swipeContainer.setRefreshing(false);
                    }
                    if (lastBoundWallet == null) {
                        showEmptyState();
                    }
                    Toast.makeText(this, "Try Again Later", Toast.LENGTH_SHORT).show();
                });
            }
        }).start();
    }

    /**
     * Keeps the promo banner hidden and stops any shine animation on it.
     */
    private void setupPromoBanner() {
        promoLayout.setVisibility(View.GONE);
        shineView.clearAnimation();
    }

    private void showMissingTransactionDialog() {
        missingTransactionDialog = new Dialog(this);
        missingTransactionDialog.setContentView(R.layout.dialog_missing_transactions);
        missingTransactionDialog.setCancelable(true);

        // The params are copied from the dialog window before show but applied after it, so the
        // dialog is widened to full width once its window is laid out.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        if (missingTransactionDialog.getWindow() != null) {
            layoutParams.copyFrom(missingTransactionDialog.getWindow().getAttributes());
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        }

        TextInputLayout layout = missingTransactionDialog.findViewById(R.id.transaction_code_til);
        TextInputEditText transactionCode = missingTransactionDialog.findViewById(R.id.transaction_code_tiet);
        Button checkTransactions = missingTransactionDialog.findViewById(R.id.check_transactions);

        checkTransactions.setOnClickListener(v -> {
            // The code is trimmed, so input made only of spaces counts as empty and shows the
            // field error instead of sending a request.
            String code = transactionCode.getText() == null ? "" : transactionCode.getText().toString().trim();
            if (code.isEmpty()) {
                layout.setError("Transaction Code is empty");
            } else {
                layout.setError(null);
                submitMissingTransactionCode(code);
            }
        });

        missingTransactionDialog.show();
        if (missingTransactionDialog.getWindow() != null) {
            missingTransactionDialog.getWindow().setAttributes(layoutParams);
        }
    }

    /**
     * Formats with US grouping regardless of device locale, so 1234567 becomes "1,234,567".
     */
    private String formatNumber(int value) {
        return NumberFormat.getNumberInstance(Locale.US).format(value);
    }

    /**
     * Maps server currency keys case-insensitively to display names. referral_coins reuses the
     * referral label with colons removed, so "Referral Points:" gives "Referral Points". Null or
     * empty falls back to "Coins"; any other value is shown unchanged.
     */
    private String humanCurrency(String currencyType) {
        if ("kash".equalsIgnoreCase(currencyType)) {
            return "Kash";
        }
        if ("coins".equalsIgnoreCase(currencyType)) {
            return "Coins";
        }
        if ("referral_coins".equalsIgnoreCase(currencyType)) {
            return referralName.getText().toString().replace(":", "");
        }
        if ("bonus_coins".equalsIgnoreCase(currencyType)) {
            return "Bonus Coins";
        }
        return (currencyType == null || currencyType.isEmpty()) ? "Coins" : currencyType;
    }

    /**
     * Turns underscores into spaces and capitalizes the first letter of each word, leaving the
     * other letters as they are. Example: "deposit_bonus" gives "Deposit Bonus". Doubled
     * separators produce empty parts, which are skipped, so no extra spaces appear. Null or empty
     * gives "Transaction".
     */
    private String humanAction(String actionType) {
        if (actionType == null || actionType.isEmpty()) {
            return "Transaction";
        }
        String[] parts = actionType.replace("_", " ").split(" ");
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            if (!part.isEmpty()) {
                if (builder.length() > 0) {
                    builder.append(" ");
                }
                builder.append(part.substring(0, 1).toUpperCase(Locale.US)).append(part.length() > 1 ? part.substring(1) : "");
            }
        }
        return builder.toString();
    }

    /**
     * An unparseable or missing timestamp is put under "Today". Two dates are on the same day when
     * their year-month-day strings match in the device's time zone. Other days show as a two-digit
     * day and a short English month name.
     */
    private String formatDateHeader(String createdAt) {
        Date date = parseDate(createdAt);
        if (date == null) {
            return "Today";
        }
        SimpleDateFormat sameDay = new SimpleDateFormat("yyyyMMdd", Locale.US);
        if (sameDay.format(new Date()).equals(sameDay.format(date))) {
            return "Today";
        }
        return new SimpleDateFormat("dd MMM", Locale.US).format(date);
    }

    private String formatTime(String createdAt) {
        Date date = parseDate(createdAt);
        // Gives a 12-hour time with AM or PM; when parsing fails the raw string is shown instead,
        // and null becomes empty.
        return date == null ? (createdAt == null ? "" : createdAt) : new SimpleDateFormat("hh:mm a", Locale.US).format(date);
    }

    /**
     * Tries the patterns in order and returns the first successful parse. The offset forms come
     * first, then the literal-Z forms, then a space-separated form. Because SimpleDateFormat.parse
     * only needs a matching prefix, the order decides which pattern takes a string. Returns null
     * when no pattern matches.
     */
    private Date parseDate(String createdAt) {
        if (createdAt == null || createdAt.isEmpty()) {
            return null;
        }
        String[] patterns = {
                "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
                "yyyy-MM-dd'T'HH:mm:ssXXX",
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                "yyyy-MM-dd'T'HH:mm:ss'Z'",
                "yyyy-MM-dd HH:mm:ss"
        };
        for (String pattern : patterns) {
            try {
                SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
                return format.parse(createdAt);
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    private void submitMissingTransactionCode(String transactionCode) {
        progressDialog.setMessage("Sending Transaction Code");
        // The progress dialog opens before the token check, so the missing-token path must dismiss
        // it again.
        progressDialog.show();

        String token = MyApplication.getInstance().getToken();
        if (token == null || token.isEmpty()) {
            progressDialog.dismiss();
            Toast.makeText(this, "Please sign in again", Toast.LENGTH_SHORT).show();
            return;
        }

        new Thread(() -> {
            try {
                URL url = new URL(BASE_URL + "/v2/wallet/fix-transaction");
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Authorization", "Bearer " + token);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setDoOutput(true);

                JSONObject payload = new JSONObject();
                // The body is a single-field JSON object with the code exactly as trimmed by the
                // dialog.
                payload.put("transaction_code", transactionCode);

                OutputStream os = connection.getOutputStream();
                os.write(payload.toString().getBytes());
                os.flush();
                os.close();

                int statusCode = connection.getResponseCode();
                String responseBody = readResponse(connection, statusCode);
                connection.disconnect();

                JSONObject response = new JSONObject(responseBody);
                boolean success = statusCode >= 200 && statusCode < 300 && response.optBoolean("success", false);

                runOnUiThread(() -> {
                    progressDialog.dismiss();
                    if (success) {
                        // A successful reply closes the code dialog. A wallet in the reply is
                        // bound at once with the credit sound; with no wallet in the reply the
                        // balances are left as they were.
                        if (missingTransactionDialog != null) {
                            missingTransactionDialog.dismiss();
                        }
                        JSONObject data = response.optJSONObject("data");
                        JSONObject wallet = data == null ? null : data.optJSONObject("wallet");
                        if (wallet != null) {
                            bindWalletData(wallet);
                            SoundManager.playChingChing(this);
                        }
                        Toast.makeText(this, response.optString("message", "Transaction credited"), Toast.LENGTH_SHORT).show();
                        String status = data == null ? "" : data.optString("status", "");
                        // Only these two pending statuses start polling, from attempt 0; any other
                        // status ends the flow after the toast.
                        if ("query_sent".equals(status) || "submitted".equals(status)) {
                            pollMissingTransactionStatus(transactionCode, 0);
                        }
                    } else {
                        Toast.makeText(this, response.optString("message", "Try Again Later"), Toast.LENGTH_SHORT).show();
                    }
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    progressDialog.dismiss();
                    Toast.makeText(this, "Try Again Later", Toast.LENGTH_SHORT).show();
                });
            }
        }).start();
    }

    /**
     * attempt counts the checks already made. Each call schedules a check labelled attempt + 1
     * five seconds later, and the check passes that number back here when the result is not yet
     * credited. So poll(0) leads to check(1) and then poll(1), and so on until poll(6) stops with
     * a toast.
     */
    private void pollMissingTransactionStatus(String transactionCode, int attempt) {
        if (attempt >= MAX_FIX_TRANSACTION_POLLS) {
            Toast.makeText(this, "Still checking transaction", Toast.LENGTH_SHORT).show();
            return;
        }

        // Posted on the main-looper handler. onDestroy removes the callbacks still waiting, so a
        // poll can still run after the activity has stopped, but not once it is destroyed.
        handler.postDelayed(() -> checkMissingTransactionStatus(transactionCode, attempt + 1), 5000);
    }

    /**
     * Silently stops polling when the token is gone. The code is URL-encoded as UTF-8 so
     * characters such as spaces or ampersands survive in the query string.
     */
    private void checkMissingTransactionStatus(String transactionCode, int attempt) {
        String token = MyApplication.getInstance().getToken();
        if (token == null || token.isEmpty()) {
            return;
        }

        new Thread(() -> {
            try {
                String encodedCode = URLEncoder.encode(transactionCode, StandardCharsets.UTF_8.name());
                URL url = new URL(BASE_URL + "/v2/wallet/fix-transaction/status?transaction_code=" + encodedCode);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setRequestProperty("Authorization", "Bearer " + token);

                int statusCode = connection.getResponseCode();
                String responseBody = readResponse(connection, statusCode);
                connection.disconnect();

                JSONObject response = new JSONObject(responseBody);
                boolean success = statusCode >= 200 && statusCode < 300 && response.optBoolean("success", false);

                runOnUiThread(() -> {
                    // A non-success reply stops polling for good with the server message or a
                    // wrong-code toast.
                    if (!success) {
                        Toast.makeText(this, response.optString("message", "Wrong transaction code"), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    JSONObject data = response.optJSONObject("data");
                    // Any status other than "credited", including a missing data object, schedules
                    // another poll; credited binds the returned wallet if one is present.
                    if ("credited".equals(data == null ? "" : data.optString("status", ""))) {
                        JSONObject wallet = data.optJSONObject("wallet");
                        if (wallet != null) {
                            bindWalletData(wallet);
                            SoundManager.playChingChing(this);
                        }
                        Toast.makeText(this, "Transaction credited", Toast.LENGTH_SHORT).show();
                    } else {
                        pollMissingTransactionStatus(transactionCode, attempt);
                    }
                });
            } catch (Exception e) {
                // Network or parse errors keep polling and count against the same attempt limit as
                // pending replies.
                runOnUiThread(() -> pollMissingTransactionStatus(transactionCode, attempt));
            }
        }).start();
    }

    /**
     * Chooses the stream by status because HttpURLConnection throws on getInputStream for error
     * codes. When there is no stream it returns "{}", which parses to an empty object, so callers
     * fall into their failure branch with the default message. Lines are joined without
     * separators, which keeps JSON intact.
     */
    private String readResponse(HttpURLConnection connection, int statusCode) throws Exception {
        InputStream inputStream = statusCode >= 200 && statusCode < 300
                ? connection.getInputStream()
                : connection.getErrorStream();
        if (inputStream == null) {
            return "{}";
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder result = new StringBuilder();
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                result.append(line);
            }
        } finally {
            // Also on a failed read, which skips the caller's disconnect.
            reader.close();
            connection.disconnect();
        }
        return result.toString();
    }

    private GradientDrawable makeGradient(String startColor, String endColor, float radiusDp) {
        GradientDrawable drawable = new GradientDrawable(
                GradientDrawable.Orientation.BL_TR,
                new int[]{Color.parseColor(startColor), Color.parseColor(endColor)}
        );
        drawable.setCornerRadius(dp(radiusDp));
        return drawable;
    }

    private GradientDrawable makeSolid(String color, float radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(Color.parseColor(color));
        drawable.setCornerRadius(dp(radiusDp));
        return drawable;
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onDestroy() {
        // Passing null removes every pending message and callback on this handler, including all
        // scheduled status polls.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is cleared before fetching, so each visit to withdraw or swap causes one silent
        // refresh when the user returns.
        if (refreshOnResume) {
            refreshOnResume = false;
            fetchWallet(false);
        }
    }
}
