/*
 * Logs a user in with phone number and password. click checks the input when the login button is
 * pressed, then login posts the phone, an MD5 of phone plus password, the channel and the device
 * model. On success the token and user data go to saveLogin, the home screen opens and the
 * application's registered activities are finished. The other buttons open the registration,
 * agreement and password reset screens. Every message goes through one reused Toast.
 */
package com.lanbedex.zww360.main;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.lanbedex.zww360.R;
import com.lanbedex.zww360.base.BaseActivity;
import com.lanbedex.zww360.base.GlobalApplication;
import com.lanbedex.zww360.bean.UserBean;
import com.lanbedex.zww360.home.HomeActivity;
import com.lanbedex.zww360.utils.AppUtils;
import com.lanbedex.zww360.utils.Md5Utils;
import com.umeng.analytics.AnalyticsConfig;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 手机号 + 密码登录
 */
public class LoginPreViewActivity extends BaseActivity {

    /**
     * Created on the first message and reused after that, so a new message replaces the text of
     * the one already showing.
     */
    private Toast toast = null;

    @ViewInject(R.id.et_login_phone)
    private EditText phoneEdit;
    @ViewInject(R.id.et_login_pwd)
    private EditText pwdEdit;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_login_preview;
    }

    @Override
    protected void initView() {
        // Registers this screen in the application's activity list; after a successful login,
        // finishActivities is called on that same instance.
        GlobalApplication.getInstance().addActivity(this);
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void initListener() {

    }

    @Override
    public void click(View view) {
        // Read before the switch because both the login branch and the forgot-password branch use
        // the trimmed phone.
        String phone = phoneEdit.getText().toString().trim();
        switch (view.getId()) {
            case R.id.tv_login:
                // The checks run in order: network, phone format, then password length. Each
                // failure shows a toast and returns before any request is sent.
                if (!AppUtils.isNetworkAvailable(this)) {
                    showToast(getResources().getString(R.string.network_isnot_available));
                    return;
                }
                if (!AppUtils.isPhoneNumber(phone)) {
                    showToast("请输入正确的手机号");
                    return;
                }
                // The trimmed length must be at least 6; for example "  12345 " trims to 5
                // characters and is rejected.
                if (pwdEdit.getText().toString().trim().length() < 6) {
                    showToast("密码长度至少6位");
                    return;
                }
                // Sends an MD5 of phone followed by the trimmed password instead of the typed
                // password; for example, phone 13800000000 and password abcdef hash the string
                // 13800000000abcdef.
                login(phone, Md5Utils.md5(phone + pwdEdit.getText().toString().trim()));
                break;
            case R.id.tv_login_register:
                startActivity(new Intent(this, RegisterActivity.class));
                break;
            case R.id.tv_login_agreement:
                startActivity(new Intent(this, AgreeMeent.class));
                break;
            case R.id.tv_login_forget_pwd:
                Intent intent = new Intent(this, NewPwdActivity.class);
                intent.putExtra("mobile", phone);
                // Passes the phone as typed, even if it is empty or fails validation, together
                // with any stored token, to the reset screen.
                intent.putExtra("token", prefs.getString("token"));
                startActivity(intent);
                break;
        }
    }

    private void login(final String phone, final String password) {
        // Paired with stopLoading in onFinished, which runs after success, error or cancellation.
        startLoading();
        RequestParams params = new RequestParams("https://www.claw-machine.example:8080/icrane/api/member/login");
        params.addBodyParameter("mobile", phone);
        params.addParameter("password", password);
        params.addParameter("channel", AnalyticsConfig.getChannel(this));
        params.addParameter("phoneModel", AppUtils.getDeviceModel());    //手机型号
        params.addParameter("lastLoginFrom", "android");
        params.addHeader("head", "android");
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject json = new JSONObject(result);
                    // A false success flag shows the server's message; a missing key throws
                    // JSONException and falls through to the generic login error toast.
                    if (json.getBoolean("success")) {
                        String token = json.getString("token");
                        String resultData = json.getString("resultData");
                        // saveLogin stores the session from token and resultData and returns the
                        // parsed user, whose reward is checked next.
                        UserBean userBean = saveLogin(token, resultData, phone, password);
                        if (!"".equals(userBean.getrReward()) && !"0".equals(userBean.getrReward())) {
                            showToast("新用户奖励" + userBean.getrReward() + "娃娃币！");
                        }
                        // Starts the home screen first, then asks the application to finish its
                        // registered activities, then finishes this one.
                        startActivity(new Intent(LoginPreViewActivity.this, HomeActivity.class));
                        GlobalApplication.getInstance().finishActivities();
                        finish();
                    } else {
                        showToast(json.getString("message"));
                    }
                } catch (JSONException e) {
                    Log.e("", "手机登录异常---" + e.getMessage());
                    showToast("手机登录异常");
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // Network or server failures show the same message as a failure to parse the
                // response.
                showToast("手机登录异常");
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
     * The first call builds the toast with the text and then sets the same text again; later calls
     * only update the text and show the toast again.
     */
    private void showToast(CharSequence text) {
        if (toast == null) {
            toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
        }
        toast.setText(text);
        toast.show();
    }
}
