/*
 * Shows a gift-claim screen that claims either the daily reward or an advocacy gift described by
 * intent extras. It loops an animation while waiting, then shows the amount won or an error
 * message over the animation. Tapping the animation or the redeem button calls claimGift, which
 * sets the claimed flag and runs the HTTP call on a background thread. The status code and JSON
 * body then come back to handleClaimResponse on the UI thread. The animationState field is shared
 * between setAnimationState and the animator listener, which reveals the result text only when
 * state 3 or 4 starts playing. Declining an advocacy gift posts to an ignore endpoint and returns
 * to the game selection screen, as do the back button and the toolbar arrow.
 */
package com.dorlara.app.activity;

import android.animation.Animator;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;
import com.dorlara.app.MyApplication;
import com.dorlara.app.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.Random;

import org.json.JSONObject;

public class ClaimGiftActivity extends AppCompatActivity {

    /**
     * Prefix for the three endpoints below; each path is appended directly, so every path begins
     * with a slash.
     */
    private static final String BASE_URL = "https://backend.example";

    private LottieAnimationView animationView;
    private TextView title, description, giftMessage, giftFooter;
    private Button redeemButton, giftToGetGiftedButton, ignoreButton;
    private ProgressBar ignoreProgressBar;

    /**
     * Bound to the main looper so the delayed reveal posted from onAnimationStart touches views on
     * the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Label put back on the decline button when loading ends; setIgnoreLoading blanks the button
     * text while the spinner shows.
     */
    private String ignoreText = "Decline Gift";
    /**
     * Last state passed to setAnimationState: 1 and 2 loop, 3 plays the success segment once, 4
     * holds a single frame. The animator listener reads it to decide whether to reveal
     * giftMessage.
     */
    private int animationState = 1;

