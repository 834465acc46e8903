/*
 * Tells the backend about a logout with a bearer-token POST and then signals completion, whether
 * or not the request worked.
 */
package com.dorlara.app.network;

import com.dorlara.app.MyApplication;

import java.net.HttpURLConnection;
import java.net.URL;

public class AuthApi {

    public interface Callback {
        void onDone();
    }

    private static final String BASE_URL = "https://game-backend.example";

    public static void logout(Callback callback) {
        String token = MyApplication.getInstance().getToken();

        // With no token there is nothing to revoke, so the callback runs at once on the caller's
        // thread; otherwise it runs later on the worker thread.
        if (token == null || token.isEmpty()) {
            callback.onDone();
            return;
        }

        new Thread(() -> {

            try {

                URL url = new URL(BASE_URL + "/auth/logout");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                conn.setRequestMethod("POST");
                conn.setRequestProperty("Authorization", "Bearer " + token);

                // Reading the response code makes the request actually go out; the body is
                // ignored.
                conn.getResponseCode();

                conn.disconnect();

            } catch (Exception e) {
                // Silent fail: local logout must continue even if backend logout fails.
            }

            callback.onDone();

        }).start();
    }
}
