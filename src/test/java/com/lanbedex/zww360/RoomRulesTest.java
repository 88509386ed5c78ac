package com.lanbedex.zww360;

import static com.lanbedex.zww360.RoomTest.*;
import static com.lanbedex.zww360.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.google.gson.JsonObject;
import com.lanbedex.zww360.main.RoomActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.server.Backend;

/** The rules a claw round rests on: refused and failed starts, the play countdown, the pad per camera, the coin check on retry. */
@RunWith(RobolectricTestRunner.class)
public class RoomRulesTest {

    @Before
    public void setUp() throws Exception {
        backend();
        signIn();
        sounds();
        appToasts();
    }

    /** The stand-in user's coin balance (a number, or any other JSON value the stand-in cannot count). */
    static void setCoins(com.google.gson.JsonElement coins) throws Exception {
        Field f = Backend.class.getDeclaredField("data");
        f.setAccessible(true);
        ((JsonObject) f.get(null)).getAsJsonArray("users").get(0).getAsJsonObject().add("coins", coins);
    }

    /** The commands the app sent on the claw socket, in order ("querry" and "stop" left out). */
    static List<String> commands() {
        List<String> out = new ArrayList<>();
        synchronized (Backend.requests) {
            for (Backend.Call c : Backend.requests)
                if (c.path.startsWith("ws:") && !c.path.startsWith("ws:/") && !c.path.equals("ws:stop") && !c.path.equals("ws:querry")) out.add(c.path.substring(3));
        }
        return out;
    }

    static void press(RoomActivity a, int id) {
        touch(a, id, MotionEvent.ACTION_DOWN);
        touch(a, id, MotionEvent.ACTION_UP);
    }

    @Test
    public void refusedStartShowsServerMessageAndOpensNoSocket() throws Exception {
        setCoins(new com.google.gson.JsonPrimitive(5));
        RoomActivity a = enter(1);
        tap(a, R.id.iv_start_game);
        awaitCall("/game/start");
        await(() -> "金币不足".equals(ShadowToast.getTextOfLatestToast()));
        Thread.sleep(300);
        idle();
        assertEquals(0, countOpens());
        assertEquals(View.VISIBLE, a.findViewById(R.id.iv_start_game).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.rl_game_control).getVisibility());
    }

    @Test
    public void startAnsweredWithServerErrorShowsSignalToast() throws Exception {
        RoomActivity a = enter(1);
        // a balance the stand-in cannot count: it answers 500, which the HTTP client reports as an error
        setCoins(new com.google.gson.JsonPrimitive("many"));
        tap(a, R.id.iv_start_game);
        awaitCall("/game/start");
        await(() -> "您的信号有点差".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, countOpens());
        assertEquals(View.GONE, a.findViewById(R.id.rl_game_control).getVisibility());
    }

    /** When the play time runs out the claw moves right and grabs by itself; the round is charged and ends. */
    @Test
    public void countdownEndMovesRightThenGrabs() throws Exception {
        RoomActivity a = enter(1);
        startRound(a);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
        assertEquals(View.VISIBLE, a.findViewById(R.id.rl_count_down).getVisibility());
        assertTrue(text(a, R.id.tv_count_down).matches("剩余[45]秒"));
        Thread.sleep(300);
        assertEquals(Arrays.asList("coin"), commands());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(Arrays.asList("coin", "right", "claw"), commands());
        assertEquals(TestSupport.USER_ID, awaitCall("/game/claw").param("memberId"));
        assertEquals(View.GONE, a.findViewById(R.id.rl_count_down).getVisibility());
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.iv_success_retry));
    }

    /** Seen from the side camera the pad turns a quarter: up=left, right=forward, down=right, left=backward. */
    @Test
    public void sideCameraTurnsTheDirectionPad() throws Exception {
        RoomActivity a = enter(1);
        startRound(a);
        tap(a, R.id.iv_switch_video);
        assertEquals(View.VISIBLE, a.findViewById(R.id.video_view_side).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.video_view_front).getVisibility());
        int[] pad = {R.id.iv_control_up, R.id.iv_control_right, R.id.iv_control_lower, R.id.iv_control_left};
        for (int id : pad) press(a, id);
        await(() -> commands().size() == 5);
        assertEquals(Arrays.asList("coin", "left", "forward", "right", "backward"), commands());
        // back to the front camera: the pad means what it shows
        tap(a, R.id.iv_switch_video);
        for (int id : pad) press(a, id);
        await(() -> commands().size() == 9);
        assertEquals(Arrays.asList("forward", "right", "backward", "left"), commands().subList(5, 9));
    }

    /**
     * The result can come before the charge's answer, so the dialog offers "play again" on the old balance;
     * the room then checks the charged balance and refuses a coin it no longer has.
     */
    @Test
    public void playAgainWithTooFewCoinsAfterTheChargeIsRefused() throws Exception {
        setCoins(new com.google.gson.JsonPrimitive(10));
        RoomActivity a = enter(1);
        await(() -> "10".equals(prefs().getString("coinsSum")));
        startRound(a);
        Dialog d;
        synchronized (Backend.class) { // holds the stand-in's answers (the charge) until the result dialog shows
            d = grab(a);
        }
        assertEquals(View.VISIBLE, d.findViewById(R.id.iv_success_retry).getVisibility());
        awaitCall("/game/claw");
        await(() -> "0".equals(text(a, R.id.room_mycoins)));
        d.findViewById(R.id.iv_success_retry).performClick();
        idle();
        assertFalse(d.isShowing());
        assertEquals("游戏币不足，请充值！", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, a.findViewById(R.id.iv_start_game).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.rl_game_control).getVisibility());
        Thread.sleep(300);
        idle();
        assertEquals(1, RoomTest.wsCount("coin"));
    }

    /** A result dialog left alone closes itself after 10 s and ends the round. */
    @Test
    public void resultDialogCountdownEndsTheRound() throws Exception {
        Backend.gotToy = false;
        RoomActivity a = enter(1);
        startRound(a);
        Dialog d = grab(a);
        assertNotNull(d.findViewById(R.id.iv_failure_retry));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertFalse(d.isShowing());
        await(() -> a.findViewById(R.id.iv_start_game).getVisibility() == View.VISIBLE
                && a.findViewById(R.id.rl_game_control).getVisibility() == View.GONE);
        assertEquals(1, RoomTest.wsCount("coin"));
    }
}
