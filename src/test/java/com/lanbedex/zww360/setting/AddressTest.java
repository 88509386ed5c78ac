/*
 * Exercises the address screens against the stub backend: validating and submitting a new address,
 * picking province, city and district on three linked wheels, editing an address passed in through
 * intent extras, and the manage list's set-default, edit, delete and empty-state paths. Wheels are
 * moved by real touch events through drag, and their item lists are read through the private
 * adapter field by items. One test edits the backend's seeded address data before starting the
 * screen and another switches the signed-in user, so seeded data decides what each list shows.
 */
package com.lanbedex.zww360.setting;

import static com.lanbedex.zww360.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lanbedex.zww360.R;
import com.lanbedex.zww360.wheel.WheelView;
import com.lanbedex.zww360.wheel.WheelViewAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import stubs.server.Backend;

/** J39 manage addresses, J40 add or edit one with the province/city/district wheels (issue 6). */
@RunWith(RobolectricTestRunner.class)
public class AddressTest {

    @Before
    public void setUp() throws Exception {
        backend();
        signIn();
        appToasts();
    }

    private static void type(android.app.Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Reads WheelView's private field named adapter by reflection; if that field is renamed, every
     * wheel assertion fails with NoSuchFieldException.
     */
    private static WheelViewAdapter items(WheelView w) throws Exception {
        Field f = WheelView.class.getDeclaredField("adapter");
        f.setAccessible(true);
        return (WheelViewAdapter) f.get(w);
    }

    /** Drags the wheel upwards, as a finger does, until the given item is under the centre line. */
    private static void drag(WheelView w, int to) {
        // All events share one timestamp and x coordinate; only y changes, so the wheel sees a
        // purely vertical drag.
        long t = SystemClock.uptimeMillis();
        float y = 1000;
        w.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        // Moves the finger up 3 pixels per event from y 1000 until the current item is the target,
        // giving up at y -5000, that is after at most 2000 moves; the final assertion fails if the
        // target was never reached.
        while (w.getCurrentItem() != to && y > -5000) {
            y -= 3;
            w.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, y, 0));
        }
        // Lifting the finger ends the drag, and the assertion checks the item chosen while moving
        // is still current after release.
        w.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, y, 0));
        assertEquals(to, w.getCurrentItem());
    }

    @Test
    public void addAddressPicksAreaOnWheels() throws Exception {
        AddAddressActivity a = start(AddAddressActivity.class);
        type(a, R.id.ed_recipients, "王五");
        type(a, R.id.ed_phone, "12345678901");
        type(a, R.id.ed_detail_address, "中山路3号");
        // The first phone number fails the app's phone check, so submit stops at the
        // invalid-number toast; the valid number replaces it before the area is picked.
        tap(a, R.id.confirm_add_address);
        assertEquals("请输入正确的手机号", toast());
        type(a, R.id.ed_phone, "13512345678");

        tap(a, R.id.rl_area);
        Dialog d = ShadowDialog.getLatestDialog();
        WheelView province = d.findViewById(R.id.id_province), city = d.findViewById(R.id.id_city), district = d.findViewById(R.id.id_district);
        // Before any drag the wheels show the first province, its first city and that city's
        // districts.
        assertEquals("广东省", items(province).getItemText(0).toString());
        assertEquals("广州市", items(city).getItemText(0).toString());
        assertEquals("天河区", items(district).getItemText(1).toString());
        // Moving the province wheel to index 1 refills the city wheel with that province's cities;
        // the district wheel is then moved to its second item.
        drag(province, 1);
        assertEquals("南京市", items(city).getItemText(0).toString());
        drag(district, 1);
        d.findViewById(R.id.select_address_ok).performClick();
        // Confirming the dialog writes province, city and district joined with no separator into
        // the area field, while the insert request sends them as the separate province, city and
        // county params.
        assertEquals("江苏省南京市鼓楼区", ((TextView) a.findViewById(R.id.ed_area)).getText().toString());

        tap(a, R.id.confirm_add_address);
        Backend.Call c = awaitCall("/addr/insertAddr");
        assertEquals("王五", c.param("receiverName"));
        assertEquals("13512345678", c.param("receiverPhone"));
        assertEquals("江苏省", c.param("province"));
        assertEquals("南京市", c.param("city"));
        assertEquals("鼓楼区", c.param("county"));
        assertEquals("中山路3号", c.param("street"));
        // The screen finishes after a successful insert and shows the added toast.
        await(a::isFinishing);
        assertEquals("添加地址成功", toast());
    }

    @Test
    public void editAddressKeepsAreaAndUpdates() throws Exception {
        Intent i = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), AddAddressActivity.class)
                .putExtra("isedit", true).putExtra("id", 2).putExtra("name", "李四").putExtra("phone", "13700000000")
                .putExtra("province", "上海市").putExtra("city", "上海市").putExtra("county", "浦东新区").putExtra("street", "世纪大道2号");
        AddAddressActivity a = start(AddAddressActivity.class, i);
        // In edit mode the area field is built from the province, city and county extras; the
        // update request sends the int id extra as the string 2 and keeps the county from the
        // extras.
        assertEquals("上海市上海市浦东新区", ((TextView) a.findViewById(R.id.ed_area)).getText().toString());
        type(a, R.id.ed_detail_address, "世纪大道8号");
        tap(a, R.id.confirm_add_address);
        Backend.Call c = awaitCall("/addr/updateAddr");
        assertEquals("2", c.param("id"));
        assertEquals("浦东新区", c.param("county"));
        assertEquals("世纪大道8号", c.param("street"));
        await(a::isFinishing);
        assertEquals("更新地址成功", toast());
    }

    @Test
    public void manageAddressesSetDefaultEditAndDelete() throws Exception {
        ManageAddressActivity a = start(ManageAddressActivity.class);
        ListView list = a.findViewById(R.id.manage_address_listview);
        // Two seeded addresses are expected; row 1 is built with getView to read its name and its
        // area and street joined into one line.
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        assertEquals(View.GONE, a.findViewById(R.id.rl_nomanager_data_warn).getVisibility());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("李四", ((TextView) row.findViewById(R.id.tv_address_item_name)).getText().toString());
        assertEquals("上海市上海市浦东新区世纪大道2号", ((TextView) row.findViewById(R.id.address_item_detail)).getText().toString());

        // Clicking a row's body sends the set-default request with that address's id.
        row.findViewById(R.id.rl_address_item).performClick();
        assertEquals("2", awaitCall("/addr/setDafultAddr").param("id"));

        // The edit button starts AddAddressActivity with isedit, the int id and the area fields as
        // extras, the same extras the edit test above supplies.
        row.findViewById(R.id.rl_edit).performClick();
        Intent edit = shadowOf(a).getNextStartedActivity();
        assertEquals(AddAddressActivity.class.getName(), edit.getComponent().getClassName());
        assertTrue(edit.getBooleanExtra("isedit", false));
        assertEquals(2, edit.getIntExtra("id", 0));
        assertEquals("浦东新区", edit.getStringExtra("county"));

        // Delete is clicked in a freshly built row view; once the delete request for id 2 is seen,
        // the adapter holds one row.
        list.getAdapter().getView(1, null, list).findViewById(R.id.rl_delete).performClick();
        assertEquals("2", awaitCall("/addr/deleteAddr").param("id"));
        assertEquals(1, list.getAdapter().getCount());

        tap(a, R.id.manage_add_address);
        assertEquals(AddAddressActivity.class.getName(), nextActivity(a));
    }

    /** Deleting an address that is neither the first nor the default leaves the default where it was. */
    @Test
    public void deletingAnotherAddressKeepsTheDefault() throws Exception {
        // Seeds a third address, a copy of the second given id 3, and moves the default flag from
        // the first address to the second, all in the JSON document returned by data, before the
        // screen loads it.
        com.google.gson.JsonArray addresses = data().getAsJsonArray("addresses");
        com.google.gson.JsonObject third = addresses.get(1).getAsJsonObject().deepCopy();
        third.addProperty("id", 3);
        addresses.add(third);
        addresses.get(0).getAsJsonObject().addProperty("defaultFlg", false);
        addresses.get(1).getAsJsonObject().addProperty("defaultFlg", true);
        ManageAddressActivity a = start(ManageAddressActivity.class);
        ListView list = a.findViewById(R.id.manage_address_listview);
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        list.getAdapter().getView(1, null, list);
        // Deletes row 2 (id 3), which is neither first nor default; row 1 must still show the
        // default drawable.
        list.getAdapter().getView(2, null, list).findViewById(R.id.rl_delete).performClick();
        assertEquals("3", awaitCall("/addr/deleteAddr").param("id"));
        android.widget.ImageView mark = list.getAdapter().getView(1, null, list).findViewById(R.id.iv_address_defaut);
        assertEquals(R.drawable.address_defaut, shadowOf(mark.getDrawable()).getCreatedFromResId());
        // No set-default request may follow the delete, and the seeded data still marks the second
        // address as default.
        assertNull(call("/addr/setDafultAddr"));
        assertTrue(addresses.get(1).getAsJsonObject().get("defaultFlg").getAsBoolean());
    }

    @Test
    public void noAddressesShowsWarning() throws Exception {
        // the second seeded user has no address
        com.lanbedex.zww360.base.GlobalApplication.getInstance().setUser(com.lanbedex.zww360.utils.JsonUtils.fromJson(
                com.lanbedex.zww360.bean.UserBean.class, "{\"id\":10002,\"memberID\":\"10002002\"}"));
        com.lanbedex.zww360.base.GlobalApplication.getInstance().setToken("tk10002");
        // With that user and token the address request returns nothing, so the no-address warning
        // becomes visible.
        ManageAddressActivity a = start(ManageAddressActivity.class);
        awaitCall("/addr/findAddr");
        await(() -> a.findViewById(R.id.rl_nomanager_data_warn).getVisibility() == View.VISIBLE);
    }
}
