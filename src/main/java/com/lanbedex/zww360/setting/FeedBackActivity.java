/*
 * Collects free-text feedback and posts it with type "0", the user id and the token.
 * submitFeedback first checks for a network and for non-empty input, then sends the request. A
 * good reply shows a toast and opens SettingNewActivity. Every message goes through one reused
 * Toast.
 */
package com.lanbedex.zww360.setting;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.lanbedex.zww360.R;
import com.lanbedex.zww360.base.BaseActivity;
import com.lanbedex.zww360.utils.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.x;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ViewInject;

/**
 * 意见反馈
 */
public class FeedBackActivity extends BaseActivity {

	@ViewInject(R.id.feedbackcontents)
	private EditText contentInput;

	private String userId;
	private String token;
	/**
	 * A single Toast is created lazily and reused, so a new message replaces the text of the
	 * current one instead of queuing another.
	 */
	private Toast toast = null;
	/**
	 * Sent unchanged with every submission.
	 */
	private String srType = "0";
	/**
	 * Overwritten with the input text just before each request.
	 */
	private String srContent = "111111111";

	@Override
	protected int getLayoutId() {
		return R.layout.feed_back_activity;
	}

	@Override
	protected void initView() {

	}

	@Override
	protected void initData() {

	}
	
	@Override
	protected void initListener() {
		// Read once here and sent with each submission.
		userId = prefs.getString("userId");
		token = prefs.getString("token");
	}
	
	private void showToast(CharSequence text) {
		if (toast == null) {
			toast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
		}
		toast.setText(text);
		toast.show();
	}
	
	/**
	 * 提交建议
	 */
	protected void submitFeedback() {

			// The network check runs first, so an offline user never reaches the content check.
			if (!AppUtils.isNetworkAvailable(this)) {
				showToast(getResources().getString(R.string.network_isnot_available));
			} else if (contentInput.length() == 0) {
				showToast("输入内容不能为空");
			} else {
				RequestParams params = new RequestParams("");
				srContent = contentInput.getText().toString();

				params.addBodyParameter("srType", srType);
				params.addParameter("srContent", srContent);
				params.addParameter("createdBy", userId);
				params.addParameter("token",token);
				params.addHeader("head","android");

				x.http().post(params, new Callback.CommonCallback<String>() {

					@Override
					public void onSuccess(String result) {
						Log.e("问题请求成功", "成功返回数据" + result);
						try {
							// A false success flag and unparseable JSON both return before the
							// success toast and navigation.
							if (!new JSONObject(result).getBoolean("success")) {
								showToast("");
								return;
							}
						} catch (JSONException e) {
							showToast("");
							return;
						}

						showToast("问题反馈成功");
						System.out.println("返回值是：问题反馈成功88888");
						// Opens the settings screen without finishing this activity.
						startActivity(new Intent(FeedBackActivity.this,SettingNewActivity.class));
					}

					@Override
					public void onError(Throwable throwable, boolean isOnCallback) {
						showToast("");
					}

					@Override
					public void onFinished() {

					}

					@Override
					public void onCancelled(Callback.CancelledException e) {

					}
				});

			}
	}
	
	@Override
	public void click(View v) {
		switch (v.getId()) {
			// The feed_back view closes the screen; confirmbutton submits.
			case R.id.feed_back:
				finish();
				break;
			case R.id.confirmbutton:
				submitFeedback();
				break;
			default:
				break;
		}
	}
}
