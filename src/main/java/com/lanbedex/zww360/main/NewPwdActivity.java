/*
 * Checks a new password typed twice, hashes it together with the mobile number, and posts it with
 * a token to a reset request; a successful reply opens the login screen and closes this one. The
 * token and mobile number come from the Intent that started this screen, and every message goes
 * through one shared Toast.
 */
package com.lanbedex.zww360.main;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.lanbedex.zww360.R;
import com.lanbedex.zww360.base.BaseActivity;
import com.lanbedex.zww360.utils.AppUtils;
import com.lanbedex.zww360.utils.Md5Utils;
import com.lanbedex.zww360.view.KaTongEditText;

import org.xutils.x;
import org.xutils.http.RequestParams;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.view.annotation.ViewInject;

/**
 * Screen for entering and confirming a new password.
 */
public class NewPwdActivity extends BaseActivity {
	@ViewInject(R.id.et_reset_pwd)
	private KaTongEditText passwordEdit;
	@ViewInject(R.id.et_reset_conf_pwd)
	private KaTongEditText confirmPasswordEdit;
	/**
	 * Created on first use by showToast and kept, so a new message replaces the text on screen
	 * instead of queuing another toast.
	 */
	private Toast toast = null;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_new_pwd;
	}

	@Override
	protected void initView() {
	}

	@Override
	protected void initData() {
	}

	@Override
	protected void initListener() {
	}
	
	@Override
	public void click(View v) {
		switch (v.getId()) {
		case R.id.bt_reset:
			
			// The checks run in order (network, length, match), and the first that fails shows its
			// message and returns, so no request is sent.
			if(!AppUtils.isNetworkAvailable(this)){
				showToast(getResources().getString(R.string.network_isnot_available));
				return;
			}else{
				// Length is counted after trimming, so "  abc12 " counts as 5 characters and is
				// rejected because the minimum is 6.
				if(passwordEdit.getText().toString().trim().length()<6){
					showToast("密码不能少于6位");
					return;
				}else {
					// Both fields are trimmed before comparing, so spaces at either end do not
					// cause a mismatch.
					if(!confirmPasswordEdit.getText().toString().trim().equals(passwordEdit.getText().toString().trim())){
						showToast("");
						return;
					}else {
						String password = passwordEdit.getText().toString().trim();
						String token = getIntent().getStringExtra("token");
						String mobile = getIntent().getStringExtra("mobile");
						// The hash input is the mobile number followed directly by the trimmed
						// password; mobile "123" with password "abc123" hashes "123abc123". Only
						// this hash is passed on, never the plain password.
						String md5Password = Md5Utils.md5(mobile+password);
						resetPassword(mobile,md5Password,token);
					}
				}
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Sends the new password for the given mobile number.
	 */
	private void resetPassword(String mobile,String password,String token){
		RequestParams params = new RequestParams("");
		params.addBodyParameter("mobile",mobile);
		params.addParameter("password", password);
		params.addParameter("token", token);
		params.addHeader("head", "android");
		x.http().post(params, new org.xutils.common.Callback.CommonCallback<String>(){

			@Override
			public void onFinished() {
			}

			@Override
			public void onError(Throwable error, boolean isOnCallback) {
				showToast("");
			}

			@Override
			public void onSuccess(String result) {
				Log.e("", ""+result);
				try {
					JSONObject jsonObject = new JSONObject(result);
					// A reply without a boolean "success", or one that is not JSON, throws
					// JSONException and ends in the catch below; on success finish() removes this
					// screen from the back stack.
					if(jsonObject.getBoolean("success")){
						showToast("重置密码成功");
						startActivity(new Intent(NewPwdActivity.this,LoginPreViewActivity.class));
						finish();
					}else {
						showToast("");
					}
				} catch (JSONException e) {
					showToast("");
				}
			}

			@Override
			public void onCancelled(org.xutils.common.Callback.CancelledException cancelled) {
			}
			
		});
	}
	
	// Reuses a single Toast for all messages
	private void showToast(CharSequence text) {
		if (toast == null) {
			toast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
		}
		// makeText sets the text only when the toast is first created, so setText is needed for
		// every later message.
		toast.setText(text);
		toast.show();
	}

}
