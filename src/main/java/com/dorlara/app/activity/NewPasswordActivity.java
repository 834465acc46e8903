/*
 * Lets the user set a new password at the end of a phone-based reset. The phone comes from the
 * intent extra, falling back to "auth_flow" prefs, and the two password fields are validated on
 * the UI thread. resetPassword sends phone, password and confirmation through postJson on a
 * background thread. A successful reply clears "auth_flow" and restarts the task at LoginActivity;
 * otherwise the server's message or the exception message is shown.
 */
package com.dorlara.app.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.dorlara.app.R;
import com.dorlara.app.util.SystemBarInsets;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class NewPasswordActivity extends AppCompatActivity {
    private TextInputEditText edtPassword, edtConfirmPassword;
    private TextInputLayout tilPassword, tilConfirmPassword;
    private TextView tvFormErrorMsg;
    private Button btnSubmit;

    /**
     * Never null after restorePhone: a missing or empty extra falls back to prefs, which use "" as
     * the default.
     */
    private String phone = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_password);
        SystemBarInsets.configureLightScreen(this);
        SystemBarInsets.applyContentBottomPadding(this);

        edtPassword = findViewById(R.id.edtPassword);
        edtConfirmPassword = findViewById(R.id.edtConfirmPassword);
        tilPassword = findViewById(R.id.tilPassword);
        tilConfirmPassword = findViewById(R.id.tilConfirmPassword);
        tvFormErrorMsg = findViewById(R.id.tvFormErrorMsg);
        btnSubmit = findViewById(R.id.btnSubmit);

        restorePhone();

        btnSubmit.setOnClickListener(v -> validateAndReset());
    }

    private void restorePhone() {
        phone = getIntent().getStringExtra("EXTRA_PHONE");
        // An empty extra is treated like a missing one, so the prefs value is used in both cases.
        if (phone == null || phone.isEmpty()) {
            SharedPreferences prefs = getSharedPreferences("auth_flow", MODE_PRIVATE);
            phone = prefs.getString("EXTRA_PHONE", "");
        }
    }

    /**
     * Checks run in order (session, length, match) and stop at the first failure.
     */
    private void validateAndReset() {
        clearErrors();

        String password = getText(edtPassword);
        String confirmPassword = getText(edtConfirmPassword);

        // An empty phone means neither the extra nor "auth_flow" held one, so the request cannot
        // name an account.
        if (phone.isEmpty()) {
            showError("Reset session expired. Please start again.");
            return;
        }

        if (password.length() < 4) {
            tilPassword.setErrorEnabled(true);
            tilPassword.setError("Password length at least 4 characters");
            return;
        }

        // Both values are trimmed before comparing, so "abcd " matches "abcd", while "abcd" and
        // "abce" fail here.
        if (!password.equals(confirmPassword)) {
            tilConfirmPassword.setErrorEnabled(true);
            tilConfirmPassword.setError("Passwords don't match");
            return;
        }

        resetPassword(password, confirmPassword);
    }

    private void resetPassword(String password, String confirmPassword) {
        // The button stays disabled until the background request reports back, which prevents
        // duplicate resets.
        btnSubmit.setEnabled(false);
        btnSubmit.setText("Resetting...");

        new Thread(() -> {
            try {
                URL url = new URL("https://backend.example/auth/reset-password");

                JSONObject body = new JSONObject();
                body.put("phone", phone);
                body.put("password", password);
                body.put("password_confirmation", confirmPassword);

                // Blocks this worker thread until the full body has been read and parsed.
                JSONObject response = postJson(url, body);

                runOnUiThread(() -> {
                    btnSubmit.setEnabled(true);
                    btnSubmit.setText("Reset Password");

                    if (response.optBoolean("success", false)) {
                        SharedPreferences prefs = getSharedPreferences("auth_flow", MODE_PRIVATE);
                        // Clears every key in "auth_flow", including the phone and verify type
                        // that LoginActivity's verify flow stored there.
                        prefs.edit().clear().apply();

                        Intent intent = new Intent(NewPasswordActivity.this, LoginActivity.class);
                        // Clearing the task removes the reset screens, so back from the login
                        // screen does not return here.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    } else {
                        showError(response.optString("message", "Password reset failed"));
                    }
                });

            } catch (Exception e) {
                runOnUiThread(() -> {
                    btnSubmit.setEnabled(true);
                    btnSubmit.setText("Reset Password");
                    showError(e.getMessage());
                });
            }
        }).start();
    }

    /**
     * Returns the parsed body for both 2xx and error statuses, so the caller reads "success" and
     * "message" either way. It throws on I/O failure or a non-JSON body, and always disconnects.
     */
    private JSONObject postJson(URL url, JSONObject body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();

        try {
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setDoOutput(true);

            OutputStream os = conn.getOutputStream();
            os.write(body.toString().getBytes());
            os.flush();
            os.close();

            int code = conn.getResponseCode();

            BufferedReader br;
            // Non-2xx bodies are read from the error stream so that server error messages reach
            // the caller.
            if (code >= 200 && code < 300) {
                br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            } else {
                // An error with no body has no error stream; it reads as an empty object.
                InputStream err = conn.getErrorStream();
                br = new BufferedReader(err != null ? new InputStreamReader(err) : new StringReader("{}"));
            }

            StringBuilder sb = new StringBuilder();
            String line;

            while ((line = br.readLine()) != null) {
                sb.append(line);
            }

            br.close();
            // Lines are joined without separators, which a JSON object does not need.
            return new JSONObject(sb.toString());
        } finally {
            conn.disconnect();
        }
    }

    private void clearErrors() {
        tilPassword.setErrorEnabled(false);
        tilConfirmPassword.setErrorEnabled(false);
        // INVISIBLE keeps the message's space, so the layout does not shift when an error appears.
        tvFormErrorMsg.setVisibility(View.INVISIBLE);
        tvFormErrorMsg.setText("");
    }

    private void showError(String message) {
        tvFormErrorMsg.setVisibility(View.VISIBLE);
        tvFormErrorMsg.setText(message);
    }

    private String getText(TextInputEditText editText) {
        // Returns "" instead of null, and trims, so the length and equality checks never see null.
        if (editText.getText() == null) return "";
        return editText.getText().toString().trim();
    }
}
