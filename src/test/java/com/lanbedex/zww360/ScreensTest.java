/*
 * Drives screens that each test starts directly through Robolectric, using TestSupport's start,
 * type, tap and await helpers on views found by id. Network answers arrive on other threads, so
 * after a tap each check first waits with awaitCall or await, which idle the main looper until the
 * request or the UI state appears. Only then does it read toasts, preferences or the next started
 * activity. Backend.requests and Backend.smsCodes record what the app sent, so a test can check
 * request parameters and also type a server-issued SMS code back into the form. The last test
 * calls a text-fetch helper directly, without any activity.
 */
package com.lanbedex.zww360;

import static com.lanbedex.zww360.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.lanbedex.zww360.home.HomeActivity;
import com.lanbedex.zww360.main.AgreeMeent;
import com.lanbedex.zww360.main.BannerInfoActivity;
import com.lanbedex.zww360.main.NewPwdActivity;
import com.lanbedex.zww360.main.RegisterActivity;
import com.lanbedex.zww360.setting.AddAddressActivity;
import com.lanbedex.zww360.setting.AddressActivity;
import com.lanbedex.zww360.setting.FeedBackActivity;
import com.lanbedex.zww360.setting.InviteRewardsActivity;
import com.lanbedex.zww360.setting.ModifyUserInfoActivity;
import com.lanbedex.zww360.setting.MyBabyCoinActivity;
import com.lanbedex.zww360.setting.MyGrabRecordActivity;
import com.lanbedex.zww360.setting.NotificationCenterActivity;
import com.lanbedex.zww360.utils.MediaRecordUtil;
import com.lanbedex.zww360.view.RechargeRuleActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.Backend;

