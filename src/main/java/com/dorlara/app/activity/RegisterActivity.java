/*
 * Registers a new account. The form collects phone, name, email and a password typed twice, then
 * checks every field locally. It then POSTs a JSON payload on a background thread and handles the
 * reply back on the UI thread. On success it saves phone, email and the verify type to the
 * "auth_flow" shared preferences and also passes them as extras to VerifyPhoneActivity. A failure
 * shows the server's message or the exception text. validPhone is written by the country code
 * picker's listener and read when the form is submitted.
 */
package com.dorlara.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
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

public class RegisterActivity extends AppCompatActivity 
{

    private CountryCodePicker countryCodePicker;
    private TextInputEditText edtPhone, edtName, edtPassword, edtConfirmPassword;
    private TextInputLayout tilPhone, tilName, tilPassword, tilConfirmPassword;
    private TextView tvFormErrorMsg;
    private Button btnSubmit, btnSignIn;
    private TextInputEditText edtEmail;
    private TextInputLayout tilEmail;
    /**
     * Starts false, so submitting before the picker has judged any number shows the phone error.
     */
    private boolean validPhone = false;



    @Override
    protected void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
		SystemBarInsets.configureLightScreen(this);
        SystemBarInsets.applyContentBottomPadding(this);

        countryCodePicker = findViewById(R.id.country_code_picker);
        edtPhone = findViewById(R.id.edtPhone);
        tilPhone = findViewById(R.id.tilPhone);
        edtName = findViewById(R.id.edtName);
        tilName = findViewById(R.id.tilName);
        edtPassword = findViewById(R.id.edtPassword);
        tilPassword = findViewById(R.id.tilPassword);
        edtConfirmPassword = findViewById(R.id.edtConfirmPassword);
        tilConfirmPassword = findViewById(R.id.tilConfirmPassword);
        tvFormErrorMsg = findViewById(R.id.tvFormErrorMsg);
        btnSubmit = findViewById(R.id.btnSubmit);
        btnSignIn = findViewById(R.id.btnSignIn);
		edtEmail = findViewById(R.id.edtEmail);
        tilEmail = findViewById(R.id.tilEmail);

        // Sets the default country and resets to it so it is applied at once. Linking edtPhone
        // lets the picker build the full number and report validity changes.
        countryCodePicker.setDefaultCountryUsingNameCode("KE");
        countryCodePicker.resetToDefaultCountry();
        countryCodePicker.registerCarrierNumberEditText(edtPhone);
        countryCodePicker.setPhoneNumberValidityChangeListener(isValid -> validPhone = isValid);

