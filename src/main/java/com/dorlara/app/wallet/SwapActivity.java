/*
 * Lets a signed-in user convert between Coins, Kash and referral points, and shows the current
 * balances. On create, the screen binds its views and builds the three dropdowns. It then paints
 * the wallet cached in the application object and fetches a fresh one, and each realtime wallet
 * event triggers another fetch while the activity is started. Picking a from or to currency
 * rebuilds the opposite list, the rate text and the amount list, and the amount list keeps its
 * numeric values as the view tag in the same order as the labels. Swaps and fetches run on
 * background threads, post back to the UI thread, and on success repaint and cache the wallet
 * data.
 */
package com.dorlara.app.wallet;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.dorlara.app.MyApplication;
import com.dorlara.app.R;
import com.dorlara.app.network.WalletRealtimeManager;
import com.dorlara.app.util.SystemBarInsets;
import com.dorlara.app.utils.SoundManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class SwapActivity extends AppCompatActivity {

    /**
     * Shared host for both endpoints used here, /v1/swap and /v2/wallet.
     */
    private static final String BASE_URL = "https://wallet-api.example";

    private TextView kashAmount, coinsAmount, referralAmount, referralName, bonusAmount, swapLabel, rateText;
    private AutoCompleteTextView swapFromDropdown, swapToDropdown, amountDropdown;
    private Button swapButton;
    private ProgressDialog progressDialog;

    /**
     * The event contents are ignored and the whole wallet is fetched again; the listener is added
     * in onStart and removed in onStop, so events only cause fetches while the activity is
     * started.
     */
    private final WalletRealtimeManager.Listener walletRealtimeListener = event -> fetchWallet();

    /**
     * Kash presets; at the 1 Kash = 1,000 Coins rate they match the coin presets entry for entry,
     * e.g. 25 Kash and 25,000 Coins.
     */
    private final Integer[] kashAmounts = new Integer[]{1, 5, 10, 25, 50, 100};
    private final Integer[] coinAmounts = new Integer[]{1000, 5000, 10000, 25000, 50000, 100000};
    /**
     * Display name for referral points, replaced by the server's referral_points_name in
     * bindWalletData; it is both a dropdown entry and the value validateAndSwap maps to
     * "referral_coins".
     */
    private String referralPointsName = "Rafiki Coins";
    /**
     * A single preset, so a referral swap always offers exactly one amount.
     */
    private final Integer[] referralAmounts = new Integer[]{1000000};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_swap);

        SystemBarInsets.configureLightScreen(this);
        SystemBarInsets.applyContentBottomPadding(this);

        bindViews();
        setupToolbar();
        setupDropdowns();
        setupClicks();

        // Paints the last cached wallet before the network answers; if the cache is null,
        // bindWalletData returns without touching the views.
        bindWalletData(MyApplication.getInstance().getCachedWallet());

        // Without a token fetchWallet returns silently and only the cached values stay on screen.
        fetchWallet();
    }

    @Override
    protected void onStart() {
        super.onStart();
        MyApplication.getInstance().getWalletRealtimeManager().addListener(walletRealtimeListener);
        // start is called with the current token on every onStart, while onStop only removes the
        // listener and leaves the manager running.
        MyApplication.getInstance().getWalletRealtimeManager().start(MyApplication.getInstance().getToken());
    }

    @Override
    protected void onStop() {
        MyApplication.getInstance().getWalletRealtimeManager().removeListener(walletRealtimeListener);
        super.onStop();
    }

    private void bindViews() {
        kashAmount = findViewById(R.id.currency_amount_primary);
        coinsAmount = findViewById(R.id.currency_amount_secondary);
        referralAmount = findViewById(R.id.currency_amount_tertiary); // show referral points here
        referralName = findViewById(R.id.currency_name_tertiary);
        bonusAmount = findViewById(R.id.currency_bonus_amount);
        swapLabel = findViewById(R.id.swap_from_to_label);
        rateText = findViewById(R.id.tv_rate);

        swapFromDropdown = findViewById(R.id.spinner_from);
        swapToDropdown = findViewById(R.id.spinner_to);
        amountDropdown = findViewById(R.id.spinner_amount);
        swapButton = findViewById(R.id.btn_swap);

        // Created once and reused for every swap; performSwap shows it and each of its result
        // paths dismisses it.
        progressDialog = new ProgressDialog(this);
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("");
        }
        toolbar.setNavigationOnClickListener(v -> finish());
    }

    private void showEmptyBalances() {
        kashAmount.setText(formatNumber(0));
        coinsAmount.setText(formatNumber(0));
        referralAmount.setText(formatNumber(0));
        referralName.setText(referralPointsName + ":");
        bonusAmount.setText(formatNumber(0));
    }

    /**
     * Also called again from bindWalletData when the referral name changes, which rebuilds the
     * adapters with the new name and resets the selection to Coins → Kash.
     */
    private void setupDropdowns() {
        ArrayList<String> fromItems = new ArrayList<>(Arrays.asList("Coins", "Kash"));
        fromItems.add(referralPointsName);
        // Referral points can only be swapped away, so they are never a target; this list is not
        // filtered against the initial from value until a from item is clicked.
        ArrayList<String> toItems = new ArrayList<>(Arrays.asList("Coins", "Kash"));

        swapFromDropdown.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, fromItems));
        swapToDropdown.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, toItems));

        // Passing false stops the new text from filtering the adapter, so the full list still
        // appears when opened.
        swapFromDropdown.setText("Coins", false);
        swapToDropdown.setText("Kash", false);

        swapFromDropdown.setThreshold(0);
        swapToDropdown.setThreshold(0);
        amountDropdown.setThreshold(0);

        // Click and focus both open the full list, so these editable fields behave like spinners.
        swapFromDropdown.setOnClickListener(v -> swapFromDropdown.showDropDown());
        swapToDropdown.setOnClickListener(v -> swapToDropdown.showDropDown());
        amountDropdown.setOnClickListener(v -> amountDropdown.showDropDown());

        swapFromDropdown.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) swapFromDropdown.showDropDown();
        });
        swapToDropdown.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) swapToDropdown.showDropDown();
        });
        amountDropdown.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) amountDropdown.showDropDown();
        });

        // The to list is narrowed first, so the rate text and amounts are computed from the
        // corrected pair.
        swapFromDropdown.setOnItemClickListener((parent, view, position, id) -> {
            updateToOptions();
            updateRateText();
            updateAmountOptions();
        });

        // Mirrors the from handler: the from list is fixed before the rate and amounts are
        // rebuilt.
        swapToDropdown.setOnItemClickListener((parent, view, position, id) -> {
            updateFromOptions();
            updateRateText();
            updateAmountOptions();
        });

        // Initial pair Coins → Kash gives the rate "1,000 Coins = 1 Kash" and the six coin
        // presets.
        updateRateText();
        updateAmountOptions();
    }

    private void setupClicks() {
        swapButton.setOnClickListener(v -> validateAndSwap());
    }

        // Update the 'from' options based on the selected 'to' value
    private void updateFromOptions() {
        // Removes the chosen target from all three currencies and, if the current from value was
        // removed, selects the first remaining item; e.g. to = Coins leaves [Kash, referral name],
        // and a from of Coins becomes Kash.
        String selectedTo = swapToDropdown.getText().toString();
        ArrayList<String> fromItems = new ArrayList<>(Arrays.asList("Coins", "Kash", referralPointsName));
        fromItems.remove(selectedTo);
        swapFromDropdown.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, fromItems));
        if (!fromItems.contains(swapFromDropdown.getText().toString())) {
            swapFromDropdown.setText(fromItems.get(0), false);
        }
    }

    // Update the 'to' options based on the selected 'from' value
    private void updateToOptions() {
        // Referral points keep both targets, and so does any from text that matches none of the
        // three names.
        String selectedFrom = swapFromDropdown.getText().toString();
        ArrayList<String> toItems = new ArrayList<>(Arrays.asList("Coins", "Kash"));
        if (selectedFrom.equals("Coins")) {
            toItems.remove("Coins");
        } else if (selectedFrom.equals("Kash")) {
            toItems.remove("Kash");
        } else if (selectedFrom.equals(referralPointsName)) {
            // referral points allow both Coins and Kash
        }
        swapToDropdown.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, toItems));
        // If the current target was removed, the first remaining entry is selected; e.g. from =
        // Kash leaves [Coins], and a target of Kash becomes Coins.
        if (!toItems.contains(swapToDropdown.getText().toString())) {
            swapToDropdown.setText(toItems.get(0), false);
        }
    }

    // Update amount options based on 'from' and 'to' values
    private void updateAmountOptions() {
        // Labels and values are added in step, so display index i always matches raw index i.
        // Example: Coins → Kash at 25,000 adds "25,000 Coins → 25 Kash" and stores 25000; integer
        // division drops any remainder, but all coin presets are multiples of 1,000.
        String selectedFrom = swapFromDropdown.getText().toString();
        String selectedTo = swapToDropdown.getText().toString();
        ArrayList<String> display = new ArrayList<>();
        ArrayList<Integer> raw = new ArrayList<>();
        if (selectedFrom.equals("Coins")) {
            for (Integer amt : coinAmounts) {
                if (selectedTo.equals("Kash")) {
                    int kash = amt / 1000;
                    display.add(formatNumber(amt) + " Coins → " + formatNumber(kash) + " Kash");
                } else {
                    display.add(formatNumber(amt) + " Coins");
                }
                raw.add(amt);
            }
        } else if (selectedFrom.equals("Kash")) {
            for (Integer amt : kashAmounts) {
                if (selectedTo.equals("Coins")) {
                    int coins = amt * 1000;
                    display.add(formatNumber(amt) + " Kash → " + formatNumber(coins) + " Coins");
                } else {
                    display.add(formatNumber(amt) + " Kash");
                }
                raw.add(amt);
            }
        } else if (selectedFrom.equals(referralPointsName)) {
            // Referral → Kash divides by 1,000 (1,000,000 → 1,000 Kash), while referral → Coins
            // labels the same number of Coins as points.
            for (Integer amt : referralAmounts) {
                if (selectedTo.equals("Kash")) {
                    int kash = amt / 1000;
                    display.add(formatNumber(amt) + " " + referralPointsName + " → " + formatNumber(kash) + " Kash");
                } else {
                    display.add(formatNumber(amt) + " " + referralPointsName + " → " + formatNumber(amt) + " Coins");
                }
                raw.add(amt);
            }
        }
        amountDropdown.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, display));
        // The raw amounts are stored on the view tag so validateAndSwap can find the number for a
        // label from its adapter position.
        amountDropdown.setTag(raw);
        // Selection resets to the first preset; when the from text matches no branch, the list is
        // empty and the old text stays.
        if (!display.isEmpty()) amountDropdown.setText(display.get(0), false);
    }

    private void updateRateText() {
        String from = swapFromDropdown.getText().toString();
        String to = swapToDropdown.getText().toString();
        swapLabel.setText("Swap " + from + " to " + to);
        if (from.equals("Coins") && to.equals("Kash")) {
            rateText.setText("Rate: 1,000 Coins = 1 Kash");
        } else if (from.equals("Kash") && to.equals("Coins")) {
            rateText.setText("Rate: 1 Kash = 1,000 Coins");
        } else if (from.equals(referralPointsName)) {
            rateText.setText("Minimum: 1,000,000 " + referralPointsName);
        } else {
            rateText.setText("Invalid pair");
        }
    }

    /**
     * Checks run in order: same pair, empty text, missing tag, then a label not found in the
     * adapter. Because the field is editable, getPosition rejects typed text that matches no
     * preset label exactly.
     */
    private void validateAndSwap() {
        String from = swapFromDropdown.getText().toString();
        String to = swapToDropdown.getText().toString();
        String selectedAmount = amountDropdown.getText().toString();

        if (from.equals(to)) {
            Toast.makeText(this, "From Currency cannot be the same as to Currency", Toast.LENGTH_SHORT).show();
            return;
        }
        if (selectedAmount == null || selectedAmount.isEmpty()) {
            Toast.makeText(this, "Select an amount", Toast.LENGTH_SHORT).show();
            return;
        }

        @SuppressWarnings("unchecked")
        List<Integer> raw = (List<Integer>) amountDropdown.getTag();
        if (raw == null || raw.isEmpty()) {
            Toast.makeText(this, "Amount list not ready. Try again.", Toast.LENGTH_SHORT).show();
            return;
        }
        @SuppressWarnings("unchecked")
        ArrayAdapter<String> adapter = (ArrayAdapter<String>) amountDropdown.getAdapter();
        int idx = adapter.getPosition(selectedAmount);
        if (idx == -1) {
            Toast.makeText(this, "Please pick an amount from the dropdown", Toast.LENGTH_SHORT).show();
            return;
        }
        // The adapter position indexes the parallel raw list, e.g. the third coin label yields
        // 10000.
        int numericAmount = raw.get(idx);
                // The server key for referral points is referral_coins whatever their display name
                // is; Coins and Kash are sent as their display strings.
                String fromKey = from.equals(referralPointsName) ? "referral_coins" : from;
                performSwap(fromKey, to, numericAmount, selectedAmount);
    }

        /**
         * The dialog is shown before the token check, so the signed-out path has to dismiss it
         * itself. The request runs on a new thread, and every outcome dismisses the dialog on the
         * UI thread. A result only counts as success with a 2xx code and success true in the body;
         * its data object then becomes the new wallet state.
         */
        private void performSwap(String from, String to, int amount, String amountLabel) {
        progressDialog.setMessage("Swapping " + amountLabel);
        progressDialog.show();
        final String token = MyApplication.getInstance().getToken();

        if (token == null || token.isEmpty()) {
            progressDialog.dismiss();
            Toast.makeText(this, "Please sign in again", Toast.LENGTH_SHORT).show();
            return;
        }

        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                URL url = new URL(BASE_URL + "/v1/swap");
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Authorization", "Bearer " + token);
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setDoOutput(true);

                JSONObject body = new JSONObject();
                body.put("from", from);
                body.put("to", to);
                body.put("amount", amount);

                OutputStream os = conn.getOutputStream();
                // getBytes() encodes with the platform default charset.
                os.write(body.toString().getBytes());
                os.flush();
                os.close();

                int code = conn.getResponseCode();
                String raw = readResponse(conn, code);

                // A body that is not JSON throws here and ends in the catch with the generic
                // message.
                JSONObject json = new JSONObject(raw);
                boolean success = code >= 200 && code < 300 && json.optBoolean("success", false);

                runOnUiThread(() -> {
                    progressDialog.dismiss();
                    if (success) {
                        bindWalletData(json.optJSONObject("data"));
                        SoundManager.playChingChing(SwapActivity.this);
                        Toast.makeText(SwapActivity.this, "Swap complete", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(SwapActivity.this, json.optString("message", "Try Again Later"), Toast.LENGTH_SHORT).show();
                    }
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    progressDialog.dismiss();
                    Toast.makeText(SwapActivity.this, "Try Again Later", Toast.LENGTH_SHORT).show();
                });
            } finally {
                // Also on a failed write or read, so the streams and the connection are let go.
                if (conn != null) conn.disconnect();
            }
        }).start();
    }

    private void bindWalletData(JSONObject data) {
        // Missing numeric fields show as 0, and a missing name keeps the current one.
        if (data == null) return;
        kashAmount.setText(formatNumber(data.optInt("balance", 0)));
        coinsAmount.setText(formatNumber(data.optInt("coins", 0)));
        referralAmount.setText(formatNumber(data.optInt("referral_points", 0)));
        String newName = data.optString("referral_points_name", referralPointsName);
        // The change is detected before the field is overwritten, so setupDropdowns, which also
        // resets the selected pair, only runs when the name really differs.
        boolean nameChanged = !newName.equals(referralPointsName);
        referralPointsName = newName;
        referralName.setText(referralPointsName + ":");
        bonusAmount.setText(formatNumber(data.optInt("bonus_coins", 0)));

        // Each successful bind updates the application cache, so a new instance of this screen
        // starts from these balances.
        MyApplication.getInstance().setCachedWallet(data);

        if (nameChanged) {
            setupDropdowns();
        }
    }

    /**
     * Unlike performSwap, it shows no progress and returns silently when signed out; a failing
     * fetch still shows a toast, once per realtime event that triggers it.
     */
    private void fetchWallet() {
        final String token = MyApplication.getInstance().getToken();
        if (token == null || token.isEmpty()) return;

        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                URL url = new URL(BASE_URL + "/v2/wallet");
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Authorization", "Bearer " + token);

                int code = conn.getResponseCode();
                String raw = readResponse(conn, code);

                JSONObject json = new JSONObject(raw);
                boolean success = code >= 200 && code < 300 && json.optBoolean("success", false);

                runOnUiThread(() -> {
                    if (success) {
                        bindWalletData(json.optJSONObject("data"));
                    } else {
                        Toast.makeText(SwapActivity.this, json.optString("message", "Try Again Later"), Toast.LENGTH_SHORT).show();
                    }
                });
            } catch (Exception e) {
                runOnUiThread(() -> Toast.makeText(SwapActivity.this, "Try Again Later", Toast.LENGTH_SHORT).show());
            } finally {
                if (conn != null) conn.disconnect();
            }
        }).start();
    }

    private String readResponse(HttpURLConnection conn, int code) throws Exception {
        // Non-2xx codes read the error stream, which can be null; "{}" then parses to an empty
        // object, so callers treat it as a failure with the default message.
        InputStream stream = code >= 200 && code < 300 ? conn.getInputStream() : conn.getErrorStream();
        if (stream == null) return "{}";

        BufferedReader rd = new BufferedReader(new InputStreamReader(stream));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = rd.readLine()) != null) sb.append(line);
        rd.close();
        return sb.toString();
    }

    private String formatNumber(int n) {
        // Locale.US fixes comma grouping whatever the device locale is, e.g. 1000000 →
        // "1,000,000".
        return NumberFormat.getNumberInstance(Locale.US).format(n);
    }
}
