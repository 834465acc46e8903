/*
 * Posts one key and value under the user's bearer token on a new thread for each call. Any failure
 * is only logged, since there is no callback. Calls are neither queued nor ordered, so two quick
 * changes to one key may reach the server in either order.
 */
package com.dorlara.app.network;

import android.content.Context;
import android.util.Log;

import com.dorlara.app.MyApplication;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Sends one changed setting to the server (POST /settings with {"key","value"}), the counterpart
 * of SettingsSyncApi's GET. Fire-and-forget on a background thread; a guest (no token) sends
 * nothing, and a failure only leaves the local value ahead of the server's.
 */
public class SettingsApi {

    private static final String TAG = "SettingsApi";
    private static final String BASE_URL = "https://backend.example";

    private SettingsApi() {
    }

    public static void updateSetting(Context context, String key, String value) {
        String token = MyApplication.getInstance().getToken();
        // An empty key returns before any thread starts, just as a missing token does.
        if (token == null || token.isEmpty() || key == null || key.isEmpty()) {
            return;
        }

        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                JSONObject body = new JSONObject();
                body.put("key", key);
                // A null value is sent as an empty string, so the body always carries both fields.
                body.put("value", value == null ? "" : value);

                conn = (HttpURLConnection) new URL(BASE_URL + "/settings").openConnection();
                conn.setRequestMethod("POST");
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                conn.setDoOutput(true);
                conn.setRequestProperty("Authorization", "Bearer " + token);
                conn.setRequestProperty("Content-Type", "application/json");
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
                // Reading the status sends the request and waits for the answer; the body is never
                // read, and a non-2xx code is only logged.
                int status = conn.getResponseCode();
                if (status < 200 || status >= 300) {
                    Log.w(TAG, "Setting " + key + " not saved: HTTP " + status);
                }
            } catch (Exception e) {
                Log.w(TAG, "Setting " + key + " not saved", e);
            } finally {
                // This runs after success and failure alike, so the connection is released even
                // when writing throws.
                if (conn != null) conn.disconnect();
            }
        }).start();
    }
}
