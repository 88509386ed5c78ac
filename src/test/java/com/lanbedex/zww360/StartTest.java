package com.lanbedex.zww360;

import static com.lanbedex.zww360.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lanbedex.zww360.main.SplashActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** J01: the splash screen, its countdown and the automatic sign-in. */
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
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        await(() -> call("/member/info/getUserInfo") != null);
        await(() -> splash.isFinishing());
        assertEquals("com.lanbedex.zww360.home.HomeActivity", nextActivity(splash));
        assertEquals(USER_ID, call("/member/info/getUserInfo").param("memberId"));
    }
}
