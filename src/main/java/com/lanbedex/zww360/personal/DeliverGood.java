/*
 * Lets the user pick one of their saved addresses to ship caught dolls to. initData loads the
 * address list from the server into a single-choice ListView and pre-checks the default address,
 * or the only one. Confirming sends the checked address id with the order ids from the Intent
 * extra dollIdList; on success the screen returns result code 1005 and closes. addressList is
 * indexed by the ListView's checked position, so it must stay in the same order as the rows built
 * from it.
 */
package com.lanbedex.zww360.personal;

import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.lanbedex.zww360.R;
import com.lanbedex.zww360.base.BaseActivity;
import com.lanbedex.zww360.bean.AddressBean;
import com.lanbedex.zww360.utils.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 申请发货：选择收货地址
 */
public class DeliverGood extends BaseActivity {

    @ViewInject(R.id.lv_deliver_address)
    private ListView listView;

    /**
     * Null until the address request succeeds; replaced as a whole on each successful load.
     */
    private List<AddressBean> addressList;
    private Toast toast = null;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_deliver_good;
    }

    @Override
    protected void initView() {
        // Single choice mode is needed for getCheckedItemPosition to report the user's pick;
        // without it confirm would always see no selection.
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    }

    @Override
    protected void initData() {
        loadAddressList();
    }

    @Override
    protected void initListener() {

    }

    @Override
    public void click(View v) {
        switch (v.getId()) {
            case R.id.iv_deliver_back:
                finish();
                break;
            case R.id.tv_deliver_confirm:
                // Returns ListView.INVALID_POSITION (-1) when nothing is checked; the range check
                // rejects that, and also rejects a list that has not loaded yet.
                int position = listView.getCheckedItemPosition();
                if (addressList == null || position < 0 || position >= addressList.size()) {
                    showToast("请选择收货地址");
                    return;
                }
                deliver(addressList.get(position).getId());
                break;
        }
    }

    private void loadAddressList() {
        RequestParams params = new RequestParams("https://www.server.example:8080/icrane/api/addr/findAddr");
        params.addBodyParameter("memberId", prefs.getString("userId"));
        params.addParameter("token", prefs.getString("token"));
        params.addHeader("head", "android");
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                Log.e("", "收货地址" + result);
                try {
                    JSONObject object = new JSONObject(result);
                    if (object.getBoolean("success")) {
                        // Each row reads name, phone, then province, city, county and street
                        // joined with no spaces; for example receiver Zhang, phone 13900000000,
                        // and parts A, B, C, D give "Zhang 13900000000 ABCD".
                        addressList = JsonUtils.parseArray(object.getString("resultData"), AddressBean[].class);
                        List<String> rows = new ArrayList<>();
                        for (AddressBean address : addressList) {
                            rows.add(address.getReceiverName() + " " + address.getReceiverPhone() + " "
                                    + address.getProvince() + address.getCity() + address.getCounty() + address.getStreet());
                        }
                        listView.setAdapter(new ArrayAdapter<>(DeliverGood.this, android.R.layout.simple_list_item_single_choice, rows));
                        // Checks every address flagged as default, and also checks the only
                        // address when there is just one. In single choice mode, if several
                        // addresses are flagged, the last flagged one stays checked.
                        for (int i = 0; i < addressList.size(); i++) {
                            if (addressList.get(i).isDefaultFlg() || addressList.size() == 1) {
                                listView.setItemChecked(i, true);
                            }
                        }
                    }
                } catch (JSONException e) {
                    // A parse failure only prints a stack trace and leaves the list as it was, so
                    // confirm keeps asking for an address.
                    e.printStackTrace();
                }
            }

            // Load errors show nothing to the user; confirm then reports that no address is
            // selected.
            @Override
            public void onError(Throwable ex, boolean isOnCallback) {

            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }

    /**
     * Posts the chosen address id together with the order ids, token and member id; the loading
     * indicator is cleared in onFinished.
     */
    private void deliver(int addrId) {
        startLoading();
        RequestParams params = new RequestParams("https://www.game-server.example:8080/icrane/api/doll/order/deliver");
        params.addBodyParameter("memberId", prefs.getString("userId"));
        // The order ids are the integer list that the starting Intent put under the key
        // dollIdList.
        params.addParameter("orderIds", getIntent().getIntegerArrayListExtra("dollIdList"));
        params.addParameter("addrId", addrId);
        params.addParameter("token", prefs.getString("token"));
        params.addHeader("head", "android");
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                Log.e("", "申请发货" + result);
                try {
                    JSONObject object = new JSONObject(result);
                    if (object.getBoolean("success")) {
                        // Reports result code 1005 to the starting activity and closes; on failure
                        // the screen stays open and shows a message.
                        setResult(1005);
                        finish();
                    } else {
                        showToast(object.getString("message"));
                    }
                } catch (JSONException e) {
                    showToast("申请发货异常");
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                showToast("申请发货异常");
            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {
                stopLoading();
            }
        });
    }

    /**
     * Same reuse pattern as the login screen, but with a short duration.
     */
    private void showToast(CharSequence text) {
        if (toast == null) {
            toast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
        }
        toast.setText(text);
        toast.show();
    }
}
