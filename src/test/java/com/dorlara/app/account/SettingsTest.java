/*
 * Tests the settings pages. Each page is a SettingsExtraActivity chosen by its SETTING_PAGE extra,
 * and its rows sit in the rvMain list. A change is checked in three places: the row on screen, the
 * decoded_settings preferences the app keeps, and the values the test backend stores for the
 * phone. The backend value is polled until the background save arrives. One test signs out and
 * back in with the local values cleared, to show that SettingsSyncApi brings the server's copy
 * back.
 */
package com.dorlara.app.account;

import static com.dorlara.app.TestSupport.call;
import static com.dorlara.app.TestSupport.click;
import static com.dorlara.app.TestSupport.text;
import static com.dorlara.app.TestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.dorlara.app.MyApplication;
import com.dorlara.app.R;
import com.dorlara.app.TestSupport;
import com.dorlara.app.activity.SelectGameActivity;
import com.dorlara.app.activity.SettingsExtraActivity;
import com.dorlara.app.network.SettingsSyncApi;
import com.google.android.material.switchmaterial.SwitchMaterial;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Job 2: the four settings pages, their switches and choice rows, kept by the server. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Builds a page straight from an intent without going through the home; the extra names the
     * page, such as notifications_and_sounds or preferred_stake.
     */
    private static SettingsExtraActivity page(String page) {
        return Robolectric.buildActivity(SettingsExtraActivity.class,
                new Intent().putExtra("SETTING_PAGE", page)).setup().get();
    }

    /** The row with this title, with every row of the page laid out. */
    private static View row(Activity activity, String title) {
        // Rows exist as child views only after layout; a 1080 by 6000 frame is tall enough for
        // every row of the pages these tests use, including their last rows.
        RecyclerView rv = activity.findViewById(R.id.rvMain);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 6000);
        // Searches only the laid-out children and matches the title text exactly; children without
        // a list_title view are skipped.
        for (int i = 0; i < rv.getChildCount(); i++) {
            TextView t = rv.getChildAt(i).findViewById(R.id.list_title);
            if (t != null && title.contentEquals(t.getText())) return rv.getChildAt(i);
        }
        throw new AssertionError("No row " + title);
    }

    private static SharedPreferences prefs() {
        return MyApplication.getInstance().getSharedPreferences("decoded_settings", Context.MODE_PRIVATE);
    }

    /**
     * Polls the settings the backend stores for this phone until the key holds the value. A failed
     * call counts as not yet, so the wait gives up only at until's 15-second limit.
     */
    private static boolean serverHas(String phone, String key, String value) {
        return until(() -> {
            try {
                return value.equals(call("GET", "/_standin/settings?phone=" + phone, null)
                        .getJSONObject("settings").optString(key));
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void theHomeOpensEachPageWithItsRows() throws Exception {
        TestSupport.signedInUser("Wekesa Simiyu");
        SelectGameActivity home = Robolectric.buildActivity(SelectGameActivity.class).setup().get();
        // The four arrays run in parallel: button i opens the page titled titles[i], which has
        // counts[i] adapter items, and row lastRows[i] must be found after layout.
        int[] buttons = {R.id.btnNotificationsSettings, R.id.btnDoNotDisturb, R.id.btnGameRequestSettings, R.id.btnPreferredStake};
        String[] titles = {"Notifications and Sounds", "Do Not Disturb", "Game Requests", "Preferred Stake"};
        String[] lastRows = {"Vibrate", "Late Night", "Background Game Request", "Maximum Coins Stake"};
        int[] counts = {15, 6, 2, 15};
        for (int i = 0; i < buttons.length; i++) {
            click(home, buttons[i]);
            Activity page = TestSupport.open(TestSupport.nextStarted(home));
            assertEquals(titles[i], text(page, R.id.main_toolbar_title));
            assertEquals(counts[i], ((RecyclerView) page.findViewById(R.id.rvMain)).getAdapter().getItemCount());
            row(page, lastRows[i]);
        }
    }

    @Test
    public void aSwitchShownOnGoesOffOnTheFirstTapAndComesBackAfterSigningInAgain() throws Exception {
        String phone = TestSupport.signedInUser("Chebet Rotich").getJSONObject("user").getString("phone");
        String key = "notifications_and_sounds:game_play_sounds";
        SettingsExtraActivity page = page("notifications_and_sounds");
        SwitchMaterial sw = row(page, "Game Play Sounds").findViewById(R.id.switch_setting);
        // A fresh user sees this switch on.
        assertTrue(sw.isChecked());
        sw.performClick();
        // The row is looked up again after the tap, so the check reads the switch as the list now
        // shows it.
        assertFalse(((SwitchMaterial) row(page, "Game Play Sounds").findViewById(R.id.switch_setting)).isChecked());
        // Settings are kept as the strings "true" and "false", not as booleans.
        assertEquals("false", prefs().getString(key, null));
        assertTrue(serverHas(phone, key, "false"));

        MyApplication app = MyApplication.getInstance();
        app.signOut();
        // Clearing the local preferences after signing out leaves "false" only on the server, so
        // any "false" that comes back must come from the sync.
        prefs().edit().clear().commit();
        JSONObject login = call("POST", "/auth/login", new JSONObject().put("phone", phone).put("password", "pass1234"));
        app.setLoggedIn(true);
        app.setToken(login.getString("token"));
        app.setUserJson(login.toString());
        // The sync runs in the background, so the next line polls until the preference is back.
        SettingsSyncApi.syncSettings(app);
        assertTrue(until(() -> "false".equals(prefs().getString(key, null))));
        // A newly built page reads the restored preference and shows the switch off.
        assertFalse(((SwitchMaterial) row(page("notifications_and_sounds"), "Game Play Sounds")
                .findViewById(R.id.switch_setting)).isChecked());
    }

    @Test
    public void aChoiceRowSavesThePickedValue() throws Exception {
        String phone = TestSupport.signedInUser("Mutua Kilonzo").getJSONObject("user").getString("phone");
        SettingsExtraActivity page = page("preferred_stake");
        row(page, "Minimum Coins Stake").performClick();
        // The choice row opens an AlertDialog with a list, and item 1 is picked by performing an
        // item click with that item's adapter view.
        ListView options = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        options.performItemClick(options.getAdapter().getView(1, null, options), 1, 1);
        // Item 1 is 2,500 coins. The row shows the amount with a thousands separator, while the
        // server stores the plain number 2500 under preferred_stake:stake_kadi_min_coins.
        assertEquals("2,500", ((TextView) row(page, "Minimum Coins Stake").findViewById(R.id.text_setting)).getText().toString());
        assertTrue(serverHas(phone, "preferred_stake:stake_kadi_min_coins", "2500"));
    }
}
