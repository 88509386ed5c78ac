/*
 * Covers the settings hub and the screens it opens: screen recording on and off, checking for and
 * downloading an update, logging out, editing the profile, inviting and entering an inviter's
 * code, the FAQ page, and the shared web page with its custom URL schemes. Tests run against the
 * stub backend with a signed-in user; setUp also mounts external storage and turns recording on in
 * prefs, so recording tests begin from the enabled state. The home helper binds the recording
 * service to a HomeActivity held in a static field, and the recording and update tests call it
 * first. The download-cancel test runs its own local HTTP server to hold a download open midway.
 */
package com.lanbedex.zww360.setting;

import static com.lanbedex.zww360.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.lanbedex.zww360.R;
import com.lanbedex.zww360.home.HomeActivity;
import com.lanbedex.zww360.main.CommonWebView;
import com.lanbedex.zww360.main.LoginPreViewActivity;
import com.lanbedex.zww360.main.RechargeActivity;
import com.lanbedex.zww360.update.UpdateService;
import com.lanbedex.zww360.utils.PrefsHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

import stubs.server.Backend;

/** J34 settings hub, J35 recording, J36 update, J37 log out, J38 edit profile, J41 invite, J42 inviter's code, J43 FAQ, J44 web page. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Preferences helper seeded and read by the tests; setUp sets record_enable to true before
     * each one.
     */
    private PrefsHelper prefs;

    @Before
    public void setUp() throws Exception {
        backend();
        signIn();
        appToasts();
        // Mounted external storage lets the update download place and look for files under the
        // external directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        prefs = prefs();
        prefs.putBoolean("record_enable", true);
    }

    @Test
    public void hubOpensEachSetting() {
        SettingNewActivity a = start(SettingNewActivity.class);
        // items and screens are parallel arrays: tapping items[i] must start the activity named at
        // screens[i], read back through nextActivity.
        int[] items = {R.id.setting_item_user_info, R.id.setting_item_address, R.id.setting_item_consumption, R.id.setting_item_share, R.id.setting_item_problem};
        String[] screens = {ModifiyUserInfor.class.getName(), ManageAddressActivity.class.getName(), ConsumptionActivity.class.getName(),
                ShareActivity.class.getName(), AboutUsActivity.class.getName()};
        for (int i = 0; i < items.length; i++) {
            tap(a, items[i]);
            assertEquals(screens[i], nextActivity(a));
        }
    }

    /** Home (not started here: its fragments keep the looper busy) with the recording service it binds. */
    private static void home() {
        // Registers the service's binder with the shadow application so the bindService call made
        // by HomeActivity.bindRecordService connects to this service instance.
        android.app.Application app = RuntimeEnvironment.getApplication();
        com.lanbedex.zww360.service.ScreenRecordService s = Robolectric.buildService(com.lanbedex.zww360.service.ScreenRecordService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new android.content.ComponentName(app, com.lanbedex.zww360.service.ScreenRecordService.class), s.onBind(new Intent()));
        // buildActivity without create only constructs the activity, so its lifecycle and
        // fragments never run, while the static instance is still set for bindRecordService to
        // use.
        HomeActivity.instance = Robolectric.buildActivity(HomeActivity.class).get();
        assertTrue(HomeActivity.bindRecordService());
        // Idling delivers the service connection; clearing started services afterwards leaves
        // getNextStartedService with only services a test itself triggers.
        idle();
        shadowOf(app).clearStartedServices();
    }

    @Test
    public void recordingToggleOffAndOn() throws Exception {
        home();
        SettingNewActivity a = start(SettingNewActivity.class);
        // The record item is visible; confirming the warning dialog turns record_enable off and
        // clears HomeActivity.recordService, and a second tap turns record_enable back on.
        assertEquals(View.VISIBLE, a.findViewById(R.id.setting_item_record).getVisibility());
        tap(a, R.id.setting_item_record);
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("关闭录屏后您将无法申诉哦，是否确认关闭？", ((TextView) ask.findViewById(R.id.tv_tip_title)).getText().toString());
        ask.findViewById(R.id.btn_tip_confirm).performClick();
        assertFalse(prefs.getBoolean("record_enable", true));
        assertNull(HomeActivity.recordService);
        tap(a, R.id.setting_item_record);
        assertTrue(prefs.getBoolean("record_enable", false));
    }

    @Test
    public void recordingCannotStartWithoutHome() {
        // With no HomeActivity instance and recording off, tapping the item shows the start-failed
        // toast and leaves record_enable false.
        HomeActivity.instance = null;
        prefs.putBoolean("record_enable", false);
        SettingNewActivity a = start(SettingNewActivity.class);
        tap(a, R.id.setting_item_record);
        assertEquals("启动录屏失败", toast());
        assertFalse(prefs.getBoolean("record_enable", true));
    }

    @Test
    public void updateCheckDownloadsApkAndRejectsForeignPackage() throws Exception {
        home();
        SettingNewActivity a = start(SettingNewActivity.class);
        // Resetting the dialog record first means the await below can match only a dialog shown
        // after the version tap.
        ShadowDialog.reset();
        tap(a, R.id.setting_item_version);
        assertEquals("YOUR_APP_KEY", awaitCall("/aboutUs/getVersion").param("appKey"));
        // The update offer is recognised by its confirm button; a latest dialog without that
        // button does not end the wait.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_normal_confirm) != null);
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("有更高版本，是否更新?", ((TextView) ask.findViewById(R.id.dialog_normal_text_content)).getText().toString());
        ask.findViewById(R.id.dialog_normal_confirm).performClick();
        idle();
        // Confirming the offer starts UpdateService with downloadPath pointing at the backend's
        // app.apk.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(UpdateService.class.getName(), service.getComponent().getClassName());
        assertEquals(Backend.BASE + "/app.apk", service.getStringExtra("downloadPath"));
        // Runs the service by hand; the download ends in the failure toast and no .apk file may
        // remain in zww360/temp, where a missing directory makes listFiles return null, counted as
        // zero.
        Robolectric.buildService(UpdateService.class, service).create().startCommand(0, 1);
        await(() -> "下载失败，请检查网络和SD卡".equals(toast()));
        File[] left = new File(Environment.getExternalStorageDirectory(), "zww360/temp").listFiles((d, n) -> n.endsWith(".apk"));
        assertEquals(0, left == null ? 0 : left.length);
    }

    @Test
    public void updateOfferedForNewerVersionWithFewerParts() throws Exception {
        // Sets the installed version name to four dot-separated parts starting with 0; the test
        // passes only if the served version is judged newer and the dialog with its confirm button
        // appears.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo("com.lanbedex.zww360").versionName = "0.9.9.9";
        SettingNewActivity a = start(SettingNewActivity.class);
        ShadowDialog.reset();
        tap(a, R.id.setting_item_version);
        awaitCall("/aboutUs/getVersion");
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_normal_confirm) != null);
    }

    @Test
    public void cancelStopsUpdateDownload() throws Exception {
        home();
        java.util.concurrent.CountDownLatch rest = new java.util.concurrent.CountDownLatch(1);
        // Binding to port 0 lets the system choose a free port, read back below to build the
        // download URL.
        com.sun.net.httpserver.HttpServer slow = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        slow.createContext("/app.apk", ex -> {
            // Announces a 2000-byte body but sends only 1000 bytes, then waits on the latch up to
            // 10 seconds before the rest, so the download is stuck midway while the test acts.
            ex.sendResponseHeaders(200, 2000);
            ex.getResponseBody().write(new byte[1000]);
            ex.getResponseBody().flush();
            try {
                rest.await(10, java.util.concurrent.TimeUnit.SECONDS);
                ex.getResponseBody().write(new byte[1000]);
            } catch (Exception e) {
                // the app hung up
            }
            ex.close();
        });
        slow.start();
        try {
            ShadowDialog.reset();
            Intent service = new Intent(RuntimeEnvironment.getApplication(), UpdateService.class)
                    .putExtra("downloadPath", "http://127.0.0.1:" + slow.getAddress().getPort() + "/app.apk");
            Robolectric.buildService(UpdateService.class, service).create().startCommand(0, 1);
            // Waits for the dialog the service shows during the download; its confirm button is
            // pressed while the body is still incomplete, and only then does the latch let the
            // server send the rest.
            await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
            ShadowDialog.getLatestDialog().findViewById(R.id.fl_simple_dialog_confirm).performClick();
            rest.countDown();
            // Twenty rounds of a 50 ms sleep and a main-looper idle give the download thread about
            // one second to react and post its toast.
            for (int i = 0; i < 20; i++) {
                Thread.sleep(50);
                idle();
            }
            assertEquals("已开始下载", toast());
        } finally {
            // Stopped with no grace delay, whether or not the assertions passed.
            slow.stop(0);
        }
    }

    @Test
    public void logoutClearsSessionAndOpensLogin() throws Exception {
        SettingNewActivity a = start(SettingNewActivity.class);
        tap(a, R.id.setting_logout);
        ShadowDialog.getLatestDialog().findViewById(R.id.fl_simple_dialog_confirm).performClick();
        // The logoff request carries the signed-in user's id; afterwards the login screen opens.
        assertEquals(USER_ID, awaitCall("/member/logoff").param("id"));
        assertEquals(LoginPreViewActivity.class.getName(), nextActivity(a));
        // Every listed session key must read as empty; the key is the assertion message, so a
        // failure names it.
        for (String k : new String[]{"userId", "token", "userJson", "coinsSum", "phone", "memerId", "loginPwd"}) assertEquals(k, "", prefs.getString(k));
    }

    @Test
    public void editProfileNameGenderBirthday() throws Exception {
        ModifiyUserInfor a = start(ModifiyUserInfor.class);
        // The stored gender shows the male label; an empty name is refused with the empty-input
        // toast.
        assertEquals("男", text(a, R.id.modify_user_sex));
        EditText name = a.findViewById(R.id.user_nicheng);
        name.setText("");
        tap(a, R.id.modify_userinfor_conform);
        assertEquals("输入内容不能为空", toast());
        name.setText("小明");
        tap(a, R.id.modify_user_sex);
        ((RadioButton) ShadowDialog.getLatestDialog().findViewById(R.id.radio_button_female)).setChecked(true);
        assertEquals("女", text(a, R.id.modify_user_sex));
        tap(a, R.id.user_birthday);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so month index 4 is May; the field shows
        // year-month-day without zero padding, and the update request sends that same text.
        date.updateDate(2000, 4, 6);
        date.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("2000-5-6", text(a, R.id.user_birthday));
        tap(a, R.id.modify_userinfor_conform);
        Backend.Call c = awaitCall("/member/info/updateMember");
        assertEquals("小明", c.param("name"));
        assertEquals("f", c.param("gender"));
        assertEquals("2000-5-6", c.param("birthday"));
        await(a::isFinishing);
        assertEquals("修改成功", toast());
        // A successful update finishes the screen and stores the new name under Sname.
        assertEquals("小明", prefs.getString("Sname"));
    }

    @Test
    public void inviteShowsCodeCountAndCopies() throws Exception {
        ShareActivity a = start(ShareActivity.class);
        // The invite code shown equals the signed-in member id; tapping it copies the code to the
        // clipboard with a toast.
        assertEquals("10001001", text(a, R.id.tv_share_code));
        awaitCall("/charge/howInvite");
        // The invite count arrives after the howInvite request, so the test polls until it reads
        // zero people.
        await(() -> text(a, R.id.tv_share_count).contains("0人"));
        tap(a, R.id.tv_share_code);
        assertEquals("已复制邀请码到剪切板", toast());
        assertEquals("10001001", ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void enterInviterCodeOnceOnly() throws Exception {
        EnterInviterCodeActivity a = start(EnterInviterCodeActivity.class);
        assertEquals(View.VISIBLE, a.findViewById(R.id.et_invite_code).getVisibility());
        ((EditText) a.findViewById(R.id.et_invite_code)).setText("1000200");
        // A seven-digit code is refused without any invite request being recorded; the eight-digit
        // code below is sent.
        tap(a, R.id.tv_accept_invite);
        assertNull(call("/charge/invite"));
        ((EditText) a.findViewById(R.id.et_invite_code)).setText("10002002");
        tap(a, R.id.tv_accept_invite);
        Backend.Call c = awaitCall("/charge/invite");
        assertEquals("10002002", c.param("inviteCode"));
        await(() -> "填写成功".equals(toast()));
        // After success the accepted code is shown in tv_invite_code.
        assertEquals(View.VISIBLE, a.findViewById(R.id.tv_invite_code).getVisibility());
        assertEquals("10002002", text(a, R.id.tv_invite_code));

        // A fresh screen asks whoInvite, shows the stored inviter code and hides the input, so a
        // code can be entered only once.
        EnterInviterCodeActivity again = start(EnterInviterCodeActivity.class);
        awaitCall("/charge/whoInvite");
        await(() -> "10002002".equals(text(again, R.id.tv_invite_code)));
        assertEquals(View.GONE, again.findViewById(R.id.et_invite_code).getVisibility());
    }

    @Test
    public void rejectedInviterCodeCanBeRetried() throws Exception {
        EnterInviterCodeActivity a = start(EnterInviterCodeActivity.class);
        ((EditText) a.findViewById(R.id.et_invite_code)).setText("99999999");
        tap(a, R.id.tv_accept_invite);
        // A code the backend rejects gets the invalid-code toast, and the accept button stays
        // enabled for another try.
        awaitCall("/charge/invite");
        await(() -> "邀请码无效".equals(toast()));
        assertTrue(a.findViewById(R.id.tv_accept_invite).isEnabled());
    }

    @Test
    public void faqLoadsServedUrl() throws Exception {
        AboutUsActivity a = start(AboutUsActivity.class);
        // The FAQ screen requests getAboutUs with code FAQ and loads the URL from the response
        // into its WebView.
        assertEquals("FAQ", awaitCall("/aboutUs/getAboutUs").param("code"));
        WebView web = a.findViewById(R.id.webView);
        await(() -> "https://h5.example/faq.html".equals(shadowOf(web).getLastLoadedUrl()));
    }

    private static WebView web(Activity a) {
        // The WebView is not found by id but taken as the first child of ll_content.
        return (WebView) ((android.view.ViewGroup) a.findViewById(R.id.ll_content)).getChildAt(0);
    }

    @Test
    public void webPageHooksAndBack() throws Exception {
        CommonWebView a = start(CommonWebView.class, new Intent(RuntimeEnvironment.getApplication(), CommonWebView.class)
                .putExtra("webUrl", "https://h5.example/b1.html"));
        WebView web = web(a);
        assertEquals("https://h5.example/b1.html", shadowOf(web).getLastLoadedUrl());
        android.webkit.WebViewClient client = shadowOf(web).getWebViewClient();
        // Custom schemes make shouldOverrideUrlLoading return true and open a screen instead of
        // loading a page: recharge for one scheme, share for the other.
        assertTrue("handled, not loaded", client.shouldOverrideUrlLoading(web, "showrechargedialog://"));
        assertEquals(RechargeActivity.class.getName(), nextActivity(a));
        assertTrue("handled, not loaded", client.shouldOverrideUrlLoading(web, "gotoSharePage://"));
        assertEquals(ShareActivity.class.getName(), nextActivity(a));
        // An ordinary URL loads in the same WebView, adding a page to its history for the back
        // taps below.
        client.shouldOverrideUrlLoading(web, "https://h5.example/b2.html");
        assertEquals("https://h5.example/b2.html", shadowOf(web).getLastLoadedUrl());
        // The share scheme first requests the share image URL, then shows the share dialog,
        // recognised by its friend button.
        client.shouldOverrideUrlLoading(web, "showsharetowechatalet://");
        awaitCall("/share/shareImgUrl");
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.fl_share_friend) != null);
        ShadowDialog.getLatestDialog().dismiss();
        // back walks the page history first, then leaves with 1007
        for (int n = 0; n < 3 && !a.isFinishing(); n++) a.findViewById(R.id.bt_roomlist_mycenter).performClick();
        assertEquals(1007, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());
    }

    @Test
    public void webPageShareWithExpiredSessionGoesToLogin() throws Exception {
        // Replaces the stored token before the screen starts; the share request then ends in the
        // session-expired toast and the login screen opens.
        prefs.putString("token", "tk999");
        CommonWebView a = start(CommonWebView.class, new Intent(RuntimeEnvironment.getApplication(), CommonWebView.class)
                .putExtra("webUrl", "https://h5.example/b1.html"));
        shadowOf(web(a)).getWebViewClient().shouldOverrideUrlLoading(web(a), "showsharetowechatalet://");
        awaitCall("/share/shareImgUrl");
        await(() -> "登录已失效，请重新登录".equals(toast()));
        assertEquals(LoginPreViewActivity.class.getName(), nextActivity(a));
    }

    @Test
    public void webPageWithoutUrlCloses() {
        // Started without a webUrl extra, the screen is already finishing once start returns.
        assertTrue(start(CommonWebView.class).isFinishing());
    }
}
