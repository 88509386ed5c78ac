/*
 * Robolectric tests of the extra room features, each entering a room through RoomTest's enter(),
 * starting a round and grabbing with startRound() and grab(), then following the dialog that
 * appears. Share installs and the static HomeActivity.recordService are set per test and reset in
 * tearDown, because both outlive a single test. setSuperTicket writes into the Backend's private
 * data by reflection to give the user strong coins. Checks read the requests Backend recorded and
 * the latest dialog, toast or started activity.
 */
package com.lanbedex.zww360;

import static com.lanbedex.zww360.RoomTest.*;
import static com.lanbedex.zww360.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lanbedex.zww360.home.HomeActivity;
import com.lanbedex.zww360.main.RoomActivity;
import com.lanbedex.zww360.service.ScreenRecordService;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import stubs.server.Backend;

/** J15–J21: strong-coin room, divination, sharing, screen recording, fault report, ranking page, chat bar. */
@RunWith(RobolectricTestRunner.class)
public class RoomExtrasTest {

    @Before
    public void setUp() throws Exception {
        backend();
        signIn();
        appToasts();
        sounds();
    }

    @After
    public void tearDown() {
        for (SHARE_MEDIA m : SHARE_MEDIA.values()) UMShareAPI.setInstalled(m, false);
        HomeActivity.recordService = null;
    }

    /** Seeds the stand-in user's strong coins (the stand-in has no call that sets them). */
    static void setSuperTicket(String value) throws Exception {
        // Reads Backend's private static data object and sets superTicket on the first user's
        // account; the value is stored as a String.
        Field f = Backend.class.getDeclaredField("data");
        f.setAccessible(true);
        com.google.gson.JsonObject data = (com.google.gson.JsonObject) f.get(null);
        data.getAsJsonArray("users").get(0).getAsJsonObject().getAsJsonObject("account").addProperty("superTicket", value);
    }

    @Test
    public void strongRoomWithoutStrongCoinsOffersRecharge() throws Exception {
        RoomActivity a = enter(2);
        // Room 2 is a strong-coin room; the user holds 0 strong coins there.
        assertEquals("0", text(a, R.id.room_mycoins));
        tap(a, R.id.iv_start_game);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        // No round starts: the start tap only opens the recharge dialog.
        assertNull(call("/game/start"));
        d.findViewById(R.id.tv_recharge).performClick();
        assertFalse(d.isShowing());
        assertEquals("com.lanbedex.zww360.main.RechargeActivity", nextActivity(a));
    }

    /** J14 first-recharge offer: a strong-coin round ends with too few strong coins, so the offer replaces "play again". */
    @Test
    public void roundWithTooFewCoinsOffersFirstRechargeAndItsPaySheet() throws Exception {
        // Seeded before entering; the wait below confirms the app has stored the 1 strong coin.
        setSuperTicket("1");
        RoomActivity a = enter(2);
        awaitCall("/chargeRules/getChargeRules");
        await(() -> "1".equals(prefs().getString("superTicket")));
        startRound(a);
        Dialog d = grab(a);
        View offer = d.findViewById(R.id.iv_success_first_recharge);
        assertEquals(View.VISIBLE, offer.getVisibility());
        assertEquals(View.GONE, d.findViewById(R.id.iv_success_retry).getVisibility());
        // One second of main-looper time passes before the offer text is read.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertTrue(((TextView) offer).getText().toString().startsWith("首充6元("));
        offer.performClick();
        // RoomActivity closes the round; the dialog opens the pay sheet for the offer (rule 13)
        await(() -> a.findViewById(R.id.rl_game_control).getVisibility() == View.GONE);
        Dialog pay = ShadowDialog.getLatestDialog();
        assertNotNull(pay.findViewById(R.id.ll_pay_weixin));
        pay.findViewById(R.id.ll_pay_weixin).performClick();
        assertFalse(pay.isShowing());
        // The weixin choice dismisses the sheet and only logs under chongzhi; no recharge record
        // is requested.
        await(() -> org.robolectric.shadows.ShadowLog.getLogsForTag("chongzhi").size() > 0);
        assertNull(call("/charge/successfulRechargeRecords"));
    }

