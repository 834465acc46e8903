/*
 * Shows the user's wallet balances and sends withdraw and redeem requests to a wallet backend over
 * HTTP. onCreate binds the views, fills zero placeholders and the three redeem dropdowns, shows
 * the wallet cached in MyApplication, and then fetches a fresh copy. While the activity is
 * started, a listener registered with the realtime manager calls fetchWallet whenever it is
 * invoked. Each request runs on a new background thread, reads the body through readResponse, and
 * returns to the UI thread to show a toast and pass the response's data object to bindWalletData.
 * bindWalletData updates the views and the application-wide cached wallet.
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

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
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
import java.util.Locale;

import org.json.JSONObject;

public class WithdrawActivity extends AppCompatActivity {

    /**
     * Prefix for the withdraw, redeem and wallet endpoint paths used below.
     */
    private static final String BASE_URL = "https://wallet-backend.example";

    private TextView kashAmount, coinsAmount, referralAmount, referralName, bonusAmount;
    private TextInputLayout withdrawInputLayout;
    private TextInputEditText withdrawAmountInput;
    private AutoCompleteTextView redeemCoinsInput, redeemKashInput, redeemReferralInput;
    private ProgressDialog progressDialog;
    /**
     * Held in a field so onStop passes removeListener the same instance that onStart passed to
     * addListener.
     */
    private final WalletRealtimeManager.Listener walletRealtimeListener = event -> fetchWallet();

    /**
     * Each dropdown shows these values in this order, and selectedDropdownAmount maps the chosen
     * label's position back into the same array, so reordering an array reorders both together.
     */
    private final Integer[] redeemKashAmounts = {1, 5, 10, 25, 50, 100};
    private final Integer[] redeemCoinAmounts = {1000, 5000, 10000, 25000, 50000, 100000};
    private final Integer[] redeemReferralAmounts = {100000, 250000, 500000, 1000000};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_withdraw);
        SystemBarInsets.configureLightScreen(this);
        SystemBarInsets.applyContentBottomPadding(this);

        bindViews();
        setupToolbar();
        setupBalancePlaceholders();
        setupRedeemDropdowns();
        setupClicks();
        // Showing the cached wallet first fills the balances before the network fetch returns; a
        // null cache leaves the zero placeholders because bindWalletData ignores null.
        bindWalletData(MyApplication.getInstance().getCachedWallet());
        fetchWallet();
    }

    @Override
    protected void onStart() {
        super.onStart();
        MyApplication.getInstance().getWalletRealtimeManager().addListener(walletRealtimeListener);
        // The manager is started with the current token on every onStart, while onStop below only
        // removes the listener and does not stop the manager.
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
        referralAmount = findViewById(R.id.currency_amount_tertiary);
        referralName = findViewById(R.id.currency_name_tertiary);
        bonusAmount = findViewById(R.id.currency_bonus_amount);
        withdrawInputLayout = findViewById(R.id.layout_withdraw_kash_input_layout);
        withdrawAmountInput = findViewById(R.id.layout_withdraw_kash_amount_edit_text);
        redeemCoinsInput = findViewById(R.id.layout_redeem_coins_amount_edit_text);
        redeemKashInput = findViewById(R.id.layout_redeem_cash_amount_edit_text);
        redeemReferralInput = findViewById(R.id.layout_redeem_referral_coins_amount_edit_text);
        // One dialog is shared by withdraw and the three redeem actions; each resets its message
        // before showing it.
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

    private void setupBalancePlaceholders() {
        kashAmount.setText(formatNumber(0));
        coinsAmount.setText(formatNumber(0));
        referralAmount.setText(formatNumber(0));
        referralName.setText("Referral Points:");
        bonusAmount.setText(formatNumber(0));
        // Prefilled with 100, the lowest amount validateAndWithdraw accepts.
        withdrawAmountInput.setText("100");
    }

    private void setupRedeemDropdowns() {
        setupDropdown(redeemCoinsInput, redeemCoinAmounts, " Coins for ", " Kash");
        setupDropdown(redeemKashInput, redeemKashAmounts, " Kash for ", " Coins");
        setupDropdown(redeemReferralInput, redeemReferralAmounts, " Referral Points for ", " Kash");
    }

    private void setupClicks() {
        Button withdrawButton = findViewById(R.id.layout_withdraw_cash_button);
        Button redeemCoinsButton = findViewById(R.id.layout_redeem_coins_button);
        Button redeemKashButton = findViewById(R.id.layout_redeem_cash_button);
        Button redeemReferralButton = findViewById(R.id.layout_redeem_referral_coins_button);

        withdrawButton.setOnClickListener(v -> validateAndWithdraw());
        // The amount is read from the dropdown's text at click time, and the first argument
        // becomes the JSON type field of the redeem request.
        redeemCoinsButton.setOnClickListener(v -> redeemUnits("coins", selectedDropdownAmount(redeemCoinsInput, redeemCoinAmounts), "Redeeming coins"));
        redeemKashButton.setOnClickListener(v -> redeemUnits("kash", selectedDropdownAmount(redeemKashInput, redeemKashAmounts), "Redeeming kash"));
        redeemReferralButton.setOnClickListener(v -> redeemUnits("referral_coins", selectedDropdownAmount(redeemReferralInput, redeemReferralAmounts), "Redeeming Referral Points"));
    }

    private void validateAndWithdraw() {
        // Null text becomes an empty string, which parseInt rejects, so it ends in the catch with
        // the numerical-value error.
        String raw = withdrawAmountInput.getText() == null ? "" : withdrawAmountInput.getText().toString().trim();
        try {
            int amount = Integer.parseInt(raw);
            // Inclusive range: 99 and 100001 are rejected, while 100 and 100000 pass. Text too
            // large for an int, such as 9999999999, throws and gets the numerical-value message
            // instead.
            if (amount < 100 || amount > 100000) {
                withdrawInputLayout.setErrorEnabled(true);
                withdrawInputLayout.setError("value should be between 100 and 100,000");
                return;
            }
            // Clears any earlier error before the request starts.
            withdrawInputLayout.setErrorEnabled(false);
            withdrawKash(amount);
        } catch (Exception e) {
            withdrawInputLayout.setErrorEnabled(true);
            withdrawInputLayout.setError("Enter a numerical value to withdraw");
        }
    }

    private void withdrawKash(int amount) {
        progressDialog.setMessage("withdrawing kash");
        progressDialog.show();
        String token = MyApplication.getInstance().getToken();
        // The dialog is already showing, so this branch must dismiss it before returning.
        if (token == null || token.isEmpty()) {
            progressDialog.dismiss();
            Toast.makeText(this, "Please sign in again", Toast.LENGTH_SHORT).show();
            return;
        }

        // Network work runs off the main thread; results go back through runOnUiThread because
        // views and toasts must be touched on the UI thread.
        new Thread(() -> {
            try {
                URL url = new URL(BASE_URL + "/v1/withdraw");
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Authorization", "Bearer " + token);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setDoOutput(true);

                JSONObject body = new JSONObject();
                body.put("type", "kash");
                body.put("amount", amount);
                // The body carries type kash, the amount and action_type withdraw_kash; the redeem
                // request below sends no action_type.
                body.put("action_type", "withdraw_kash");

                OutputStream os = connection.getOutputStream();
                os.write(body.toString().getBytes());
                os.flush();
                os.close();

                int responseCode = connection.getResponseCode();
                String response = readResponse(connection, responseCode);
                // readResponse has already disconnected in its finally block, so this is a repeat
                // call on the success path.
                connection.disconnect();

                // A body that is not JSON throws here and reaches the catch, which shows the
                // generic toast.
                JSONObject json = new JSONObject(response);
                // Success needs both a 2xx code and success true in the body. For example, a 200
                // with success false shows the server's message, or Try Again Later if no message
                // is present.
                boolean ok = responseCode >= 200 && responseCode < 300 && json.optBoolean("success", false);
                runOnUiThread(() -> {
                    progressDialog.dismiss();
                    if (ok) {
                        // If data is missing, optJSONObject gives null and bindWalletData does
                        // nothing, but the sound and toast still play.
                        bindWalletData(json.optJSONObject("data"));
                        SoundManager.playChingChing(this);
                        Toast.makeText(this, "Withdrawal request submitted", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(this, json.optString("message", "Try Again Later"), Toast.LENGTH_SHORT).show();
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

    private void redeemUnits(String type, int amount, String message) {
        // selectedDropdownAmount returns 0 when the text matches no label, for example after the
        // user edits it, so this check catches that case.
        if (amount <= 0) {
            Toast.makeText(this, "Please pick an amount from the dropdown", Toast.LENGTH_SHORT).show();
            return;
        }

        progressDialog.setMessage(message);
        progressDialog.show();

        String token = MyApplication.getInstance().getToken();
        if (token == null || token.isEmpty()) {
            progressDialog.dismiss();
            Toast.makeText(this, "Please sign in again", Toast.LENGTH_SHORT).show();
            return;
        }

        new Thread(() -> {
            try {
                URL url = new URL(BASE_URL + "/v1/redeem");
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Authorization", "Bearer " + token);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setDoOutput(true);

                JSONObject body = new JSONObject();
                body.put("type", type);
                body.put("amount", amount);

                OutputStream os = connection.getOutputStream();
                os.write(body.toString().getBytes());
                os.flush();
                os.close();

                int responseCode = connection.getResponseCode();
                String response = readResponse(connection, responseCode);
                connection.disconnect();

                JSONObject json = new JSONObject(response);
                boolean ok = responseCode >= 200 && responseCode < 300 && json.optBoolean("success", false);
                runOnUiThread(() -> {
                    progressDialog.dismiss();
                    if (ok) {
                        bindWalletData(json.optJSONObject("data"));
                        SoundManager.playChingChing(this);
                        Toast.makeText(this, "Redeem complete", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(this, json.optString("message", "Try Again Later"), Toast.LENGTH_SHORT).show();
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

    private void setupDropdown(AutoCompleteTextView view, Integer[] values, String leftText, String rightText) {
        // Labels are built from the same values array that selectedDropdownAmount later indexes.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, dropdownLabels(values, leftText, rightText));
        // With threshold 1, suggestions appear after one typed character.
        view.setThreshold(1);
        view.setAdapter(adapter);
        view.setTag(values);
        // Passing false sets the text without filtering, so the first label is preselected and a
        // click without any choice redeems values[0].
        view.setText(adapter.getItem(0), false);
    }

    private String[] dropdownLabels(Integer[] values, String leftText, String rightText) {
        String[] labels = new String[values.length];
        for (int index = 0; index < values.length; index++) {
            int leftAmount = values[index];
            // One kash is worth 1000 coins or points
            int rightAmount = leftText.contains("Kash for") ? (leftAmount * 1000) : (leftAmount / 1000);
            // The direction depends on whether leftText contains Kash for. For example, 25 with
            // Kash for gives 25000, so the label is 25 Kash for 25,000 Coins, while 5000 coins
            // gives 5000 / 1000 = 5, so the label is 5,000 Coins for 5 Kash. Integer division
            // truncates, but every listed coin and point amount is a multiple of 1000.
            labels[index] = formatNumber(leftAmount) + leftText + formatNumber(rightAmount) + rightText;
        }
        return labels;
    }

    private int selectedDropdownAmount(AutoCompleteTextView view, Integer[] values) {
        String selected = view.getText() == null ? "" : view.getText().toString();
        // The unchecked cast relies on setupDropdown having installed an ArrayAdapter of strings.
        ArrayAdapter<String> adapter = (ArrayAdapter<String>) view.getAdapter();
        if (adapter == null) {
            // With no adapter there are no labels to match, so the first value is used, or 0 for
            // an empty array.
            return values.length == 0 ? 0 : values[0];
        }

        // getPosition looks for a label equal to the text, so any edit gives -1 and the method
        // returns 0.
        int position = adapter.getPosition(selected);
        if (position >= 0 && position < values.length) {
            return values[position];
        }
        return 0;
    }

    private void bindWalletData(JSONObject wallet) {
        // Null comes from a response without a data object or from an empty cache, and the current
        // views are kept.
        if (wallet == null) {
            return;
        }

        // Missing numeric fields show 0 rather than failing.
        kashAmount.setText(formatNumber(wallet.optInt("balance", 0)));
        coinsAmount.setText(formatNumber(wallet.optInt("coins", 0)));
        referralAmount.setText(formatNumber(wallet.optInt("referral_points", 0)));
        referralName.setText(wallet.optString("referral_points_name", "Referral Points") + ":");
        bonusAmount.setText(formatNumber(wallet.optInt("bonus_coins", 0)));
        // Caching the wallet lets the next onCreate show these values before its own fetch
        // finishes.
        MyApplication.getInstance().setCachedWallet(wallet);
    }

    private void fetchWallet() {
        String token = MyApplication.getInstance().getToken();
        // Without a token the refresh is skipped silently, while the withdraw and redeem actions
        // show a sign-in toast.
        if (token == null || token.isEmpty()) {
            return;
        }

        new Thread(() -> {
            try {
                URL url = new URL(BASE_URL + "/v2/wallet");
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setRequestProperty("Authorization", "Bearer " + token);

                int responseCode = connection.getResponseCode();
                String response = readResponse(connection, responseCode);
                connection.disconnect();

                JSONObject json = new JSONObject(response);
                boolean ok = responseCode >= 200 && responseCode < 300 && json.optBoolean("success", false);
                runOnUiThread(() -> {
                    if (ok) {
                        bindWalletData(json.optJSONObject("data"));
                    } else {
                        // Refresh failures also toast, but no progress dialog is involved in this
                        // path.
                        Toast.makeText(this, json.optString("message", "Try Again Later"), Toast.LENGTH_SHORT).show();
                    }
                });
            } catch (Exception e) {
                runOnUiThread(() -> Toast.makeText(this, "Try Again Later", Toast.LENGTH_SHORT).show());
            }
        }).start();
    }

    private String readResponse(HttpURLConnection connection, int responseCode) throws Exception {
        // Non-2xx responses are read from the error stream, so a server message on a 4xx or 5xx
        // can still reach the caller's toast.
        InputStream stream = responseCode >= 200 && responseCode < 300 ? connection.getInputStream() : connection.getErrorStream();
        if (stream == null) {
            // An empty JSON object parses without error and has no success or message, so callers
            // fall back to Try Again Later.
            return "{}";
        }

        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
        StringBuilder builder = new StringBuilder();
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                // readLine drops line breaks, which leaves JSON content unchanged except inside
                // multi-line strings.
                builder.append(line);
            }
        } finally {
            // Also on a failed read, which skips the caller's disconnect.
            reader.close();
            connection.disconnect();
        }
        return builder.toString();
    }

    private String formatNumber(int value) {
        // The US locale fixes comma grouping whatever the device locale, so 100000 shows as
        // 100,000.
        return NumberFormat.getNumberInstance(Locale.US).format(value);
    }
}
