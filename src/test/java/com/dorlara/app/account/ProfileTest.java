/*
 * Tests the profile screen against the test backend. Each test signs a fresh user in, builds
 * ProfileActivity and checks its fields, then drives either the name editor or the photo picker.
 * Results are read from the latest toast, the text the screen shows, the user JSON a fresh login
 * returns, and the uploaded file the server serves back.
 */
package com.dorlara.app.account;

import static com.dorlara.app.TestSupport.call;
import static com.dorlara.app.TestSupport.click;
import static com.dorlara.app.TestSupport.text;
import static com.dorlara.app.TestSupport.type;
import static com.dorlara.app.TestSupport.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;

import com.dorlara.app.MyApplication;
import com.dorlara.app.R;
import com.dorlara.app.TestSupport;
import com.dorlara.app.activity.ProfileActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

import javax.imageio.ImageIO;

/** Job 1: the profile shows the user, saves a new name and uploads a picked photo. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    private static ProfileActivity open() {
        return Robolectric.buildActivity(ProfileActivity.class).setup().get();
    }

    /**
     * Opens the name row's editor, types the name, saves, and returns the text of the toast the
     * save answers with.
     */
    private static String saveName(ProfileActivity profile, String name) {
        click(profile, R.id.RowName);
        type(profile, R.id.edittext, name);
        click(profile, R.id.button_save);
        // A toast left by an earlier save would end this wait at once, which is why a caller that
        // saves twice resets ShadowToast in between.
        until(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void showsTheUserAndKeepsANewName() throws Exception {
        JSONObject user = TestSupport.signedInUser("Njeri Wambui").getJSONObject("user");
        ProfileActivity profile = open();
        assertEquals("Njeri Wambui", text(profile, R.id.E_NAME));
        assertEquals(user.getString("phone"), text(profile, R.id.E_phone));
        assertEquals(user.getString("referral_code"), text(profile, R.id.referral_code));

        // The two leading spaces and one trailing space are gone both from the accepted save and
        // from the name shown afterwards.
        assertEquals("Profile updated", saveName(profile, "  Njeri the Great "));
        assertEquals("Njeri the Great", text(profile, R.id.E_NAME));

        // A fresh login returns the user as the server now stores it. Putting that into
        // MyApplication and opening a new profile shows the name was saved remotely, not only on
        // the open screen.
        JSONObject again = call("POST", "/auth/login", new JSONObject()
                .put("phone", user.getString("phone")).put("password", "pass1234"));
        MyApplication.getInstance().setUserJson(again.toString());
        assertEquals("Njeri the Great", text(open(), R.id.E_NAME));
    }

    @Test
    public void refusesAnEmptyOrTooLongName() throws Exception {
        TestSupport.signedInUser("Baraka Mwangi");
        ProfileActivity profile = open();
        // Three spaces count as no name, so the check is made after trimming.
        assertEquals("Please enter a name.", saveName(profile, "   "));
        ShadowToast.reset();
        // The alphabet has 26 characters, one over the 25 allowed. After both refusals the shown
        // name is unchanged.
        assertEquals("Name must be 25 characters or less.", saveName(profile, "abcdefghijklmnopqrstuvwxyz"));
        assertEquals("Baraka Mwangi", text(profile, R.id.E_NAME));
    }

    @Test
    public void uploadsAndShowsAPickedPhoto() throws Exception {
        TestSupport.signedInUser("Achieng Otieno");
        ProfileActivity profile = open();
        click(profile, R.id.changeimg);
        // The change-photo tap starts an activity for a result; the test takes that intent instead
        // of running a real picker.
        Intent picker = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Writes a 40 by 30 all-black PNG in memory with ImageIO. Its exact bytes are later
        // compared with what the server serves back.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
        Uri picked = Uri.parse("content://com.android.providers.media.documents/document/image%3A42");
        // The shadow content resolver is told to serve those bytes for the picked URI, so when the
        // app reads the chosen file it gets this PNG.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(png.toByteArray()));
        // Delivers the picker's result as the system would, with the picked URI as the intent
        // data.
        shadowOf(profile).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));

        assertTrue(until(() -> "Profile image updated".equals(ShadowToast.getTextOfLatestToast())));
        // After the upload, the new image URL is stored in the user JSON that MyApplication keeps,
        // under user.profile_image.
        String url = new JSONObject(MyApplication.getInstance().getUserJson()).getJSONObject("user")
                .getString("profile_image");
        assertTrue(url, url.startsWith("https://backend.example/media/profile/"));
        try (InputStream served = new URL(url).openStream()) {
            assertArrayEquals(png.toByteArray(), served.readAllBytes());
        }
        // Glide's bitmap is fitted to the view; the placeholder keeps its own size.
        ImageView photo = profile.findViewById(R.id.image_profile_photo);
        assertTrue(until(() -> photo.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth() == photo.getWidth()));
    }
}
