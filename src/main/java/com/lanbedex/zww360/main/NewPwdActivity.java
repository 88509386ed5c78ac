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

import org.b.d_2;
import org.b.f.f_2;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for entering and confirming a new password.
 */
public class NewPwdActivity extends BaseActivity {
	@org.b.g.a.c(a = R.id.et_reset_pwd)
	private KaTongEditText passwordEdit;
	@org.b.g.a.c(a = R.id.et_reset_conf_pwd)
	private KaTongEditText confirmPasswordEdit;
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
			
			if(!AppUtils.isNetworkAvailable(this)){
				showToast(getResources().getString(R.string.network_isnot_available));
				return;
			}else{
				if(passwordEdit.getText().toString().trim().length()<6){
					showToast("密码不能少于6位");
					return;
				}else {
					if(!confirmPasswordEdit.getText().toString().trim().equals(passwordEdit.getText().toString().trim())){
						showToast("");
						return;
					}else {
						String password = passwordEdit.getText().toString().trim();
						String token = getIntent().getStringExtra("token");
						String mobile = getIntent().getStringExtra("mobile");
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
	private void resetPassword(String username,String password,String token){
		f_2 params = new f_2("");
		params.c("mobile",username);
		params.a("password", (Object) password);
		params.a("token", (Object) token);
		params.b("head", "android");
		d_2.d().b(params, new org.b.b.a_2.d<String>(){

			@Override
			public void a() {
			}

			@Override
			public void a(Throwable error, boolean isOnCallback) {
				showToast("");
			}

			@Override
			public void a(String result) {
				Log.e("", ""+result);
				try {
					JSONObject jsonObject = new JSONObject(result);
					if(jsonObject.getBoolean("success")){
						showToast("重置密码成功");
						startActivity(new Intent(NewPwdActivity.this,LoginActivity.class));
						finish();
					}else {
						showToast("");
					}
				} catch (JSONException e) {
					showToast("");
				}
			}

			@Override
			public void a(org.b.b.a_2.c cancelled) {
			}
			
		});
	}
	
	// Reuses a single Toast for all messages
	private void showToast(CharSequence text) {
		if (toast == null) {
			toast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
		}
		toast.setText(text);
		toast.show();
	}

}
