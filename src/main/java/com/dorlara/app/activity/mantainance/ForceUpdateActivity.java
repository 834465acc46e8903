/*
 * Shows a full-screen update prompt whose title, message and support line come from the
 * application's current AppConfig. Tapping the button opens the configured store URL with an
 * ACTION_VIEW intent. If no config is loaded when the screen is created, the views keep the text
 * the layout gives them.
 */
package com.dorlara.app.activity.mantainance;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dorlara.app.MyApplication;
import com.dorlara.app.R;
import com.dorlara.app.model.AppConfig;
import com.dorlara.app.util.SystemBarInsets;

public class ForceUpdateActivity extends AppCompatActivity {

    private TextView tvTitle, tvMessage, tvSupport;
    private Button btnUpdate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_force_update);

        SystemBarInsets.configureLightScreen(this);
        SystemBarInsets.applyContentBottomPadding(this);

        tvTitle      = findViewById(R.id.tvTitle);
        tvMessage    = findViewById(R.id.tvMessage);
        tvSupport    = findViewById(R.id.tvSupport);
        btnUpdate    = findViewById(R.id.btnUpdate);

        AppConfig cfg = MyApplication.getInstance().getAppConfig();
        if (cfg != null) {
            tvTitle.setText(cfg.updateTitle);
            tvMessage.setText(cfg.updateMessage);
            tvSupport.setText("Support: " + cfg.supportEmail);
        }

        // Open the store page for the update, if a URL is configured.
        btnUpdate.setOnClickListener(v -> {
            // The config is fetched again on each tap rather than reused from onCreate, so a
            // config loaded after the screen opened still supplies the URL. A null or empty URL
            // makes the tap do nothing.
            AppConfig c = MyApplication.getInstance().getAppConfig();
            if (c != null && c.playStoreUrl != null && !c.playStoreUrl.isEmpty()) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(c.playStoreUrl)));
            }
        });
    }
}
