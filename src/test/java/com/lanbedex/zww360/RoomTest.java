/*
 * Drives RoomActivity under Robolectric against the Backend test server. Each test enters a room
 * with enter, which builds the activity from a RoomBean read from stubs/server/data.json and waits
 * for the three entry requests. It then taps, touches or advances the main looper, and checks
 * views, dialogs, toasts and the Backend.requests log. The static helpers (startRound, grab,
 * wsCount, wsOpen, countOpens, touch) are also imported statically by RoomRulesTest, and all of
 * them act on whichever activity the static room controller last held. The chat tests add a
 * ChatMember client that joins the same chat room as the activity.
 */
package com.lanbedex.zww360;

import static com.lanbedex.zww360.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanbedex.zww360.bean.RoomBean;
import com.lanbedex.zww360.main.RoomActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.ui.widget.DanmakuView;

import stubs.server.Backend;

/** J12–J14: watching a room and playing claw rounds over the WebSocket stand-in, with the result dialogs. */
@RunWith(RobolectricTestRunner.class)
public class RoomTest {

    @Before
    public void setUp() throws Exception {
        backend();
        signIn();
        sounds();
        appToasts();
    }

    /** The raw sounds play as on a device (Robolectric's MediaPlayer needs to be told they are media). */
    static void sounds() {
        // Every data source gets a MediaInfo with a 600000 ms duration and a preparation delay of
        // 0, so the shadow player can prepare and start the app's raw sounds.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(600000, 0));
    }

    /** The room as the room list hands it over (a RoomBean parsed from the list answer). */
    static RoomBean room(int id) throws Exception {
        // The path is relative to the test's working directory, and the rooms array is the same
        // JSON the room list answer is built from.
        JsonObject data = new JsonParser().parse(new String(Files.readAllBytes(Paths.get("stubs/server/data.json")), StandardCharsets.UTF_8)).getAsJsonObject();
        // Room ids are 1-based here: id 1 reads element 0, and an id past the end of the array
        // makes JsonArray.get throw.
        return new Gson().fromJson(data.getAsJsonArray("rooms").get(id - 1), RoomBean.class);
    }

    /**
     * Kept so a test can drive the lifecycle (pause, resume, stop, destroy) after enter returns;
     * each enter call replaces it.
     */
    static ActivityController<RoomActivity> room;

