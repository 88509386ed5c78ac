/*
 * Robolectric tests that drive HomeActivity against the Backend test server, checking what the
 * home screen shows, which requests it sends and which screens it opens. Each test starts from
 * setUp, then calls home() or start() and waits with await, whose polling moves the main looper
 * forward so posted work can run. Home dialogs are found through dialog(), which looks only at
 * dialogs still showing, and the tab pages through page(), which returns the child fragment the
 * user can currently see. Several tests edit the Backend data before the activity starts so that
 * the screen meets a chosen case.
 */
package com.lanbedex.zww360;

import static com.lanbedex.zww360.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.lanbedex.zww360.bean.RoomBean;
import com.lanbedex.zww360.home.CommonWebFragment;
import com.lanbedex.zww360.home.HomeActivity;
import com.lanbedex.zww360.home.RoomListCommonFragment;
import com.lanbedex.zww360.home.TestFragment;
import com.lanbedex.zww360.main.CommonWebView;
import com.lanbedex.zww360.main.RechargeActivity;
import com.lanbedex.zww360.main.RoomActivity;
import com.lanbedex.zww360.view.AdvertiseDialog;
import com.lanbedex.zww360.view.CardExpireDialog;
import com.lanbedex.zww360.view.CardRewardDialog;
import com.lanbedex.zww360.view.SeriesSignDialog;
import com.youth.banner.Banner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.Backend;

