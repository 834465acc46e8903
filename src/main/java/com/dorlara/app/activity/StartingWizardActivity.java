/*
 * Runs a two-step first-run wizard. The first button asks for read and write contacts permission.
 * The permission result moves the indicator to the second step whatever the answer, and it rewires
 * the same button to finish. finishWizard goes home only when the wizard was started as a cleared
 * new task, as SecondarySplashActivity starts it; otherwise it just closes.
 */
package com.dorlara.app.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.dorlara.app.R;
import com.dorlara.app.util.SystemBarInsets;
import com.fenretia.stepindicator.StepIndicator;

/**
 * First-run wizard: asks for the contacts permissions that the gamers list needs, then goes on to
 * the home, or back to the screen that opened it.
 */
public class StartingWizardActivity extends AppCompatActivity {

    /**
     * The request code that ties the permission result back to this request.
     */
    private static final int REQUEST_CONTACTS = 3001;

    private StepIndicator stepIndicator;
    private TextView tvTitle;
    private TextView tvMessage;
    private Button btnNext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_starting_wizard);
        SystemBarInsets.configureLightScreen(this);
        SystemBarInsets.applyContentBottomPadding(this);

        stepIndicator = findViewById(R.id.step_indicator);
        tvTitle = findViewById(R.id.tvTitle);
        tvMessage = findViewById(R.id.tvMessage);
        btnNext = findViewById(R.id.btnNext);
        // Two steps: the permission request and the closing message.
        stepIndicator.setStepsCount(2);
        stepIndicator.setCurrentStepPosition(0);
        btnNext.setOnClickListener(v -> requestPermissions(new String[]{
                Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS}, REQUEST_CONTACTS));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_CONTACTS) return;
        // An empty result, as when the request is cancelled, counts as not granted. A denial of
        // either of the two permissions also makes it false.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) granted &= result == PackageManager.PERMISSION_GRANTED;
        stepIndicator.setCurrentStepPosition(1);
        tvTitle.setText("All set");
        tvMessage.setText(granted
                ? "Your contacts who play show up in your gamers list."
                : "You can allow contacts later from the gamers list.");
        btnNext.setText("Continue");
        // Replaces the request listener, so the next tap finishes the wizard instead of asking
        // again.
        btnNext.setOnClickListener(v -> finishWizard());
    }

    private void finishWizard() {
        // Opened as the new task after sign-in it leads home; opened over a screen it returns there.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            startActivity(new Intent(this, SelectGameActivity.class));
        }
        finish();
    }
}
