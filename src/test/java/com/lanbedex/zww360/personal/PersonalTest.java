/*
 * Drives the personal-centre screens under Robolectric against the stub backend: the profile
 * header and avatar upload, the doll order list with its deposit filter, redeeming and delivering
 * deposited dolls, the rating prompt after delivery, and binding a phone by SMS code. Each test
 * starts a screen with start and waits on backend requests by path with awaitCall. It then checks
 * views, toasts, prefs and the intents reported by shadowOf. setUp signs in and clears the
 * rating-dialog flag before every test, so no test depends on another having run first.
 */
package com.lanbedex.zww360.personal;

import static com.lanbedex.zww360.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lanbedex.zww360.R;
import com.lanbedex.zww360.utils.PrefsHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import stubs.server.Backend;

/** J26 profile and avatar, J27 my dolls, J28 redeem and delivery (DeliverGood), J32 bind phone, J33 rating dialog. */
@RunWith(RobolectricTestRunner.class)
public class PersonalTest {

    /**
     * Preferences helper taken in setUp; tests seed and read keys such as phone, coinsSum,
     * iconRealPath and the rating flag through it.
     */
    private PrefsHelper prefs;

    @Before
    public void setUp() throws Exception {
        backend();
        signIn();
        appToasts();
        // Marks external storage as mounted so the avatar test can write and read files under the
        // external storage directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        prefs = prefs();
        // Cleared before each test so the rating dialog may appear after a delivery; the delivery
        // test turns it on by tapping the no-more-tip option.
        prefs.putBoolean("no_more_show_appraise_dialog", false);
    }

    private static PersonalActivity personal() throws Exception {
        PersonalActivity a = start(PersonalActivity.class);
        // Waiting for the first order list request means each test begins once the initial load
        // has been sent, so later polls on the list adapter see served data.
        awaitCall("/doll/order/getList");
        return a;
    }

    /** Ticks the deposit rows at the given positions as the user does. */
    private static void check(ListView list, int... positions) {
        // Rows come from adapter.getView with no recycled view, so each clicked checkbox sits in a
        // fresh view that is never attached to the list; the tick only counts if the click handler
        // records it outside that view.
        BaseAdapter adapter = (BaseAdapter) list.getAdapter();
        for (int p : positions) adapter.getView(p, null, list).findViewById(R.id.depositbaby_checkbox).performClick();
    }

