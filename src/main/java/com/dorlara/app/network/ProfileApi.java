package com.dorlara.app.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dorlara.app.MyApplication;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Updates the signed-in user's profile: POST /profile/update with the fields to change. The
 * request runs on a background thread; the callback always runs on the main thread.
 */
public class ProfileApi {

    public interface Callback {
        /** The user as the server now holds it. */
        void onSuccess(JSONObject updatedUser);

        void onError(String message);
    }

    private static final String BASE_URL = "https://backend.example";

    private ProfileApi() {
    }

    /**
     * Sends the new name and, when not null, a new email; a null field is left as it is on the
     * server. Without a token the callback gets an error at once.
     */
    public static void updateProfile(Context context, String name, String email, Callback callback) {
        // The handler is made first so that even the missing-token error is posted, never
        // delivered inside this call.
        Handler main = new Handler(Looper.getMainLooper());
        String token = MyApplication.getInstance().getToken();
        if (token == null || token.isEmpty()) {
            main.post(() -> callback.onError("Please sign in again."));
            return;
        }

        new Thread(() -> {
            JSONObject user = null;
            String error;
            try {
                JSONObject body = new JSONObject();
                // Null fields are left out of the body. An empty string is sent as given.
                if (name != null) body.put("name", name);
                if (email != null) body.put("email", email);

                HttpURLConnection conn = (HttpURLConnection) new URL(BASE_URL + "/profile/update").openConnection();
                conn.setRequestMethod("POST");
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                conn.setDoOutput(true);
                conn.setRequestProperty("Authorization", "Bearer " + token);
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("Accept", "application/json");
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }

                JSONObject response = readJson(conn);
                // Success needs both "success": true and a "user" object. A success without a user
                // goes to onError.
                user = response.optBoolean("success", false) ? response.optJSONObject("user") : null;
                // The message is read on every answer but used only when there is no user. A body
                // without one gives this default.
                error = response.optString("message", "Could not update the profile");
            } catch (Exception e) {
                // Connection failures, timeouts and a non-JSON body all end in this one message.
                error = "Could not update the profile";
            }

            JSONObject finalUser = user;
            String finalError = error;
            main.post(() -> {
                if (finalUser != null) {
                    callback.onSuccess(finalUser);
                } else {
                    callback.onError(finalError);
                }
            });
        }).start();
    }

    /** The JSON body of any status; a non-2xx answer is read from the error stream. */
    static JSONObject readJson(HttpURLConnection conn) throws Exception {
        // This sends the request and blocks until the status arrives, bounded by the read timeout.
        int status = conn.getResponseCode();
        // getInputStream throws on 4xx/5xx, so those bodies come from the error stream. It is null
        // when the server sent no body.
        InputStream in = status >= 200 && status < 300 ? conn.getInputStream() : conn.getErrorStream();
        StringBuilder sb = new StringBuilder();
        if (in != null) {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) sb.append(line);
            }
        }
        conn.disconnect();
        // An empty body becomes {} so that callers fall back to their defaults instead of a parse
        // error.
        return sb.length() == 0 ? new JSONObject() : new JSONObject(sb.toString());
    }
}