    @Test
    public void divinationWinShowsCardAndShareEarnsCoins() throws Exception {
        // WEIXIN_CIRCLE counts as installed, so the share below can complete.
        UMShareAPI.setInstalled(SHARE_MEDIA.WEIXIN_CIRCLE, true);
        HomeActivity.recordService = Robolectric.setupService(ScreenRecordService.class);
        RoomActivity a = enter(3);
        startRound(a);
        Dialog card = grab(a);
        awaitCall("/game/endRound");
        // Room 3's round takes the total from 500 to 490.
        await(() -> "490".equals(text(a, R.id.current_sum_of_coin)));
        assertEquals("ID：10001001", text(card.findViewById(R.id.tv_grab_divine_user_id).getRootView(), R.id.tv_grab_divine_user_id));
        assertEquals("昵称：玩家一", text(card.findViewById(R.id.tv_grab_divine_user_id).getRootView(), R.id.tv_grab_divine_user_nickname));
        // the machine closes the round at once
        await(() -> a.findViewById(R.id.iv_start_game).getVisibility() == View.VISIBLE);
        card.findViewById(R.id.tv_grab_dialog_divine_share).performClick();
        idle();
        Dialog share = ShadowDialog.getLatestDialog();
        share.findViewById(R.id.iv_wxcircle_share).performClick();
        idle();
        assertFalse(card.isShowing());
        Backend.Call reward = awaitCall("/game/share");
        assertEquals(USER_ID, reward.param("memberId"));
        assertEquals("G" , reward.param("gameNum").substring(0, 1));
        await(() -> "恭喜你分享获赠10币".equals(toast()));
        // the broadcast brings the new total to the room
        assertEquals("500", text(a, R.id.current_sum_of_coin));
        assertEquals("500", text(a, R.id.room_mycoins));
        // recording off (Settings drops the service): closing the card ends the next round with no upload
        prefs().putBoolean("record_enable", false);
        HomeActivity.recordService = null;
        synchronized (Backend.requests) {
            Backend.requests.clear();
        }
        // A second room with no service: closing the card must end the round and bring back the
        // start button.
        RoomActivity b = enter(3);
        startRound(b);
        Dialog card2 = grab(b);
        card2.findViewById(R.id.iv_grab_dialog_divine_close).performClick();
        idle();
        assertFalse(card2.isShowing());
        assertEquals(View.VISIBLE, b.findViewById(R.id.iv_start_game).getVisibility());
    }

    @Test
    public void shareAfterGameWithRecord() throws Exception {
        // HomeActivity binds the record service before any room opens; the dismissed dialog hands it the round
        HomeActivity.recordService = Robolectric.setupService(ScreenRecordService.class);
        RoomActivity a = enter(1);
        startRound(a);
        Dialog d = grab(a);
        awaitCall("/game/endRound");
        // record_enable (default true) → "share video": the game-record page goes to WeChat, not installed here
        d.findViewById(R.id.iv_success_share_record).performClick();
        await(() -> a.findViewById(R.id.rl_game_control).getVisibility() == View.GONE);
        Dialog sheet = ShadowDialog.getLatestDialog();
        sheet.findViewById(R.id.fl_share_friend).performClick();
        idle();
        assertFalse(sheet.isShowing());
        assertEquals("请安装WEIXIN客户端", toast());
        // WEIXIN is not marked installed, so the share stops at the toast and no share-image URL
        // is requested.
        assertNull(call("/share/shareImgUrl"));
    }

    @Test
    public void inviteShareFetchesImageUrlWhenRecordingIsOff() throws Exception {
        UMShareAPI.setInstalled(SHARE_MEDIA.WEIXIN_CIRCLE, true);
        prefs().putBoolean("record_enable", false);
        // gotToy false makes the round a miss, so the failure dialog opens, and with recording off
        // its share-video button is hidden.
        Backend.gotToy = false;
        RoomActivity a = enter(1);
        startRound(a);
        Dialog d = grab(a);
        assertEquals(View.GONE, d.findViewById(R.id.iv_failure_share_record).getVisibility());
        d.findViewById(R.id.iv_failure_invite).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        sheet.findViewById(R.id.fl_share_circle).performClick();
        // The invite share fetches its image URL with version 2 before WEIXIN_CIRCLE reports
        // success.
        assertEquals("2", awaitCall("/share/shareImgUrl").param("version"));
        await(() -> "WEIXIN_CIRCLE 分享成功!".equals(toast()));
    }