    @Test
    public void profileShowsUserAndUploadsCroppedAvatar() throws Exception {
        PersonalActivity a = personal();
        assertTrue(text(a, R.id.useridbg), text(a, R.id.useridbg).contains("10001001"));
        assertEquals("玩家一", text(a, R.id.tv_user_name));
        assertEquals("138****0000", text(a, R.id.tv_goto_bind));
        assertTrue(text(a, R.id.zhuaqutimebg).contains("2"));
        tap(a, R.id.avata);
        // Choosing the album option in the picker dialog must start a content pick for result,
        // which is read back on the next line.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_selectimg_view_album).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        File photo = new File(Environment.getExternalStorageDirectory(), "zww360/temp/photo.jpg");
        // Writes a few bytes so the picked file exists when the activity receives its Uri.
        Files.write(photo.toPath(), new byte[]{(byte) 0xff, (byte) 0xd8, 1, 2, 3});
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        ShadowActivity.IntentForResult crop = shadowOf(a).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        // The crop intent names its output file in EXTRA_OUTPUT; copying the picked file there
        // puts a file where the cropped result is read from before RESULT_OK is delivered with
        // null data.
        File cropped = new File(((Uri) crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        Files.copy(photo.toPath(), cropped.toPath());
        shadowOf(a).receiveResult(crop.intent, Activity.RESULT_OK, null);
        // The crop result triggers the portrait upload; the test then waits for the success toast
        // and checks that the stored avatar URL lies under the backend's /avatar/ path.
        Backend.Call upload = awaitCall("/member/info/uploadPortrait");
        assertEquals("<file>", upload.param("file"));
        await(() -> "头像设置成功".equals(toast()));
        assertTrue(prefs.getString("iconRealPath").startsWith(Backend.BASE + "/avatar/"));
    }

    @Test
    public void myDollsListOrdersAndCopiesTrackingNumber() throws Exception {
        PersonalActivity a = personal();
        ListView list = a.findViewById(R.id.mlistView);
        // The list fills asynchronously, so the test polls until the adapter holds all three
        // orders; the no-data warning must then stay hidden.
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        assertEquals(View.GONE, a.findViewById(R.id.rl_no_data_warn).getVisibility());
        // Clicking the third row (position 2) copies its tracking number to the system clipboard
        // and shows the copied toast.
        shadowOf(list).performItemClick(2);
        assertEquals("已复制订单号", toast());
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("SF1000000001", cm.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void depositCheckOpensOnDeposits() throws Exception {
        // The checkDeposit extra makes the first list request carry the deposit order status, so
        // only the two deposited orders are listed.
        PersonalActivity a = start(PersonalActivity.class, new Intent(RuntimeEnvironment.getApplication(), PersonalActivity.class).putExtra("checkDeposit", true));
        assertEquals("寄存中", awaitCall("/doll/order/getList").param("orderStatus"));
        ListView list = a.findViewById(R.id.mlistView);
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
    }

    @Test
    public void redeemNeedsAChoiceThenAddsCoins() throws Exception {
        PersonalActivity a = personal();
        // Tapping the deposit tab reloads the list with the two deposited dolls and shows the bar
        // holding the redeem and deliver buttons.
        tap(a, R.id.depoistdoll);
        ListView list = a.findViewById(R.id.mlistView);
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        assertEquals(View.VISIBLE, a.findViewById(R.id.rl_deliver).getVisibility());
        // With nothing ticked, redeem only shows a toast asking for at least one doll.
        tap(a, R.id.exchange_button);
        assertEquals("至少选择一个娃娃", toast());
        check(list, 0, 1);
        tap(a, R.id.exchange_button);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_tip_confirm).performClick();
        Backend.Call redeem = awaitCall("/charge/redeemCoins");
        // Takes the first two orderIds values and sorts them, so the check passes whatever order
        // the ids are sent in; together rows 0 and 1 hold ids 5 and 9.
        assertEquals(Arrays.asList("5", "9"), new ArrayList<>(redeem.params.get("orderIds")).subList(0, 2).stream().sorted().collect(java.util.stream.Collectors.toList()));
        await(() -> "兑换成功".equals(toast()));
        // After a successful redeem the stored coin total reads 600 and the emptied deposit list
        // shows the no-data warning.
        assertEquals("600", prefs.getString("coinsSum"));
        await(() -> a.findViewById(R.id.rl_no_data_warn).getVisibility() == View.VISIBLE);
    }

    @Test
    public void deliveryPicksAddressThenAsksForRating() throws Exception {
        PersonalActivity a = personal();
        tap(a, R.id.depoistdoll);
        ListView list = a.findViewById(R.id.mlistView);
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        // Ticking only row 1 sends the single id 9 in the dollIdList extra of the DeliverGood
        // intent, started for result with request code 1004.
        check(list, 1);
        tap(a, R.id.deliver_button);
        ShadowActivity.IntentForResult deliver = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(DeliverGood.class.getName(), deliver.intent.getComponent().getClassName());
        assertEquals(1004, deliver.requestCode);
        assertEquals(Arrays.asList(9), deliver.intent.getIntegerArrayListExtra("dollIdList"));

        // Starts DeliverGood from the intent PersonalActivity built, so the address screen reads
        // the dollIdList chosen above.
        DeliverGood d = start(DeliverGood.class, deliver.intent);
        ListView addresses = d.findViewById(R.id.lv_deliver_address);
        await(() -> addresses.getAdapter() != null && addresses.getAdapter().getCount() == 2);
        // The first address is preselected; clicking the second makes the deliver request send
        // addrId 2 along with order id 9.
        assertEquals(0, addresses.getCheckedItemPosition());
        shadowOf(addresses).performItemClick(1);
        tap(d, R.id.tv_deliver_confirm);
        Backend.Call call = awaitCall("/doll/order/deliver");
        assertEquals("2", call.param("addrId"));
        assertEquals("9", call.param("orderIds"));
        await(d::isFinishing);
        // DeliverGood finishes with result code 1005; feeding that code back into PersonalActivity
        // is what brings up the rating dialog.
        assertEquals(1005, shadowOf(d).getResultCode());

        shadowOf(a).receiveResult(deliver.intent, 1005, null);
        Dialog rate = ShadowDialog.getLatestDialog();
        assertTrue(rate.isShowing());
        // The no-more-tip option closes the dialog and stores true under
        // no_more_show_appraise_dialog.
        rate.findViewById(R.id.tv_no_more_tip).performClick();
        assertFalse(rate.isShowing());
        assertTrue(prefs.getBoolean("no_more_show_appraise_dialog", false));
        // The same result delivered again must not open a new dialog: the latest dialog is still
        // the one dismissed above.
        shadowOf(a).receiveResult(deliver.intent, 1005, null);
        assertSame(rate, ShadowDialog.getLatestDialog());
    }

    @Test
    public void deliveryWithoutPhoneAsksToBindOne() throws Exception {
        // An empty stored phone makes the header show the set-phone label and makes delivery ask
        // for a phone first.
        prefs.putString("phone", "");
        PersonalActivity a = personal();
        assertEquals("设置手机号", text(a, R.id.tv_goto_bind));
        tap(a, R.id.depoistdoll);
        ListView list = a.findViewById(R.id.mlistView);
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        check(list, 0);
        tap(a, R.id.deliver_button);
        // The bind option of that prompt starts BindPhoneActivity for result with request code
        // 1002.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_bind_phone).performClick();
        ShadowActivity.IntentForResult bind = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(BindPhoneActivity.class.getName(), bind.intent.getComponent().getClassName());
        assertEquals(1002, bind.requestCode);
    }

    @Test
    public void bindPhoneWithSmsCode() throws Exception {
        BindPhoneActivity a = start(BindPhoneActivity.class);
        EditText phone = a.findViewById(R.id.et_bind_phone_number);
        phone.setText("1390000");
        // A seven-digit number is rejected with the invalid-number toast; only the eleven-digit
        // number below leads to the SMS request being awaited.
        tap(a, R.id.tv_bind_phone_ident);
        assertEquals("请输入正确的手机号", toast());
        phone.setText("13900000001");
        tap(a, R.id.tv_bind_phone_ident);
        awaitCall("/member/info/sendLinkMobileSMS");
        await(() -> "发送成功".equals(toast()));
        // Advances the main looper clock 61 seconds so any countdown started by the send has run
        // out; the button then reads the retry label.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals("重新获取", text(a, R.id.tv_bind_phone_ident));
        ((EditText) a.findViewById(R.id.et_bind_phone_ident)).setText("000000".equals(Backend.smsCodes.get("13900000001")) ? "111111" : "000000");
        tap(a, R.id.tv_bind_phone_confirm);
        awaitCall("/member/info/linkMobile");
        await(() -> "验证码错误".equals(toast()));
        ((EditText) a.findViewById(R.id.et_bind_phone_ident)).setText(Backend.smsCodes.get("13900000001"));
        tap(a, R.id.tv_bind_phone_confirm);
        // Success shows an AlertDialog; pressing its positive button finishes with result code
        // 1003 and stores the new number under phone.
        await(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestAlertDialog() != null);
        AlertDialog ok = (AlertDialog) ShadowDialog.getLatestDialog();
        ok.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1003, shadowOf(a).getResultCode());
        assertEquals("13900000001", prefs.getString("phone"));
    }

    @Test
    public void bindPhoneRefusesABoundNumber() throws Exception {
        BindPhoneActivity a = start(BindPhoneActivity.class);
        ((EditText) a.findViewById(R.id.et_bind_phone_number)).setText(MOBILE);
        // MOBILE is a number the backend reports as already bound, so the SMS request ends in the
        // already-bound toast.
        tap(a, R.id.tv_bind_phone_ident);
        awaitCall("/member/info/sendLinkMobileSMS");
        await(() -> "该手机号已被绑定".equals(toast()));
    }
}