        btnSubmit.setOnClickListener(v -> validateAndContinue());
        btnSignIn.setOnClickListener(v -> 
		{
            // finish removes this screen, so pressing Back from the login screen does not return
            // here.
            startActivity(new Intent(RegisterActivity.this, LoginActivity.class));
            finish();
        });
    }



    private void validateAndContinue() 
	{
        // Clears the previous attempt's errors first, so only the current problems are shown.
        clearErrors();

		// Taken from the picker, which adds the country code, rather than from edtPhone's raw
		// text.
		String phone = countryCodePicker.getFullNumberWithPlus();
        String name = getText(edtName);
        String password = getText(edtPassword);
        String confirmPassword = getText(edtConfirmPassword);
		String email = getText(edtEmail);

        // Every check runs instead of stopping at the first failure, so all invalid fields show
        // their errors together.
        boolean hasError = false;

        if (!validPhone) {
            tilPhone.setErrorEnabled(true);
            tilPhone.setError("Invalid Phone");
            hasError = true;
        }

        if (name.length() < 1) {
            tilName.setErrorEnabled(true);
            tilName.setError("Enter Gamer Name");
            hasError = true;
        }

		if (email.length() == 0 || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            tilEmail.setErrorEnabled(true);
            tilEmail.setError("Enter valid email");
            hasError = true;
        }

        // Passwords are trimmed by getText, so " ab " counts as 2 characters and fails the
        // 3-character minimum.
        if (password.length() == 0) {
            tilPassword.setErrorEnabled(true);
            tilPassword.setError("Password cannot be empty");
            hasError = true;
        } else if (password.length() < 3) {
            tilPassword.setErrorEnabled(true);
            tilPassword.setError("Password too Short");
            hasError = true;
        }

        if (confirmPassword.length() == 0) {
            tilConfirmPassword.setErrorEnabled(true);
            tilConfirmPassword.setError("Confirm password cannot be empty");
            hasError = true;
        } else if (confirmPassword.length() < 3) {
            tilConfirmPassword.setErrorEnabled(true);
            tilConfirmPassword.setError("Confirm password too Short");
            hasError = true;
        }

        // Runs even when an earlier check already flagged the confirm field, and replaces that
        // message. Example: password "abcd" with confirm "ab" ends showing "Passwords don't
        // match", not "too Short".
        if (!confirmPassword.equals(password)) {
            tilConfirmPassword.setErrorEnabled(true);
            tilConfirmPassword.setError("Passwords don't match");
            hasError = true;
        }

        if (hasError) return;

        registerUser(phone,email, name, password,confirmPassword);
    }

    private void registerUser(final String phone, final String email, final String name, final String password, final String confirmPassword) {
        // Disabled while the request runs; each result path on the UI thread re-enables it and
        // restores its label.
        btnSubmit.setEnabled(false);
        btnSubmit.setText("Please wait...");

        // Network calls on Android's main thread throw, so the request runs on its own thread and
        // every view change is posted with runOnUiThread.
        new Thread(() -> 
		{
            HttpURLConnection connection = null;
            try {
                URL url = new URL("https://backend.example/auth/register");
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setDoOutput(true);

                JSONObject payload = new JSONObject();
                payload.put("phone", phone);
				payload.put("email", email);
                payload.put("name", name);
                payload.put("password", password);
                payload.put("password_confirmation", confirmPassword);

                OutputStream os = connection.getOutputStream();
                os.write(payload.toString().getBytes());
                os.flush();
                os.close();
		

                // HttpURLConnection throws from getInputStream for 4xx and 5xx replies, so those
                // bodies are read from the error stream instead.
                int responseCode = connection.getResponseCode();
                BufferedReader reader;
                if (responseCode >= 200 && responseCode < 300) {
                    reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                } else {
                    // An error with no body has no error stream; it reads as an empty object.
                    InputStream err = connection.getErrorStream();
                    reader = new BufferedReader(err != null ? new InputStreamReader(err) : new StringReader("{}"));
                }

                StringBuilder responseBuilder = new StringBuilder();
                String line;
                // readLine drops line breaks; the lines are joined directly, which leaves JSON
                // content unchanged.
                while ((line = reader.readLine()) != null) {
                    responseBuilder.append(line);
                }
                reader.close();

                // A body that is not JSON throws here and is reported by the outer catch with the
                // exception's message.
                JSONObject responseJson = new JSONObject(responseBuilder.toString());

                runOnUiThread(() -> {
                    btnSubmit.setEnabled(true);
                    btnSubmit.setText("Register");

                    try {
                        // The outcome depends only on the "success" field, not on the HTTP status.
                        // If the field is missing or not a boolean, getBoolean throws and the
                        // inner catch shows "Response parsing error".
                        boolean success = responseJson.getBoolean("success");
                        if (success) {
                            // The same three values go both to shared preferences and to intent
                            // extras under the same keys. This screen is not finished, so it stays
                            // on the back stack under verification.
                            getSharedPreferences("auth_flow", MODE_PRIVATE).edit()
                                    .putString("EXTRA_PHONE", phone)
                                    .putString("EXTRA_EMAIL", email)
                                    .putString("EXTRA_PHONE_VERIFY_TYPE", "SIGNUP")
                                    .apply();
                            Intent intent = new Intent(RegisterActivity.this, VerifyPhoneActivity.class);
                            intent.putExtra("EXTRA_PHONE", phone);
							intent.putExtra("EXTRA_EMAIL", email);
                            intent.putExtra("EXTRA_PHONE_VERIFY_TYPE", "SIGNUP");
                            startActivity(intent);
                        } else {
                            String message = responseJson.optString("message", "Registration failed");
                            tvFormErrorMsg.setVisibility(View.VISIBLE);
                            tvFormErrorMsg.setText(message);
                        }
                    } catch (Exception e) {
                        tvFormErrorMsg.setVisibility(View.VISIBLE);
                        tvFormErrorMsg.setText("Response parsing error");
                    }
                });

            } catch (final Exception e) {
                runOnUiThread(() -> {
                    btnSubmit.setEnabled(true);
                    btnSubmit.setText("Register");
                    tvFormErrorMsg.setVisibility(View.VISIBLE);
                    tvFormErrorMsg.setText(e.getMessage());
                });
            } finally {
                // Runs after the UI update has been posted. That update uses only the
                // already-parsed responseJson, not the connection.
                if (connection != null) connection.disconnect();
            }
        }).start();
    }

    /**
     * setErrorEnabled(false) removes each field's error. INVISIBLE hides the form message but
     * keeps its space in the layout.
     */
    private void clearErrors() {
        tilPhone.setErrorEnabled(false);
        tilName.setErrorEnabled(false);
		tilEmail.setErrorEnabled(false);
        tilPassword.setErrorEnabled(false);
        tilConfirmPassword.setErrorEnabled(false);
        tvFormErrorMsg.setVisibility(View.INVISIBLE);
        tvFormErrorMsg.setText("");
    }

    /**
     * Null text becomes "" and any other text is trimmed, so callers can check length without a
     * null check.
     */
    private String getText(TextInputEditText editText) 
	{
        if(editText.getText() == null) {
            return "";
        }
        return editText.getText().toString().trim();
    }
}