/** J05–J11: the home screen, its pop-ups and the room list. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Before
    public void setUp() throws Exception {
        backend();
        signIn();
        homeReady();
    }

    /** Home with the pop-up ad already seen, so that the sign-in check follows at once. */
    private static HomeActivity home() {
        // The pop-up ad test shows this same id saved once the ad has been shown, so saving it
        // beforehand makes Home treat the ad as seen.
        prefs().putString("saveAdvertiseId", "7");
        return start(HomeActivity.class);
    }

    /** Waits as TestSupport.await does, moving the clock a frame a turn: Home runs under paused frames. */
    static void await(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        TestSupport.await(() -> {
            // Each poll runs the main-looper tasks due within the next 20 ms before testing the
            // condition, so delayed posts and animations progress while waiting.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            return condition.call();
        });
    }

    /** The showing dialog of that class (the update check may show its own dialog above it), or null. */
    static Dialog dialog(Class<?> cls) {
        // Dialogs come back in the order shown; the first of the class that still shows wins, so
        // dismissed ones are passed over.
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (cls.isInstance(d) && d.isShowing()) return d;
        return null;
    }

    private static boolean showing(Class<?> cls) {
        return dialog(cls) != null;
    }

    @Test
    public void marqueeShowsWinnersAndBackTwiceExits() throws Exception {
        HomeActivity home = home();
        TextView line = home.findViewById(R.id.tv_test);
        // The marquee line is filled from the scrolling-banner reply, hence the wait.
        await(() -> "恭喜玩家二抓中了兔子".equals(line.getText().toString()));
        assertEquals(View.VISIBLE, line.getVisibility());
        assertEquals(TOKEN, call("/banner/scrollingBanner").param("token"));

        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first back press only warns; the second, sent with no time passed, finishes the
        // activity.
        home.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        idle();
        assertEquals("再按一次退出应用", toast());
        assertFalse(home.isFinishing());
        home.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(home.isFinishing());
    }

    @Test
    public void popUpAdOpensItsLinkOnce() throws Exception {
        // Started without home(), so no ad id is stored and the ad appears.
        HomeActivity home = start(HomeActivity.class);
        await(() -> showing(AdvertiseDialog.class));
        Dialog ad = dialog(AdvertiseDialog.class);
        assertEquals("7", prefs().getString("saveAdvertiseId"));
        ad.findViewById(R.id.tv_advertise_right).performClick();
        idle();
        Intent web = shadowOf(home).getNextStartedActivity();
        assertEquals(CommonWebView.class.getName(), web.getComponent().getClassName());
        assertEquals("https://h5.example/pop.html", web.getStringExtra("webUrl"));
        assertFalse(ad.isShowing());
        // dismissing the ad leads to the sign-in check
        await(() -> showing(SeriesSignDialog.class));

        // the same ad is not shown again
        start(HomeActivity.class);
        // Waits for more than two dialogs in all: the first run showed the ad and the sign-in
        // dialog, so a third comes from the second start; exactly one ad among them means it was
        // not shown again.
        await(() -> ShadowDialog.getShownDialogs().size() > 2);
        long ads = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AdvertiseDialog).count();
        assertEquals(1, ads);
    }

    @Test
    public void dailySignInAddsTheDayReward() throws Exception {
        home();
        await(() -> showing(SeriesSignDialog.class));
        Dialog sign = dialog(SeriesSignDialog.class);
        assertEquals("已连续签到0天", text(sign.getWindow().getDecorView(), R.id.tv_series_sign_days));
        sign.findViewById(R.id.tv_sign).performClick();
        idle();
        assertEquals("已签到", text(sign.getWindow().getDecorView(), R.id.tv_sign));
        assertEquals(USER_ID, awaitCall("/signedSheet/sign").param("memberId"));
        // The stored coin total goes from 500 to 505, the reward for the day.
        await(() -> "505".equals(prefs().getString("coinsSum")));
        await(() -> "已连续签到1天".equals(text(sign.getWindow().getDecorView(), R.id.tv_series_sign_days)));
        // data() holds what the Backend serves, as the card test shows by editing it before start,
        // so this checks the server's day counter moved too.
        assertEquals(1, data().getAsJsonObject("sign").get("signdays").getAsInt());
    }

    @Test
    public void refusedSignInAddsNoCoinsAndCanBeRetried() throws Exception {
        appToasts();
        home();
        await(() -> showing(SeriesSignDialog.class));
        Dialog sign = dialog(SeriesSignDialog.class);
        // The token is swapped after the dialog opens, so only the sign request carries a token
        // the Backend refuses.
        prefs().putString("token", "expired");
        sign.findViewById(R.id.tv_sign).performClick();
        awaitCall("/signedSheet/sign");
        // After the refusal the button shows its label again and stays clickable, and the coin
        // total stays at 500.
        await(() -> "签到".equals(text(sign.getWindow().getDecorView(), R.id.tv_sign)));
        assertTrue(sign.findViewById(R.id.tv_sign).isClickable());
        assertEquals("登录已失效，请重新登录", toast());
        assertEquals("500", prefs().getString("coinsSum"));
    }

    @Test
    public void weekCardClaimThenExpiredMonthCard() throws Exception {
        appToasts();
        // Sign state set before Home starts: signstatus 0, a week card with 3 days at 30 coins,
        // and a month card with 0 days and an end date; the test expects the week-card reward
        // dialog first and the month-card expiry dialog after it.
        com.google.gson.JsonObject sign = data().getAsJsonObject("sign");
        sign.addProperty("signstatus", 0);
        sign.addProperty("weeksdays", 3);
        sign.addProperty("weeksdayscoins", "30");
        sign.addProperty("monthdays", 0);
        sign.addProperty("monthdate", "2018-01-31");
        home();
        await(() -> showing(CardRewardDialog.class));
        View week = dialog(CardRewardDialog.class).getWindow().getDecorView();
        assertEquals("周卡-每日首登领取", text(week, R.id.tv_card_reward_title));
        assertEquals("今日可领取30币", text(week, R.id.tv_card_reward_tip));
        week.findViewById(R.id.tv_get_reward).performClick();
        awaitCall("/ChargeCombo/weeks");
        await(() -> "领取成功".equals(toast()));
        // 500 plus the 30 claimed gives 530.
        assertEquals("530", prefs().getString("coinsSum"));
        // the week dialog closes and the expired month card follows
        await(() -> showing(CardExpireDialog.class));
        assertTrue(text(dialog(CardExpireDialog.class).getWindow().getDecorView(), R.id.tv_card_expire_tip).contains("2018-01-31"));
    }

    private static TestFragment shell(HomeActivity home) {
        // The fragment in the content frame holds the banner, the tabs and the refresh layout the
        // tests reach into.
        return (TestFragment) home.getSupportFragmentManager().findFragmentById(R.id.frame_layout_content);
    }

    @Test
    public void bannersFillFloatAndCarousel() throws Exception {
        HomeActivity home = home();
        View root = shell(home).getView();
        awaitCall("/banner/getBanner");
        await(() -> root.findViewById(R.id.fl_float).getVisibility() == View.VISIBLE);
        ViewPager pages = (ViewPager) ((Banner) root.findViewById(R.id.banner)).getChildAt(0);
        assertEquals(2, pages.getAdapter().getCount());

        // Measuring and laying out the ViewPager makes it populate its pages, so getChildAt(0)
        // below has a page to click.
        pages.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        pages.layout(0, 0, 1000, 400);
        root.findViewById(R.id.iv_float).performClick();
        assertEquals(RechargeActivity.class.getName(), nextActivity(home));
        pages.getChildAt(0).performClick();
        Intent web = shadowOf(home).getNextStartedActivity();
        assertEquals(CommonWebView.class.getName(), web.getComponent().getClassName());
        assertEquals("https://h5.example/b1.html", web.getStringExtra("webUrl"));
    }

    @Test
    public void homeViewMadeAgainLoadsItsBanners() throws Exception {
        HomeActivity home = home();
        TestFragment shell = shell(home);
        await(() -> page(home, RoomListCommonFragment.class) != null);
        // Detaching and attaching the shell throws its view away and makes a new one; the new
        // banner must get its two pages again.
        home.getSupportFragmentManager().beginTransaction().detach(shell).commitNow();
        home.getSupportFragmentManager().beginTransaction().attach(shell).commitNow();
        ViewPager pages = (ViewPager) ((Banner) shell.getView().findViewById(R.id.banner)).getChildAt(0);
        await(() -> pages.getAdapter() != null && pages.getAdapter().getCount() == 2);
    }

    private static <T extends Fragment> T page(HomeActivity home, Class<T> cls) {
        // Only the child fragment of that class whose user-visible hint is true counts, which is
        // the page of the selected tab; null until it exists.
        for (Fragment f : shell(home).getChildFragmentManager().getFragments())
            if (cls.isInstance(f) && f.getUserVisibleHint()) return cls.cast(f);
        return null;
    }

    @Test
    public void roomListByTopicEntersARoom() throws Exception {
        HomeActivity home = home();
        await(() -> page(home, RoomListCommonFragment.class) != null
                && ((RecyclerView) page(home, RoomListCommonFragment.class).getView().findViewById(R.id.common_recycler_view)).getAdapter().getItemCount() == 2);
        // The first tab asks for dollTopic 1.
        assertEquals("1", call("/doll/getDollListPage").param("dollTopic"));
        TabLayout tabs = shell(home).getView().findViewById(R.id.tableLayout);
        assertEquals(3, tabs.getTabCount());
        assertEquals("热门", text(tabs.getTabAt(0).getCustomView(), R.id.tv_tab_item_title));

        RecyclerView rooms = page(home, RoomListCommonFragment.class).getView().findViewById(R.id.common_recycler_view);
        // measure(0, 0) is UNSPECIFIED on both axes; the layout that follows binds both rows so a
        // holder exists for position 1.
        rooms.measure(0, 0);
        rooms.layout(0, 0, 1000, 2000);
        rooms.findViewHolderForAdapterPosition(1).itemView.performClick();
        idle();
        Intent room = shadowOf(home).getNextStartedActivity();
        assertEquals(RoomActivity.class.getName(), room.getComponent().getClassName());
        // The room travels as a serialized RoomBean under roombean; position 1 is the second room,
        // 小熊.
        assertEquals("小熊", ((RoomBean) room.getSerializableExtra("roombean")).getName());
    }

    private static RecyclerView roomList(HomeActivity home) {
        return page(home, RoomListCommonFragment.class).getView().findViewById(R.id.common_recycler_view);
    }

    @Test
    public void roomStatusPollResumesWhenTheTabIsShownAgain() throws Exception {
        HomeActivity home = home();
        await(() -> page(home, RoomListCommonFragment.class) != null && roomList(home).getAdapter().getItemCount() == 2);
        TabLayout tabs = shell(home).getView().findViewById(R.id.tableLayout);
        tabs.getTabAt(1).select();
        idle();
        tabs.getTabAt(0).select();
        idle();
        // Cleared after returning to the first tab, so the awaited call below is a status poll
        // made after the page was shown again; the ids are those of the two rooms.
        Backend.requests.clear();
        assertEquals("1, 2", awaitCall("/doll/getDollStatus").param("dollIds"));
    }

    @Test
    public void failedRefreshLeavesNoStaleRoomsToScroll() throws Exception {
        com.google.gson.JsonArray all = data().getAsJsonArray("rooms");
        // Eight copies of the first room with ids 10 to 17 join the two rooms, ten in all, as the
        // wait below expects.
        for (int i = 10; i < 18; i++) {
            com.google.gson.JsonObject copy = all.get(0).getAsJsonObject().deepCopy();
            copy.addProperty("id", i);
            all.add(copy);
        }
        HomeActivity home = home();
        await(() -> page(home, RoomListCommonFragment.class) != null && roomList(home).getAdapter().getItemCount() == 10);
        RecyclerView rooms = roomList(home);
        rooms.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        rooms.layout(0, 0, 1000, 600);
        // the next page request gets a server error
        data().addProperty("rooms", "down");
        Backend.requests.clear();
        com.scwang.smartrefresh.layout.api.RefreshLayout refresh = shell(home).getView().findViewById(R.id.refreshLayout);
        // autoRefresh reloads the list; with the request failing, the list must end empty and a
        // long scroll must not bring the ten old rooms back.
        refresh.autoRefresh();
        awaitCall("/doll/getDollListPage");
        await(() -> !refresh.isRefreshing());
        rooms.scrollBy(0, 2000);
        idle();
        assertEquals(0, rooms.getAdapter().getItemCount());
    }

    @Test
    public void roomNewAdapterShowsItsRooms() {
        RoomBean room = com.lanbedex.zww360.utils.JsonUtils.fromJson(RoomBean.class,
                "{\"id\":1,\"name\":\"兔子\",\"tbimgRealPath\":\"https://127.0.0.1:8080/img/d1.png\",\"machineStatus\":\"空闲中\",\"price\":10}");
        android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
        RecyclerView list = new RecyclerView(app);
        list.setLayoutManager(new android.support.v7.widget.LinearLayoutManager(app));
        list.setAdapter(new com.lanbedex.zww360.home.RoomNewAdapter(app, java.util.Collections.singletonList(room)) {});
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 1000);
        // Row 0 shows the bean's name and its price of 10 as the coins text.
        assertEquals("兔子", text(list.getChildAt(0), R.id.roomlist_doll_name));
        assertEquals("10", text(list.getChildAt(0), R.id.tv_time_coins));
    }

    /** The plain room adapter fills its rows in a ListView and a RecyclerView; a tap on a row reports its position. */
    @Test
    public void plainRoomAdapterFillsRowsAndReportsTaps() throws Exception {
        android.app.Activity a = org.robolectric.Robolectric.setupActivity(android.app.Activity.class);
        // The two Backend rooms are parsed into beans so the adapter gets the same data Home
        // would.
        java.util.List<RoomBean> list = com.lanbedex.zww360.utils.JsonUtils.parseArray(data().getAsJsonArray("rooms").toString(), RoomBean[].class);
        com.lanbedex.zww360.adapter.RoomRecyclerAdapter adapter = new com.lanbedex.zww360.adapter.RoomRecyclerAdapter(a, list);
        android.widget.ListView plain = new android.widget.ListView(a);
        plain.setAdapter(adapter);
        // The same adapter also serves a ListView through getView; position 1 is the second room.
        assertEquals("小熊", text(adapter.getView(1, null, plain), R.id.roomlist_doll_name));
        RecyclerView rooms = new RecyclerView(a);
        rooms.setLayoutManager(new android.support.v7.widget.LinearLayoutManager(a));
        rooms.setAdapter(adapter);
        // A one-element array lets the lambda record the tapped position; -1 means no tap was
        // reported.
        int[] tapped = {-1};
        rooms.addOnItemTouchListener(new com.lanbedex.zww360.adapter.RecyclerItemClickListener(a, (v, p) -> tapped[0] = p));
        a.setContentView(rooms);
        rooms.measure(0, 0);
        rooms.layout(0, 0, 1000, 2000);
        View row = rooms.getChildAt(1);
        assertEquals("小熊", text(row, R.id.roomlist_doll_name));
        assertEquals("游戏中", text(row, R.id.tv_state));
        // A DOWN and an UP 50 ms apart at one point 10 px inside row 1 form a tap that the item
        // click listener reports as position 1.
        long t = android.os.SystemClock.uptimeMillis();
        rooms.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 10, row.getTop() + 10, 0));
        rooms.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, 10, row.getTop() + 10, 0));
        assertEquals(1, tapped[0]);
    }

    @Test
    public void rankingTabLoadsTheTopListWithToken() throws Exception {
        HomeActivity home = home();
        await(() -> page(home, RoomListCommonFragment.class) != null);
        TabLayout tabs = shell(home).getView().findViewById(R.id.tableLayout);
        // The third tab holds the ranking web page, whose WebView is the first child of the
        // fragment's container; its URL must carry the session token.
        tabs.getTabAt(2).select();
        idle();
        CommonWebFragment ranking = page(home, CommonWebFragment.class);
        WebView web = (WebView) ((ViewGroup) ranking.getView().findViewById(R.id.fl_web_fragment_content)).getChildAt(0);
        assertEquals("https://h5.app.example/sharePage/topList.html?token=" + TOKEN, shadowOf(web).getLastLoadedUrl());
    }
}
