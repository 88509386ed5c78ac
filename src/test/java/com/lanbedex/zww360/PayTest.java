/*
 * Robolectric tests of the recharge and consumption screens against the Backend test server.
 * recharge() opens RechargeActivity and waits for its package rules before a test reads the
 * screen; other tests build the adapters by hand in a bare activity. The pay test checks that both
 * pay choices log an error and change no balance, and the last test sends refreshCoins broadcasts
 * to two open screens at once.
 */
package com.lanbedex.zww360;

import static com.lanbedex.zww360.TestSupport.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lanbedex.zww360.main.RechargeActivity;
import com.lanbedex.zww360.setting.ConsumptionActivity;
import com.lanbedex.zww360.utils.PrefsHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import stubs.server.Backend;

/** J22–J25: the recharge screen, paying (blank order URL: the error branch), consumption history, the coin broadcast. */
@RunWith(RobolectricTestRunner.class)
public class PayTest {

    @Before
    public void setUp() throws Exception {
        backend();
        signIn();
        appToasts();
    }

    /**
     * Waits for the rules request and then for the list adapter, since the screen fills itself
     * from that reply.
     */
    static RechargeActivity recharge() throws Exception {
        RechargeActivity a = start(RechargeActivity.class);
        awaitCall("/chargeRules/getChargeRules");
        await(() -> ((RecyclerView) a.findViewById(R.id.recycler_view_recharge)).getAdapter() != null);
        return a;
    }

