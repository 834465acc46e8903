/*
 * Picks the first real screen after launch. It asks AppConfigManager for the config and runs route
 * on the UI thread whether the fetch succeeds or fails. route stores the config in the application
 * and checks maintenance first, then forced update, then sends a signed-in user to the wizard or
 * the home, and anyone else to login.
 */
package com.dorlara.app.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.dorlara.app.MyApplication;
import com.dorlara.app.activity.mantainance.ForceUpdateActivity;
import com.dorlara.app.activity.mantainance.MaintenanceActivity;
import com.dorlara.app.model.AppConfig;
import com.dorlara.app.network.AppConfigManager;
import com.dorlara.app.network.FcmTokenUploader;
import com.dorlara.app.network.SettingsSyncApi;
import com.dorlara.app.util.SystemBarInsets;

/**
 * The start-up router: fetches the app config, then opens maintenance, the forced update, the home
 * for a saved sign-in, or the login screen.
 */
public class SecondarySplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SystemBarInsets.configureLightScreen(this);

        AppConfigManager.fetchConfig(new AppConfigManager.ConfigCallback() {
            @Override
            public void onSuccess(AppConfig config) {
                // route starts activities, so it is posted to the UI thread.
                runOnUiThread(() -> route(config));
            }

            @Override
            public void onError(String error) {
                // Without a config the app starts as it would with no maintenance or update set.
                runOnUiThread(() -> route(null));
            }
        });
    }

    private void route(AppConfig config) {
        MyApplication app = MyApplication.getInstance();
        // Stored even when it is null after a failed fetch.
        app.setAppConfig(config);

        Class<?> next;
        // Maintenance is checked before forced update, so when both are set the maintenance screen
        // wins.
        if (config != null && config.maintenance) {
            next = MaintenanceActivity.class;
        } else if (config != null && config.forceUpdate) {
            next = ForceUpdateActivity.class;
        } else if (app.isLoggedIn()) {
            // Only for a signed-in user: the push token is uploaded and the settings are synced
            // with the saved session before this screen leaves.
            FcmTokenUploader.upload(this, app.getToken());
            SettingsSyncApi.syncSettings(this);
            next = app.needsWizard() ? StartingWizardActivity.class : SelectGameActivity.class;
        } else {
            next = LoginActivity.class;
        }
        // NEW_TASK with CLEAR_TASK makes the next screen the task's only one, so back cannot
        // return here. StartingWizardActivity checks that same CLEAR_TASK flag to decide whether
        // to go home when it finishes.
        startActivity(new Intent(this, next).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        finish();
    }
}
