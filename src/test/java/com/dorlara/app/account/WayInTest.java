package com.dorlara.app.account;

import static com.dorlara.app.TestSupport.call;
import static com.dorlara.app.TestSupport.click;
import static com.dorlara.app.TestSupport.newPhone;
import static com.dorlara.app.TestSupport.nextStarted;
import static com.dorlara.app.TestSupport.open;
import static com.dorlara.app.TestSupport.smsCode;
import static com.dorlara.app.TestSupport.text;
import static com.dorlara.app.TestSupport.type;
import static com.dorlara.app.TestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import com.dorlara.app.MyApplication;
import com.dorlara.app.R;
import com.dorlara.app.TestSupport;
import com.dorlara.app.activity.ForgotPasswordActivity;
import com.dorlara.app.activity.LoginActivity;
import com.dorlara.app.activity.NewPasswordActivity;
import com.dorlara.app.activity.RegisterActivity;
import com.dorlara.app.activity.SecondarySplashActivity;
import com.dorlara.app.activity.SelectGameActivity;
import com.dorlara.app.activity.SplashActivity;
import com.dorlara.app.activity.StartingWizardActivity;
import com.dorlara.app.activity.VerifyPhoneActivity;
import com.dorlara.app.activity.mantainance.ForceUpdateActivity;
import com.dorlara.app.activity.mantainance.MaintenanceActivity;
import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.Backend;

/** The way in: the start, registering with a phone code, signing in, a reset, a saved sign-in. */
@RunWith(RobolectricTestRunner.class)
public class WayInTest {

    @Before
    public void setUp() throws Exception {
        // Every test starts the backend and resets the config. The maintenance and update flags
        // one test turns on would otherwise reach the tests that run after it.
        Backend.start();
        call("POST", "/_standin/config", new JSONObject().put("maintenance", false).put("force_update", false));
    }

    /** The launcher's way to the first screen the router picks. */
    private Intent startApp() {
        // Splash hands over to a second splash, which then picks the screen. Only the returned
        // intent is checked; the picked screen is not opened.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent secondary = nextStarted(splash);
        return nextStarted(open(secondary));
    }

    @Test
    public void startOpensLoginMaintenanceOrForcedUpdate() throws Exception {
        assertEquals(LoginActivity.class.getName(), startApp().getComponent().getClassName());

        call("POST", "/_standin/config", new JSONObject().put("maintenance", true));
        Activity maintenance = open(startApp());
        assertTrue(maintenance instanceof MaintenanceActivity);
        // "Support: " is 9 characters. A shorter support text makes substring throw rather than
        // fail the assertion.
        assertEquals("Support: ", text(maintenance, R.id.tvSupport).substring(0, 9));

        call("POST", "/_standin/config", new JSONObject().put("maintenance", false).put("force_update", true));
        assertEquals(ForceUpdateActivity.class.getName(), startApp().getComponent().getClassName());
    }

    /**
     * The phone field takes the number without its first four characters.
     */
    private static String digits(String phone) {
        return phone.substring(4);
    }

    private RegisterActivity fillRegister(String phone) {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(register, R.id.edtPhone, digits(phone));
        type(register, R.id.edtName, "Akinyi");
        type(register, R.id.edtEmail, "akinyi@mail.example");
        type(register, R.id.edtPassword, "pass1234");
        type(register, R.id.edtConfirmPassword, "pass1234");
        return register;
    }

    @Test
    public void registerVerifyCodeThenSignInThroughWizardToHome() throws Exception {
        String phone = newPhone();
        RegisterActivity register = fillRegister(phone);
        click(register, R.id.btnSubmit);
        Intent verifyIntent = nextStarted(register);
        assertEquals("SIGNUP", verifyIntent.getStringExtra("EXTRA_PHONE_VERIFY_TYPE"));

        VerifyPhoneActivity verify = open(verifyIntent);
        // Types whichever of two fixed codes differs from the one sent, so this attempt is always
        // wrong.
        type(verify, R.id.edtCode, "000000".equals(smsCode(phone)) ? "111111" : "000000");
        click(verify, R.id.btnSubmit);
        // The check runs in the background, so the test waits for the error text before comparing
        // it.
        until(() -> text(verify, R.id.tvFormErrorMsg).length() > 0);
        assertEquals("Invalid verification code.", text(verify, R.id.tvFormErrorMsg));

        type(verify, R.id.edtCode, smsCode(phone));
        click(verify, R.id.btnSubmit);
        assertEquals(LoginActivity.class.getName(), nextStarted(verify).getComponent().getClassName());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.edtPhone, digits(phone));
        type(login, R.id.edtPassword, "wrong-pass");
        click(login, R.id.btnSubmit);
        until(() -> text(login, R.id.tvFormErrorMsg).length() > 0);
        assertEquals("Invalid phone number or password.", text(login, R.id.tvFormErrorMsg));

