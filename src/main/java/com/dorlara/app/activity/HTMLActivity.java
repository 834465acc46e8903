/*
 * Shows HTML in a WebView under a titled toolbar. The source is chosen in this order: an HTML_DATA
 * extra; for the terms or privacy page, the app-wide cached copy and otherwise a fetch from the
 * backend's legal endpoint; and failing all of these, a fixed "No content" page. Fetched content
 * is stored in the app-wide cache before display, so later opens use it when it is non-empty.
 * Every path ends in loadHtml, which wraps the markup with colours resolved from the current theme
 * and reveals the WebView once the page finishes loading.
 */
package com.dorlara.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.dorlara.app.MyApplication;
import com.dorlara.app.R;
import com.dorlara.app.kadiak47.KadiAk47HtmlFormatter;
import com.dorlara.app.util.SystemBarInsets;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class HTMLActivity extends AppCompatActivity {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_html_activity);
        SystemBarInsets.configureLightScreen(this);
        SystemBarInsets.applyContentBottomPadding(this);

        webView = findViewById(R.id.webView);
        // Kept invisible until the WebView client installed in loadHtml reports the page finished.
        webView.setVisibility(View.INVISIBLE);
        findViewById(R.id.progress_bar).setVisibility(View.GONE);

        Intent intent = getIntent();

        String title = intent.getStringExtra("ACTIVITY_TITLE");
        // A missing or blank title falls back to "Settings".
        if (title == null || title.trim().isEmpty()) {
            title = "Settings";
        }

        TextView toolbarTitle = findViewById(R.id.main_toolbar_title);
        toolbarTitle.setText(title);
        toolbarTitle.setTextSize(20);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        String html = intent.getStringExtra("HTML_DATA");
        String page = intent.getStringExtra("HTML_PAGE");

        // Inline HTML takes precedence over HTML_PAGE when both are given.
        if (html != null && !html.trim().isEmpty()) {
            loadHtml(html);
            return;
        }

        if ("terms_and_conditions".equals(page)) {
            String cached = MyApplication.getInstance().getTermsHtml();
            // An empty cached string counts as not cached, so an empty page fetched earlier is
            // fetched again.
            if (!cached.isEmpty()) {
                loadHtml(cached);
                return;
            }
            fetchLegalHtml("/legal/terms");
            return;
        }

        if ("privacy_policy".equals(page)) {
            String cached = MyApplication.getInstance().getPrivacyHtml();
            if (!cached.isEmpty()) {
                loadHtml(cached);
                return;
            }
            fetchLegalHtml("/legal/privacy");
            return;
        }

        loadHtml("<h1>No content</h1><p>Content is not available.</p>");
    }

    /**
     * Runs the GET on a background thread. The content field is taken from a data object when one
     * is present, else from the top level; missing content becomes an empty page. Any failure,
     * including a non-2xx status (getInputStream throws for these), shows the error page instead.
     */
    private void fetchLegalHtml(String path) {
        new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                URL url = new URL("https://backend.example" + path);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");

                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                StringBuilder response = new StringBuilder();
                String line;

                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                reader.close();

                JSONObject json = new JSONObject(response.toString());
                JSONObject data = json.optJSONObject("data");
                String content = data != null ? data.optString("content", "") : json.optString("content", "");

                // Only the two known paths write to the cache; any other path is displayed without
                // being stored.
                if ("/legal/terms".equals(path)) {
                    MyApplication.getInstance().setTermsHtml(content);
                } else if ("/legal/privacy".equals(path)) {
                    MyApplication.getInstance().setPrivacyHtml(content);
                }

                runOnUiThread(() -> loadHtml(content));

            } catch (Exception e) {
                runOnUiThread(() -> loadHtml("<h1>Error</h1><p>Could not load page.</p>"));
            } finally {
                if (connection != null) connection.disconnect();
            }
        }).start();
    }

    /**
     * Resolves the theme colours on every call and hands them to the formatter, then installs a
     * client whose onPageFinished makes the view visible.
     */
    private void loadHtml(String html) {
        String styledHtml = KadiAk47HtmlFormatter.wrap(
                html,
                attrColor(R.attr.colorHighEmphasis),
                attrColor(R.attr.colorBackground),
                attrColor(R.attr.textColor),
                attrColor(R.attr.negativeButtonBackgroundColor),
                attrColor(R.attr.colorHighEmphasis)
        );

        webView.loadDataWithBaseURL("", styledHtml, "text/html", "UTF-8", "");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                webView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Resolves a theme attribute to a colour and formats its RGB part as a CSS hex string,
     * dropping alpha; for example, 0xFF1A2B3C becomes "#1A2B3C".
     */
    private String attrColor(int attr) {
        TypedValue typedValue = new TypedValue();
        getTheme().resolveAttribute(attr, typedValue, true);
        return String.format("#%06X", typedValue.data & 0xFFFFFF);
    }

}