    /**
     * Set before the request starts, so a second tap during the request shows the already-redeemed
     * toast; cleared on every failure path so the user can retry.
     */
    private boolean claimed = false;
    private boolean advocacyGift = false;
    /**
     * Intent extras pass through safe(), so these hold "" rather than null and the later isEmpty
     * check and the uuid payload never see null.
     */
    private String advocacyGiftUuid = "";
    private String advocacyGiftName = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_claim_gift);

        getWindow().setStatusBarColor(Color.WHITE);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        animationView = findViewById(R.id.animation_view);
        animationView.setAnimation(R.raw.redeem_gift);

        title = findViewById(R.id.title);
        description = findViewById(R.id.description);
        redeemButton = findViewById(R.id.redeem_gift);
        giftMessage = findViewById(R.id.gift_message);
        giftFooter = findViewById(R.id.redeem_gift_message);

        giftToGetGiftedButton = findViewById(R.id.gift_to_get_a_gift);
        ignoreButton = findViewById(R.id.ignore);
        ignoreProgressBar = findViewById(R.id.ignoreProgressBar);
        RelativeLayout ignorePanel = findViewById(R.id.ignore_panel);

        Intent intent = getIntent();
        advocacyGift = intent.getBooleanExtra("advocacy_gift", false);
        advocacyGiftUuid = safe(intent.getStringExtra("advocacy_gift_uuid"));
        advocacyGiftName = safe(intent.getStringExtra("name"));
        // Together with advocacy_gift, this claims the gift automatically at the end of onCreate
        // and hides the decline panel.
        boolean fromMultiSelection =
                intent.getBooleanExtra("from_multi_selection", false);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        toolbar.setNavigationOnClickListener(v -> goBackToGames());

        // Both result texts start hidden; handleClaimResponse and showError fill them, and the
        // animator listener reveals giftMessage.
        giftFooter.setVisibility(View.INVISIBLE);
        giftMessage.setVisibility(View.GONE);

        // Starts the idle loop and gives the decline button its normal label with the spinner
        // hidden.
        setAnimationState(1);
        setIgnoreLoading(false);

        if (advocacyGift) {
            giftToGetGiftedButton.setVisibility(View.GONE);
            title.setText("Claim Your Gift");
            // The sender is named only when a name extra was given; an empty name leaves the
            // sentence ending at "you".
            description.setText("A gift is waiting for you" +
                    (advocacyGiftName.isEmpty() ? "" : " from " + advocacyGiftName));
            ignorePanel.setVisibility(fromMultiSelection ? View.GONE : View.VISIBLE);
        } else {
            giftToGetGiftedButton.setVisibility(View.VISIBLE);
            title.setText("Claim Your Daily Gift");
            ignorePanel.setVisibility(View.GONE);
        }

        // Both the animation and the button claim; claimed is set synchronously in claimGift, so a
        // repeated tap cannot send a second request.
        animationView.setOnClickListener(view -> claimGift());
        redeemButton.setOnClickListener(view -> claimGift());
        ignoreButton.setOnClickListener(view -> ignoreGift());

        giftToGetGiftedButton.setOnClickListener(view ->
                Toast.makeText(ClaimGiftActivity.this,
                                "Gift and Get Gifted coming soon",
                                Toast.LENGTH_SHORT)
                        .show());

        // Each time a segment starts, the image is made fully opaque and the result text is
        // hidden. For states 3 and 4, after 100 ms the image is dimmed to alpha 128 of 255 and the
        // result text is shown on top. Starting state 1 or 2 therefore hides any earlier result
        // text.
        animationView.addAnimatorListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                animationView.setImageAlpha(255);
                giftMessage.setVisibility(View.GONE);

                if (animationState == 3 || animationState == 4) {
                    handler.postDelayed(() -> {
                        animationView.setImageAlpha(128);
                        giftMessage.setVisibility(View.VISIBLE);
                    }, 100);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

        // Advocacy gifts arriving from a multi selection are claimed without a tap, so the redeem
        // button is hidden.
        if (advocacyGift && fromMultiSelection) {
            redeemButton.setVisibility(View.GONE);
            claimGift();
        }
    }

    /**
     * Refuses to run twice, switches to the waiting loop and disables the button, then runs the
     * blocking HttpURLConnection call off the UI thread. The outcome is applied back on the UI
     * thread.
     */
    private void claimGift() {
        if (claimed) {
            Toast.makeText(this, "You have already redeemed your gift", Toast.LENGTH_SHORT).show();
            return;
        }

        setAnimationState(2);
        redeemButton.setEnabled(false);
        redeemButton.setBackgroundColor(getResources().getColor(R.color.black_900));
        claimed = true;

        new Thread(() -> {
            try {
                JSONObject response;
                if (advocacyGift) {
                    response = postAdvocacyClaim();
                } else {
                    response = getDailyGift();
                }

                // A missing _code reads as 500, which reaches the generic-message branch of
                // handleClaimResponse.
                int code = response.optInt("_code", 500);
                JSONObject body = response.optJSONObject("_body");

                runOnUiThread(() -> handleClaimResponse(code, body));
            } catch (Exception error) {
                runOnUiThread(() -> {
                    claimed = false;
                    redeemButton.setEnabled(true);
                    showError("Check your internet and Try again later", null);
                });
            }
        }).start();
    }

    /**
     * Success needs a 2xx status and a body whose success field is true; anything else re-enables
     * claiming and chooses the error text by status. For example, status 200 with
     * {"success":false} falls through to the final branch and shows the body's message.
     */
    private void handleClaimResponse(int code, JSONObject body) {
        if (code >= 200 && code < 300 && body != null && body.optBoolean("success", false)) {
            JSONObject data = body.optJSONObject("data");
            // Missing data gives 0 Coins; data {"amount":12500,"type":"Gems"} reads "12,500 Gems".
            int amount = data != null ? data.optInt("amount", 0) : 0;
            String type = data != null ? data.optString("type", "Coins") : "Coins";

            giftMessage.setTextSize(48);
            giftMessage.setTextColor(getResources().getColor(R.color.highlightGreen));
            giftMessage.setText(formatAmount(amount) + " " + type);
            giftFooter.setVisibility(View.INVISIBLE);
            setAnimationState(3);

            // A wallet object in the reply replaces the app-wide cached wallet; without one the
            // cache is left unchanged.
            JSONObject wallet = data != null ? data.optJSONObject("wallet") : null;
            if (wallet != null) {
                MyApplication.getInstance().setCachedWallet(wallet);
            }
            return;
        }

        // Every non-success path below leaves the gift claimable again.
        claimed = false;
        redeemButton.setEnabled(true);

        // 406 and 409 share the headline, but the footer text depends on the gift kind.
        if (code == 406 || code == 409) {
            showError("Gift already claimed", advocacyGift
                    ? "You are trying to redeem a gift that was already claimed"
                    : "Gift only available for gamers who played yesterday");
            return;
        }

        // 412, 423 and 428 pick one of the five footers at random. The text size is then set to
        // 30, after showError has set it to 20.
        if (code == 412 || code == 423 || code == 428) {
            String[] messages = {
                    "Yesterday's play fell short, play more Kash or Coin games today to claim your daily gift tomorrow",
                    "Just a bit more play needed for your daily gift, keep going and play more Kash or Coin games today to claim it tomorrow",
                    "Yesterday's play wasn't enough but You're on the right track,  play more Kash or Coin games today to claim your daily gift tomorrow",
                    "Don't give up! Yesterday's play didn't qualify for the daily gift, play more Kash or Coin games today to claim it tomorrow",
                    "Keep playing Kash or coin games, yesterday's play wasn't enough, but play more today to claim it tomorrow"
            };

            showError("Try Again\ntomorrow",
                    messages[new Random().nextInt(messages.length)]);
            giftMessage.setTextSize(30);
            return;
        }

        if (code == 404) {
            showError("Gift does not exist",
                    "You are trying to redeem a gift that does not exist");
            return;
        }

        // Any other status shows the server's message when the body has one, with no footer.
        showError(body != null
                        ? body.optString("message", "Error occurred. Try again later")
                        : "Error occurred. Try again later",
                null);
    }

    /**
     * Shows a red message, and shows the footer only when it has non-blank text. It then switches
     * to state 4 so the listener reveals the message over the dimmed frame.
     */
    private void showError(String message, String footer) {
        giftMessage.setTextSize(20);
        giftMessage.setTextColor(getResources().getColor(R.color.redSuits));
        giftMessage.setText(message);

        if (footer == null || footer.trim().isEmpty()) {
            giftFooter.setVisibility(View.INVISIBLE);
        } else {
            giftFooter.setText(footer);
            giftFooter.setTextColor(getResources().getColor(R.color.redSuits));
            giftFooter.setVisibility(View.VISIBLE);
        }

        setAnimationState(4);
    }

    /**
     * Plain GET with no body; the status and reply are wrapped by responseEnvelope.
     */
    private JSONObject getDailyGift() throws Exception {
        HttpURLConnection connection = openConnection(BASE_URL + "/v1/reward", "GET");
        return responseEnvelope(connection);
    }

    /**
     * Posts {"uuid": advocacyGiftUuid} to claim that specific advocacy gift.
     */
    private JSONObject postAdvocacyClaim() throws Exception {
        HttpURLConnection connection = openConnection(BASE_URL + "/v1/advocacy/gift/claim", "POST");
        JSONObject payload = new JSONObject();
        payload.put("uuid", advocacyGiftUuid);
        writeJson(connection, payload);
        return responseEnvelope(connection);
    }

    /**
     * Shows the spinner and posts the phone number from the stored profile to the ignore endpoint.
     * The status code is not examined, so any HTTP reply returns to the game list; only an
     * exception restores the button and shows a toast.
     */
    private void ignoreGift() {
        setIgnoreLoading(true);

        new Thread(() -> {
            try {
                HttpURLConnection connection =
                        openConnection(BASE_URL + "/v1/advocacy/gift/ignore", "POST");
                JSONObject payload = new JSONObject();
                payload.put("msisdn", readPhone());
                writeJson(connection, payload);
                // Reading the response code is what actually sends the request and waits for the
                // reply; the body is not read, and the connection is let go.
                connection.getResponseCode();
                connection.disconnect();
                runOnUiThread(this::goBackToGames);
            } catch (Exception ignored) {
                runOnUiThread(() -> {
                    setIgnoreLoading(false);
                    Toast.makeText(this, "Error", Toast.LENGTH_SHORT).show();
                });
            }
        }).start();
    }

    /**
     * Every request carries the app's bearer token, a JSON content type and 15-second connect and
     * read timeouts. Only POST enables output, which writeJson needs before it can open the
     * request stream.
     */
    private HttpURLConnection openConnection(String url, String method) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Authorization",
                "Bearer " + MyApplication.getInstance().getToken());
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        if ("POST".equals(method)) {
            connection.setDoOutput(true);
        }
        return connection;
    }

    /**
     * Writes the payload as UTF-8 bytes; closing the stream ends the body, and the exchange
     * completes when the status is read afterwards.
     */
    private void writeJson(HttpURLConnection connection, JSONObject payload) throws Exception {
        OutputStream outputStream = connection.getOutputStream();
        outputStream.write(payload.toString().getBytes("UTF-8"));
        outputStream.flush();
        outputStream.close();
    }

    // Wraps the status code and parsed body into one object: {"_code": ..., "_body": ...}
    private JSONObject responseEnvelope(HttpURLConnection connection) throws Exception {
        try {
            // Statuses from 200 to 299 are read from the input stream and other statuses from the
            // error stream, which readStream turns into "" when it is null. An empty body becomes
            // {}, so the caller always gets a non-null _body. A body that isn't JSON throws here,
            // and disconnect still runs in finally.
            int code = connection.getResponseCode();
            String text = readStream(code >= 200 && code < 300
                    ? connection.getInputStream()
                    : connection.getErrorStream());

            JSONObject result = new JSONObject();
            result.put("_code", code);
            result.put("_body", text.isEmpty() ? new JSONObject() : new JSONObject(text));
            return result;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Returns "" for a null stream. Lines are joined without their line breaks, which keeps JSON
     * intact but drops newlines from any other text.
     */
    private String readStream(InputStream stream) throws Exception {
        if (stream == null) {
            return "";
        }

        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
        StringBuilder builder = new StringBuilder();
        String line;

        while ((line = reader.readLine()) != null) {
            builder.append(line);
        }

        reader.close();
        return builder.toString();
    }

    private void setIgnoreLoading(boolean loading) {
        if (loading) {
            ignoreButton.setText("");
            ignoreProgressBar.setVisibility(View.VISIBLE);
        } else {
            ignoreButton.setText(ignoreText);
            ignoreProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Maps each state to a frame window and repeat mode. States 1 and 2 loop forever, 3 plays its
     * window once, 4 holds one frame, and any other value holds a different single frame. The
     * state is stored first because the start listener reads animationState when playback begins.
     */
    private void setAnimationState(int state) {
        animationState = state;

        if (state == 1) {
            animationView.setMinAndMaxFrame(7, 15);
            animationView.setRepeatCount(LottieDrawable.INFINITE);
            animationView.playAnimation();
        } else if (state == 2) {
            animationView.setMinAndMaxFrame(32, 36);
            animationView.setRepeatCount(LottieDrawable.INFINITE);
            animationView.playAnimation();
        } else if (state == 3) {
            animationView.setMinAndMaxFrame(36, 60);
            animationView.setRepeatCount(0);
            animationView.playAnimation();
        } else if (state == 4) {
            animationView.setMinAndMaxFrame(60, 60);
            animationView.setRepeatCount(0);
            animationView.playAnimation();
        } else {
            animationView.setMinAndMaxFrame(17, 17);
            animationView.setRepeatCount(0);
            animationView.playAnimation();
        }
    }

    private String formatAmount(int amount) {
        // Groups thousands with commas whatever the device locale, so 1234567 becomes "1,234,567".
        return NumberFormat.getIntegerInstance(Locale.US).format(amount);
    }

    private String safe(String value) {
        return value == null ? "" : value;
    }

    /**
     * Looks for phone under a nested user object first, then at the top level. A parse failure of
     * the stored user JSON yields "", which is then sent as the msisdn.
     */
    private String readPhone() {
        try {
            JSONObject user = new JSONObject(MyApplication.getInstance().getUserJson());
            JSONObject profile = user.optJSONObject("user");
            if (profile != null) {
                return profile.optString("phone", "");
            }
            return user.optString("phone", "");
        } catch (Exception ignored) {
            return "";
        }
    }

    private void goBackToGames() {
        Intent intent = new Intent(this, SelectGameActivity.class);
        // Clears the activities above an existing game selection screen and reuses that screen
        // instead of stacking a new one, then finishes this one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back always leads to the game list, not to whatever screen came before.
        goBackToGames();
    }
}
