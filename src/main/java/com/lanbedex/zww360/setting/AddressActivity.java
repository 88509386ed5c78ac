/*
 * Lists the current user's saved delivery addresses. The member id and token are captured from
 * GlobalApplication when the activity object is constructed. initListener posts them to the
 * findAddr endpoint. On a success reply, resultData is parsed into AddressBean objects and bound
 * to the ListView through AddressAdapter. The add button opens AddAddressActivity.
 */
package com.lanbedex.zww360.setting;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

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
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.view.annotation.ViewInject;

public class AddressActivity extends BaseActivity {

	@ViewInject(R.id.address_title_bar)
	private TitleBar titleBar;

	@ViewInject(R.id.user_listView)
	private ListView addressListView;

	private AddressAdapter adapter;

	private int memberId;

	private String token;

	private AddressActivity activity;

	/**
	 * Runs at construction, before any view exists, so the user bean and token must already be set
	 * in GlobalApplication at that moment.
	 */
	public AddressActivity() {
		memberId = GlobalApplication.getInstance().getUserBean().getId();
		token = GlobalApplication.getInstance().getToken();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.address_activity;
	}

	@Override
	protected void initView() {
		activity = this;
		titleBar.setTitleRes(R.string.address_manager).hideRightViews().setLeftClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void initData() {
	}

	@Override
	protected void initListener() {
		loadAddressList();
	}

	protected void loadAddressList() {
		RequestParams params = new RequestParams("https://www.claw-app.example:8080/icrane/api/addr/findAddr");
		params.addBodyParameter("memberId", String.valueOf(memberId));
		params.addParameter("token", token);
		params.addHeader("head", "android");
		x.http().post(params, new Callback.CommonCallback<String>() {

			@Override
			public void onSuccess(String result) {
				Log.e("", "查询地址成功" + result);
				try {
					JSONObject jsonObject = new JSONObject(result);
					// A false success flag leaves the list without an adapter; a reply that is not
					// valid JSON is only printed.
					if (jsonObject.getBoolean("success")) {
						ArrayList<AddressBean> beans = (ArrayList<AddressBean>) JsonUtils.parseArray(jsonObject.getString("resultData"), AddressBean[].class);
						if (beans != null && !beans.isEmpty()) {
							Log.e("", "抓取娃娃列表信息" + beans.get(0).getId());
						}
						// An adapter is created even when the parsed list is null or empty.
						adapter = new AddressAdapter(activity, beans);
						addressListView.setAdapter(adapter);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onCancelled(Callback.CancelledException httpException) {
			}

			@Override
			public void onError(Throwable throwable, boolean isOnCallback) {
			}

			@Override
			public void onFinished() {
			}
		});
	}

	@Override
	public void click(View view) {
		switch (view.getId()) {
		case R.id.bt_addaddress:
			// No extras are passed, so AddAddressActivity reads "isedit" as false and opens in add
			// mode.
			startActivity(new Intent(activity, AddAddressActivity.class));
			break;
		}
	}
}
