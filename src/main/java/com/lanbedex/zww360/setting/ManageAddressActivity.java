/*
 * Lists the member's saved delivery addresses and offers an add button that opens
 * AddAddressActivity. The list is fetched again on every resume, so an address added on that
 * screen appears on return. The member id and token come from GlobalApplication, so a user bean
 * must already be stored there. An empty result, failed request or cancel shows the empty-warning
 * layout.
 */
package com.lanbedex.zww360.setting;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.lanbedex.zww360.R;
import com.lanbedex.zww360.adapter.AddressAdapter;
import com.lanbedex.zww360.base.BaseActivity;
import com.lanbedex.zww360.base.GlobalApplication;
import com.lanbedex.zww360.bean.AddressBean;
import com.lanbedex.zww360.utils.JsonUtils;
import com.lanbedex.zww360.view.TitleBar;

import java.util.ArrayList;

import org.xutils.common.Callback;
import org.xutils.x;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ViewInject;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description:收货地址管理
 */

public class ManageAddressActivity extends BaseActivity {

	@ViewInject(R.id.manager_address_title_bar)
	private TitleBar titleBar;
	@ViewInject(R.id.manage_address_listview)
	private ListView listView;
	@ViewInject(R.id.rl_nomanager_data_warn)
	private RelativeLayout emptyWarnLayout;

	/**
	 * Replaced with a new adapter on each load.
	 */
	private AddressAdapter adapter;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_manage;
	}

	@Override
	protected void initView() {
		titleBar.setTitleRes(R.string.address_manager).hideRightViews().setLeftClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
	}

	@Override
	protected void initData() {

	}

	@Override
	protected void initListener() {

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloading here picks up addresses added or changed on screens opened from this one.
		loadAddressList();
	}

	@Override
	public void click(View v) {
		switch (v.getId()) {
			case R.id.manage_add_address:
				startActivity(new Intent(ManageAddressActivity.this, AddAddressActivity.class));
				break;
		}
	}

	/**
	 * Posts memberId as a body parameter, the token as a parameter and the "head: android" header.
	 * A false success flag, bad JSON, an error or a cancel all show the warning.
	 */
	private void loadAddressList() {
		RequestParams params = new RequestParams("https://www.server.example:8080/icrane/api/addr/findAddr");
		// Concatenating with "" turns the bean's id into the string parameter.
		params.addBodyParameter("memberId",GlobalApplication.getInstance().getUserBean().getId()+"");
		params.addParameter("token",GlobalApplication.getInstance().getToken());
		params.addHeader("head","android");
		x.http().post(params, new Callback.CommonCallback<String>() {
			@Override
			public void onSuccess(String result) {
				Log.e("",""+result);
				try {
					JSONObject object = new JSONObject(result);
					if(object.getBoolean("success")){
						String resultDataStr = object.getString("resultData");
						// Rows are parsed from the resultData JSON array into AddressBean objects.
						ArrayList<AddressBean> addressList = (ArrayList<AddressBean>) JsonUtils.parseArray(resultDataStr, AddressBean[].class);
						if(addressList != null && !addressList.isEmpty()){
							emptyWarnLayout.setVisibility(View.GONE);
						}else {
							emptyWarnLayout.setVisibility(View.VISIBLE);
						}
						if(addressList != null && !addressList.isEmpty()){
							Log.e("",""+addressList.get(0).getId());
						}
						// Set even for an empty list, so rows from an earlier load are cleared;
						// for example, "[]" shows the warning over an empty list.
						adapter = new AddressAdapter(ManageAddressActivity.this, addressList);
						listView.setAdapter(adapter);
					}else {
						// The previous adapter's rows stay visible under the warning.
						emptyWarnLayout.setVisibility(View.VISIBLE);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					emptyWarnLayout.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onError(Throwable throwable, boolean isOnCallback) {
				emptyWarnLayout.setVisibility(View.VISIBLE);
			}

			@Override
			public void onFinished() {

			}

			@Override
			public void onCancelled(Callback.CancelledException e) {
				emptyWarnLayout.setVisibility(View.VISIBLE);
			}
		});
	}
}