    @Test
    public void rechargeShowsBalancesCardsAndPackages() throws Exception {
        RechargeActivity a = recharge();
        assertEquals(TOKEN, call("/chargeRules/getChargeRules").param("token"));
        assertEquals(USER_ID, call("/chargeRules/getChargeRules").param("userId"));
        // Balances and card texts come from the Backend's data for the signed-in user: 500 coins,
        // 0 strong coins.
        assertEquals("500", text(a, R.id.tv_recharge_common_coin));
        assertEquals("0", text(a, R.id.tv_recharge_strong_coin));
        assertEquals("周卡", text(a, R.id.tv_week_recharge_name));
        assertEquals("300币", text(a, R.id.tv_week_coins_charge));
        assertEquals("共得2100币", text(a, R.id.tv_week_coins_offer));
        assertEquals("¥98", text(a, R.id.tv_month_price));
        assertEquals("每日领取40币", text(a, R.id.tv_month_description));
        RecyclerView list = a.findViewById(R.id.recycler_view_recharge);
        assertEquals(3, list.getAdapter().getItemCount());
        // measure(0, 0) leaves both axes UNSPECIFIED; the layout creates the rows read below.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        assertEquals("300币", text(list.getChildAt(1), R.id.tv_item_recharge_sign));
        // a package opens the pay sheet
        list.getChildAt(1).findViewById(R.id.tv_item_recharge_click).performClick();
        idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.ll_pay_ali));
        // the title's right text opens the consumption history; the free-coin float opens the rank page
        a.findViewById(R.id.iv_float_close).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.fl_float).getVisibility());
        // The free-coin button must open the rank page with the session token.
        tap(a, R.id.iv_free_coin);
        Intent web = org.robolectric.Shadows.shadowOf(a).getNextStartedActivity();
        assertEquals("https://h5.doll-machine.example/sharePage/rank.html?token=" + TOKEN, web.getStringExtra("webUrl"));
    }

    /** A package row reused for a package without coin counts shows and buys that package; the plain list reports its rows too. */
    @Test
    public void packageRowsShowAndBuyTheirOwnPackage() throws Exception {
        android.app.Activity a = org.robolectric.Robolectric.setupActivity(android.app.Activity.class);
        java.util.List<com.lanbedex.zww360.bean.RechargeNewBean> beans = com.lanbedex.zww360.utils.JsonUtils.parseArray(
                "[{\"chargeName\":\"60币\",\"chargePrice\":\"6\",\"chargeType\":\"0\",\"coinsCharge\":\"60\",\"coinsOffer\":\"0\",\"superTicketCharge\":\"0\",\"superTicketOffer\":\"0\"},"
                + "{\"chargeName\":\"礼包\",\"chargePrice\":\"1\",\"chargeType\":\"0\",\"coinsCharge\":\"0\",\"coinsOffer\":\"0\",\"superTicketCharge\":\"0\",\"superTicketOffer\":\"0\"}]",
                com.lanbedex.zww360.bean.RechargeNewBean[].class);
        int[] bought = {-1};
        com.lanbedex.zww360.adapter.RechargeAdapter adapter = new com.lanbedex.zww360.adapter.RechargeAdapter(a, beans);
        adapter.setOnUserRechargeListener(p -> bought[0] = p);
        // One holder is bound to package 0 and then rebound to package 1, whose coin counts are
        // all 0; it must show and buy package 1, not keep what package 0 left.
        RecyclerView.ViewHolder row = adapter.createViewHolder(new RecyclerView(a), 0);
        adapter.bindViewHolder(row, 0);
        adapter.bindViewHolder(row, 1);
        assertEquals("礼包", text(row.itemView, R.id.tv_item_recharge_sign));
        row.itemView.findViewById(R.id.tv_item_recharge_click).performClick();
        assertEquals(1, bought[0]);

        RecyclerView list = new RecyclerView(a);
        list.setLayoutManager(new android.support.v7.widget.LinearLayoutManager(a));
        // RechargeNewAdapter takes its click listener in the constructor and joins name and price
        // in one text, 60币 ￥6.
        list.setAdapter(new com.lanbedex.zww360.adapter.RechargeNewAdapter(a, beans, p -> bought[0] = p));
        a.setContentView(list);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        assertEquals("60币 ￥6", text(list.getChildAt(0), R.id.tv_recharge_type));
        list.getChildAt(0).findViewById(R.id.rl_recharge_item).performClick();
        assertEquals(0, bought[0]);
    }

    @Test
    public void rechargeWithoutSessionOpensLogin() {
        // An empty token counts as signed out: the screen opens the login screen and never
        // requests the rules.
        prefs().putString("token", "");
        RechargeActivity a = start(RechargeActivity.class);
        assertEquals("com.lanbedex.zww360.main.LoginPreViewActivity", nextActivity(a));
        assertNull(call("/chargeRules/getChargeRules"));
    }

    /** The order URL is blank in the sources: both pay ways end in their error branch, nothing is charged. */
    @Test
    public void payWithAlipayOrWechatEndsInErrorBranch() throws Exception {
        RechargeActivity a = recharge();
        for (int id : new int[]{R.id.ll_pay_ali, R.id.ll_pay_weixin}) {
            // Logs are cleared each turn so errorLogged only sees the log of this pay choice.
            ShadowLog.clear();
            // The week-card row opens a fresh pay sheet each turn; the latest dialog is that
            // sheet.
            tap(a, R.id.rl_week_recharge_item);
            android.app.Dialog pay = ShadowDialog.getLatestDialog();
            assertTrue(pay.isShowing());
            pay.findViewById(id).performClick();
            assertFalse(pay.isShowing());
            await(() -> errorLogged("RechargeActivity"));
        }
        // The real-time sleep and idle give any background work time to post its result before
        // checking that no recharge record was requested and both balances still read 500.
        Thread.sleep(300);
        idle();
        assertNull(call("/charge/successfulRechargeRecords"));
        assertEquals("500", text(a, R.id.tv_recharge_common_coin));
        assertEquals("500", prefs().getString("coinsSum"));
    }

    static boolean errorLogged(String tag) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
            if (item.type == android.util.Log.ERROR && item.msg.isEmpty()) return true;
        return false;
    }

    @Test
    public void consumptionHistoryShowsBalancesAndEntries() throws Exception {
        ConsumptionActivity a = start(ConsumptionActivity.class);
        // The screen asks for the user info and for the history of this member.
        awaitCall("/member/info/getUserInfo");
        assertEquals(USER_ID, awaitCall("/charge/chargeHistory").param("memberId"));
        ListView list = a.findViewById(R.id.consumption_listView);
        await(() -> list.getAdapter() != null);
        assertEquals("500", text(a, R.id.consumption_mytotal_money));
        assertEquals("0", text(a, R.id.consumption_my_strong_coin));
        assertEquals(2, list.getAdapter().getCount());
        View income = list.getAdapter().getView(0, null, list), expense = list.getAdapter().getView(1, null, list);
        // An income entry shows with a plus sign in green; the spending entry shows its plain
        // amount, 10.
        assertEquals("+600", text(income, R.id.consumption_type));
        assertEquals(android.graphics.Color.GREEN, ((TextView) income.findViewById(R.id.consumption_type)).getCurrentTextColor());
        assertEquals("10", text(expense, R.id.consumption_type));
        assertEquals("游戏", text(expense, R.id.consumption_name));
        // With entries present the no-data warning stays hidden.
        assertEquals(View.GONE, a.findViewById(R.id.rl_noconsum_data_warn).getVisibility());
        tap(a, R.id.consumption_recharge);
        assertEquals(RechargeActivity.class.getName(), nextActivity(a));
    }

    @Test
    public void consumptionOfUserWithoutEntriesShowsEmptyWarning() throws Exception {
        PrefsHelper prefs = prefs();
        // User 10002 has no history at the Backend, so the warning shows and the list stays empty.
        prefs.putString("userId", "10002");
        prefs.putString("token", "tk10002");
        ConsumptionActivity a = start(ConsumptionActivity.class);
        awaitCall("/charge/chargeHistory");
        await(() -> a.findViewById(R.id.rl_noconsum_data_warn).getVisibility() == View.VISIBLE);
        assertEquals(0, ((ListView) a.findViewById(R.id.consumption_listView)).getAdapter().getCount());
    }

    /** J25: the refreshCoins broadcast updates every open receiver; -1 or a String extra leaves a balance alone. */
    @Test
    public void coinBroadcastRefreshesOpenScreens() throws Exception {
        RechargeActivity r = recharge();
        ConsumptionActivity c = start(ConsumptionActivity.class);
        awaitCall("/charge/chargeHistory");
        await(() -> "500".equals(text(c, R.id.consumption_mytotal_money)));
        // Cleared under the list's own lock, so the next awaited history call is the reload the
        // broadcast causes.
        synchronized (Backend.requests) {
            Backend.requests.clear();
        }
        Intent i = new Intent("refreshCoins");
        // Int extras: both screens take 777 coins and 3 strong coins.
        i.putExtra("coinsSum", 777);
        i.putExtra("superTicket", 3);
        r.sendBroadcast(i);
        idle();
        assertEquals("777", text(r, R.id.tv_recharge_common_coin));
        assertEquals("3", text(r, R.id.tv_recharge_strong_coin));
        assertEquals("777", text(c, R.id.consumption_mytotal_money));
        assertEquals("3", text(c, R.id.consumption_my_strong_coin));
        // The broadcast also makes the consumption screen reload its history.
        awaitCall("/charge/chargeHistory");
        Intent coinsOnly = new Intent("refreshCoins");
        coinsOnly.putExtra("coinsSum", 20);
        // With superTicket as a String, the coins change to 20 while the strong coins stay 3.
        coinsOnly.putExtra("superTicket", "9");
        r.sendBroadcast(coinsOnly);
        idle();
        assertEquals("20", text(r, R.id.tv_recharge_common_coin));
        assertEquals("3", text(r, R.id.tv_recharge_strong_coin));
    }
}
