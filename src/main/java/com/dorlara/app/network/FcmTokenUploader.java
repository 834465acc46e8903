/*
 * Registers this device's Firebase push token with the game backend under the player's auth token,
 * and withdraws it again. upload asks Firebase for the token asynchronously and, on success, posts
 * it with a device id and device name from a new thread; deactivate posts only the device id. Both
 * identify the device by its ANDROID_ID, or "default" when that is blank, skip all work without an
 * auth token, and report outcomes only to the log, never to the caller.
 */
package com.dorlara.app.network;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class FcmTokenUploader {

    private static final String TAG = "FCM_UPLOAD";

    private static final String BASE_URL =
            "https://game-backend.example";

    public static void upload(Context context, String authToken) {

        if (authToken == null || authToken.trim().isEmpty()) {
            Log.w(TAG, "No auth token, skipping FCM upload");
            return;
        }

        String deviceId = Settings.Secure.getString(
                context.getContentResolver(),
                Settings.Secure.ANDROID_ID
        );

        if (deviceId == null || deviceId.trim().isEmpty()) {
            deviceId = "default";
        }

        // Copied into a final local because the lambda below can only capture effectively final
        // variables and deviceId was reassigned.
        final String finalDeviceId = deviceId;

        // Task listeners added without an executor run on the main thread, which is why the
        // network call is moved to its own thread.
        FirebaseMessaging.getInstance()
                .getToken()
                .addOnSuccessListener(token -> {

                    Log.d(TAG, "Uploading FCM token");

                    uploadTokenInBackground(authToken, token, finalDeviceId);

                })
                .addOnFailureListener(e -> {

                    Log.e(TAG, "Failed to get FCM token", e);

                });
    }

    public static void deactivate(Context context, String authToken) {

        if (authToken == null || authToken.trim().isEmpty()) {
            return;
        }

        String deviceId = Settings.Secure.getString(
                context.getContentResolver(),
                Settings.Secure.ANDROID_ID
        );

        if (deviceId == null || deviceId.trim().isEmpty()) {
            deviceId = "default";
        }

        final String finalDeviceId = deviceId;

        new Thread(() -> {

            HttpURLConnection conn = null;

            try {

                URL url = new URL(BASE_URL + "/v1/fcm-token/deactivate");
                conn = (HttpURLConnection) url.openConnection();

                conn.setRequestMethod("POST");
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                conn.setDoOutput(true);

                conn.setRequestProperty("Authorization", "Bearer " + authToken);
                conn.setRequestProperty("Content-Type", "application/json");

                JSONObject body = new JSONObject();
                body.put("device_id", finalDeviceId);

                // The body must be written before getResponseCode, since reading the response code
                // sends the request and ends the output phase.
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(body.toString().getBytes());
                }

                // The response code is read only to complete the exchange; it is not checked, so a
                // rejected deactivation logs nothing.
                conn.getResponseCode();

            } catch (Exception e) {

                Log.e(TAG, "Could not deactivate FCM token", e);

            } finally {

                if (conn != null) {
                    conn.disconnect();
                }
            }

        }).start();
    }

    private static void uploadTokenInBackground(
            String authToken,
            String fcmToken,
            String deviceId
    ) {

        new Thread(() -> {

            HttpURLConnection conn = null;

            try {

                URL url = new URL(BASE_URL + "/v1/fcm-token");
                conn = (HttpURLConnection) url.openConnection();

                conn.setRequestMethod("POST");
                // Upload allows 15 s each for connect and read, against 10 s for deactivate.
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                conn.setDoOutput(true);

                conn.setRequestProperty("Authorization", "Bearer " + authToken);
                conn.setRequestProperty("Content-Type", "application/json");

                JSONObject body = new JSONObject();

                body.put("token", fcmToken);
                body.put("device_id", deviceId);
                body.put("device_name", Build.MANUFACTURER + " " + Build.MODEL);
                // app_version is a fixed string, not read from the installed package.
                body.put("app_version", "1.0");

                try (OutputStream os = conn.getOutputStream()) {
                    os.write(body.toString().getBytes());
                }

                // Only logged; no status code, including errors, leads to a retry.
                int code = conn.getResponseCode();

                Log.d(TAG, "FCM upload response code: " + code);

            } catch (Exception e) {

                Log.e(TAG, "Could not upload FCM token", e);

            } finally {

                if (conn != null) {
                    conn.disconnect();
                }
            }

        }).start();
    }
}
