/*
 * Splash screen that sets light system bars and, on every resume, opens SecondarySplashActivity
 * and finishes itself, so it does not remain in the back stack.
 */
package com.dorlara.app.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.dorlara.app.util.SystemBarInsets;

public class SplashActivity extends AppCompatActivity {

    private void goNext() {
        startActivity(new Intent(this, SecondarySplashActivity.class));
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SystemBarInsets.configureLightScreen(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        goNext();
    }
}
