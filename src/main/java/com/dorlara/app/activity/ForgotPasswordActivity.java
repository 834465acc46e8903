/*
 * Collects a phone number through a country picker that defaults to Kenya and, once the picker
 * reports it valid, posts it to the forgot-password endpoint on a background thread. On a success
 * reply the phone and the RESET_PASSWORD verify type are saved to the auth_flow preferences and
 * sent as extras to the phone verification screen. Otherwise the server's message or the exception
 * text appears under the form. The picker's listener writes validPhone and validateAndSubmit reads
 * it.
 */
package com.dorlara.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.hbb20.CountryCodePicker;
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

public class ForgotPasswordActivity extends AppCompatActivity {

    private CountryCodePicker countryCodePicker;
    private TextInputEditText edtPhone;
    private TextInputLayout tilPhone;
    private TextView tvFormErrorMsg;
    private Button btnSubmit, btnRegister;
    /**
     * Written by the picker as the number changes; stays false until the picker first reports a
     * valid number.
     */
    private boolean validPhone = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);
        SystemBarInsets.configureLightScreen(this);
        SystemBarInsets.applyContentBottomPadding(this);

        countryCodePicker = findViewById(R.id.country_code_picker);
        edtPhone = findViewById(R.id.edtPhone);
        tilPhone = findViewById(R.id.tilPhone);
        tvFormErrorMsg = findViewById(R.id.tvFormErrorMsg);
        btnSubmit = findViewById(R.id.btnSubmit);
        btnRegister = findViewById(R.id.btnRegister);

        countryCodePicker.setDefaultCountryUsingNameCode("KE");
        // Applies the default just set so the picker starts on it.
        countryCodePicker.resetToDefaultCountry();
        // Binds the field so the picker can validate it and build the full number from it.
        countryCodePicker.registerCarrierNumberEditText(edtPhone);
        countryCodePicker.setPhoneNumberValidityChangeListener(isValid -> validPhone = isValid);

        btnSubmit.setOnClickListener(v -> validateAndSubmit());

        btnRegister.setOnClickListener(v ->
                startActivity(new Intent(this, RegisterActivity.class)));
    }

    /**
     * Clears the previous error, then sends nothing unless the picker last reported the number
     * valid. The full number is a plus sign, the selected dialling code, then the typed digits.
     */
    private void validateAndSubmit() {
        clearErrors();

        String phone = countryCodePicker.getFullNumberWithPlus();

        if (!validPhone) {
            tilPhone.setErrorEnabled(true);
            tilPhone.setError("Invalid Phone");
            return;
        }
        forgotPassword(phone);
    }

    private void forgotPassword(String phone) {
        // Disabled so the request cannot be sent twice; both outcomes restore the button on the UI
        // thread.
        btnSubmit.setEnabled(false);
        btnSubmit.setText("Please wait...");

        new Thread(() -> {
            try {
                URL url = new URL("https://backend.example/auth/forgot-password");
                JSONObject json = new JSONObject();
                json.put("phone", phone);

                JSONObject response = postJson(url, json);

                runOnUiThread(() -> {
                    btnSubmit.setEnabled(true);
                    btnSubmit.setText("Submit");

                    if (response.optBoolean("success", false)) {
                        // The same two values go into the auth_flow preferences and into the
                        // intent extras below.
                        getSharedPreferences("auth_flow", MODE_PRIVATE)
                                .edit()
                                .putString("EXTRA_PHONE", phone)
                                .putString("EXTRA_PHONE_VERIFY_TYPE", "RESET_PASSWORD")
                                .apply();

                        Intent intent = new Intent(ForgotPasswordActivity.this, VerifyPhoneActivity.class);
                        intent.putExtra("EXTRA_PHONE", phone);
                        intent.putExtra("EXTRA_PHONE_VERIFY_TYPE", "RESET_PASSWORD");
                        startActivity(intent);
                    } else {
                        showError(response.optString("message", "Failed to send reset code"));
                    }
                });

            } catch (Exception e) {
                runOnUiThread(() -> {
                    btnSubmit.setEnabled(true);
                    btnSubmit.setText("Submit");
                    // Network and JSON failures land here and show the exception's own message.
                    showError(e.getMessage());
                });
            }
        }).start();
    }

    /**
     * Sends the body in the platform default charset and parses the whole reply as one JSON
     * object. Statuses from 200 to 299 are read from the input stream and others from the error
     * stream. A reply that isn't a JSON object throws, and the caller shows that message. The
     * connection is disconnected in finally either way.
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
            // A failed call with no error body gives a null stream here; it reads as an empty
            // object.
            InputStream err = conn.getErrorStream();
            BufferedReader reader = (code >= 200 && code < 300)
                    ? new BufferedReader(new InputStreamReader(conn.getInputStream()))
                    : new BufferedReader(err != null ? new InputStreamReader(err) : new StringReader("{}"));

            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) sb.append(line);
            reader.close();

            return new JSONObject(sb.toString());
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Hides the field error and the form message before each attempt, so only the latest problem
     * shows.
     */
    private void clearErrors() {
        tilPhone.setErrorEnabled(false);
        tvFormErrorMsg.setVisibility(View.INVISIBLE);
        tvFormErrorMsg.setText("");
    }

    private void showError(String msg) {
        tvFormErrorMsg.setVisibility(View.VISIBLE);
        tvFormErrorMsg.setText(msg);
    }
}
