/*
 * Builds a game's how-to-play screen from string extras on the launching intent. onCreate sets up
 * the toolbar and registers this activity as the app bar's offset listener, then calls bindGame.
 * bindGame turns the five extras into a KadiAk47HowToPlayContent and copies its fields into the
 * layout: text views, an HTML WebView and a Glide-loaded image. As the app bar scrolls,
 * onOffsetChanged shows the compact title row only while the bar is fully collapsed.
 */
package com.dorlara.app.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.google.android.material.appbar.AppBarLayout;
import com.dorlara.app.R;
import com.dorlara.app.kadiak47.KadiAk47GameSpec;
import com.dorlara.app.kadiak47.KadiAk47HowToPlayContent;
import com.dorlara.app.kadiak47.KadiAk47HowToPlayLauncher;
import com.dorlara.app.util.SystemBarInsets;

import java.text.NumberFormat;
import java.util.Locale;

public class HowToPlayActivity extends AppCompatActivity implements AppBarLayout.OnOffsetChangedListener {
    /**
     * Title row shown only when the app bar is fully collapsed; it is assigned in onCreate before
     * the listener is registered.
     */
    private RelativeLayout collapsedTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_how_to_play);
        SystemBarInsets.configureLightScreen(this);
        SystemBarInsets.applyContentBottomPadding(this);
        collapsedTitle = findViewById(R.id.relativeLayout);

        Toolbar toolbar = findViewById(R.id.main_toolbar);
        setSupportActionBar(toolbar);
        // The layout supplies its own title views, so the action bar title is hidden and only the
        // up arrow is kept.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // The toolbar's up arrow acts like the system back button and closes this screen.
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        AppBarLayout appBarLayout = findViewById(R.id.app_bar);
        if (appBarLayout != null) {
            appBarLayout.addOnOffsetChangedListener(this);
        }

        // Runs after the toolbar is set up; every value shown comes from the intent extras parsed
        // here.
        bindGame();
    }

    private void bindGame() {
        // Two extra keys come from KadiAk47GameSpec and three from KadiAk47HowToPlayLauncher, so
        // the sender must use these same constants.
        KadiAk47HowToPlayContent content = KadiAk47HowToPlayContent.fromExtras(
                getIntent().getStringExtra(KadiAk47GameSpec.EXTRA_GAME_REF),
                getIntent().getStringExtra(KadiAk47GameSpec.EXTRA_GAME),
                getIntent().getStringExtra(KadiAk47HowToPlayLauncher.EXTRA_GAME_DESCRIPTION),
                getIntent().getStringExtra(KadiAk47GameSpec.EXTRA_GAME_HOW_TO_PLAY),
                getIntent().getStringExtra(KadiAk47HowToPlayLauncher.EXTRA_GAME_ART)
        );

        ((TextView) findViewById(R.id.textViewTitle)).setText("How To Play");
        ((TextView) findViewById(R.id.game_name)).setText(content.getTitle());
        ((TextView) findViewById(R.id.game_description)).setText(content.getDescription());
        ((TextView) findViewById(R.id.min_players)).setText(String.valueOf(content.getMinPlayers()));
        ((TextView) findViewById(R.id.max_players)).setText(String.valueOf(content.getMaxPlayers()));
        ((TextView) findViewById(R.id.max_win)).setText(formatAmount(content.getMaxWin()));
        ((WebView) findViewById(R.id.webView)).loadDataWithBaseURL("", content.getHtml(), "text/html", "UTF-8", "");

        ImageView gameImage = findViewById(R.id.gameImage);
        // Glide.with(this) ties the image request to this activity's lifecycle, so the load stops
        // when the screen is destroyed.
        Glide.with(this)
                .load(content.getGameArt())
                .into(gameImage);
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        if (collapsedTitle == null) return;
        // The offset is 0 when expanded and falls to minus the scroll range when collapsed; with a
        // range of 300, an offset of -300 shows the row and -299 hides it. INVISIBLE keeps the
        // row's space in the layout.
        if (Math.abs(verticalOffset) == appBarLayout.getTotalScrollRange()) {
            collapsedTitle.setVisibility(View.VISIBLE);
        } else {
            collapsedTitle.setVisibility(View.INVISIBLE);
        }
    }

    private String formatAmount(int amount) {
        // Locale.US grouping gives the same format on every device, e.g. 1500000 becomes
        // "1,500,000".
        return NumberFormat.getNumberInstance(Locale.US).format(amount);
    }

}
