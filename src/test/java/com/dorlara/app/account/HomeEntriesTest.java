/*
 * Drives the home screen under Robolectric against the test backend. Each test signs a fresh user
 * in, builds the home, taps one entry and follows the intent it starts, opening that screen with
 * TestSupport.open and checking what it shows. The legal pages and the how-to-play pages are
 * checked by the HTML their WebView was given. Signing out is checked in four places: in memory,
 * in the saved preferences, on the server, and on a simulated next start.
 */
package com.dorlara.app.account;

import static com.dorlara.app.TestSupport.click;
import static com.dorlara.app.TestSupport.nextStarted;
import static com.dorlara.app.TestSupport.text;
import static com.dorlara.app.TestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorlara.app.MyApplication;
import com.dorlara.app.R;
import com.dorlara.app.TestSupport;
import com.dorlara.app.activity.LoginActivity;
import com.dorlara.app.activity.SecondarySplashActivity;
import com.dorlara.app.activity.SelectGameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;

/** Jobs 3-5 from the home: the legal pages, each game's how to play, and signing out. */
@RunWith(RobolectricTestRunner.class)
public class HomeEntriesTest {

    /**
     * setup() runs the whole start-up lifecycle, so the tests call this only after signedInUser
     * has stored a session for the home to use.
     */
    private static SelectGameActivity home() {
        return Robolectric.buildActivity(SelectGameActivity.class).setup().get();
    }

    /** What the screen's WebView was given, once it has been given something. */
    private static String webData(Activity screen) {
        WebView web = screen.findViewById(R.id.webView);
        // The HTML may reach the WebView after the screen is created, so this polls the shadow
        // WebView until loadDataWithBaseURL has been called. If that never happens within until's
        // 15 seconds, the next line throws a NullPointerException.
        until(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        return shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void termsAndPrivacyShowTheServersPages() throws Exception {
        TestSupport.signedInUser("Halima Abdi");
        SelectGameActivity home = home();
        click(home, R.id.btnTerms);
        Activity terms = TestSupport.open(nextStarted(home));
        assertEquals("Terms and Conditions", text(terms, R.id.main_toolbar_title));
        assertTrue(webData(terms).contains("<h2>Terms and Conditions</h2>"));
        // The home is still the activity that starts screens, so its next started intent is the
        // privacy page; the terms screen does not need to close first.
        click(home, R.id.btnPrivacy);
        assertTrue(webData(TestSupport.open(nextStarted(home))).contains("<h2>Privacy Policy</h2>"));
        // The privacy HTML is also kept on MyApplication, so this checks that the kept copy holds
        // a word from the server's page, beyond what the WebView shows.
        assertTrue(MyApplication.getInstance().getPrivacyHtml().contains("Contacts"));
    }

    @Test
    public void howToPlayOpensEachGamesPage() throws Exception {
        TestSupport.signedInUser("Kamau Njoroge");
        SelectGameActivity home = home();
        RecyclerView games = home.findViewById(R.id.rvGames);
        // Polls until the list, which fills later, has at least the two games the loop below taps.
        assertTrue(until(() -> games.getAdapter().getItemCount() >= 2));
        // A RecyclerView has no size under Robolectric until it is measured and laid out. A 1080
        // by 8000 frame gives both rows view holders; without one,
        // findViewHolderForAdapterPosition returns null.
        games.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        games.layout(0, 0, 1080, 8000);
        // Each pair holds the game name the page shows and a phrase its how-to-play HTML must
        // contain, in adapter order: position 0, then position 1.
        String[][] expected = {{"Kadi", "Niko Kadi"}, {"AK47", "played pile"}};
        for (int i = 0; i < expected.length; i++) {
            games.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.how_to_play).performClick();
            Activity page = TestSupport.open(nextStarted(home));
            assertEquals(expected[i][0], text(page, R.id.game_name));
            assertTrue(webData(page).contains(expected[i][1]));
        }
    }

    @Test
    public void signingOutOpensLoginAndTheNextStartStaysThere() throws Exception {
        TestSupport.signedInUser("Nekesa Wafula");
        MyApplication app = MyApplication.getInstance();
        String token = app.getToken();
        SelectGameActivity home = home();
        click(home, R.id.btnSignOut);
        Intent next = nextStarted(home);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // Signing out must set the in-memory token and user JSON to empty strings and leave the
        // auth_session preferences with no entries at all.
        assertEquals("", app.getToken());
        assertEquals("", app.getUserJson());
        assertTrue(app.getSharedPreferences("auth_session", Context.MODE_PRIVATE).getAll().isEmpty());
        // The old token is sent straight to the server's settings endpoint; a 401 shows the server
        // refuses it, not only that the app forgot it.
        HttpURLConnection settings = (HttpURLConnection) new URL("https://backend.example/settings").openConnection();
        settings.setRequestProperty("Authorization", "Bearer " + token);
        assertEquals(401, settings.getResponseCode());

        app.onCreate(); // the next start reads the saved session again
        // With no saved session, the splash must route to login rather than to the home.
        Activity splash = Robolectric.buildActivity(SecondarySplashActivity.class).setup().get();
        assertEquals(LoginActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
    }
}
