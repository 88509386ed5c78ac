package com.lanbedex.zww360;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.lanbedex.zww360.base.GlobalApplication;
import com.lanbedex.zww360.bean.UserBean;
import com.lanbedex.zww360.service.ScreenRecordService;
import com.lanbedex.zww360.utils.JsonUtils;
import com.lanbedex.zww360.utils.PrefsHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubs.server.Backend;

/** Shared by the tests: the backend stand-in, a signed-in session, and waiting for answers. */
public final class TestSupport {
    /** The seeded user of stubs/server/data.json. */
    public static final String USER_ID = "10001", TOKEN = "tk10001", MOBILE = "13800000000";

    private TestSupport() {
    }

    /** Starts the backend stand-in (once) and puts it back to its seed state. */
    public static void backend() throws Exception {
        // the app's preference singleton outlives a test in Robolectric's sandbox: bind it to this test's app
        Field prefs = PrefsHelper.class.getDeclaredField("prefs");
        prefs.setAccessible(true);
        prefs.set(null, null);
        Backend.start();
        Backend.reset();
    }

    /** Stores the seeded user's session as a login does, so that screens start signed in. */
    public static UserBean signIn() {
        String json = "{\"id\":10001,\"memberID\":\"10001001\",\"mobile\":\"13800000000\",\"coins\":500,\"name\":\"玩家一\","
                + "\"gender\":\"m\",\"birthday\":\"1990-1-1\",\"iconRealPath\":\"\",\"password\":\"5f1805991834765cffd2c30fbc2a0a56\","
                + "\"catchNumber\":2,\"rReward\":\"0\",\"inviteFlgWeb\":false,\"account\":{\"superTicket\":\"0\",\"coinFirstCharge\":false}}";
        PrefsHelper prefs = PrefsHelper.getInstance(RuntimeEnvironment.getApplication());
        prefs.putString("userJson", json);
        prefs.putString("token", TOKEN);
        prefs.putString("userId", USER_ID);
        prefs.putString("memerId", "10001001");
        prefs.putString("phone", MOBILE);
        prefs.putString("coinsSum", "500");
        prefs.putString("superTicket", "0");
        prefs.putString("loginPwd", "5f1805991834765cffd2c30fbc2a0a56");
        prefs.putString("Sname", "玩家一");
        prefs.putString("Sgender", "m");
        prefs.putString("Sbirthday", "1990-1-1");
        UserBean user = JsonUtils.fromJson(UserBean.class, json);
        GlobalApplication.getInstance().setUser(user);
        GlobalApplication.getInstance().setToken(TOKEN);
        return user;
    }

    /** Lets bindService reach the app's ScreenRecordService, as the system would (Robolectric binds nothing itself). */
    public static void serveRecordService() {
        ComponentName name = new ComponentName(RuntimeEnvironment.getApplication(), ScreenRecordService.class);
        Intent intent = new Intent().setComponent(name);
        ScreenRecordService service = Robolectric.buildService(ScreenRecordService.class, intent).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent, name, service.onBind(intent));
    }

    /** Starts an activity as the app does (create, start, resume, visible). */
    public static <T extends Activity> T start(Class<T> cls, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        idle();
        return c.get();
    }

    public static <T extends Activity> T start(Class<T> cls) {
        return start(cls, new Intent(RuntimeEnvironment.getApplication(), cls));
    }

    /** For screens whose animations never end (the home marquee): frames then wait for the clock, see idle(). */
    public static void endlessAnimations() {
        ShadowChoreographer.setPaused(true);
    }

    /** Runs what is due on the main looper, and one frame (layout, animations). */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17));
    }

    /** Idles the main looper until the condition holds: HTTP answers arrive on other threads. */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (Boolean.TRUE.equals(condition.call())) return;
            Thread.sleep(20);
        }
        fail("condition not met in time; requests: " + Backend.requests);
    }

    /** Waits until the stand-in has received a request whose path ends with the given text, and returns it. */
    public static Backend.Call awaitCall(final String pathEnd) throws Exception {
        await(() -> call(pathEnd) != null);
        // the app's callback runs after the answer: let it reach the main looper
        Thread.sleep(100);
        idle();
        return call(pathEnd);
    }

    /** The latest request whose path ends with the given text, or null. */
    public static Backend.Call call(String pathEnd) {
        List<Backend.Call> copy;
        synchronized (Backend.requests) {
            copy = new ArrayList<>(Backend.requests);
        }
        for (int i = copy.size() - 1; i >= 0; i--) {
            if (copy.get(i).path.endsWith(pathEnd)) return copy.get(i);
        }
        return null;
    }

    /** How many requests so far have a path ending with the given text. */
    public static int calls(String pathEnd) {
        int n = 0;
        synchronized (Backend.requests) {
            for (Backend.Call c : Backend.requests) if (c.path.endsWith(pathEnd)) n++;
        }
        return n;
    }

    /** The activity the given one started last, or null. */
    public static String nextActivity(Activity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        return i == null || i.getComponent() == null ? null : i.getComponent().getClassName();
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    public static void tap(Activity a, int id) {
        View v = a.findViewById(id);
        v.performClick();
        idle();
    }

    /**
     * Robolectric's Toast.makeText gives a toast without a view, which AppUtils.showToast styles on first use:
     * hand it an already made toast so that its toasts reach ShadowToast.
     */
    public static void appToasts() throws Exception {
        java.lang.reflect.Field f = com.lanbedex.zww360.utils.AppUtils.class.getDeclaredField("toast");
        f.setAccessible(true);
        f.set(null, android.widget.Toast.makeText(RuntimeEnvironment.getApplication(), "", android.widget.Toast.LENGTH_SHORT));
    }

    /** The stand-in's live data (seeded from data.json), for a test to change before it acts. */
    public static com.google.gson.JsonObject data() throws Exception {
        java.lang.reflect.Field f = Backend.class.getDeclaredField("data");
        f.setAccessible(true);
        return (com.google.gson.JsonObject) f.get(null);
    }

    public static PrefsHelper prefs() {
        return PrefsHelper.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * Readies HomeActivity: the record service answers its binding with its own binder, as on a device, and
     * frames run only as the clock is moved (its winners marquee repeats without end).
     */
    public static void homeReady() {
        endlessAnimations();
        serveRecordService();
    }

    /** The newest dialog on screen that holds the given view (a loading dialog may have opened after it). */
    public static android.app.Dialog dialogWith(int id) throws Exception {
        android.app.Dialog[] found = new android.app.Dialog[1];
        await(() -> {
            List<android.app.Dialog> shown = org.robolectric.shadows.ShadowDialog.getShownDialogs();
            for (int i = shown.size() - 1; i >= 0 && found[0] == null; i--) {
                if (shown.get(i).isShowing() && shown.get(i).findViewById(id) != null) found[0] = shown.get(i);
            }
            return found[0] != null;
        });
        return found[0];
    }

    public static String text(Activity a, int id) {
        return ((android.widget.TextView) a.findViewById(id)).getText().toString();
    }

    public static String text(View root, int id) {
        return ((android.widget.TextView) root.findViewById(id)).getText().toString();
    }
}
