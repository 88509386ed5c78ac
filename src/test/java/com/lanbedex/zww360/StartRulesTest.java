/*
 * Covers the refusals and error branches of the splash, login, registration and home screens. Each
 * test starts from a reset Backend server, whose seed data it may change through data() before the
 * app acts. Splash timing is driven by moving Robolectric's main-looper clock rather than waiting
 * in real time, while network answers are awaited with the shared helpers. Home tests call
 * homeReady first and reuse HomeTest's await and dialog lookups.
 */
package com.lanbedex.zww360;

import static com.lanbedex.zww360.StartTest.typeLogin;
import static com.lanbedex.zww360.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.lanbedex.zww360.home.HomeActivity;
import com.lanbedex.zww360.home.RoomListCommonFragment;
import com.lanbedex.zww360.home.TestFragment;
import com.lanbedex.zww360.main.LoginPreViewActivity;
import com.lanbedex.zww360.main.RegisterActivity;
import com.lanbedex.zww360.main.SplashActivity;
import com.lanbedex.zww360.view.CardRewardDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import stubs.server.Backend;

/** The rules and error branches of start, session, sign-in and home. */
@RunWith(RobolectricTestRunner.class)
public class StartRulesTest {

    @Before
    public void setUp() throws Exception {
        // Several tests edit the live seed data, so each test needs it reset first.
        backend();
    }

    /**
     * Starts the splash screen and waits for its start-page request. It then moves the main looper
     * clock 9 seconds ahead so that any step the splash delays within that time runs at once, and
     * the caller checks where the splash went.
     */
    private static SplashActivity splashToEnd() throws Exception {
        SplashActivity splash = start(SplashActivity.class);
        awaitCall("/banner/startPage");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        return splash;
    }

    @Test
    public void splashWithoutSessionOpensLogin() throws Exception {
        SplashActivity splash = splashToEnd();
        await(() -> splash.isFinishing());
        assertEquals(LoginPreViewActivity.class.getName(), nextActivity(splash));
        // Without a stored session the splash goes to login without ever asking for user info.
        assertNull(call("/member/info/getUserInfo"));
    }

    @Test
    public void splashWithRefusedSessionOpensLogin() throws Exception {
        signIn();
        // Replaces the stored token with one the Backend server refuses, so the user-info request
        // fails.
        prefs().putString("token", "tk99999");
        SplashActivity splash = splashToEnd();
        awaitCall("/member/info/getUserInfo");
        await(() -> splash.isFinishing());
        assertEquals(LoginPreViewActivity.class.getName(), nextActivity(splash));
    }

    @Test
    public void splashAdWithoutLinkOnlyTellsHowToSkip() throws Exception {
        // Empties the hyperlink of the first start-page entry in the live data, so tapping the ad
        // has no page to open.
        data().getAsJsonArray("startPage").get(0).getAsJsonObject().addProperty("hyperlink", "");
        SplashActivity splash = start(SplashActivity.class);
        awaitCall("/banner/startPage");
        tap(splash, R.id.iv_background);
        assertEquals("点击右上角\"跳过\"按钮进入首页", toast());
        // No activity was started for a result, unlike the linked ad in StartTest, which opens its
        // page that way.
        assertNull(shadowOf(splash).getNextStartedActivityForResult());
    }

    @Test
    public void signInChecksThePhoneNumber() throws Exception {
        // A seven-digit number fails the phone check, so login is refused locally.
        typeLogin("1380000", "123456");
        assertEquals("请输入正确的手机号", toast());
        // Gives any stray request time to arrive before asserting that none was made.
        Thread.sleep(200);
        assertNull(call("/member/login"));
    }

    @Test
    public void signInWithWrongPasswordShowsTheMessage() throws Exception {
        LoginPreViewActivity login = typeLogin(MOBILE, "999999");
        awaitCall("/member/login");
        await(() -> "手机号或密码错误".equals(toast()));
        assertFalse(login.isFinishing());
        // The empty token shows that a failed login stores no session.
        assertEquals("", prefs().getString("token"));
    }

