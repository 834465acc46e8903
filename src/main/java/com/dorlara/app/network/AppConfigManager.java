/*
 * Downloads the remote app configuration with one GET on a new background thread and maps its JSON
 * body onto an AppConfig, filling a fixed default for every missing key. The outcome reaches the
 * caller only through ConfigCallback, and both callbacks run on that worker thread, so UI code
 * must post back to the main thread itself. Any exception, from networking or JSON parsing, ends
 * in onError with the exception's message, which can be null.
 */
package com.dorlara.app.network;

import com.dorlara.app.model.AppConfig;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class AppConfigManager {

    private static final String CONFIG_URL = "https://game-backend.example/app/config";

    public interface ConfigCallback {
        void onSuccess(AppConfig config);
        void onError(String error);
    }

    /**
     * Returns immediately; each call starts its own thread and connection, with no caching or
     * merging of concurrent fetches.
     */
    public static void fetchConfig(ConfigCallback callback) {
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                URL url = new URL(CONFIG_URL);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);

                int status = conn.getResponseCode();
                BufferedReader reader;

                // Non-2xx bodies are read and parsed too, so a server error that returns valid
                // JSON still arrives through onSuccess and the caller must check config.success.
                // With no error body, getErrorStream gives null, the reader construction throws,
                // and the call ends in onError.
                if (status >= 200 && status < 300) {
                    reader = new BufferedReader(
                            new InputStreamReader(conn.getInputStream()));
                } else {
                    reader = new BufferedReader(
                            new InputStreamReader(conn.getErrorStream()));
                }

                StringBuilder response = new StringBuilder();
                String line;
                // Lines are joined without separators, which leaves JSON parseable because
                // newlines there are only whitespace between tokens.
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                reader.close();

                JSONObject json = new JSONObject(response.toString());

                AppConfig config = new AppConfig();
                config.success = json.optBoolean("success", false);
                config.appName = json.optString("app_name", "");
                config.maintenance = json.optBoolean("maintenance", false);
                config.maintenanceTitle = json.optString("maintenance_title", "");
                config.maintenanceMessage = json.optString("maintenance_message", "");
                config.forceUpdate = json.optBoolean("force_update", false);
                config.updateAvailable = json.optBoolean("update_available", false);
                config.minimumVersionCode = json.optInt("minimum_version_code", 1);
                config.latestVersionCode = json.optInt("latest_version_code", 1);
                config.updateTitle = json.optString("update_title", "");
                config.updateMessage = json.optString("update_message", "");
                config.playStoreUrl = json.optString("play_store_url", "");
                config.allowGuestMode = json.optBoolean("allow_guest_mode", false);
                config.supportEmail = json.optString("support_email", "");
                config.walletDeveloperMode = json.optBoolean("wallet_developer_mode", false);
                config.darajaEnvironment = json.optString("daraja_environment", "");
                // Unlike the other flags, payments default to enabled when the key is absent,
                // while withdrawals default to disabled.
                config.walletPaymentsEnabled = json.optBoolean("wallet_payments_enabled", true);
                config.walletWithdrawalsEnabled = json.optBoolean("wallet_withdrawals_enabled", false);
                config.configVersion = json.optInt("config_version", 1);
                config.messageType = json.optString("message_type", "info");

                callback.onSuccess(config);

            } catch (Exception e) {
                callback.onError(e.getMessage());
            } finally {
                if (conn != null) conn.disconnect();
            }
        }).start();
    }
}
