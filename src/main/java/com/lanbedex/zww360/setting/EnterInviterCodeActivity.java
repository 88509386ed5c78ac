/*
 * Lets a member enter the code of the person who invited them, or shows that inviter's code
 * read-only once one is recorded. initListener picks the path from the inviteFlgWeb flag on the
 * shared user bean. With the flag set, queryInviter fetches the code; otherwise the input and
 * accept button are shown. submitInviteCode disables the button while its request runs and
 * re-enables it on every failure path. On success the screen switches to read-only and the shared
 * flag is set, so the next visit takes the query path.
 */
package com.lanbedex.zww360.setting;

import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lanbedex.zww360.R;
import com.lanbedex.zww360.base.BaseActivity;
import com.lanbedex.zww360.base.GlobalApplication;
import com.lanbedex.zww360.utils.AppUtils;
import com.lanbedex.zww360.view.TitleBar;

import org.xutils.common.Callback;
import org.xutils.x;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ViewInject;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description:输入邀请人口令
 */

public class EnterInviterCodeActivity extends BaseActivity {

	@ViewInject(R.id.invite_code_title_bar)
	private TitleBar titleBar;
	@ViewInject(R.id.tv_invite_code)
	private TextView inviterCodeText;
	@ViewInject(R.id.et_invite_code)
	private EditText inviteCodeInput;
	@ViewInject(R.id.tv_accept_invite)
	private TextView acceptInviteButton;

	/**
	 * Taken from GlobalApplication rather than prefs, unlike memberId.
	 */
	private String token;
	private EnterInviterCodeActivity activity;
	private String memberId;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_enter_invite_code;
	}

	@Override
	protected void initView() {
		activity = EnterInviterCodeActivity.this;
		titleBar.setTitle("").hideRightViews().setLeftClickListener(new View.OnClickListener() {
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
		token = GlobalApplication.getInstance().getToken();
		memberId = prefs.getString("userId");

		// Needs a user bean already stored in GlobalApplication, such as the one the consumption
		// screen's user-info load sets.
		if(GlobalApplication.getInstance().getUserBean().isInviteFlgWeb()){
			queryInviter();//查询邀请者信息
		}else{
			inviteCodeInput.setVisibility(View.VISIBLE);
			inviterCodeText.setVisibility(View.GONE);
			acceptInviteButton.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void click(View v) {
		switch (v.getId()){
			// Only the accept button is handled; any other click does nothing.
			case R.id.tv_accept_invite:submitInviteCode();break;
		}
	}

	/**
	 * Sends the token as a body parameter and memberId as a parameter. A false success flag or bad
	 * JSON shows a toast; errors and cancels are silent.
	 */
	private void queryInviter() {
		RequestParams params = new RequestParams("https://www.server.example:8080/icrane/api/charge/whoInvite");
		params.addBodyParameter("token",token);
		params.addParameter("memberId",memberId);
		params.addHeader("head","android");

		x.http().post(params, new Callback.CommonCallback<String>() {
			@Override
			public void onSuccess(String result) {
				Log.e("EnterInviterActivity","查询地址成功"+result);
				try {
					JSONObject object = new JSONObject(result);
					if(object.getBoolean("success")){
						// A missing or non-object resultData throws JSONException, which lands in
						// the catch toast.
						JSONObject resultData = object.getJSONObject("resultData");
						String invite = resultData.getString("invite");
						// An empty invite leaves the views as they are in the layout.
						if(!TextUtils.isEmpty(invite)){
							inviteCodeInput.setVisibility(View.GONE);
							acceptInviteButton.setVisibility(View.GONE);
							inviterCodeText.setVisibility(View.VISIBLE);
							inviterCodeText.setText(invite);
						}
					}else{
						AppUtils.showToast("",activity);
					}
				} catch (JSONException e) {
					AppUtils.showToast("",activity);
				}
			}

			@Override
			public void onError(Throwable throwable, boolean isOnCallback) {

			}

			@Override
			public void onFinished() {

			}

			@Override
			public void onCancelled(Callback.CancelledException e) {

			}
		});
	}

	/**
	 * The input is trimmed first. Empty text returns silently, and fewer than 8 characters only
	 * shows a toast. For example, "AB12" (length 4) shows a toast, while "ABCD1234" (length 8)
	 * sends the request.
	 */
	private void submitInviteCode() {
		final String inviteCode = inviteCodeInput.getText().toString().trim();
		if(TextUtils.isEmpty(inviteCode)){
			return;
		}
		Log.e("EnterInviterActivity","memberId--"+memberId+"inviteCode"+inviteCode);
		if(inviteCode.length() < 8){
			AppUtils.showToast("",activity);
		}else{
			// Disabled before posting to block repeat submits. Success leaves it disabled and
			// hidden.
			acceptInviteButton.setEnabled(false);
			RequestParams params = new RequestParams("https://www.server.example:8080/icrane/api/charge/invite");
			params.addBodyParameter("memberId",memberId);
			// Reads the field again instead of using inviteCode; the result is the same trimmed
			// text unless the field changed in between.
			params.addParameter("inviteCode",inviteCodeInput.getText().toString().trim());
			params.addParameter("token",token);
			params.addHeader("head","android");
			x.http().post(params, new Callback.CommonCallback<String>() {
				@Override
				public void onSuccess(String result) {
					Log.e("",""+result);
					try {
						JSONObject object = new JSONObject(result);
						if(object.getBoolean("success")){
							// A missing statusCode key throws JSONException, so the reply is
							// handled as a failure and the button re-enabled.
							object.getString("statusCode");
							AppUtils.showToast(object.getString("message"),activity);
							// The switch to read-only is posted to the UI thread.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									inviteCodeInput.setVisibility(View.GONE);
									acceptInviteButton.setVisibility(View.GONE);
									inviterCodeText.setVisibility(View.VISIBLE);
									inviterCodeText.setText(inviteCode);
									// Setting the flag makes the next visit query the inviter
									// instead of asking for a code.
									GlobalApplication.getInstance().getUserBean().setInviteFlgWeb(true);//是否填写邀请人（没填写为false,填写后为true
								}
							});
						}else{
							AppUtils.showToast(object.getString("message"),activity);
							acceptInviteButton.setEnabled(true);
						}
					} catch (JSONException e) {
						AppUtils.showToast("",activity);
						acceptInviteButton.setEnabled(true);
					}
				}

				@Override
				public void onError(Throwable throwable, boolean isOnCallback) {
					AppUtils.showToast("",activity);
					acceptInviteButton.setEnabled(true);
				}

				@Override
				public void onFinished() {

				}

				@Override
				public void onCancelled(Callback.CancelledException e) {
					acceptInviteButton.setEnabled(true);
				}
			});
		}
	}

}