/** J45–J53 and the public text fetch: the screens no class of the app starts. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Puts the Backend server back to its seed data and rebinds the preference helper to this
     * test's application, so requests and sessions from earlier tests do not carry over.
     */
    @Before
    public void setUp() throws Exception {
        backend();
    }

    /**
     * Sets the text of the EditText with the given id. The cast fails with ClassCastException if
     * the id names another kind of view.
     */
    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    @Test
    public void registerWithSmsCodeThenSignsIn() throws Exception {
        // Walks registration end to end: the code the app requested is read from Backend.smsCodes,
        // keyed by phone number, and typed in as a user would. Registering then leads to a login
        // request and the home screen.
        RegisterActivity reg = start(RegisterActivity.class);
        type(reg, R.id.et_reg_phone_number, "13700000001");
        tap(reg, R.id.bt_ident);
        awaitCall("/member/getSmsCode");
        // Waits separately for the map entry so that the get on the next line never reads a
        // missing code.
        await(() -> Backend.smsCodes.containsKey("13700000001"));
        type(reg, R.id.et_ident, Backend.smsCodes.get("13700000001"));
        type(reg, R.id.et_pwd, "654321");
        type(reg, R.id.et_conf_pwd, "654321");
        tap(reg, R.id.bt_reg);
        // Registration is followed by a login call, and the finish, toast and stored token checked
        // below depend on its answer.
        awaitCall("/member/login");
        await(() -> reg.isFinishing());
        assertEquals(HomeActivity.class.getName(), nextActivity(reg));
        assertEquals("新用户奖励100娃娃币！", toast());
        assertEquals("tk10003", prefs().getString("token"));
        assertEquals("13700000001", prefs().getString("phone"));
        // The register request is looked up afterwards, because call returns the latest recorded
        // request whose path ends with the given text.
        assertEquals("android", call("/member/register").param("loginFrom"));
    }

    @Test
    public void resetPasswordEndsInTheErrorBranchOfItsBlankUrl() throws Exception {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), NewPwdActivity.class);
        i.putExtra("token", TOKEN).putExtra("mobile", MOBILE);
        NewPwdActivity reset = start(NewPwdActivity.class, i);
        // With five characters the screen only toasts about the six-character minimum and sends
        // nothing.
        type(reset, R.id.et_reset_pwd, "12345");
        tap(reset, R.id.bt_reset);
        assertEquals("密码不能少于6位", toast());
        // Both fields now match and meet the length, so validation passes and the request is
        // attempted.
        type(reset, R.id.et_reset_pwd, "abcdef");
        type(reset, R.id.et_reset_conf_pwd, "abcdef");
        tap(reset, R.id.bt_reset);
        // the address of the call is blank in the sources: it fails with its blank toast
        await(() -> "".equals(toast()));
        // The screen stays open and the Backend server recorded no request at all, so the attempt
        // never reached it.
        assertFalse(reset.isFinishing());
        assertTrue(Backend.requests.isEmpty());
    }

    @Test
    public void agreementLoadsNothingFromItsBlankUrl() throws Exception {
        AgreeMeent agreement = start(AgreeMeent.class);
        // Sleeping and then idling gives any asynchronous load time to reach the WebView. The
        // shadow reports null only when no URL was ever loaded.
        Thread.sleep(500);
        idle();
        assertNull(shadowOf((WebView) agreement.findViewById(R.id.agreement_webView)).getLastLoadedUrl());
        assertTrue(Backend.requests.isEmpty());
    }

    @Test
    public void feedbackChecksTextThenFailsOnItsBlankUrl() throws Exception {
        // Feedback needs a signed-in session, so the seeded user is stored first.
        signIn();
        FeedBackActivity feedback = start(FeedBackActivity.class);
        // An empty text box is refused locally with a toast, before any request.
        tap(feedback, R.id.confirmbutton);
        assertEquals("输入内容不能为空", toast());
        type(feedback, R.id.feedbackcontents, "爪子太松");
        tap(feedback, R.id.confirmbutton);
        await(() -> "".equals(toast()));
        // After the failed send no other screen was started, and the feed_back control then
        // finishes the screen.
        assertNull(nextActivity(feedback));
        tap(feedback, R.id.feed_back);
        assertTrue(feedback.isFinishing());
    }

    @Test
    public void bannerPageLoadsItsUrl() {
        // The URL in the webUrl extra goes straight to the WebView, as the shadow's last loaded
        // URL shows.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), BannerInfoActivity.class).putExtra("webUrl", "https://h5.example/b1.html");
        BannerInfoActivity page = start(BannerInfoActivity.class, i);
        assertEquals("https://h5.example/b1.html", shadowOf((WebView) page.findViewById(R.id.banner_webView)).getLastLoadedUrl());
    }

    @Test
    public void rechargeRuleShowsItsImage() throws Exception {
        // The ImageUrl extra names an image path under the Backend server's base address.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), RechargeRuleActivity.class).putExtra("ImageUrl", Backend.BASE + "/img/rule.png");
        RechargeRuleActivity rule = start(RechargeRuleActivity.class, i);
        // the stand-in has no such image: the screen falls back to its own rule picture
        await(() -> ((ImageView) rule.findViewById(R.id.iv_recharge_rule)).getDrawable() != null);
    }

    @Test
    public void oldAddressListShowsTheUsersAddresses() throws Exception {
        signIn();
        AddressActivity list = start(AddressActivity.class);
        ListView view = list.findViewById(R.id.user_listView);
        // The adapter is set only once the address answer arrives, so the test waits for it before
        // counting. The seeded user has two addresses.
        await(() -> view.getAdapter() != null);
        assertEquals(2, view.getAdapter().getCount());
        // The list request carries the signed-in user's id as memberId.
        assertEquals(USER_ID, call("/addr/findAddr").param("memberId"));
        tap(list, R.id.bt_addaddress);
        assertEquals(AddAddressActivity.class.getName(), nextActivity(list));
    }

    @Test
    public void emptyScreensShowTheirLayouts() {
        Class<?>[] screens = {ModifyUserInfoActivity.class, MyGrabRecordActivity.class, NotificationCenterActivity.class,
                InviteRewardsActivity.class, MyBabyCoinActivity.class};
        for (Class<?> cls : screens) {
            // asSubclass lets the generic start accept each Class<?>, and it throws
            // ClassCastException for any entry that is not an Activity.
            Activity a = start(cls.asSubclass(Activity.class));
            // android.R.id.content is the frame that holds the layout set by setContentView. At
            // least one child there shows that the screen inflated its layout without throwing.
            assertNotNull(cls.getSimpleName(), a.findViewById(android.R.id.content));
            assertTrue(cls.getSimpleName(), ((android.view.ViewGroup) a.findViewById(android.R.id.content)).getChildCount() > 0);
        }
    }

    @Test
    public void mediaRecordUtilStarts() {
        MediaRecordUtil screen = start(MediaRecordUtil.class);
        // Only checks that creating, starting and resuming the screen does not finish it.
        assertFalse(screen.isFinishing());
    }

    @Test
    public void textFetchReadsThePageOrNamesTheFault() throws Exception {
        // fetch returns the body of the page; the /sts answer is a JSON object that starts with
        // its AccessKeyId field.
        String text = com.umeng.socialize.weixin.a.TextFetcher.fetch(Backend.BASE + "/sts");
        assertTrue(text, text.startsWith("{\"AccessKeyId\":\"STS.standin\""));
        assertTrue(text.endsWith("}\n"));
        // read rejoins lines with \n: the CRLF becomes a plain newline and the last line gains one
        // too, so two lines give "line one\nline two\n".
        assertEquals("line one\nline two\n", com.umeng.socialize.weixin.a.TextFetcher.read(new java.io.ByteArrayInputStream("line one\r\nline two".getBytes())));
        // A failed fetch returns a text beginning with ## instead of throwing.
        assertTrue(com.umeng.socialize.weixin.a.TextFetcher.fetch(Backend.BASE + "/missing").startsWith("##"));
    }
}
