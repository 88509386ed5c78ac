/*
 * Tests the grab-history list on the personal screen, the detail screen of one round, and the
 * appeal screen, all under a signed-in session. A round's recording is written as a file named
 * after its game number in the app's backup directory. Sharing or appealing uploads it to
 * OssServer, and the test searches that server's directory to compare the stored bytes with the
 * written ones. The ShadowInetAddresses shadow lets the upload reach the server's host name, and
 * appToasts routes the app's toasts to ShadowToast.
 */
package com.lanbedex.zww360.personal;

import static com.lanbedex.zww360.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lanbedex.zww360.R;
import com.lanbedex.zww360.ShadowInetAddresses;
import com.lanbedex.zww360.bean.BabyHistoryBean;
import com.lanbedex.zww360.bean.GrabDetailBean;
import com.lanbedex.zww360.utils.AppUtils;
import com.lanbedex.zww360.view.RoundedCornersTransformation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import stubs.server.Backend;
import stubs.server.OssServer;

/** J29 grab history list, J30 its detail (share after uploading the recording), J31 appeal (upload first). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowInetAddresses.class)
public class GrabHistoryTest {

    @Before
    public void setUp() throws Exception {
        backend();
        signIn();
        appToasts();
        // Reports external storage as mounted before any screen or helper checks it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Deletes any stored copy of G0101, so an upload from an earlier test cannot satisfy a
        // later check.
        File old = uploaded("G0101");
        if (old != null) old.delete();
    }

    private static Intent detailIntent(String historyId) {
        // Builds the extra the detail screen reads: a BabyHistoryBean with only historyId set,
        // parsed by Gson from one-field JSON.
        BabyHistoryBean h = new Gson().fromJson("{\"historyId\":\"" + historyId + "\"}", BabyHistoryBean.class);
        return new Intent(RuntimeEnvironment.getApplication(), GrabHistoryDetailActivity.class).putExtra("grab_history", h);
    }

    /** A recording of the round as ScreenRecordService leaves it. */
    private static byte[] recording(String gameNum) throws Exception {
        // Fills 150 KiB with a pattern that depends on the game number: byte i is the low 8 bits
        // of i*31 + gameNum.hashCode(). This makes bytes read back from the server comparable with
        // exactly this recording.
        byte[] bytes = new byte[150 * 1024];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) (i * 31 + gameNum.hashCode());
        Files.write(new File(AppUtils.getBackupDirectory(), gameNum + ".mp4").toPath(), bytes);
        return bytes;
    }

    /** The object the OSS stand-in keeps for the round, or null. */
    private static File uploaded(String gameNum) throws Exception {
        // Returns null while the server has no directory, because Files.walk throws on a missing
        // path.
        if (!OssServer.DIR.isDirectory()) return null;
        try (java.util.stream.Stream<java.nio.file.Path> s = Files.walk(OssServer.DIR.toPath())) {
            // Path.endsWith compares whole name elements, so only a file named exactly after the
            // game number plus .mp4 matches, in any subfolder.
            return s.filter(p -> p.endsWith(gameNum + ".mp4")).map(java.nio.file.Path::toFile).findFirst().orElse(null);
        }
    }

    private static void confirm(Dialog d) {
        // Presses the confirm area of the app's simple dialog, then idles so its click handler has
        // run.
        d.findViewById(R.id.fl_simple_dialog_confirm).performClick();
        idle();
    }

    @Test
    public void historyTabListsRoundsAndOpensDetail() throws Exception {
        PersonalActivity a = start(PersonalActivity.class);
        awaitCall("/doll/order/getList");
        tap(a, R.id.zhuaqujilu);
        awaitCall("/doll/getDollHistory");
        ListView list = a.findViewById(R.id.mlistView);
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        // The history tab loads two rounds, and clicking position 1 starts the detail screen with
        // the second round, historyId 102, in the grab_history extra.
        shadowOf(list).performItemClick(1);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(GrabHistoryDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("102", ((BabyHistoryBean) next.getSerializableExtra("grab_history")).getHistoryId());
    }

    @Test
    public void depositTabAfterHistoryOpensNoHistory() throws Exception {
        PersonalActivity a = start(PersonalActivity.class);
        tap(a, R.id.zhuaqujilu);
        awaitCall("/doll/getDollHistory");
        ListView list = a.findViewById(R.id.mlistView);
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        // Switching to the deposit tab swaps in a DepositDollAdapter, after which an item click
        // starts nothing.
        tap(a, R.id.depoistdoll);
        await(() -> list.getAdapter() instanceof com.lanbedex.zww360.adapter.DepositDollAdapter);
        shadowOf(list).performItemClick(1);
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void detailWithoutRecordingCannotBeAppealed() throws Exception {
        Activity a = start(GrabHistoryDetailActivity.class, detailIntent("102"));
        // Waits for the round number of 102 to appear. With no recording file for G0102, both the
        // appeal and play controls stay hidden.
        await(() -> "G0102".contentEquals(((TextView) a.findViewById(R.id.tv_grab_number)).getText()));
        assertEquals("小熊", ((TextView) a.findViewById(R.id.tv_doll_name)).getText().toString());
        assertEquals("未开启录屏功能，无法申诉", ((TextView) a.findViewById(R.id.tv_appeal_descripte)).getText().toString());
        assertEquals(View.GONE, a.findViewById(R.id.iv_grab_history_appeal).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.iv_grab_play).getVisibility());
    }

    @Test
    public void roundedCornersKeepTheirOwnRadius() {
        RoundedCornersTransformation doll = new RoundedCornersTransformation(RuntimeEnvironment.getApplication(), 15);
        RoundedCornersTransformation frame = new RoundedCornersTransformation(RuntimeEnvironment.getApplication(), 18);
        // The id must depend on the radius: radii 15 and 18 must not share one.
        assertNotEquals(doll.getId(), frame.getId());
    }

    @Test
    public void detailWithoutHistoryFinishes() {
        Activity a = start(GrabHistoryDetailActivity.class);
        // Started without the grab_history extra, the screen finishes at once.
        assertTrue(a.isFinishing());
    }

    @Test
    public void shareUploadsRecordingThenShowsShareSheet() throws Exception {
        // Writes the recording before the screen starts, so that the play control shows.
        byte[] bytes = recording("G0101");
        Activity a = start(GrabHistoryDetailActivity.class, detailIntent("101"));
        await(() -> "G0101".contentEquals(((TextView) a.findViewById(R.id.tv_grab_number)).getText()));
        assertEquals(View.VISIBLE, a.findViewById(R.id.iv_grab_play).getVisibility());
        // Sharing first asks to upload. Confirming stores the file on OssServer and then reports
        // it with /catch/uploadVideo.
        tap(a, R.id.iv_share_shortcut);
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("分享需要先上传视频，马上上传？", ((TextView) ask.findViewById(R.id.tv_simple_dialog_title)).getText().toString());
        confirm(ask);
        Backend.Call submitted = awaitCall("/catch/uploadVideo");
        File stored = uploaded("G0101");
        assertNotNull(stored);
        // The stored object must equal the written bytes exactly, and the reported videoUrl is an
        // https address ending in the file name.
        assertTrue(Arrays.equals(bytes, Files.readAllBytes(stored.toPath())));
        assertEquals("G0101", submitted.param("gameNum"));
        assertTrue(submitted.param("videoUrl"), submitted.param("videoUrl").startsWith("https://") && submitted.param("videoUrl").endsWith("G0101.mp4"));
        // the share sheet (the loading dialog of the upload's end may lie above it)
        await(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing() && d.findViewById(R.id.fl_share_friend) != null));
    }

    @Test
    public void appealUploadsRecordingThenCommits() throws Exception {
        byte[] bytes = recording("G0101");
        // The detail has an empty videoUrl and points stsTokenUrl at the Backend server's /sts
        // answer, so the appeal uploads the recording before committing.
        GrabDetailBean detail = new Gson().fromJson("{\"historyId\":\"101\",\"gameNum\":\"G0101\",\"dollId\":\"1\",\"videoUrl\":\"\","
                + "\"stsTokenUrl\":\"" + Backend.BASE + "/sts\",\"checkState\":\"未申诉\"}", GrabDetailBean.class);
        Activity a = start(AppealActivity.class, new Intent(RuntimeEnvironment.getApplication(), AppealActivity.class)
                .putExtra("grab_history_detail", detail));
        RadioGroup group = a.findViewById(R.id.appeal_radio_group);
        await(() -> group.getChildCount() == 2);
        assertEquals("视频卡顿", ((RadioButton) group.getChildAt(1)).getText().toString());
        ((RadioButton) group.getChildAt(1)).setChecked(true);
        // Submitting asks for confirmation. Once the commit is accepted, confirming the success
        // dialog sets result code 1001 and finishes the screen.
        tap(a, R.id.iv_appeal_submit);
        confirm(ShadowDialog.getLatestDialog());
        Backend.Call commit = awaitCall("/complain/commitProblem");
        assertEquals("视频卡顿", commit.param("complaintReason"));
        assertEquals("G0101", commit.param("gameNum"));
        assertNotNull(call("/catch/uploadVideo"));
        assertTrue(Arrays.equals(bytes, Files.readAllBytes(uploaded("G0101").toPath())));
        await(() -> "申诉申请成功，我们会尽快处理哦~".contentEquals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_simple_dialog_title)).getText()));
        confirm(ShadowDialog.getLatestDialog());
        assertEquals(1001, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());
    }

    @Test
    public void appealWithoutReasonIsRefused() throws Exception {
        // Here videoUrl is already set, and with no reason checked, tapping submit only shows a
        // toast and sends no commit.
        GrabDetailBean detail = new Gson().fromJson("{\"historyId\":\"101\",\"gameNum\":\"G0101\",\"videoUrl\":\"https://x/v.mp4\"}", GrabDetailBean.class);
        Activity a = start(AppealActivity.class, new Intent(RuntimeEnvironment.getApplication(), AppealActivity.class)
                .putExtra("grab_history_detail", detail));
        await(() -> ((RadioGroup) a.findViewById(R.id.appeal_radio_group)).getChildCount() == 2);
        tap(a, R.id.iv_appeal_submit);
        assertEquals("请选择申诉理由", toast());
        assertNull(call("/complain/commitProblem"));
    }
}
