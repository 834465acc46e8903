/*
 * Screen for buying two unit types, "kash" and "coins", by posting a purchase request to the
 * backend. The backend either completes the payment at once or sends a mobile-money prompt to the
 * user's phone. Amounts come from preset chips or typed text. The launching intent can prefill an
 * amount, carry a credit amount and ask for the purchase to start automatically, at most once. The
 * request runs on a worker thread and hops back to the UI thread to close the progress dialog and
 * show a toast or a prompt dialog. The paybill button copies a paybill number to the clipboard and
 * dials a USSD code, requesting call permission first.
 */
package com.dorlara.app.wallet;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.textfield.TextInputEditText;
import com.dorlara.app.MyApplication;
import com.dorlara.app.R;
import com.dorlara.app.util.SystemBarInsets;
import com.dorlara.app.utils.SoundManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class DepositActivity extends AppCompatActivity {
    
    /**
     * Extras read by applyRequestedPurchase: a type of "coins" selects coins, and any other type
     * or none selects kash.
     */
    public static final String EXTRA_PURCHASE_TYPE = "PURCHASE_TYPE";
    public static final String EXTRA_PURCHASE_AMOUNT = "PURCHASE_AMOUNT";
    public static final String EXTRA_CREDIT_AMOUNT = "CREDIT_AMOUNT";
    public static final String EXTRA_AUTO_PURCHASE = "AUTO_PURCHASE";

    // UI Components
    private ChipGroup kashChipGroup;
    private ChipGroup coinsChipGroup;
    private TextInputEditText kashAmountEditText;
    private TextInputEditText coinsAmountEditText;
    private ProgressDialog progressDialog;
    
    /**
     * Each default preselects its matching chip and fills the amount field; a positive amount from
     * the intent overwrites the field afterwards.
     */
    private final String defaultKash = "50";
    private final String defaultCoins = "20";
    
    private static final String BASE_URL = "https://api.example";

    /**
     * Request code sent with the CALL_PHONE permission request in dialMpesaUssd.
     */
    private static final int CALL_PERMISSION_REQUEST = 2001;

    /**
     * Holds the latest prompt dialog so onPause can cancel it.
     */
    private Dialog mpesaDialog;

    /**
     * Copied from the launching intent so the auto purchase and requestedCreditAmount can use them
     * after onCreate.
     */
    private int pendingPurchaseAmount = 0;
    private int pendingCreditAmount = 0;
    private String pendingPurchaseType = "";
    private boolean pendingAutoPurchase = false;
    /**
     * Keeps the auto purchase to one run per screen, including across recreation through
     * onSaveInstanceState.
     */
    private boolean autoPurchaseStarted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deposit);
        SystemBarInsets.configureLightScreen(this);
        SystemBarInsets.applyContentBottomPadding(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("");
        }
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        progressDialog = new ProgressDialog(this);

        // Initialize Views
        kashChipGroup = findViewById(R.id.layout_get_kash_chip_group);
        coinsChipGroup = findViewById(R.id.layout_get_coins_chip_group);
        kashAmountEditText = findViewById(R.id.layout_get_kash_amount_edit_text);
        coinsAmountEditText = findViewById(R.id.layout_get_coins_amount_edit_text);
        
        Button purchaseKash = findViewById(R.id.layout_get_kash_purchase_button);
        Button purchaseCoins = findViewById(R.id.layout_get_coins_purchase_button);
        Button paybillBtn = findViewById(R.id.layout_paybill_button);

        // Order matters: the chips write their defaults first, then applyRequestedPurchase
        // overwrites the amount field with the intent amount. The other way round, the default
        // would win.
        setupKashChips();
        setupCoinsChips();
        applyRequestedPurchase();

        purchaseKash.setOnClickListener(v -> {
            int amount = getAmount(kashAmountEditText.getText().toString());
            // The credit amount goes along only while the typed amount still equals the amount
            // from the intent.
            purchaseUnits("kash", "purchase_kash", "Purchasing Kash", amount, requestedCreditAmount(amount));
        });

        purchaseCoins.setOnClickListener(v -> {
            int amount = getAmount(coinsAmountEditText.getText().toString());
            purchaseUnits("coins", "purchase_coins", "Purchasing Coins", amount, requestedCreditAmount(amount));
        });
        
        paybillBtn.setOnClickListener(v -> dialMpesaUssd());

        // A screen recreated after a purchase started (e.g. on rotation) keeps the started flag.
        autoPurchaseStarted = savedInstanceState != null && savedInstanceState.getBoolean("autoPurchaseStarted");
        // Runs after the started flag has been restored, so a recreated screen does not post the
        // purchase again.
        startRequestedPurchaseIfNeeded();
    }

    private void applyRequestedPurchase() {
        String purchaseType = getIntent().getStringExtra(EXTRA_PURCHASE_TYPE);
        int purchaseAmount = getIntent().getIntExtra(EXTRA_PURCHASE_AMOUNT, 0);
        pendingPurchaseAmount = purchaseAmount;
        pendingCreditAmount = getIntent().getIntExtra(EXTRA_CREDIT_AMOUNT, 0);
        pendingPurchaseType = purchaseType == null ? "" : purchaseType;
        pendingAutoPurchase = getIntent().getBooleanExtra(EXTRA_AUTO_PURCHASE, false);
        // A zero or negative amount keeps the chip defaults in the fields, but the pending values
        // above are still stored.
        if (purchaseAmount <= 0) {
            return;
        }

        if ("coins".equalsIgnoreCase(purchaseType)) {
            coinsAmountEditText.setText(String.valueOf(purchaseAmount));
        } else {
            kashAmountEditText.setText(String.valueOf(purchaseAmount));
        }
    }

    private void startRequestedPurchaseIfNeeded() {
        if (!pendingAutoPurchase || autoPurchaseStarted || pendingPurchaseAmount <= 0) {
            return;
        }
        // The flag is set before posting, so a second call before the posted task runs returns
        // early.
        autoPurchaseStarted = true;
        // Posting to the main looper runs the purchase after onCreate has returned instead of
        // inside it.
        new Handler(Looper.getMainLooper()).post(() -> {
            if ("coins".equalsIgnoreCase(pendingPurchaseType)) {
                purchaseUnits("coins", "purchase_coins", "Purchasing Coins", pendingPurchaseAmount, pendingCreditAmount);
            } else {
                purchaseUnits("kash", "purchase_kash", "Purchasing Kash", pendingPurchaseAmount, pendingCreditAmount);
            }
        });
    }

    private int requestedCreditAmount(int amount) {
        // With an intent amount of 100 and credit 120, purchasing 100 passes 120; changing the
        // field to 200 passes 0, so no credit is sent.
        return amount == pendingPurchaseAmount ? pendingCreditAmount : 0;
    }

    private void setupKashChips() {
        String[] values = {"25", "50", "100", "200", "500", "1000"};
        for (String value : values) {
            Chip chip = (Chip) getLayoutInflater().inflate(R.layout.row_stake_chip, kashChipGroup, false);
            chip.setText(value);
            // Each inflated chip needs its own id, which ChipGroup uses to track which chip is
            // checked.
            chip.setId(View.generateViewId());
            kashChipGroup.addView(chip);
            // A chip click copies its label into the amount field, which is where the purchase
            // button reads the amount.
            chip.setOnClickListener(v -> kashAmountEditText.setText(((Chip)v).getText().toString()));
            
            if (value.equals(defaultKash)) {
                chip.setChecked(true);
                kashAmountEditText.setText(defaultKash);
            }
        }
    }

    private void setupCoinsChips() {
        String[] values = {"10", "15", "20", "50", "100"};
        for (String value : values) {
            Chip chip = (Chip) getLayoutInflater().inflate(R.layout.row_stake_chip, coinsChipGroup, false);
            chip.setText(value);
            chip.setId(View.generateViewId());
            coinsChipGroup.addView(chip);
            chip.setOnClickListener(v -> coinsAmountEditText.setText(((Chip)v).getText().toString()));
            
            if (value.equals(defaultCoins)) {
                chip.setChecked(true);
                coinsAmountEditText.setText(defaultCoins);
            }
        }
    }

    /**
     * Shows the progress dialog, checks the session token on the UI thread, then does the network
     * call on a new thread. Every path dismisses the dialog again.
     */
    private void purchaseUnits(String type, String actionType, String loadingMsg, int amount, int creditAmount) {
        progressDialog.setMessage(loadingMsg);
        progressDialog.show();

        String token = MyApplication.getInstance().getToken();
        // Without a token, no request is made.
        if (token == null || token.isEmpty()) {
            progressDialog.dismiss();
            Toast.makeText(this, "Please sign in again", Toast.LENGTH_SHORT).show();
            return;
        }
        
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                // Both unit types use this same path; the type and action_type fields in the body
                // tell them apart.
                URL url = new URL(BASE_URL + "/v1/purchase/coins");
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Authorization", "Bearer " + token);
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setDoOutput(true);

                JSONObject requestJson = new JSONObject();
                requestJson.put("type", type);
                requestJson.put("amount", amount);
                requestJson.put("action_type", actionType);
                // credit_amount is sent only when it is larger than the amount: amount 100 with
                // credit 120 sends it, while credit 0 or 100 omits it.
                if (creditAmount > amount) {
                    requestJson.put("credit_amount", creditAmount);
                }

                OutputStream os = conn.getOutputStream();
                // getBytes uses the platform default charset.
                os.write(requestJson.toString().getBytes());
                os.flush();
                os.close();

                int responseCode = conn.getResponseCode();
                String responseString = readResponse(conn, responseCode);

                // A body that is not JSON throws here and falls to the catch, which shows the
                // generic error.
                JSONObject responseJson = new JSONObject(responseString);
                // Success needs both a 2xx status and "success": true in the body.
                boolean success = responseCode >= 200 && responseCode < 300 && responseJson.optBoolean("success", false);
                runOnUiThread(() -> {
                    progressDialog.dismiss();
                    if (success) {
                        // When data.developer_mode is true, the payment counts as done: a sound
                        // plays, RESULT_OK goes back to the caller and the screen closes.
                        boolean developerMode = responseJson.optJSONObject("data") != null
                                && responseJson.optJSONObject("data").optBoolean("developer_mode", false);
                        if (developerMode) {
                            SoundManager.playChingChing(this);
                            Toast.makeText(this, "Payment completed", Toast.LENGTH_SHORT).show();
                            setResult(RESULT_OK);
                            finish();
                            return;
                        }
                        String message = developerMode
                                ? "Payment of <strong>" + amount + "</strong> KES<br />completed successfully."
                                : "M-pesa prompt of <strong>" + amount + "</strong> KES<br />sent to phone.<br />Please wait to enter m-pesa pin";
                        // Otherwise the prompt-sent dialog opens, with the manual deposit button
                        // hidden.
                        showMpesaPromptDialog(message, false);
                    } else {
                        Toast.makeText(this, responseJson.optString("message", "Error occurred"), Toast.LENGTH_SHORT).show();
                    }
                });

            } catch (Exception e) {
                // Reached on any exception from the connection, the stream writes, the response
                // read or the JSON parsing.
                runOnUiThread(() -> {
                    progressDialog.dismiss();
                    Toast.makeText(this, "Error occurred", Toast.LENGTH_SHORT).show();
                });
            } finally {
                // Also on a failed write or read, so the streams and the connection are let go.
                if (conn != null) conn.disconnect();
            }
        }).start();
    }

    private String readResponse(HttpURLConnection conn, int responseCode) throws Exception {
        // A 2xx status reads the body, and other statuses read the error stream, which can be
        // null. Returning "{}" then gives success false and the default "Error occurred" toast.
        InputStream stream = responseCode >= 200 && responseCode < 300
                ? conn.getInputStream()
                : conn.getErrorStream();
        if (stream == null) {
            return "{}";
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
        StringBuilder response = new StringBuilder();
        String line;
        // readLine drops line breaks, which JSON parsing does not need.
        while ((line = reader.readLine()) != null) {
            response.append(line);
        }
        reader.close();
        return response.toString();
    }

    private void showMpesaPromptDialog(String htmlMessage, boolean manualDepositVisible) {
        // Builds a new dialog on each call; the field keeps only the latest one.
        mpesaDialog = new Dialog(this);
        mpesaDialog.setContentView(R.layout.dialog_mpesa_prompt_sent);
        mpesaDialog.setCancelable(true);

        TextView message = mpesaDialog.findViewById(R.id.message);
        Button close = mpesaDialog.findViewById(R.id.cancel);
        Button manualDeposit = mpesaDialog.findViewById(R.id.deposit_manually);

        // The two-argument Html.fromHtml exists from API 24, so the message's strong and br tags
        // are rendered.
        message.setText(Html.fromHtml(htmlMessage, Html.FROM_HTML_MODE_LEGACY));
        close.setOnClickListener(v -> mpesaDialog.cancel());
        if (manualDepositVisible) {
            manualDeposit.setVisibility(View.VISIBLE);
        } else {
            manualDeposit.setVisibility(View.GONE);
        }
        manualDeposit.setOnClickListener(v -> {
            mpesaDialog.cancel();
            dialMpesaUssd();
        });

        mpesaDialog.show();
        // The window attributes are widened only after show; copyFrom keeps the current attributes
        // and changes only the size, to full width and content height.
        if (mpesaDialog.getWindow() != null) {
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            layoutParams.copyFrom(mpesaDialog.getWindow().getAttributes());
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            mpesaDialog.getWindow().setAttributes(layoutParams);
        }
    }

    private void dialMpesaUssd() {
        // Without the permission, this tap only asks for it and returns; dialing happens on a
        // later tap once the permission is granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, CALL_PERMISSION_REQUEST);
            return;
        }
        // ACTION_CALL places the call directly instead of opening the dialer, which is why
        // CALL_PHONE is required.
        startActivity(new Intent(Intent.ACTION_CALL, buildUssdUri("*334#")));
    }

    private Uri buildUssdUri(String ussdCode) {
        // Building the URI also copies the paybill number to the clipboard and shows a toast, so
        // these happen on every dial.
        String paybill = "000000";
        ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData clipData = ClipData.newPlainText("Copied Text", paybill);
        clipboardManager.setPrimaryClip(clipData);
        Toast.makeText(this, "Our paybill " + paybill + " has been copied to the clipboard, Paste it on paybill number when prompted", Toast.LENGTH_LONG).show();
        StringBuilder encodedUssd = new StringBuilder("tel:");
        for (char ch : ussdCode.toCharArray()) {
            // '#' must be percent-encoded in a tel URI, or it is read as the start of a fragment
            // and cuts the code short; "*334#" becomes "tel:*334%23".
            if (ch == '#') {
                encodedUssd.append(Uri.encode("#"));
            } else {
                encodedUssd.append(ch);
            }
        }
        return Uri.parse(encodedUssd.toString());
    }

    private int getAmount(String input) {
        try {
            return Integer.parseInt(input.trim());
        } catch (Exception e) {
            // Blank, non-numeric or out-of-int-range input silently becomes 25, the smallest kash
            // chip, instead of showing an error.
            return 25; 
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that a recreated screen skips the auto purchase it has already started.
        outState.putBoolean("autoPurchaseStarted", autoPurchaseStarted);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The prompt dialog is cancelled whenever the screen is paused, including when the call
        // intent opens.
        if (mpesaDialog != null && mpesaDialog.isShowing()) {
            mpesaDialog.cancel();
        }
    }
}
