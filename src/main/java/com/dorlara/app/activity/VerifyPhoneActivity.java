/*
 * Sends the texted code and the phone number to the verification endpoint on a worker thread, and
 * moves on only when the response reports success. The phone and the verification type come from
 * the extras or else from the "auth_flow" preferences, and both go with every verify and resend
 * request. All network calls share post. Their results are shown on the UI thread as a toast, as
 * the form error text, or by opening the next screen.
 */
package com.dorlara.app.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.dorlara.app.R;
import com.dorlara.app.util.SystemBarInsets;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Checks the code texted to the phone. EXTRA_PHONE_VERIFY_TYPE says what follows: SIGNUP leads to
 * the login screen, RESET_PASSWORD to the new password screen. The extras fall back to the
 * "auth_flow" preferences the starting screen wrote.
 */
public class VerifyPhoneActivity extends AppCompatActivity {

    private static final String BASE_URL = "https://backend.example";

    private String phone;
    private String verifyType;

    private TextInputEditText edtCode;
    private TextInputLayout tilCode;
    private TextView tvFormErrorMsg;
    private Button btnSubmit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_phone);
        SystemBarInsets.configureLightScreen(this);
        SystemBarInsets.applyContentBottomPadding(this);

        SharedPreferences flow = getSharedPreferences("auth_flow", MODE_PRIVATE);
        phone = getIntent().getStringExtra("EXTRA_PHONE");
        // A missing extra falls back to the saved flow; the phone then defaults to empty and the
        // type to SIGNUP.
        if (phone == null) phone = flow.getString("EXTRA_PHONE", "");
        verifyType = getIntent().getStringExtra("EXTRA_PHONE_VERIFY_TYPE");
        if (verifyType == null) verifyType = flow.getString("EXTRA_PHONE_VERIFY_TYPE", "SIGNUP");

        TextView tvMessage = findViewById(R.id.tvMessage);
        tvMessage.setText("Enter the code sent to " + phone);
        edtCode = findViewById(R.id.edtCode);
        tilCode = findViewById(R.id.tilCode);
        tvFormErrorMsg = findViewById(R.id.tvFormErrorMsg);
        btnSubmit = findViewById(R.id.btnSubmit);
        Button btnResend = findViewById(R.id.btnResend);

        btnSubmit.setOnClickListener(v -> verify());
        btnResend.setOnClickListener(v -> resend());
    }

    private void verify() {
        // Errors from the previous attempt are cleared before the new input is checked.
        tilCode.setErrorEnabled(false);
        tvFormErrorMsg.setVisibility(View.GONE);
        String code = edtCode.getText() == null ? "" : edtCode.getText().toString().trim();
        // A blank code is rejected locally and no request is made.
        if (code.isEmpty()) {
            tilCode.setErrorEnabled(true);
            tilCode.setError("Enter the code");
            return;
        }
        // The button stays disabled while the request runs, and every outcome below restores it.
        btnSubmit.setEnabled(false);
        btnSubmit.setText("Verifying...");
        new Thread(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("phone", phone);
                body.put("code", code);
                body.put("type", verifyType);
                JSONObject response = post("/auth/verify-phone", body);
                runOnUiThread(() -> {
                    btnSubmit.setEnabled(true);
                    btnSubmit.setText("Verify");
                    // Only an explicit success of true counts as verified. Otherwise the
                    // response's message, or "Verification failed", is shown.
                    if (response.optBoolean("success", false)) {
                        onVerified();
                    } else {
                        showError(response.optString("message", "Verification failed"));
                    }
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    btnSubmit.setEnabled(true);
                    btnSubmit.setText("Verify");
                    // Covers network failures and bodies that are not JSON; the exception's own
                    // message is shown.
                    showError(e.getMessage());
                });
            }
        }).start();
    }

    private void onVerified() {
        // Any type other than RESET_PASSWORD takes the sign-up path.
        if ("RESET_PASSWORD".equals(verifyType)) {
            Intent intent = new Intent(this, NewPasswordActivity.class);
            intent.putExtra("EXTRA_PHONE", phone);
            startActivity(intent);
        } else {
            Toast.makeText(this, "Phone verified. Please sign in.", Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(this, LoginActivity.class);
            // Login becomes the only screen, so back cannot return to verification.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
        // Runs on both paths and removes this screen.
        finish();
    }

    private void resend() {
        // Resend does not disable its button, so each tap sends another request.
        new Thread(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("phone", phone);
                body.put("type", verifyType);
                JSONObject response = post("/auth/resend-code", body);
                // The server's message is shown as a toast when present, else "Code sent".
                runOnUiThread(() -> Toast.makeText(this,
                        response.optString("message", "Code sent"), Toast.LENGTH_SHORT).show());
            } catch (Exception e) {
                runOnUiThread(() -> showError(e.getMessage()));
            }
        }).start();
    }

    private void showError(String message) {
        tvFormErrorMsg.setVisibility(View.VISIBLE);
        tvFormErrorMsg.setText(message);
    }

    private JSONObject post(String path, JSONObject body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(BASE_URL + path).openConnection();
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setDoOutput(true);
        try (OutputStream os = conn.getOutputStream()) {
            // getBytes without an argument uses the platform's default charset.
            os.write(body.toString().getBytes());
        }
        int status = conn.getResponseCode();
        // Error bodies are read too, so callers can show the server's message. The body must be
        // JSON, or the JSONObject constructor throws to the caller.
        InputStream in = status >= 200 && status < 300 ? conn.getInputStream() : conn.getErrorStream();
        StringBuilder sb = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in))) {
            String line;
            while ((line = reader.readLine()) != null) sb.append(line);
        }
        return new JSONObject(sb.toString());
    }
}
