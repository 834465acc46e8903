/*
 * Drives an app under Robolectric by standing in for the phone's system and for its user. Each
 * tick, pass sleeps, idles the main looper, then calls system() up to 50 times; each call does one
 * thing (rings a due alarm, opens intents the app started, ends finishing activities, shows a
 * permission request) or else prints toasts, broadcasts and notifications and finishes web view
 * loads. The task is the stack of Entry records, whose state strings follow the calls made through
 * lifecycle(). The fields pending and picker hold the permission dialog or the other app's screen
 * that covers the top entry. settle compares signature() strings tick by tick to decide when the
 * screen is still.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start command: a stand-in for the phone. No app logic lives here.
 *
 * <pre>
 * mvn -q test -Dtest=StartApp -Dsteps="type edtPhone 712345678; type edtPassword pass1234; tap btnSubmit"
 * </pre>
 *
 * It starts the backend stand-in, launches the activity the manifest marks MAIN/LAUNCHER and acts
 * as the system: it starts the activities the app asks for (honouring CLEAR_TASK, CLEAR_TOP and
 * singleTop), finishes them, hands results back and answers permission requests; intents for other
 * apps, toasts, broadcasts and notifications are printed. After launch and after each step the
 * phone runs on (real time and the main looper's clock together, 50 ms a tick) until the screen
 * has not changed for 1.5 s, at most 15 s; then the screen is printed (activity, dialogs and
 * popups over it, visible texts by view id, list rows) and drawn to target/screens/NN-step.png.
 *
 * <p>Steps, separated by ';', as a user's hands: {@code tap <id>} ({@code <id>#N}: the Nth
 * visible view with that id), {@code tap "<text>"}, {@code tap X Y}, {@code drag X1 Y1 X2 Y2},
 * {@code hold <id> <seconds>}, {@code type <id> <text>}, {@code back}, {@code wait <seconds>},
 * {@code grant <permission>} (or {@code tap "Allow"} / {@code tap "Don't allow"} on the system's
 * permission dialog), {@code restart} (the process ends and the app is started cold),
 * {@code pick <file>} (answers the content picker the app opened with that file, as a phone's
 * picker does; {@code back} leaves it, or another app's screen the app opened for result, with
 * RESULT_CANCELED), {@code push} (the phone's push service delivers what the stand-in queued for the
 * app's push token; {@code push invite [<player>]}: one of the stand-in's players invites the user
 * first). Coordinates are screenshot pixels. Web views finish loading what they are given, and the
 * screen shows their text.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON) // the backend is up before the Application starts
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    private static final long TICK_MS = 50, QUIET_MS = 1500, CAP_MS = 15000;
    private static final String PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS";
    private static final String PERMISSIONS_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    private static final String PERMISSIONS_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";

    /** One activity of the task, bottom first in {@link #stack}. */
    private static final class Entry {
        ActivityController<? extends Activity> ctl;
        Activity act;
        Entry caller;
        Intent intent;
        int requestCode;
        String state = "new"; // resumed, paused, stopped
    }

    /** A window on the screen: the top activity's, or a dialog or popup over it. */
    private static final class Win {
        View root;
        String label;
        int x, y;
        float dim;
    }

    private Application app;
    private PackageManager pm;
    private String pkg;
    private final List<Entry> stack = new ArrayList<>();
    private Activity anyActivity;
    private int shot, toastsSeen, broadcastsSeen;
    private final List<String> newToasts = new ArrayList<>();
    private final Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<>());
    private final Set<Object> fired = Collections.newSetFromMap(new IdentityHashMap<>());
    /** The system's permission dialog, while it shows. */
    private Ask pending, lastAsk;
    /** The content picker or another app's screen an activity started for result, while it shows. */
    private Ask picker;
    private int picked;
    private String settled = "";

    /** A permission request of an activity: through the system's request intent, or as Robolectric recorded it. */
    private static final class Ask {
        Entry owner;
        String[] perms;
        int code;
        Intent intent;
    }

    @Test
    public void run() {
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crash("on thread " + t.getName(), e));
        // The phone's clock: the main looper's clock moves with real time, while the app works too,
        // and a frame waits for it rather than moving it on by a frame.
        ShadowChoreographer.setPaused(true);
        Thread clock = new Thread(this::tick, "phone clock");
        clock.setDaemon(true);
        clock.start();
        try {
            Backend.start();
        } catch (Throwable e) {
            crash("starting the backend stand-in", e);
        }
        app = RuntimeEnvironment.getApplication();
        pkg = app.getPackageName();
        pm = app.getPackageManager();
        String steps = System.getProperty("steps", "");
        say("[start command] " + pkg + " on a 360x640dp xhdpi phone; steps: " + (steps.trim().isEmpty() ? "(none)" : steps));
        launch();
        settle();
        screen("launch");
        List<String> list = split(steps, ';');
        for (int i = 0; i < list.size(); i++) {
            String s = list.get(i).trim();
            if (s.isEmpty()) continue;
            say("");
            say(">>> STEP " + (i + 1) + ": " + s);
            try {
                step(s);
            } catch (Throwable e) {
                crash("in step '" + s + "'", e);
            }
            settle();
            screen(s);
        }
    }

    // ---- steps ----

    private void step(String s) {
        List<String> w = split(s, ' ');
        String cmd = w.get(0).toLowerCase();
        int n = w.size();
        if (top() == null && !cmd.equals("restart") && !cmd.equals("wait")) {
            error("no app on screen: the app is closed (step 'restart' opens it)");
            return;
        }
        switch (cmd) {
            case "tap":
                if (n == 3 && isNum(w.get(1)) && isNum(w.get(2))) {
                    Win top = windows().get(0);
                    touch(top, Float.parseFloat(w.get(1)) - top.x, Float.parseFloat(w.get(2)) - top.y, null);
                } else if (n >= 2 && s.substring(3).trim().startsWith("\"")) {
                    String text = unquote(s.substring(3).trim());
                    if (pending != null && pending.owner == top() && (text.equalsIgnoreCase("Allow") || text.equalsIgnoreCase("Don't allow"))) {
                        if (text.equalsIgnoreCase("Allow")) shadowOf(app).grantPermissions(pending.perms);
                        say("  [permission] " + String.join(", ", pending.perms) + (text.equalsIgnoreCase("Allow") ? " allowed" : " denied"));
                        answer(pending, !text.equalsIgnoreCase("Allow"));
                        break;
                    }
                    View v = byText(text);
                    if (v != null) tap(v);
                } else if (n == 2) {
                    View v = byId(w.get(1));
                    if (v != null) tap(v);
                } else {
                    error("usage: tap <id> | tap <id>#N | tap \"<text>\" | tap X Y");
                }
                break;
            case "drag":
                if (n != 5 || !isNum(w.get(1)) || !isNum(w.get(2)) || !isNum(w.get(3)) || !isNum(w.get(4))) {
                    error("usage: drag X1 Y1 X2 Y2");
                    break;
                }
                Win top = windows().get(0);
                float[] xy = new float[4];
                for (int i = 0; i < 4; i++) xy[i] = Float.parseFloat(w.get(i + 1)) - (i % 2 == 0 ? top.x : top.y);
                touch(top, xy[0], xy[1], new float[] {xy[2], xy[3]});
                break;
            case "hold":
                if (n != 3 || !isNum(w.get(2))) {
                    error("usage: hold <id> <seconds>");
                    break;
                }
                View h = byId(w.get(1));
                if (h != null) press(h, (long) (Double.parseDouble(w.get(2)) * 1000));
                break;
            case "type":
                if (n < 3) {
                    error("usage: type <id> <text>");
                    break;
                }
                View t = byId(w.get(1));
                if (t != null) type(t, texted(unquote(s.substring(4).trim().substring(w.get(1).length()).trim())));
                break;
            case "back":
                back();
                break;
            case "wait":
                if (n != 2 || !isNum(w.get(1))) {
                    error("usage: wait <seconds>");
                    break;
                }
                run((long) (Double.parseDouble(w.get(1)) * 1000));
                break;
            case "grant":
                if (n != 2) {
                    error("usage: grant <permission>");
                    break;
                }
                String p = w.get(1).contains(".") ? w.get(1) : "android.permission." + w.get(1);
                shadowOf(app).grantPermissions(p);
                // Exact alarms are a special access the user turns on in the phone's settings.
                if (p.endsWith(".SCHEDULE_EXACT_ALARM")) ShadowAlarmManager.setCanScheduleExactAlarms(true);
                say("  [permission] " + p + " granted");
                Entry e = top();
                if (pending != null && pending.owner == e) answer(pending, false);
                break;
            case "restart":
                restart();
                break;
            case "push":
                push(n > 1 && w.get(1).equalsIgnoreCase("invite") ? unquote(s.substring(4).trim().substring(6).trim()) : null);
                break;
            case "pick":
                if (n < 2) {
                    error("usage: pick <file>");
                    break;
                }
                pick(new File(unquote(s.substring(4).trim())));
                break;
            default:
                error("unknown step '" + cmd + "' (tap, drag, hold, type, back, wait, grant, restart, pick, push)");
        }
    }

    private void tap(View v) {
        List<Win> wins = windows();
        if (v.getRootView() != wins.get(0).root && dialogOf(wins.get(0).root) != null) {
            error(describeShort(v) + " is behind the " + wins.get(0).label + " (a phone gives the touch to the dialog)");
            return;
        }
        Rect r = new Rect();
        if (v.getGlobalVisibleRect(r) && !r.isEmpty()) {
            Win w = windowOf(v);
            touch(w, r.exactCenterX(), r.exactCenterY(), null);
            return;
        }
        View c = clickableAround(v);
        if (c == null) {
            error(describeShort(v) + " is not on screen and nothing around it is clickable");
            return;
        }
        say("  (" + describeShort(v) + " is not on screen: clicked directly)");
        c.performClick();
    }

    /** A finger: down at x,y (window pixels), moving to `to` if given, up. */
    private void touch(Win w, float x, float y, float[] to) {
        long down = SystemClock.uptimeMillis();
        send(w, MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        float ux = x, uy = y;
        if (to != null) {
            int moves = 12;
            for (int i = 1; i <= moves; i++) {
                pass(16);
                ux = x + (to[0] - x) * i / moves;
                uy = y + (to[1] - y) * i / moves;
                send(w, MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, ux, uy, 0));
            }
        }
        pass(60);
        send(w, MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, ux, uy, 0));
    }

    private void press(View v, long ms) {
        Rect r = new Rect();
        if (!v.getGlobalVisibleRect(r) || r.isEmpty()) {
            error(describeShort(v) + " is not on screen");
            return;
        }
        Win w = windowOf(v);
        long down = SystemClock.uptimeMillis();
        send(w, MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, r.exactCenterX(), r.exactCenterY(), 0));
        run(ms);
        send(w, MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, r.exactCenterX(), r.exactCenterY(), 0));
    }

    /** Routes an event as the window system does: to the activity or dialog that owns the window. */
    private void send(Win w, MotionEvent ev) {
        ev.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        try {
            Entry t = top();
            Dialog d = dialogOf(w.root);
            if (t != null && w.root == t.act.getWindow().getDecorView()) t.act.dispatchTouchEvent(ev);
            else if (d != null) d.dispatchTouchEvent(ev);
            else w.root.dispatchTouchEvent(ev);
        } finally {
            ev.recycle();
        }
    }

    private void type(View v, String text) {
        TextView tv = v instanceof TextView ? (TextView) v : firstEditText(v);
        if (tv == null) {
            error(describeShort(v) + " is not a text field");
            return;
        }
        tv.requestFocus();
        // The text goes in through a single setText call, so TextWatchers see one change and no
        // key events, input-method commits or editor actions arrive, unlike typing on a phone's
        // keyboard.
        tv.setText(text);
        if (tv instanceof EditText) ((EditText) tv).setSelection(tv.getText().length());
    }

    private void back() {
        Entry t = top();
        if (t == null) {
            error("no app on screen");
            return;
        }
        Win w = windows().get(0);
        Dialog d = dialogOf(w.root);
        if (picker != null && picker.owner == t) {
            say("  [another app] closed without an answer: RESULT_CANCELED");
            answerPicker(null);
        } else if (pending != null && pending.owner == t) {
            say("  [permission] the system dialog is dismissed: denied");
            answer(pending, true);
        } else if (w.root != t.act.getWindow().getDecorView()) {
            boolean handled = key(d != null ? d : w.root);
            if (!handled && d != null) d.onBackPressed();
        } else {
            if (!key(t.act)) t.act.onBackPressed();
        }
    }

    /** BACK down and up through a window; true when something took the up. */
    private boolean key(Object target) {
        long now = SystemClock.uptimeMillis();
        KeyEvent[] ev = {new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0),
                new KeyEvent(now, now + 50, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0)};
        boolean took = false;
        for (KeyEvent e : ev) {
            took = target instanceof Activity ? ((Activity) target).dispatchKeyEvent(e)
                    : target instanceof Dialog ? ((Dialog) target).dispatchKeyEvent(e) : ((View) target).dispatchKeyEvent(e);
        }
        return took;
    }

    /**
     * The phone's push service: hands each push the stand-in queued for this install's token to the
     * app's messaging service, then opens the full-screen intent of a new notification, as a phone
     * whose screen is off does. With {@code invite} (the server's side, not the phone's), one of the
     * stand-in's players (the named one, or the first that accepts invites) first invites the
     * user who registered this token.
     */
    private void push(String inviteFrom) {
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        JSONArray pushes;
        try {
            if (inviteFrom != null) {
                JSONObject sent = new JSONObject(Backend.control("POST", "/_standin/invites",
                        new JSONObject().put("token", token).put("from", inviteFrom).toString()));
                JSONObject invite = sent.optJSONObject("invite");
                say("  [stand-in] " + (invite == null ? sent.optString("message")
                        : invite.optString("initiated_by_name") + " invites the user"));
            }
            pushes = new JSONObject(Backend.control("GET", "/_standin/pushes?token=" + token, null)).optJSONArray("pushes");
        } catch (Exception e) {
            crash("asking the stand-in for pushes", e);
            return;
        }
        if (pushes == null || pushes.length() == 0) {
            say("  [push] nothing is queued for this install's token");
            return;
        }
        ResolveInfo ri = pm.resolveService(new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(pkg), 0);
        if (ri == null) {
            error("the manifest declares no service for com.google.firebase.MESSAGING_EVENT");
            return;
        }
        try {
            Class<? extends FirebaseMessagingService> cls = Class.forName(ri.serviceInfo.name, false, getClass().getClassLoader())
                    .asSubclass(FirebaseMessagingService.class);
            ServiceController<? extends FirebaseMessagingService> service = Robolectric.buildService(cls).create();
            for (int i = 0; i < pushes.length(); i++) {
                JSONObject data = pushes.getJSONObject(i);
                Bundle bundle = new Bundle();
                for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    bundle.putString(key, data.optString(key));
                }
                say("  [push] " + data.optString("title") + ": " + data.optString("body"));
                // onMessageReceived runs here on the test's main thread, right after create,
                // whereas the Firebase library calls it on a background worker thread of the
                // service.
                service.get().onMessageReceived(new RemoteMessage(bundle));
            }
            service.destroy();
        } catch (Throwable e) {
            crash("in the app's messaging service", e);
        }
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            if (n.fullScreenIntent == null || !fired.add(n)) continue;
            try {
                n.fullScreenIntent.send();
            } catch (Throwable e) {
                crash("opening a full-screen intent", e);
            }
        }
    }

    private void restart() {
        say("  [phone] the app process ends");
        // Dismissing runs each dialog's dismiss handling, which a phone's app never gets when its
        // process is killed.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing()) d.dismiss();
        for (Entry e : stack) e.requestCode = -1; // a process that dies hands back no results
        // Each activity here gets onPause, onStop and onDestroy in turn, top first, whereas a
        // phone whose app process ends runs none of these callbacks.
        for (int i = stack.size() - 1; i >= 0; i--) end(stack.get(i));
        pending = null;
        picker = null;
        say("  [phone] cold start: " + app.getClass().getSimpleName() + ".onCreate()");
        // The same Application object gets onCreate a second time inside the same JVM, so static
        // fields and singletons keep their values, unlike a real cold start in a new process.
        app.onCreate();
        launch();
    }

    // ---- the task: launching, following and finishing activities ----

    private void launch() {
        Intent q = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg);
        List<ResolveInfo> found = pm.queryIntentActivities(q, 0);
        Intent launch = !found.isEmpty()
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(pkg, found.get(0).activityInfo.name)
                : pm.getLaunchIntentForPackage(pkg);
        if (launch == null) {
            error("the manifest marks no activity MAIN/LAUNCHER");
            return;
        }
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        say("  [phone] launcher opens " + launch.getComponent().getClassName());
        open(launch, -1);
    }

    /** Starts what the app asked for, as the system would. */
    private void open(Intent in, int req) {
        if (PERMISSIONS.equals(in.getAction()) && top() != null) {
            Ask a = new Ask();
            a.owner = top();
            a.perms = in.getStringArrayExtra(PERMISSIONS_NAMES);
            a.code = req;
            a.intent = in;
            ask(a);
            return;
        }
        ComponentName cn = inApp(in);
        if (cn == null) {
            otherApp(in, req);
            return;
        }
        ActivityInfo ai;
        Class<? extends Activity> cls;
        try {
            ai = pm.getActivityInfo(cn, 0);
        } catch (PackageManager.NameNotFoundException e) {
            error(cn.getClassName() + " is not declared in the manifest (a phone throws ActivityNotFoundException)");
            return;
        }
        try {
            cls = Class.forName(cn.getClassName(), false, getClass().getClassLoader()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            error("no class " + cn.getClassName());
            return;
        }
        int f = in.getFlags();
        boolean singleTop = (f & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0 || ai.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP;
        // singleInstance is treated here like singleTask, inside the one task this class keeps,
        // whereas Android runs a singleInstance activity alone in a task of its own.
        boolean singleTask = ai.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK || ai.launchMode == ActivityInfo.LAUNCH_SINGLE_INSTANCE;
        Entry caller = top();
        List<Entry> gone = new ArrayList<>();
        if ((f & Intent.FLAG_ACTIVITY_NEW_TASK) != 0 && (f & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            gone.addAll(stack);
        } else if ((f & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 || singleTask) {
            int i = stack.size() - 1;
            while (i >= 0 && stack.get(i).act.getClass() != cls) i--;
            if (i >= 0) {
                gone.addAll(stack.subList(i + 1, stack.size()));
                if (singleTop || singleTask) {
                    reuse(stack.get(i), in, gone);
                    return;
                }
                gone.add(stack.get(i));
            }
        }
        if (gone.isEmpty() && singleTop && caller != null && caller.act.getClass() == cls) {
            reuse(caller, in, gone);
            return;
        }
        say("  [activity] start " + cls.getSimpleName() + (req >= 0 ? " for result (request " + req + ")" : "")
                + (gone.isEmpty() ? "" : ", clearing " + names(gone)));
        if (caller != null && caller.state.equals("resumed")) lifecycle(caller, "pause");
        Entry e = new Entry();
        e.intent = in;
        e.requestCode = req;
        e.caller = caller;
        e.ctl = Robolectric.buildActivity(cls, in);
        e.act = e.ctl.get();
        anyActivity = e.act;
        stack.add(e);
        try {
            e.ctl.setup();
            e.state = "resumed";
        } catch (Throwable t) {
            crash("starting " + cls.getSimpleName() + " (on a phone the app closes here)", t);
            stack.remove(e);
            if (caller != null && stack.contains(caller)) lifecycle(caller, "resume");
            return;
        }
        for (Entry g : gone) end(g);
        // The caller is always stopped once the new activity is up, whereas Android leaves it
        // paused and visible when the new activity is translucent or dialog-themed.
        if (caller != null && stack.contains(caller) && caller != top()) lifecycle(caller, "stop");
    }

    /** singleTop / CLEAR_TOP: the existing instance gets onNewIntent and comes to the top. */
    private void reuse(Entry x, Intent in, List<Entry> gone) {
        say("  [activity] " + x.act.getClass().getSimpleName() + " gets the intent (onNewIntent)"
                + (gone.isEmpty() ? "" : ", clearing " + names(gone)));
        Entry t = top();
        if (t != null && t.state.equals("resumed")) lifecycle(t, "pause");
        if (x.state.equals("stopped")) lifecycle(x, "restart");
        try {
            x.ctl.newIntent(in);
        } catch (Throwable e) {
            crash("in onNewIntent", e);
        }
        lifecycle(x, "resume");
        for (Entry g : gone) end(g);
    }

    /** The top activity finished: hand its result back and resume the one below. */
    private void finishedTop(Entry e) {
        Entry below = stack.size() > 1 ? stack.get(stack.size() - 2) : null;
        if (e.state.equals("resumed")) lifecycle(e, "pause");
        int code = shadowOf(e.act).getResultCode();
        Intent data = shadowOf(e.act).getResultIntent();
        say("  [activity] " + e.act.getClass().getSimpleName() + " finished"
                + (e.requestCode >= 0 ? " with result " + (code == Activity.RESULT_OK ? "OK" : code == Activity.RESULT_CANCELED ? "CANCELED" : code)
                        + (data != null && data.getExtras() != null ? " " + extras(data) : "") : "")
                + (below != null ? "; back to " + below.act.getClass().getSimpleName() : "; no activity left: the app is closed"));
        if (below != null) {
            if (below.state.equals("stopped")) lifecycle(below, "restart");
            result(e);
            lifecycle(below, "resume");
        }
        end(e);
    }

    /** An activity started for result is gone: its caller gets the result (RESULT_CANCELED unless it set one). */
    private void result(Entry e) {
        if (e.requestCode < 0 || e.caller == null || !stack.contains(e.caller) || e.caller == e) return;
        try {
            // dispatchActivityResult as the system calls it; reaches onActivityResult and ActivityResult API callbacks
            shadowOf(e.caller.act).internalCallDispatchActivityResult(null, e.requestCode, shadowOf(e.act).getResultCode(), shadowOf(e.act).getResultIntent());
        } catch (Throwable t) {
            crash("handing the result back", t);
        }
        e.requestCode = -1;
    }

    /** Takes an activity down to destroyed and out of the task. */
    private void end(Entry e) {
        result(e);
        if (!e.act.isDestroyed()) {
            if (e.state.equals("resumed")) lifecycle(e, "pause");
            if (!e.state.equals("stopped")) lifecycle(e, "stop");
            lifecycle(e, "destroy");
        }
        stack.remove(e);
        if (pending != null && pending.owner == e) pending = null;
    }

    private void lifecycle(Entry e, String what) {
        try {
            switch (what) {
                case "pause": e.ctl.pause(); e.state = "paused"; break;
                case "stop": e.ctl.stop(); e.state = "stopped"; break;
                case "restart": e.ctl.restart(); e.state = "started"; break;
                case "resume": e.ctl.resume(); e.state = "resumed"; break;
                default: e.ctl.destroy(); e.state = "destroyed";
            }
        } catch (Throwable t) {
            e.state = what.equals("destroy") ? "destroyed" : e.state;
            crash("in " + e.act.getClass().getSimpleName() + " " + what, t);
        }
    }

    private ComponentName inApp(Intent in) {
        ComponentName cn = in.getComponent();
        if (cn != null) return pkg.equals(cn.getPackageName()) ? cn : null;
        if (in.getPackage() != null && !pkg.equals(in.getPackage())) return null;
        ResolveInfo r = pm.resolveActivity(in, 0);
        if (r != null && r.activityInfo != null && pkg.equals(r.activityInfo.packageName)) return new ComponentName(pkg, r.activityInfo.name);
        return null;
    }

    private void otherApp(Intent in, int req) {
        String s = "[intent for another app] " + in.getAction() + " " + in.getData() + " " + in.getType();
        Intent inner = in.getParcelableExtra(Intent.EXTRA_INTENT);
        if (inner != null) s += " -> " + inner.getAction() + " " + inner.getData() + " " + inner.getType();
        if (in.getComponent() != null) s += " (" + in.getComponent().flattenToShortString() + ")";
        Intent pick = inner != null ? inner : in;
        boolean picks = Intent.ACTION_GET_CONTENT.equals(pick.getAction()) || Intent.ACTION_OPEN_DOCUMENT.equals(pick.getAction())
                || Intent.ACTION_PICK.equals(pick.getAction());
        if (req >= 0 && top() != null) {
            say("  " + s + " (for result " + req + (picks ? ": the system's content picker shows; step 'pick <file>' answers it, 'back' cancels)"
                    : ": that app's screen shows; step 'back' returns RESULT_CANCELED)"));
            picker = new Ask();
            picker.owner = top();
            picker.code = req;
            picker.intent = pick;
            lifecycle(picker.owner, "pause");
            lifecycle(picker.owner, "stop");
            return;
        }
        say("  " + s + (req >= 0 ? " (for result " + req + ": no app here answers it)" : ""));
    }

    /** The picker hands back a content:// Uri that reads the file, as a phone's document picker does. */
    private void pick(File file) {
        if (picker == null || picker.owner != top()) {
            error("no content picker is open (the app opens one with a GET_CONTENT intent for result)");
            return;
        }
        if (!file.isFile()) {
            error("no file " + file.getAbsolutePath());
            return;
        }
        Uri uri = Uri.parse("content://com.android.providers.media.documents/document/picked%3A" + (++picked));
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(file);
            } catch (FileNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
        say("  [picker] picked " + file.getName() + " (" + file.length() + " bytes) as " + uri);
        answerPicker(new Intent().setData(uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
    }

    /** The picker closes: its owner comes back and gets the result before it resumes. */
    private void answerPicker(Intent data) {
        Ask a = picker;
        picker = null;
        if (!stack.contains(a.owner)) return;
        lifecycle(a.owner, "restart");
        try {
            shadowOf(a.owner.act).internalCallDispatchActivityResult(null, a.code,
                    data != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
        } catch (Throwable t) {
            crash("handing the picked file back", t);
        }
        lifecycle(a.owner, "resume");
    }

    // ---- settling ----

    /** Lets the main thread and background work run until the screen has been still a while. */
    private void settle() {
        long start = System.currentTimeMillis(), still = start;
        String last = signature(), change = "";
        while (true) {
            pass(TICK_MS);
            String now = signature();
            long t = System.currentTimeMillis();
            if (!now.equals(last)) {
                change = firstDifference(last, now);
                last = now;
                still = t;
            }
            if (t - still >= QUIET_MS) {
                settled = "settled in " + (t - start) / 100 / 10.0 + " s";
                return;
            }
            if (t - start >= CAP_MS) {
                settled = "still changing after " + CAP_MS / 1000 + " s, last: " + change + "; shown as it is now";
                return;
            }
        }
    }

    private static String firstDifference(String a, String b) {
        String[] x = a.split("\n"), y = b.split("\n");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            String u = i < x.length ? x[i] : "", v = i < y.length ? y[i] : "";
            if (!u.equals(v)) return v.isEmpty() ? "gone: " + u.trim() : v.trim();
        }
        return "";
    }

    /** The phone runs on for ms of its clock (and about as much real time). */
    private void run(long ms) {
        long end = SystemClock.uptimeMillis() + ms;
        while (SystemClock.uptimeMillis() < end) pass(Math.min(TICK_MS, end - SystemClock.uptimeMillis()));
    }

    /** Moves the main looper's clock on by the real time that passes, a millisecond at a time. */
    private void tick() {
        for (long last = System.nanoTime(); ; ) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                return;
            }
            long now = System.nanoTime();
            ShadowSystemClock.advanceBy(Duration.ofNanos(now - last));
            last = now;
        }
    }

    /** Real time and the main looper's clock both move on by ms; then the system reacts. */
    private void pass(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {
        }
        try {
            shadowOf(Looper.getMainLooper()).idle();
        } catch (Throwable e) {
            crash("on the main thread (on a phone the app closes here)", e);
        }
        for (int round = 0; round < 50 && system(); round++) {
            try {
                shadowOf(Looper.getMainLooper()).idle();
            } catch (Throwable e) {
                crash("on the main thread", e);
            }
        }
    }

    /** One thing the system does between frames, in a phone's order; false when there was nothing to do. */
    private boolean system() {
        // The phone's alarm clock rings an alarm whose time has come.
        android.app.AlarmManager am = (android.app.AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
            boolean wallClock = a.type == android.app.AlarmManager.RTC || a.type == android.app.AlarmManager.RTC_WAKEUP;
            if (a.triggerAtTime <= (wallClock ? System.currentTimeMillis() : SystemClock.elapsedRealtime())) {
                say("  [alarm] rings");
                shadowOf(am).fireAlarm(a);
                // Cancelling the PendingIntent takes the alarm off the schedule after it rings
                // once, so an alarm set with setRepeating does not ring again here as it would on
                // Android.
                if (a.operation != null) am.cancel(a.operation);
                return true;
            }
        }
        if (anyActivity != null) {
            List<ShadowActivity.IntentForResult> started = new ArrayList<>();
            ShadowActivity.IntentForResult r;
            while ((r = shadowOf(anyActivity).getNextStartedActivityForResult()) != null) started.add(0, r); // it hands out the newest first
            if (!started.isEmpty()) {
                shadowOf(app).clearNextStartedActivities();
                for (ShadowActivity.IntentForResult s : started) open(s.intent, s.requestCode);
                return true;
            }
        }
        for (int i = 0; i < stack.size() - 1; i++) {
            Entry e = stack.get(i);
            if (e.act.isFinishing() || e.act.isDestroyed()) {
                say("  [activity] " + e.act.getClass().getSimpleName() + " finished");
                end(e);
                return true;
            }
        }
        Entry top = top();
        if (top != null && (top.act.isFinishing() || top.act.isDestroyed())) {
            finishedTop(top);
            return true;
        }
        for (Entry e : new ArrayList<>(stack)) {
            ShadowActivity.PermissionsRequest p = shadowOf(e.act).getLastRequestedPermission();
            if (p == null || !seen.add(p)) continue;
            if (lastAsk != null && lastAsk.owner == e && lastAsk.code == p.requestCode && Arrays.equals(lastAsk.perms, p.requestedPermissions)) continue; // the same request, already seen as the system's intent
            Ask a = new Ask();
            a.owner = e;
            a.perms = p.requestedPermissions;
            a.code = p.requestCode;
            ask(a);
            return true;
        }
        events();
        webViews(top == null ? null : top.act.getWindow().getDecorView());
        return false;
    }

    /**
     * A phone's WebView finishes loading what it is given (Robolectric's calls no client): new web
     * views report later loads, and a load made before we saw the view is finished now.
     */
    private void webViews(View v) {
        if (v instanceof WebView && seen.add(v)) {
            WebView web = (WebView) v;
            shadowOf(web).performSuccessfulPageLoadClientCallbacks();
            WebViewClient client = shadowOf(web).getWebViewClient();
            boolean loaded = shadowOf(web).getLastLoadedUrl() != null || shadowOf(web).getLastLoadDataWithBaseURL() != null
                    || shadowOf(web).getLastLoadData() != null;
            if (client != null && loaded) {
                try {
                    client.onPageStarted(web, web.getUrl(), null);
                    client.onPageFinished(web, web.getUrl());
                } catch (Throwable e) {
                    crash("in the web view's client", e);
                }
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) webViews(((ViewGroup) v).getChildAt(i));
        }
    }

    /** Toasts, broadcasts and notifications that appeared since last time. */
    private void events() {
        List<Toast> toasts = shadowOf(app).getShownToasts();
        for (; toastsSeen < toasts.size(); toastsSeen++) {
            Toast t = toasts.get(toastsSeen);
            String text = ReflectionHelpers.getField(shadowOf(t), "text");
            if (text == null && t.getView() != null) text = String.join(" ", lines(t.getView(), ""));
            newToasts.add(text);
            say("  [toast] \"" + text + "\"");
        }
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (; broadcastsSeen < sent.size(); broadcastsSeen++) {
            Intent b = sent.get(broadcastsSeen);
            say("  [broadcast] " + b.getAction() + (b.getExtras() != null ? " " + extras(b) : ""));
        }
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            if (!seen.add(n)) continue;
            say("  [notification] \"" + n.extras.getCharSequence(Notification.EXTRA_TITLE) + "\" \""
                    + n.extras.getCharSequence(Notification.EXTRA_TEXT) + "\" channel " + n.getChannelId()
                    + (n.fullScreenIntent != null ? " (full-screen intent)" : ""));
        }
    }

    /** The system answers at once what is already granted; otherwise its dialog shows over the activity. */
    private void ask(Ask a) {
        lastAsk = a;
        boolean all = true;
        for (String p : a.perms) all &= app.checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED;
        if (all) {
            answer(a, false);
            return;
        }
        if (pending != null) answer(pending, true);
        pending = a;
        say("  [permission request] " + String.join(", ", a.perms)
                + " (the system asks: step 'grant <permission>' allows, 'back' denies)");
        if (a.owner.state.equals("resumed")) lifecycle(a.owner, "pause");
    }

    /** Answers a permission request as the system dialog would, and the activity comes back. */
    private void answer(Ask a, boolean deny) {
        int[] results = new int[a.perms.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = !deny && app.checkSelfPermission(a.perms[i]) == PackageManager.PERMISSION_GRANTED
                    ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        if (pending == a) pending = null;
        if (!stack.contains(a.owner)) return;
        try {
            if (a.intent != null) {
                Intent data = new Intent().putExtra(PERMISSIONS_NAMES, a.perms).putExtra(PERMISSIONS_RESULTS, results);
                shadowOf(a.owner.act).internalCallDispatchActivityResult("@android:requestPermissions:", a.code, Activity.RESULT_OK, data);
            } else {
                a.owner.act.onRequestPermissionsResult(a.code, a.perms, results);
            }
        } catch (Throwable t) {
            crash("in onRequestPermissionsResult", t);
        }
        if (a.owner == top() && a.owner.state.equals("paused")) lifecycle(a.owner, "resume");
    }

    private String signature() {
        StringBuilder sb = new StringBuilder(names(stack)).append(pending != null).append(picker != null).append(toastsSeen);
        if (top() == null) return sb.toString();
        for (Win w : windows()) {
            sb.append('|').append(w.label);
            for (String l : lines(w.root, "")) sb.append('\n').append(l);
        }
        return sb.toString();
    }

    // ---- looking at the screen ----

    private void screen(String step) {
        String name = String.format("%02d-%s.png", shot, step.replaceAll("[^A-Za-z0-9_.]+", "-").replaceAll("^-|-$", ""));
        if (name.length() > 60) name = name.substring(0, 56) + ".png";
        Entry t = top();
        say("+--- SCREEN " + String.format("%02d", shot) + " after: " + step + " --- "
                + (t == null ? "no activity: the app is closed" : t.act.getClass().getName()) + " (" + settled + ")");
        shot++;
        for (String s : newToasts) say("| toast: \"" + s + "\"");
        newToasts.clear();
        if (t == null) {
            say("+---");
            return;
        }
        say("| task: " + names(stack));
        if (pending != null && pending.owner == t) say("| system permission dialog: " + String.join(", ", pending.perms) + " [Allow] [Don't allow]");
        if (picker != null && picker.owner == t) say(!Arrays.asList(Intent.ACTION_GET_CONTENT, Intent.ACTION_OPEN_DOCUMENT, Intent.ACTION_PICK).contains(picker.intent.getAction())
                ? "| " + picker.intent.getAction() + " (another app) over the app: step 'back' returns RESULT_CANCELED"
                : "| system content picker (" + picker.intent.getType() + ") over the app: step 'pick <file>' answers it, 'back' cancels");
        List<Win> wins = windows();
        for (Win w : wins) {
            say("| " + w.label + ":");
            for (String l : lines(w.root, "")) say("|   " + l);
        }
        try {
            File f = new File("target/screens", name);
            f.getParentFile().mkdirs();
            Bitmap b = picture(wins);
            try (OutputStream out = new FileOutputStream(f)) {
                b.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            say("+--- screenshot " + f.getPath() + " (" + b.getWidth() + "x" + b.getHeight() + ")");
        } catch (Throwable e) {
            crash("writing the screenshot", e);
            say("+---");
        }
    }

    private Bitmap picture(List<Win> wins) {
        View decor = wins.get(wins.size() - 1).root;
        Bitmap b = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(Color.WHITE);
        for (int i = wins.size() - 1; i >= 0; i--) {
            Win w = wins.get(i);
            if (w.dim > 0) c.drawColor(Color.argb((int) (w.dim * 255), 0, 0, 0));
            c.save();
            c.translate(w.x, w.y);
            w.root.draw(c);
            c.restore();
        }
        return b;
    }

    /** The top activity's window and the windows shown over it, topmost first. */
    private List<Win> windows() {
        List<Win> out = new ArrayList<>();
        Entry t = top();
        if (t == null) return out;
        View decor = t.act.getWindow().getDecorView();
        Win base = new Win();
        base.root = decor;
        base.label = "activity " + t.act.getClass().getSimpleName();
        out.add(base);
        List<View> all = WindowManagerGlobal.getInstance().getWindowViews();
        int W = decor.getWidth(), H = decor.getHeight();
        for (int i = all.indexOf(decor) + 1; i > 0 && i < all.size(); i++) {
            View r = all.get(i);
            Activity owner = activityOf(r.getContext());
            if (r.getVisibility() != View.VISIBLE || !r.isAttachedToWindow() || r.getWidth() == 0 || (owner != null && owner != t.act)) continue;
            Win w = new Win();
            w.root = r;
            Dialog d = dialogOf(r);
            w.label = d != null ? "dialog " + d.getClass().getName() : "window " + r.getClass().getSimpleName();
            if (r.getLayoutParams() instanceof WindowManager.LayoutParams) {
                WindowManager.LayoutParams lp = (WindowManager.LayoutParams) r.getLayoutParams();
                Rect at = new Rect();
                Gravity.apply(lp.gravity == 0 ? Gravity.TOP | Gravity.START : lp.gravity, r.getWidth(), r.getHeight(), new Rect(0, 0, W, H), lp.x, lp.y, at, r.getLayoutDirection());
                w.x = at.left;
                w.y = at.top;
                if ((lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) w.dim = lp.dimAmount;
            }
            out.add(0, w);
        }
        return out;
    }

    private Win windowOf(View v) {
        for (Win w : windows()) if (w.root == v.getRootView()) return w;
        Win w = new Win();
        w.root = v.getRootView();
        w.label = "window";
        return w;
    }

    private static Dialog dialogOf(View root) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.getWindow() != null && d.getWindow().peekDecorView() == root) return d;
        }
        return null;
    }

    private static Activity activityOf(Context c) {
        while (c instanceof ContextWrapper) {
            if (c instanceof Activity) return (Activity) c;
            c = ((ContextWrapper) c).getBaseContext();
        }
        return null;
    }

    /** The visible views of a window as "id: text" lines; list rows indented under "row N". */
    private List<String> lines(View root, String indent) {
        List<String> out = new ArrayList<>();
        walk(root, indent, out);
        return out;
    }

    private void walk(View v, String indent, List<String> out) {
        if (!visible(v)) return;
        String d = describe(v);
        if (d != null) out.add(indent + d);
        if (!(v instanceof ViewGroup)) return;
        ViewGroup g = (ViewGroup) v;
        boolean list = v instanceof AdapterView || v instanceof RecyclerView;
        int row = 0;
        for (int i = 0; i < g.getChildCount(); i++) {
            View c = g.getChildAt(i);
            if (list && visible(c)) out.add(indent + "  row " + (++row) + ":");
            walk(c, list ? indent + "    " : indent, out);
        }
    }

    /** Robolectric's web view measures 0x0 where a phone's fills its place, so a shown one counts. */
    private static boolean visible(View v) {
        return v.isShown() && (v instanceof WebView || v.getWidth() > 0 && v.getHeight() > 0) && v.getAlpha() > 0;
    }

    private String describe(View v) {
        String id = idName(v);
        String who = id != null ? id : "-";
        String tags = (clickable(v) ? ", tap" : "") + (v.isEnabled() ? "" : ", disabled");
        if (v instanceof TextView) {
            TextView tv = (TextView) v;
            String text = q(tv.getText());
            if (v instanceof CompoundButton) return who + ": " + (((CompoundButton) v).isChecked() ? "[x] " : "[ ] ") + text + tags;
            if (v instanceof EditText) {
                CharSequence hint = hintOf(tv);
                return who + ": " + text + " (edit" + (hint != null ? ", hint " + q(hint) : "") + (v.isEnabled() ? "" : ", disabled") + ")";
            }
            if (tv.getText().length() > 0) return who + ": " + text + (tags.isEmpty() ? "" : " (" + tags.substring(2) + ")");
        }
        if (v instanceof WebView) return who + " (web page " + webPage((WebView) v) + ")";
        if (v instanceof ProgressBar) {
            ProgressBar p = (ProgressBar) v;
            return who + " (" + (p.isIndeterminate() ? "spinning" : "progress " + p.getProgress() + "/" + p.getMax()) + tags + ")";
        }
        CharSequence desc = v.getContentDescription();
        if (clickable(v) && (id != null || desc != null)) return who + " (" + (desc != null ? q(desc) + ", " : "") + tags.substring(2) + ")";
        return null;
    }

    /** What the web view was given: its URL, or the text of the HTML it was handed. */
    private static String webPage(WebView web) {
        String html = shadowOf(web).getLastLoadDataWithBaseURL() != null ? shadowOf(web).getLastLoadDataWithBaseURL().data
                : shadowOf(web).getLastLoadData() != null ? shadowOf(web).getLastLoadData().data : null;
        if (html == null) return String.valueOf(shadowOf(web).getLastLoadedUrl());
        String text = html.replaceAll("(?is)<(style|script|head)[^>]*>.*?</\\1>", " ").replaceAll("<[^>]*>", " ")
                .replace("&nbsp;", " ").replace("&amp;", "&").replace("&lt;", "<").replace("&gt;", ">");
        return "text " + q(text.replaceAll("\\s+", " ").trim());
    }

    private static CharSequence hintOf(TextView tv) {
        if (tv.getHint() != null) return tv.getHint();
        View p = tv;
        for (int up = 0; up < 3 && p.getParent() instanceof View; up++) { // a text-input layout keeps the hint itself
            p = (View) p.getParent();
            try {
                Object h = p.getClass().getMethod("getHint").invoke(p);
                if (h instanceof CharSequence) return (CharSequence) h;
            } catch (ReflectiveOperationException ignored) {
            }
        }
        return null;
    }

    private static boolean clickable(View v) {
        return v.isClickable() || v.isLongClickable() || v.hasOnClickListeners();
    }

    private static String idName(View v) {
        int id = v.getId();
        if (id == View.NO_ID || (id >>> 24) == 0) return null;
        try {
            return v.getResources().getResourceEntryName(id);
        } catch (Exception e) {
            return null;
        }
    }

    private String describeShort(View v) {
        String id = idName(v);
        return id != null ? id : v.getClass().getSimpleName() + (v instanceof TextView ? " " + q(((TextView) v).getText()) : "");
    }

    // ---- finding views ----

    private View byId(String ref) {
        String name = ref;
        int n = 1;
        int hash = ref.lastIndexOf('#');
        if (hash > 0 && isNum(ref.substring(hash + 1))) {
            name = ref.substring(0, hash);
            n = Integer.parseInt(ref.substring(hash + 1));
        }
        List<View> found = new ArrayList<>();
        String id = name;
        for (Win w : windows()) collect(w.root, v -> id.equals(idName(v)), found);
        if (found.size() >= n && n >= 1) return found.get(n - 1);
        error("no visible view with id '" + name + "'" + (found.isEmpty() ? "" : " number " + n + " (there are " + found.size() + ")"));
        return null;
    }

    private View byText(String text) {
        String want = text.trim();
        for (int mode = 0; mode < 3; mode++) {
            final int m = mode;
            List<View> found = new ArrayList<>();
            for (Win w : windows()) {
                collect(w.root, v -> {
                    CharSequence cs = v instanceof TextView ? ((TextView) v).getText() : v.getContentDescription();
                    if (cs == null || cs.length() == 0) return false;
                    String s = cs.toString().trim();
                    return m == 0 ? s.equals(want) : m == 1 ? s.equalsIgnoreCase(want) : s.toLowerCase().contains(want.toLowerCase());
                }, found);
            }
            if (m < 2 && !found.isEmpty() || found.size() == 1) {
                if (m == 2) say("  (no view shows exactly that text; the only one containing it: " + describeShort(found.get(0)) + ")");
                return found.get(0);
            }
            if (m == 2 && found.size() > 1) {
                error(found.size() + " views contain the text \"" + want + "\"; give the whole text or an id");
                return null;
            }
        }
        error("no visible view shows the text \"" + want + "\"");
        return null;
    }

    private interface Match {
        boolean test(View v);
    }

    private static void collect(View v, Match m, List<View> out) {
        if (!visible(v)) return;
        if (m.test(v)) out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), m, out);
        }
    }

    private static View clickableAround(View v) {
        for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
            if (clickable(p)) return p;
        }
        List<View> inner = new ArrayList<>();
        collect(v, StartApp::clickable, inner);
        return inner.isEmpty() ? null : inner.get(0);
    }

    private static TextView firstEditText(View v) {
        List<View> found = new ArrayList<>();
        collect(v, c -> c instanceof EditText, found);
        return found.isEmpty() ? null : (TextView) found.get(0);
    }

    // ---- small things ----

    private Entry top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    private static String names(List<Entry> list) {
        List<String> s = new ArrayList<>();
        for (Entry e : list) s.add(e.act.getClass().getSimpleName());
        return String.join(" > ", s);
    }

    private static String q(CharSequence cs) {
        String s = cs == null ? "" : cs.toString().replace("\n", "\\n");
        return "\"" + (s.length() > 200 ? s.substring(0, 200) + "..." : s) + "\"";
    }

    private static String extras(Intent in) {
        android.os.Bundle b = in.getExtras();
        List<String> out = new ArrayList<>();
        for (String k : b.keySet()) out.add(k + "=" + b.get(k));
        return "{" + String.join(", ", out) + "}";
    }

    private static boolean isNum(String s) {
        return s.matches("-?\\d+(\\.\\d+)?");
    }

    /** "{sms}" reads the last code the stand-in texted, as a user reads it off the phone's messages. */
    private static String texted(String text) {
        if (!text.contains("{sms}")) return text;
        try {
            String code = new org.json.JSONObject(Backend.control("GET", "/_standin/sms", null)).getString("code");
            return text.replace("{sms}", code);
        } catch (Exception e) {
            System.out.println("[error] no text message to read: " + e.getMessage());
            return text;
        }
    }

    private static String unquote(String s) {
        return s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"") ? s.substring(1, s.length() - 1) : s;
    }

    /** Splits on sep outside double quotes. */
    private static List<String> split(String s, char sep) {
        List<String> out = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        boolean quoted = false;
        for (char c : s.toCharArray()) {
            if (c == '"') quoted = !quoted;
            if (c == sep && !quoted) {
                if (cur.length() > 0 || sep != ' ') out.add(cur.toString());
                cur.setLength(0);
            } else {
                cur.append(c);
            }
        }
        if (cur.length() > 0) out.add(cur.toString());
        return out;
    }

    private static void say(String s) {
        System.out.println(s);
        System.out.flush();
    }

    private static void error(String s) {
        say("  [error] " + s);
    }

    private static void crash(String where, Throwable e) {
        StringBuilder sb = new StringBuilder("  [exception " + where + "] " + e);
        StackTraceElement[] st = e.getStackTrace();
        for (int i = 0; i < Math.min(6, st.length); i++) sb.append("\n      at ").append(st[i]);
        Throwable root = e;
        while (root.getCause() != null && root.getCause() != root) root = root.getCause();
        if (root != e) {
            sb.append("\n    caused by ").append(root);
            for (int i = 0; i < Math.min(4, root.getStackTrace().length); i++) sb.append("\n      at ").append(root.getStackTrace()[i]);
        }
        say(sb.toString());
    }
}