        type(login, R.id.edtPassword, "pass1234");
        click(login, R.id.btnSubmit);
        // The notification dialog, then the full-screen settings, are answered before the next screen.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", nextStarted(login).getAction());
        // The result is handed in directly with -1 (PERMISSION_DENIED). Sign-in must go on to the
        // next step even when notifications are refused.
        login.onRequestPermissionsResult(2001, new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{-1});
        Intent settings = nextStarted(login);
        assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, settings.getAction());
        // Cancelling the full-screen settings must still lead to the wizard.
        shadowOf(login).receiveResult(settings, Activity.RESULT_CANCELED, null);
        Intent wizardIntent = nextStarted(login);
        assertEquals(StartingWizardActivity.class.getName(), wizardIntent.getComponent().getClassName());
        // The saved user must be the one that just signed in, before the wizard opens.
        assertEquals(phone, new JSONObject(MyApplication.getInstance().getUserJson()).getJSONObject("user").getString("phone"));

        StartingWizardActivity wizard = open(wizardIntent);
        // Granted before Next, so the wizard sees contacts as allowed. The result below reports
        // both as granted (0).
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        click(wizard, R.id.btnNext);
        wizard.onRequestPermissionsResult(3001,
                new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS}, new int[]{0, 0});
        click(wizard, R.id.btnNext);
        SelectGameActivity home = open(nextStarted(wizard));
        RecyclerView games = home.findViewById(R.id.rvGames);
        // Home loads its games in the background; four is how many the backend lists.
        assertTrue(until(() -> games.getAdapter().getItemCount() == 4));
        // Finishing the wizard once clears the flag, so later starts skip it.
        assertFalse(MyApplication.getInstance().needsWizard());
    }

    @Test
    public void registerShowsFieldErrorsAndServerMessages() throws Exception {
        RegisterActivity empty = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        click(empty, R.id.btnSubmit);
        // An empty form shows field errors and starts no screen.
        assertEquals("Enter Gamer Name", ((TextInputLayout) empty.findViewById(R.id.tilName)).getError());
        assertEquals("Invalid Phone", ((TextInputLayout) empty.findViewById(R.id.tilPhone)).getError());
        assertEquals(null, shadowOf(empty).getNextStartedActivity());

        // A phone that is already registered, to get the server's "already" message.
        String phone = TestSupport.signedInUser("Taken").getJSONObject("user").getString("phone");
        RegisterActivity again = fillRegister(phone);
        click(again, R.id.btnSubmit);
        assertTrue(until(() -> text(again, R.id.tvFormErrorMsg).contains("already")));

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.edtPhone, digits(phone));
        // Verify Account carries the typed phone on to the verify screen.
        click(login, R.id.btnVerifyAccount);
        Intent verify = shadowOf(login).getNextStartedActivity();
        assertEquals(VerifyPhoneActivity.class.getName(), verify.getComponent().getClassName());
        assertEquals(phone, verify.getStringExtra("EXTRA_PHONE"));
    }

    @Test
    public void forgotPasswordCodeNewPasswordThenSignIn() throws Exception {
        String phone = TestSupport.signedInUser("Forgetful").getJSONObject("user").getString("phone");
        ForgotPasswordActivity forgot = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();
        type(forgot, R.id.edtPhone, digits(phone));
        click(forgot, R.id.btnSubmit);
        // The same verify screen serves the reset. Its success opens the new-password screen for
        // the same phone.
        VerifyPhoneActivity verify = open(nextStarted(forgot));
        type(verify, R.id.edtCode, smsCode(phone));
        click(verify, R.id.btnSubmit);
        Intent newPasswordIntent = nextStarted(verify);
        assertEquals(phone, newPasswordIntent.getStringExtra("EXTRA_PHONE"));

        NewPasswordActivity newPassword = open(newPasswordIntent);
        type(newPassword, R.id.edtPassword, "fresh5678");
        type(newPassword, R.id.edtConfirmPassword, "fresh5678");
        click(newPassword, R.id.btnSubmit);
        assertEquals(LoginActivity.class.getName(), nextStarted(newPassword).getComponent().getClassName());

        // The new password is proved against the API rather than through the sign-in screen.
        JSONObject login = call("POST", "/auth/login", new JSONObject().put("phone", phone).put("password", "fresh5678"));
        assertTrue(login.getBoolean("success"));
    }

    @Test
    public void savedSignInOpensHomeOnNextStart() throws Exception {
        TestSupport.signedInUser("Returning");
        // Runs the application start again so the saved sign-in is read back from storage.
        MyApplication.getInstance().onCreate();
        assertTrue(MyApplication.getInstance().isLoggedIn());
        // Contacts not allowed: the wizard, then "Continue" leads home.
        StartingWizardActivity wizard = open(nextStarted(Robolectric.buildActivity(SecondarySplashActivity.class).setup().get()));
        click(wizard, R.id.btnNext);
        wizard.onRequestPermissionsResult(3001,
                new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS}, new int[]{-1, -1});
        click(wizard, R.id.btnNext);
        assertEquals(SelectGameActivity.class.getName(), nextStarted(wizard).getComponent().getClassName());

        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities(); // the permission request
        // With contacts already granted, a later start goes straight home and skips the wizard.
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        Intent next = nextStarted(Robolectric.buildActivity(SecondarySplashActivity.class).setup().get());
        assertEquals(SelectGameActivity.class.getName(), next.getComponent().getClassName());
    }
}
