/*
 * Follows the signed-in start of the app: the splash screen, its ad and deep links, leaving it and
 * coming back, an expired session at home, and a successful login. Where the splash waits, the
 * tests advance Robolectric's main-looper clock by 9 seconds, and TestSupport's helpers await the
 * Backend server's requests and their callbacks. ActivityController is used directly where a test
 * must drive lifecycle steps such as pause, stop and restart. StartRulesTest imports typeLogin to
 * reuse the same login-form steps.
 */
package com.lanbedex.zww360;

import static com.lanbedex.zww360.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import com.lanbedex.zww360.home.HomeActivity;
import com.lanbedex.zww360.main.CommonWebView;
import com.lanbedex.zww360.main.LoginPreViewActivity;
import com.lanbedex.zww360.main.RechargeActivity;
import com.lanbedex.zww360.main.SplashActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import stubs.server.Backend;

/** J01–J04 and sign-in: the splash screen, its ad and deep link, the session and its expiry. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() throws Exception {
        backend();
    }

    @Test
    public void splashWithSessionFetchesUserAndOpensHome() throws Exception {
        signIn();
        SplashActivity splash = start(SplashActivity.class);
        awaitCall("/banner/startPage");
        // Runs the splash's delay at once; only after it does the splash ask for the user's info
        // and move on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        await(() -> call("/member/info/getUserInfo") != null);
        await(() -> splash.isFinishing());
        assertEquals("com.lanbedex.zww360.home.HomeActivity", nextActivity(splash));
        // The user-info request carries the stored user id as memberId.
        assertEquals(USER_ID, call("/member/info/getUserInfo").param("memberId"));
    }

    @Test
    public void splashAdLinkOpensThePageThenHome() throws Exception {
        signIn();
        SplashActivity splash = start(SplashActivity.class);
        awaitCall("/banner/startPage");
        // With a session stored, tapping the ad starts CommonWebView for a result, with the ad's
        // link as webUrl.
        tap(splash, R.id.iv_background);
        Intent web = shadowOf(splash).getNextStartedActivityForResult().intent;
        assertEquals(CommonWebView.class.getName(), web.getComponent().getClassName());
        assertEquals("https://h5.example/ad.html", web.getStringExtra("webUrl"));
        // back from the page: CommonWebView answers 1007
        shadowOf(splash).receiveResult(web, 1007, null);
        // Handling that result resumes the normal path: user info is fetched and home opens,
        // without advancing the clock.
        awaitCall("/member/info/getUserInfo");
        await(() -> splash.isFinishing());
        assertEquals(HomeActivity.class.getName(), nextActivity(splash));
    }

    @Test
    public void deepLinkTypeOneOpensRecharge() throws Exception {
        signIn();
        // A deep link with type=1 opens the recharge screen at once, and the splash stays open
        // behind it.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("zww://open?type=1"));
        link.setClass(RuntimeEnvironment.getApplication(), SplashActivity.class);
        SplashActivity splash = start(SplashActivity.class, link);
        assertEquals(RechargeActivity.class.getName(), nextActivity(splash));
        assertFalse(splash.isFinishing());
        // Waits before asserting that no start-page request was sent.
        Thread.sleep(300);
        assertNull("no splash ad on a deep link", call("/banner/startPage"));
    }

    @Test
    public void deepLinkOfAnotherTypeShowsTheAdThenHome() throws Exception {
        signIn();
        // A link of any other type falls through to the usual ad and delay.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("zww://open?type=2"));
        link.setClass(RuntimeEnvironment.getApplication(), SplashActivity.class);
        SplashActivity splash = start(SplashActivity.class, link);
        awaitCall("/banner/startPage");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        await(() -> splash.isFinishing());
        assertEquals(HomeActivity.class.getName(), nextActivity(splash));
    }

    @Test
    public void splashBackFromBackgroundEntersHomeOnce() throws Exception {
        signIn();
        ActivityController<SplashActivity> c = Robolectric.buildActivity(SplashActivity.class).setup();
        awaitCall("/banner/startPage");
        // Sends the splash to the background and back. The return asks for the start page again,
        // which makes two such requests.
        c.pause().stop().restart().start().resume();
        await(() -> calls("/banner/startPage") == 2);
        Thread.sleep(100);
        idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        await(() -> c.get().isFinishing());
        Thread.sleep(500);
        idle();
        // nextActivity pops each started intent, so the second call returning null shows that home
        // was started only once.
        assertEquals(HomeActivity.class.getName(), nextActivity(c.get()));
        assertNull("home entered once", nextActivity(c.get()));
    }

    @Test
    public void splashLeftWithBackOpensNothingLater() throws Exception {
        signIn();
        ActivityController<SplashActivity> c = Robolectric.buildActivity(SplashActivity.class).setup();
        awaitCall("/banner/startPage");
        // The back press and destroy come before the delay runs, so moving the clock afterwards
        // must cause neither the user-info request nor any start.
        c.get().onBackPressed();
        c.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        Thread.sleep(300);
        idle();
        assertNull(call("/member/info/getUserInfo"));
        assertNull(nextActivity(c.get()));
    }

    @Test
    public void expiredTokenAtHomeLogsOut() throws Exception {
        signIn();
        // A token the Backend server refuses makes home's signed requests fail.
        prefs().putString("token", "tk99999");
        prefs().putString("saveAdvertiseId", "7");
        homeReady();
        HomeActivity home = start(HomeActivity.class);
        // The sign-status request is the one awaited before home logs out.
        awaitCall("/signedSheet/hassign");
        HomeTest.await(() -> home.isFinishing());
        assertEquals(LoginPreViewActivity.class.getName(), nextActivity(home));
        // Logging out clears the token, the user id and the stored user JSON, and each is read
        // back as an empty string.
        assertEquals("", prefs().getString("token"));
        assertEquals("", prefs().getString("userId"));
        assertEquals("", prefs().getString("userJson"));
    }

    /**
     * Opens login, fills in the phone number and password, and taps login, then returns the screen
     * for further checks.
     */
    static LoginPreViewActivity typeLogin(String phone, String pwd) {
        LoginPreViewActivity login = start(LoginPreViewActivity.class);
        ((EditText) login.findViewById(R.id.et_login_phone)).setText(phone);
        ((EditText) login.findViewById(R.id.et_login_pwd)).setText(pwd);
        tap(login, R.id.tv_login);
        return login;
    }

    @Test
    public void signInStoresTheSessionAndOpensHome() throws Exception {
        LoginPreViewActivity login = typeLogin(MOBILE, "123456");
        Backend.Call c = awaitCall("/member/login");
        // The password is not sent as typed: the request carries the same value that signIn stores
        // as loginPwd.
        assertEquals("5f0cedb7d3359499ded31e09069335d7", c.param("password"));
        assertEquals("android", c.param("lastLoginFrom"));
        await(() -> login.isFinishing());
        assertEquals(HomeActivity.class.getName(), nextActivity(login));
        assertEquals(TOKEN, prefs().getString("token"));
        assertEquals(USER_ID, prefs().getString("userId"));
        // The session saved on success includes the token, the user id and the seeded user's
        // 500-coin balance.
        assertEquals("500", prefs().getString("coinsSum"));
    }
}
