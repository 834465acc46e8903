/*
 * Reads the session token from MyApplication and, when one exists, starts a background thread that
 * calls GET /settings with it as a bearer token. A 2xx body is parsed as JSON, and both its data[]
 * rows and its settings{} map go into the private "decoded_settings" preferences through one
 * editor. The caller gets no result or error. A non-2xx status, a network error or an unparsable
 * body leaves the preferences untouched, because apply() is reached only after parsing succeeds.
 */
package com.dorlara.app.network;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorlara.app.MyApplication;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches settings from the API and merges them into
 * the app's "decoded_settings" SharedPreferences.
 *
 * No-ops silently if called for a guest (no token).
 */
public class SettingsSyncApi {

    private static final String BASE_URL = "https://backend.example";

    /**
     * Fetches settings from GET /settings and writes them into
     * SharedPreferences("decoded_settings", MODE_PRIVATE).
     *
     * Silently returns if the user is not logged in.
     */
    public static void syncSettings(Context context) {
        // The token is captured on the calling thread before the worker starts, so the request
        // uses the value current at the time of the call.
        String token = MyApplication.getInstance().getToken();
        if (token == null || token.isEmpty()) {
            return;
        }

        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                URL url = new URL(BASE_URL + "/settings");
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Authorization", "Bearer " + token);

                // Any status outside 200–299, such as 401 or 500, ends the thread without writing
                // anything, and the finally block still disconnects.
                int code = conn.getResponseCode();
                if (code < 200 || code >= 300) {
                    return;
                }

                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(conn.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                reader.close();

                // Lines are joined without separators, which JSON tolerates because newlines are
                // only whitespace. A malformed body throws here and is swallowed below.
                JSONObject json = new JSONObject(sb.toString());
                SharedPreferences.Editor editor = context
                        .getSharedPreferences("decoded_settings", Context.MODE_PRIVATE)
                        .edit();

                // Write data[] rows (key/value pairs), all as strings.
                JSONArray data = json.optJSONArray("data");
                if (data != null) {
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject s = data.optJSONObject(i);
                        if (s == null) continue;
                        String key = s.optString("key", "");
                        // Entries that are not objects or have no key are skipped, and a missing
                        // value is stored as the empty string.
                        if (key.isEmpty()) continue;
                        editor.putString(key, s.optString("value", ""));
                    }
                }

                // Also write the settings{} object
                // (plain key:"value" map).
                JSONObject settings = json.optJSONObject("settings");
                // These writes come after data[], so a key present in both ends with the
                // settings{} value. For example, a data row theme=light and settings theme=dark
                // leave theme=dark. Non-string values are stored in string form, such as 5
                // becoming "5".
                if (settings != null) {
                    Iterator<String> keys = settings.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        editor.putString(key, settings.optString(key, ""));
                    }
                }

                editor.apply();

            } catch (Exception ignored) {
            } finally {
                if (conn != null) conn.disconnect();
            }
        }).start();
    }
}