    @Test
    public void smsCodeForARegisteredNumberIsRefusedAndCountdownReopensTheButton() throws Exception {
        RegisterActivity reg = start(RegisterActivity.class);
        ((EditText) reg.findViewById(R.id.et_reg_phone_number)).setText(MOBILE);
        tap(reg, R.id.bt_ident);
        awaitCall("/member/getSmsCode");
        await(() -> "该手机号已注册".equals(toast()));
        // A refused code request leaves the button clickable.
        assertTrue(reg.findViewById(R.id.bt_ident).isClickable());

        ((EditText) reg.findViewById(R.id.et_reg_phone_number)).setText("13700000002");
        tap(reg, R.id.bt_ident);
        awaitCall("/member/getSmsCode");
        // For an unregistered number the button becomes unclickable and shows 60s.
        await(() -> !reg.findViewById(R.id.bt_ident).isClickable());
        assertEquals("60s", ((android.widget.TextView) reg.findViewById(R.id.bt_ident)).getText().toString());
        // Moving the clock 61 seconds runs the whole countdown, after which the button is
        // clickable again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(reg.findViewById(R.id.bt_ident).isClickable());
    }

    @Test
    public void refusedCardClaimKeepsTheCoins() throws Exception {
        signIn();
        homeReady();
        com.google.gson.JsonObject sign = data().getAsJsonObject("sign");
        // Changes the seeded sign data so that home shows a CardRewardDialog, as the await below
        // confirms.
        sign.addProperty("signstatus", 0);
        sign.addProperty("weeksdays", 3);
        prefs().putString("saveAdvertiseId", "7");
        start(HomeActivity.class);
        HomeTest.await(() -> HomeTest.dialog(CardRewardDialog.class) != null);
        sign.addProperty("weeksstatus", true); // claimed elsewhere meanwhile
        HomeTest.dialog(CardRewardDialog.class).findViewById(R.id.tv_get_reward).performClick();
        awaitCall("/ChargeCombo/weeks");
        HomeTest.await(() -> "暂无可领取的奖励".equals(toast()));
        // The balance stays at the signed-in 500 coins, so the refused claim added nothing.
        assertEquals("500", prefs().getString("coinsSum"));
    }

    @Test
    public void roomsUnderRepairOrMisconfiguredAreNotEntered() throws Exception {
        signIn();
        homeReady();
        // The first room is marked as under repair and the second gets a machineUrl the app
        // rejects, so each tap below must end in a toast.
        data().getAsJsonArray("rooms").get(0).getAsJsonObject().addProperty("machineStatus", "维修中");
        data().getAsJsonArray("rooms").get(1).getAsJsonObject().addProperty("machineUrl", "rtmp_1000");
        prefs().putString("saveAdvertiseId", "7");
        HomeActivity home = start(HomeActivity.class);
        TestFragment shell = (TestFragment) home.getSupportFragmentManager().findFragmentById(R.id.frame_layout_content);
        RecyclerView[] rooms = new RecyclerView[1];
        // Rooms sit in a child fragment of the TestFragment in frame_layout_content. Only the
        // visible RoomListCommonFragment's list is taken, once it holds both rooms.
        HomeTest.await(() -> {
            for (Fragment f : shell.getChildFragmentManager().getFragments())
                if (f instanceof RoomListCommonFragment && f.getUserVisibleHint())
                    rooms[0] = f.getView().findViewById(R.id.common_recycler_view);
            return rooms[0] != null && rooms[0].getAdapter().getItemCount() == 2;
        });
        // Measures and lays out the list by hand, so that view holders for positions 0 and 1
        // exist; findViewHolderForAdapterPosition returns null for items that were never laid out.
        rooms[0].measure(0, 0);
        rooms[0].layout(0, 0, 1000, 2000);
        rooms[0].findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
        assertEquals("该房间暂时无法进入", toast());
        Thread.sleep(1100); // the 1 s tap debounce
        rooms[0].findViewHolderForAdapterPosition(1).itemView.performClick();
        idle();
        assertEquals("房间配置有误", toast());
        // Neither tap opened a room.
        assertNull(nextActivity(home));
    }
}