    static RoomActivity enter(int id) throws Exception {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), RoomActivity.class);
        // The activity reads its room from the "roombean" extra; roomWithoutRoomBeanFinishes shows
        // that without it the activity finishes in onCreate.
        i.putExtra("roombean", room(id));
        // setup() runs create, start and resume; the idle that follows runs whatever those
        // callbacks posted to the main looper.
        room = Robolectric.buildActivity(RoomActivity.class, i).setup();
        idle();
        RoomActivity a = room.get();
        // Waiting for all three entry requests means the title, doll details and user's coins have
        // been asked for before any test checks them.
        awaitCall("/dollRoom/enterDoll");
        awaitCall("/dollRoom/dollParticulars");
        awaitCall("/member/info/getUserInfo");
        return a;
    }

    static int wsCount(String msg) {
        int n = 0;
        synchronized (Backend.requests) {
            // Matches the whole path, so "coin" counts only "ws:coin" entries; socket opens are
            // logged as "ws:/..." and never match.
            for (Backend.Call c : Backend.requests) if (c.path.equals("ws:" + msg)) n++;
        }
        return n;
    }

    static void touch(RoomActivity a, int id, int action) {
        // MotionEvent.obtain(downTime 0, eventTime 0, action, x 1, y 1, metaState 0) is a point
        // inside the view, dispatched straight to it; the idle lets handlers posted by the touch
        // run before the next touch.
        a.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
        idle();
    }

    /** Starts a round: start button, querry → idle → coin → ready; the control pad shows. */
    static void startRound(RoomActivity a) throws Exception {
        tap(a, R.id.iv_start_game);
        awaitCall("/game/start");
        // Waits for the pad rather than a socket message, because the pad only shows once the
        // querry, coin and ready exchange has finished.
        await(() -> a.findViewById(R.id.rl_game_control).getVisibility() == View.VISIBLE);
    }

    /** Grabs and waits for the result dialog. */
    static Dialog grab(RoomActivity a) throws Exception {
        // A left step first puts a move ("left") in the log before "claw", as the won-round test
        // checks.
        touch(a, R.id.iv_control_left, MotionEvent.ACTION_DOWN);
        touch(a, R.id.iv_control_left, MotionEvent.ACTION_UP);
        // Only ACTION_DOWN is sent to the grab button: the won-round test shows a single "claw"
        // command after this press alone.
        touch(a, R.id.iv_grab, MotionEvent.ACTION_DOWN);
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void watchRoomShowsDetailsPlayersAndWins() throws Exception {
        RoomActivity a = enter(1);
        assertEquals("兔子", text(a, R.id.tv_room_title));
        assertEquals("毛绒", text(a, R.id.tv_doll_material));
        assertEquals("30cm", text(a, R.id.tv_doll_size));
        // The coin balance comes from the getUserInfo answer; the won-round test later sees it
        // drop from 500 to 490.
        assertEquals("500", text(a, R.id.room_mycoins));
        assertEquals("玩家一", text(a, R.id.room_myname));
        awaitCall("/dollRoom/getCatchSuccuss");
        await(() -> ((ListView) a.findViewById(R.id.success_grab_listview)).getAdapter() != null);
        assertEquals(1, ((ListView) a.findViewById(R.id.success_grab_listview)).getAdapter().getCount());
        assertEquals(View.GONE, a.findViewById(R.id.rl_room_no_data_warn).getVisibility());
        awaitCall("/game/refreshMembers");
        assertEquals(View.VISIBLE, a.findViewById(R.id.player_avater1).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.player_avater2).getVisibility());
        // the 2 s status poll
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Advancing the looper 2 s fires the status poll, which sends the room id as dollIds.
        assertEquals("1", awaitCall("/doll/getDollStatus").param("dollIds"));
        await(() -> "0人在房间".equals(text(a, R.id.player_count)));
        // leaving tells the server
        tap(a, R.id.game_back_button);
        assertTrue(a.isFinishing());
        // exitDoll is asserted only after the controller has run pause, stop and destroy, so the
        // exit request belongs to that teardown path.
        room.pause().stop().destroy();
        assertEquals(USER_ID, awaitCall("/dollRoom/exitDoll").param("memberId"));
    }

    @Test
    public void statusPollRunsOnceAcrossResumesAndPausesWithTheRoom() throws Exception {
        enter(1);
        room.pause().resume();
        room.pause().resume();
        // n is read after the two extra pause/resume cycles. If those cycles had stacked repeating
        // polls, the 2 s advance would add more than one call.
        int n = calls("/doll/getDollStatus");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        await(() -> calls("/doll/getDollStatus") > n);
        // Gives any stray background requests time to reach the log before the exact count is
        // checked.
        Thread.sleep(300);
        assertEquals(n + 1, calls("/doll/getDollStatus"));
        room.pause();
        // While paused, 4 s of looper time (two poll periods) must add no call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        Thread.sleep(300);
        assertEquals(n + 1, calls("/doll/getDollStatus"));
        room.resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // After resume the next 2 s brings exactly one more poll: n + 2.
        await(() -> calls("/doll/getDollStatus") == n + 2);
    }

    /** A doll picture row reused for another picture loads that picture instead of keeping the one before. */
    @Test
    public void reusedDollPictureRowLoadsItsNewPicture() {
        android.app.Activity a = Robolectric.setupActivity(android.app.Activity.class);
        List<com.lanbedex.zww360.bean.DollImageBean> images = com.lanbedex.zww360.utils.JsonUtils.parseArray(
                "[{\"imgRealPath\":\"https://127.0.0.1:8080/img/d1.png\"},{\"imgRealPath\":\"https://127.0.0.1:8080/img/d2.png\"}]",
                com.lanbedex.zww360.bean.DollImageBean[].class);
        com.lanbedex.zww360.adapter.DollImageAdapter adapter = new com.lanbedex.zww360.adapter.DollImageAdapter(a, images);
        // The FrameLayout only serves as the parent for inflation, and 1 is the view type passed
        // to the adapter.
        android.support.v7.widget.RecyclerView.ViewHolder row = adapter.createViewHolder(new android.widget.FrameLayout(a), 1);
        adapter.bindViewHolder(row, 0);
        android.widget.ImageView picture = row.itemView.findViewById(R.id.iv_doll_image);
        // Simulates the first picture having loaded into the row's ImageView.
        picture.setImageResource(R.drawable.roomlist_doll); // the first picture, loaded
        adapter.bindViewHolder(row, 1);
        // Rebinding the same row to position 1 must clear the old drawable; the new picture's URL
        // does not load within the test, so the view stays empty.
        assertNull(picture.getDrawable());
    }

    @Test
    public void roomWithoutRoomBeanFinishes() {
        // finish() in onCreate: the activity goes no further than create
        RoomActivity a = Robolectric.buildActivity(RoomActivity.class).create().get();
        idle();
        assertTrue(a.isFinishing());
        // The refusal surfaces as the server_error string shown in a toast.
        assertEquals(a.getString(R.string.server_error), toast());
    }

    @Test
    public void wonRoundChargesShowsSuccessAndRetrySendsCoinOnSameSocket() throws Exception {
        RoomActivity a = enter(1);
        startRound(a);
        assertEquals(1, wsCount("coin"));
        // The open path carries the user id, room 1, the device's serial and name, an IP and the
        // token as slash-separated segments.
        assertTrue(wsOpen().endsWith("/" + USER_ID + "/1/SN1001/device_1001/10.0.0.1/" + TOKEN));
        assertEquals(View.VISIBLE, a.findViewById(R.id.rl_count_down).getVisibility());
        Dialog d = grab(a);
        assertEquals(1, wsCount("claw"));
        assertEquals(1, wsCount("left"));
        assertEquals("1", awaitCall("/game/endRound").param("gotDoll"));
        awaitCall("/game/claw");
        // Worked charge: 500 coins before the round, 490 after, so one round costs 10. The same
        // value is written to the coinsSum preference.
        await(() -> "490".equals(text(a, R.id.room_mycoins)));
        assertEquals("490", prefs().getString("coinsSum"));
        assertTrue(d.findViewById(R.id.iv_success_retry).isShown());
        // play again: the dialog's button reaches RoomActivity, which inserts a coin on the same socket
        d.findViewById(R.id.iv_success_retry).performClick();
        await(() -> wsCount("coin") == 2);
        assertFalse(d.isShowing());
        // Only one socket open in the log: the retry's second coin went over the existing
        // connection.
        assertEquals(1, countOpens());
        await(() -> a.findViewById(R.id.rl_game_control).getVisibility() == View.VISIBLE);
    }

    @Test
    public void lostRoundShowsFailureAndCloseEndsTheSocket() throws Exception {
        // With gotToy false the backend reports a loss, so endRound carries gotDoll "0" and the
        // failure dialog shows.
        Backend.gotToy = false;
        RoomActivity a = enter(1);
        startRound(a);
        Dialog d = grab(a);
        assertEquals("0", awaitCall("/game/endRound").param("gotDoll"));
        assertNotNull(d.findViewById(R.id.iv_failure_close));
        d.findViewById(R.id.iv_failure_close).performClick();
        assertFalse(d.isShowing());
        // the socket closes: idle UI with the start button back
        await(() -> a.findViewById(R.id.iv_start_game).getVisibility() == View.VISIBLE
                && a.findViewById(R.id.rl_game_control).getVisibility() == View.GONE);
    }

    static String wsOpen() {
        // Returns the last open path logged, or null when no socket was opened.
        String open = null;
        synchronized (Backend.requests) {
            for (Backend.Call c : Backend.requests) if (c.path.startsWith("ws:/")) open = c.path;
        }
        return open;
    }

    static int countOpens() {
        int n = 0;
        synchronized (Backend.requests) {
            for (Backend.Call c : Backend.requests) if (c.path.startsWith("ws:/")) n++;
        }
        return n;
    }

    /** J21: once the room's chat login is in, bullets reach the other members of its chat room, and theirs show. */
    @Test
    public void bulletChatReachesTheChatRoomAndShowsOthers() throws Exception {
        RoomActivity a = enter(1);
        // The activity's own chat join must be logged before the second member joins, or the
        // bullets would have no one to reach.
        awaitCall("chat:join");
        // Gives the second user the password "pw2" in the backend data, so ChatMember can log in
        // as 10002002.
        data().getAsJsonArray("users").get(1).getAsJsonObject().addProperty("password", "pw2");
        ChatMember other = new ChatMember();
        assertTrue(other.request("{\"op\":\"login\",\"user\":\"10002002\",\"password\":\"pw2\"}").get("ok").getAsBoolean());
        assertTrue(other.request("{\"op\":\"join\",\"room\":\"room-1\"}").get("ok").getAsBoolean());
        tap(a, R.id.iv_game_message);
        assertEquals(View.VISIBLE, a.findViewById(R.id.bar_bottom).getVisibility());
        ((EditText) a.findViewById(R.id.et_sendmessage)).setText("加油");
        tap(a, R.id.btn_send);
        assertTrue(bullets(a).contains("加油"));
        assertEquals(View.GONE, a.findViewById(R.id.bar_bottom).getVisibility());
        // The relayed bullet carries the text and the sender 10001001, the signed-in user's id.
        JsonObject got = other.received.poll(5, TimeUnit.SECONDS);
        assertEquals("加油", got.get("text").getAsString());
        assertEquals("10001001", got.get("from").getAsString());
        // Uses send, not request, so nothing is taken from the received queue; the check is only
        // that the activity shows the bullet.
        other.send("{\"op\":\"send\",\"room\":\"room-1\",\"text\":\"你好\"}");
        await(() -> bullets(a).contains("你好"));
        // leaving says goodbye to the chat room, then leaves it
        tap(a, R.id.game_back_button);
        room.pause().stop().destroy();
        // The goodbye is the next message the other member receives: the player's name followed by
        // the leave text.
        assertEquals("玩家一 走了", other.received.poll(5, TimeUnit.SECONDS).get("text").getAsString());
        assertEquals("room-1", awaitCall("chat:leave").param("room"));
        other.close();
    }

    @Test
    public void bulletChatWithWrongPasswordClosesTheLoadingWithoutTheBar() throws Exception {
        // The chat login takes its password from the loginPwd preference, so this value reaches
        // chat:login.
        prefs().putString("loginPwd", "wrong");
        RoomActivity a = enter(1);
        awaitCall("chat:close"); // the refused entry login has ended (an earlier room's session ends as chat:close:<member>)
        a.findViewById(R.id.iv_game_message).performClick(); // the answer may come within an idle: look before one
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        await(() -> !loading.isShowing());
        // The login is already in the log by now, so call reads it without waiting.
        assertEquals("wrong", call("chat:login").param("password"));
        assertEquals(View.GONE, a.findViewById(R.id.bar_bottom).getVisibility());
        assertEquals("用户名或密码错误", toast());
    }

    static List<String> bullets(RoomActivity a) {
        List<String> texts = new ArrayList<>();
        // Only bullets currently visible are collected; d.text is a CharSequence, hence
        // String.valueOf.
        for (BaseDanmaku d : ((DanmakuView) a.findViewById(R.id.danmaku_view)).getCurrentVisibleDanmakus().getCollection()) {
            texts.add(String.valueOf(d.text));
        }
        return texts;
    }

    /** A second member of the chat relay stand-in: the test's own client of it. */
    static class ChatMember extends WebSocketClient {
        /**
         * Holds every message from the relay, replies and relayed chat alike, in arrival order.
         */
        final BlockingQueue<JsonObject> received = new LinkedBlockingQueue<>();

        ChatMember() throws Exception {
            super(new URI("ws://chat.example:" + Backend.CHAT_PORT + "/"));
            // connectBlocking returns once the handshake is done, so the first request goes over
            // an open connection.
            connectBlocking();
        }

        JsonObject request(String json) throws InterruptedException {
            send(json);
            // Returns the next message in the queue, or null after 5 s, in which case a caller's
            // .get throws a NullPointerException.
            return received.poll(5, TimeUnit.SECONDS);
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
        }

        @Override
        public void onMessage(String message) {
            // Each text frame is parsed as a JSON object on the client's thread; the queue hands
            // it to the test thread.
            received.add(new JsonParser().parse(message).getAsJsonObject());
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
        }

        @Override
        public void onError(Exception ex) {
        }
    }
}
