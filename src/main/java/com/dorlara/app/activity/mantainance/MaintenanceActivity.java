/*
 * Shows a maintenance notice built from the application's AppConfig and keeps the user on it by
 * swallowing back presses. The text is read once in onCreate, so a config change while the screen
 * is open does not update it. If no config is loaded, the layout's own text stays.
 */
package com.dorlara.app.activity.mantainance;

import android.os.Bundle;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import com.dorlara.app.MyApplication;
import com.dorlara.app.R;
import com.dorlara.app.model.AppConfig;
import com.dorlara.app.util.SystemBarInsets;

public class MaintenanceActivity extends AppCompatActivity {

    private TextView tvTitle, tvMessage, tvSupport;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maintenance);

        SystemBarInsets.configureLightScreen(this);
        SystemBarInsets.applyContentBottomPadding(this);

        tvTitle    = findViewById(R.id.tvTitle);
        tvMessage  = findViewById(R.id.tvMessage);
        tvSupport  = findViewById(R.id.tvSupport);

        AppConfig cfg = MyApplication.getInstance().getAppConfig();
        if (cfg != null) {
            tvTitle.setText(cfg.maintenanceTitle);
            tvMessage.setText(cfg.maintenanceMessage);
            tvSupport.setText("Support: " + cfg.supportEmail);
        }

        // Block the back button so this screen can't be dismissed
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            // The callback is registered with this activity as its lifecycle owner, so it works
            // only while the activity is started and is removed when the activity is destroyed.
            // Passing true turns it on from the start.
            @Override
            public void handleOnBackPressed() {
                // Consume the event so back doesn't close the screen
            }
        });
    }
}
