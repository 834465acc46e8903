package com.dorlara.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.Random;
import java.util.function.BooleanSupplier;

import standin.Backend;

/** Shared test helpers: the stand-in, waiting for background work, a signed-in user. */
public final class TestSupport {

    private static final Random RANDOM = new Random();

    private TestSupport() {
    }

    /** Runs the main looper while background threads (HTTP calls) work, until cond holds. */
    public static boolean until(BooleanSupplier cond) {
        // Gives up after 15 s of real time and returns false rather than throwing. Callers assert
        // the result.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            // idle() runs only tasks already due and leaves the looper clock alone. Delayed posts
            // need waitFor.
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return true;
            try {
                // The sleep gives background threads time to finish and post to the main looper.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a failure.
                return false;
            }
        }
        return false;
    }

    /** Waits as the phone does: real time and the main looper's clock move on together. */
    public static boolean waitFor(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // Moves the paused looper clock 50 ms per 50 ms slept, so delayed main-thread work
            // runs about when it would on a device. The limit is 20 s.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (cond.getAsBoolean()) return true;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    /** Lets background work run for a while with the main looper idling. */
    public static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        until(() -> System.currentTimeMillis() >= end);
    }

    /** Waits for the activity to start another screen and returns its intent. */
    public static Intent nextStarted(Activity activity) {
        Intent[] next = new Intent[1];
        // getNextStartedActivity consumes the intent, so it is kept by the assignment inside the
        // condition. After a timeout this returns null.
        until(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Builds and shows the activity an intent names, as the app's start would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(Intent intent) {
        try {
            // The intent must name an explicit component. An implicit one makes getComponent()
            // null here.
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(cls, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    public static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    public static String text(Activity activity, int id) {
        View view = activity.findViewById(id);
        // Null when the id is missing or the view is not a TextView.
        return view instanceof TextView ? String.valueOf(((TextView) view).getText()) : null;
    }

    /** A fresh Kenyan number as the country picker builds it. */
    public static String newPhone() {
        // nextInt gives 0 to 99999999, padded to 8 digits: 42 becomes "+254700000042".
        return "+2547" + String.format("%08d", RANDOM.nextInt(100000000));
    }

    public static JSONObject call(String method, String path, JSONObject body) throws Exception {
        // A null body is passed on as null, so no body is sent.
        return new JSONObject(Backend.control(method, path, body == null ? null : body.toString()));
    }

    /** The last code the stand-in texted to the phone. */
    public static String smsCode(String phone) throws Exception {
        return call("GET", "/_standin/sms?phone=" + phone, null).getString("code");
    }

    /**
     * Registers and verifies a new user on the stand-in, signs in and keeps the session in
     * MyApplication as LoginActivity does. Returns the login answer.
     */
    public static JSONObject signedInUser(String name) throws Exception {
        Backend.start();
        String phone = newPhone();
        // The order matters: the phone is verified with the last texted code before the login is
        // made.
        call("POST", "/auth/register", new JSONObject().put("phone", phone).put("email", "")
                .put("name", name).put("password", "pass1234").put("password_confirmation", "pass1234"));
        call("POST", "/auth/verify-phone", new JSONObject().put("phone", phone)
                .put("code", smsCode(phone)).put("type", "SIGNUP"));
        JSONObject login = call("POST", "/auth/login",
                new JSONObject().put("phone", phone).put("password", "pass1234"));
        MyApplication app = MyApplication.getInstance();
        // Sets the session directly instead of running LoginActivity. The whole login answer, with
        // its "user" object, becomes the user JSON.
        app.setLoggedIn(true);
        app.setToken(login.getString("token"));
        app.setUserJson(login.toString());
        return login;
    }
}