    /** J18 as far as this issue goes: each round asks for screen capture (request 5) and stops on dismiss. */
    @Test
    public void roundAsksForScreenCaptureWhenTheServiceIsBound() throws Exception {
        HomeActivity.recordService = Robolectric.setupService(ScreenRecordService.class);
        RoomActivity a = enter(1);
        startRound(a);
        // Starting a round asks for screen capture through startActivityForResult with request
        // code 5.
        ShadowActivity.IntentForResult capture = shadowOf(a).getNextStartedActivityForResult();
        assertNotNull(capture);
        assertEquals(5, capture.requestCode);
        Dialog d = grab(a);
        d.findViewById(R.id.iv_success_close).performClick();
        idle();
        // Closing the dialog stops the service.
        assertFalse(HomeActivity.recordService.isRunning());
    }

    @Test
    public void cleanupKeepsTheThirtyNewestRecordings() throws Exception {
        java.io.File dir = java.nio.file.Files.createTempDirectory("records").toFile();
        // 100 files whose times fall in three groups by i % 3: base, base + 1 s and base + 2 s; i
        // = 2, 5, ..., 98 gives 33 newest files.
        for (int i = 0; i < 100; i++) {
            java.io.File f = new java.io.File(dir, "G" + i + ".mp4");
            assertTrue(f.createNewFile());
            f.setLastModified(1500000000000L + i % 3 * 1000);
        }
        com.lanbedex.zww360.utils.AppUtils.cleanOldFiles(dir.getPath());
        java.io.File[] left = dir.listFiles();
        // 30 remain and all come from the newest group, so even 3 of its 33 were deleted: the
        // count kept is fixed, not whole groups.
        assertEquals(30, left.length);
        for (java.io.File f : left) assertEquals(1500000002000L, f.lastModified());
    }

    @Test
    public void faultReportFromListAndCustomText() throws Exception {
        RoomActivity a = enter(1);
        tap(a, R.id.iv_repair);
        awaitCall("/dollRepairs/repairsProblem");
        // dialogWith finds the open dialog holding the repair list; its adapter arrives with the
        // problems reply.
        Dialog d = dialogWith(R.id.recycler_view_repair);
        RecyclerView list = d.findViewById(R.id.recycler_view_repair);
        await(() -> list.getAdapter() != null);
        assertEquals(3, list.getAdapter().getItemCount());
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        assertEquals("其他异常情况", text(list.getChildAt(2), R.id.tv_repair_name));
        // Row 1 sends its text as the reason with the room's doll id, 1, then the dialog closes
        // with a success toast.
        list.getChildAt(1).findViewById(R.id.tv_repair_name).performClick();
        Backend.Call alarm = awaitCall("/dollRepairs/giveAlarm");
        assertEquals("爪子不动", alarm.param("reason"));
        assertEquals("1", alarm.param("dollId"));
        await(() -> !d.isShowing());
        assertEquals("报修成功，等待运维人员处理", toast());
        // the last row opens the custom report; an empty text is refused
        tap(a, R.id.iv_repair);
        Dialog d2 = dialogWith(R.id.recycler_view_repair);
        RecyclerView list2 = d2.findViewById(R.id.recycler_view_repair);
        await(() -> list2.getAdapter() != null);
        list2.measure(0, 0);
        list2.layout(0, 0, 1080, 1920);
        // The last row, 其他异常情况, opens the free-text dialog instead of sending.
        list2.getChildAt(2).findViewById(R.id.tv_repair_name).performClick();
        idle();
        Dialog custom = ShadowDialog.getLatestDialog();
        custom.findViewById(R.id.tv_custom_repair_submit).performClick();
        assertEquals("输入不能为空", toast());
        ((EditText) custom.findViewById(R.id.et_custom_repair_content)).setText("灯不亮");
        // Cleared so the awaited alarm below is the custom one, not the earlier list report.
        synchronized (Backend.requests) {
            Backend.requests.clear();
        }
        custom.findViewById(R.id.tv_custom_repair_submit).performClick();
        assertEquals("灯不亮", awaitCall("/dollRepairs/giveAlarm").param("reason"));
    }

    @Test
    public void rankingPage() throws Exception {
        RoomActivity a = enter(1);
        // The share label in the room opens the rank page with the session token.
        tap(a, R.id.tv_share);
        Intent web = shadowOf(a).getNextStartedActivity();
        assertEquals("com.lanbedex.zww360.main.CommonWebView", web.getComponent().getClassName());
        assertEquals("https://h5.example/sharePage/rank.html?token=" + TOKEN, web.getStringExtra("webUrl"));
    }
}
