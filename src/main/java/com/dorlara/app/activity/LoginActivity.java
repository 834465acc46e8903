/*
 * Signs a user in with phone number and password and then opens the next screen. Input is checked
 * on the UI thread, and loginUser posts JSON on a background thread. The reply is handled back on
 * the UI thread, where a success stores the token in MyApplication and in "auth_session" prefs. It
 * can also ask for the notification permission (request 2001) or open the full-screen-intent
 * settings (request 2002). openNextScreen is deferred until those finish, and is reached through
 * onRequestPermissionsResult or onActivityResult. The verify-account button stores the phone in
 * "auth_flow" prefs and in intent extras before opening VerifyPhoneActivity.
 */
package com.dorlara.app.activity;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.hbb20.CountryCodePicker;
import com.dorlara.app.MyApplication;
import com.dorlara.app.R;
import com.dorlara.app.network.FcmTokenUploader;
import com.dorlara.app.network.SettingsSyncApi;
import com.dorlara.app.util.SystemBarInsets;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {
    private TextInputEditText edtPhone, edtPassword;
    private TextInputLayout tilPhone, tilPassword;
    private TextView tvFormErrorMsg;
    private Button btnForgotPassword, btnSubmit, btnRegister, btnVerifyAccount;

    private CountryCodePicker countryCodePicker;
    /**
     * Written only by the country picker's validity listener; it starts false, so both sign-in and
     * verify are refused until the picker reports a valid number.
     */
    private boolean validPhone = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        SystemBarInsets.configureLightScreen(this);
        SystemBarInsets.applyContentBottomPadding(this);

        btnForgotPassword = findViewById(R.id.btnForgotPassword);
        btnSubmit = findViewById(R.id.btnSubmit);
        btnRegister = findViewById(R.id.btnRegister);

        edtPhone = findViewById(R.id.edtPhone);
        edtPassword = findViewById(R.id.edtPassword);

        tilPhone = findViewById(R.id.tilPhone);
        tilPassword = findViewById(R.id.tilPassword);

        tvFormErrorMsg = findViewById(R.id.tvFormErrorMsg);

        countryCodePicker = findViewById(R.id.country_code_picker);

        btnVerifyAccount = findViewById(R.id.btnVerifyAccount);
        btnVerifyAccount.setOnClickListener(v -> openVerifyAccount());

        // The default is set and then reset so the picker starts on that country; registering the
        // edit text lets getFullNumberWithPlus combine the country code with the typed digits.
        countryCodePicker.setDefaultCountryUsingNameCode("KE");
        countryCodePicker.resetToDefaultCountry();
        countryCodePicker.registerCarrierNumberEditText(edtPhone);

        countryCodePicker.setPhoneNumberValidityChangeListener(isValid -> {
            validPhone = isValid;
        });

        btnSubmit.setOnClickListener(v -> validateAndLogin());

        btnRegister.setOnClickListener(v -> {
            startActivity(new Intent(LoginActivity.this, RegisterActivity.class));
        });

        btnForgotPassword.setOnClickListener(v -> {
            startActivity(new Intent(LoginActivity.this, ForgotPasswordActivity.class));
        });
    }

    /**
     * Checks stop at the first failure, so the phone error appears alone even if the password is
     * also too short.
     */
    private void validateAndLogin() {
        clearErrors();

        String phone = countryCodePicker.getFullNumberWithPlus();
        String password = getText(edtPassword);

        if (!validPhone) {
            tilPhone.setErrorEnabled(true);
            tilPhone.setError("Invalid Phone");
            return;
        }

        // The length is counted after trimming, so "abc " counts as 3 characters and is rejected.
        if (password.length() < 4) {
            tilPassword.setErrorEnabled(true);
            tilPassword.setError("Password length at least 4 characters");
            return;
        }

        loginUser(phone, password);
    }

    private void loginUser(String phone, String password) {
        // Disabling the button blocks a second submit while the request is running; it is
        // re-enabled on both the success and the error path.
        btnSubmit.setEnabled(false);
        btnSubmit.setText("Signing in...");

        // Network I/O runs off the main thread, where Android would throw
        // NetworkOnMainThreadException.
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                URL url = new URL("https://backend.example/auth/login");

                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setDoOutput(true);

                JSONObject body = new JSONObject();
                body.put("phone", phone);
                body.put("password", password);

                OutputStream os = conn.getOutputStream();
                byte[] input = body.toString().getBytes();
                os.write(input, 0, input.length);
                os.flush();
                os.close();

                int code = conn.getResponseCode();

                BufferedReader br;
                // For non-2xx statuses the body comes from the error stream, so the server's
                // "message" can still be shown.
                if (code >= 200 && code < 300) {
                    br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                } else {
                    // An error with no body has no error stream; it reads as an empty object.
                    InputStream err = conn.getErrorStream();
                    br = new BufferedReader(err != null ? new InputStreamReader(err) : new StringReader("{}"));
                }

                StringBuilder responseBuilder = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) {
                    responseBuilder.append(line);
                }
                br.close();

                // A body that is not a JSON object throws here and is reported through the catch
                // block below.
                JSONObject response = new JSONObject(responseBuilder.toString());

                // View changes must happen on the UI thread; the response is final, so the lambda
                // can capture it.
                runOnUiThread(() -> {
                    btnSubmit.setEnabled(true);
                    btnSubmit.setText("SIGN IN");

                    if (response.optBoolean("success", false)) {
                        String token = response.optString("token", "");
                        MyApplication app = MyApplication.getInstance();

                        // Store globally in memory
                        app.setLoggedIn(true);
                        app.setToken(token);
                        app.setUserJson(response.toString());
                        // Short-circuit: if the permission dialog is shown, the full-screen check
                        // waits until onRequestPermissionsResult. asked is true when either screen
                        // was opened.
                        boolean asked = requestNotificationPermissionIfNeeded()
                                || openFullScreenNotificationSettingsIfNeeded();
                        // Token upload and settings sync start at once, whatever the permission
                        // outcome.
                        FcmTokenUploader.upload(this, token);
                        SettingsSyncApi.syncSettings(this);

                        // Persistent backup
                        SharedPreferences authPrefs = getSharedPreferences("auth_session", MODE_PRIVATE);
                        authPrefs.edit()
                                .putString("token", token)
                                .putString("phone", phone)
                                .putBoolean("is_logged_in", true)
                                .apply();

                        // The next screen clears the task, so it waits for the answer to the
                        // permission dialog and the return from the settings screen.
                        if (!asked) openNextScreen();
                    } else {
                        showError(response.optString("message", "Login failed"));
                    }
                });

            } catch (Exception e) {
                runOnUiThread(() -> {
                    btnSubmit.setEnabled(true);
                    btnSubmit.setText("SIGN IN");
                    showError(e.getMessage());
                });
            } finally {
                // Runs on both success and failure; by now the body has already been read.
                if (conn != null) conn.disconnect();
            }
        }).start();
    }

    /**
     * Goes to the wizard when MyApplication reports it is needed, otherwise to game selection.
     * CLEAR_TASK drops this screen, so back does not return to sign-in.
     */
    private void openNextScreen() {
        Intent intent;
        if (MyApplication.getInstance().needsWizard()) {
            intent = new Intent(LoginActivity.this, StartingWizardActivity.class);
        } else {
            intent = new Intent(LoginActivity.this, SelectGameActivity.class);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 2001 is the notification-permission request. Once it is answered, whether granted or
        // denied, the full-screen settings are checked next; if they open, moving on waits for
        // request 2002.
        if (requestCode == 2001 && !openFullScreenNotificationSettingsIfNeeded()) openNextScreen();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is ignored, so leaving the settings screen in any way moves on to the
        // next screen.
        if (requestCode == 2002) openNextScreen();
    }

    private void clearErrors() {
        tilPhone.setErrorEnabled(false);
        tilPassword.setErrorEnabled(false);
        // GONE removes the message's space until showError makes it visible again.
        tvFormErrorMsg.setVisibility(View.GONE);
        tvFormErrorMsg.setText("");
    }

    private void showError(String message) {
        tvFormErrorMsg.setVisibility(View.VISIBLE);
        tvFormErrorMsg.setText(message);
    }

    private String getText(TextInputEditText editText) {
        // Returns "" instead of null, and trims, so callers can read length() safely.
        if (editText.getText() == null) return "";
        return editText.getText().toString().trim();
    }

    private boolean requestNotificationPermissionIfNeeded() {
        // The runtime notification permission exists only from API 33; returns true only when the
        // dialog was actually requested.
        if (Build.VERSION.SDK_INT >= 33) {
            if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                    != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 2001);
                return true;
            }
        }
        return false;
    }

    private boolean openFullScreenNotificationSettingsIfNeeded() {
        // canUseFullScreenIntent is only called from API 34; returns true only when the settings
        // screen was opened for this package.
        if (Build.VERSION.SDK_INT >= 34) {
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            if (notificationManager != null && !notificationManager.canUseFullScreenIntent()) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT);
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, 2002);
                return true;
            }
        }
        return false;
    }

    private void openVerifyAccount() {
        clearErrors();

        String phone = countryCodePicker.getFullNumberWithPlus();

        if (!validPhone) {
            tilPhone.setErrorEnabled(true);
            tilPhone.setError("Enter phone number first");
            return;
        }

        // The same three values go to "auth_flow" prefs and to the extras; NewPasswordActivity
        // reads EXTRA_PHONE back from this store when its extra is missing.
        SharedPreferences prefs = getSharedPreferences("auth_flow", MODE_PRIVATE);
        prefs.edit()
                .putString("EXTRA_PHONE", phone)
                .putString("EXTRA_EMAIL", "")
                .putString("EXTRA_PHONE_VERIFY_TYPE", "SIGNUP")
                .apply();

        Intent intent = new Intent(LoginActivity.this, VerifyPhoneActivity.class);
        intent.putExtra("EXTRA_PHONE", phone);
        intent.putExtra("EXTRA_EMAIL", "");
        intent.putExtra("EXTRA_PHONE_VERIFY_TYPE", "SIGNUP");
        startActivity(intent);
    }
}
