/*
 * Runs phone-number sign-up and then logs the new account straight in. The get-code button checks
 * the network and the phone length, then posts the number to the SMS endpoint; on success it
 * starts a countdown on countdownHandler that locks the button. The register button checks every
 * field, hashes the phone joined with the confirmed password, and posts the registration. On
 * success, login is called with the same phone and hash, and the user is sent to HomeActivity. The
 * loading indicator opened by register stays up through login until a success, failure or cancel
 * path closes it.
 */
package com.lanbedex.zww360.main;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.lanbedex.zww360.R;
import com.lanbedex.zww360.base.BaseActivity;
import com.lanbedex.zww360.base.GlobalApplication;
import com.lanbedex.zww360.bean.UserBean;
import com.lanbedex.zww360.home.HomeActivity;
import com.lanbedex.zww360.utils.AppUtils;
import com.lanbedex.zww360.utils.Md5Utils;
import com.lanbedex.zww360.view.KaTongEditText;
import com.lanbedex.zww360.view.KaTongTextView;

import org.xutils.x;
import org.xutils.http.RequestParams;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.view.annotation.ViewInject;

/**
 * 注册
 */
public class RegisterActivity extends BaseActivity {

    /**
     * A single Toast reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;

    private RegisterActivity activity;


    @ViewInject(R.id.et_reg_phone_number)
    private KaTongEditText phoneEdit;    //手机号
    @ViewInject(R.id.et_ident)
    private KaTongEditText identEdit;
    @ViewInject(R.id.et_pwd)
    private KaTongEditText pwdEdit;
    @ViewInject(R.id.et_conf_pwd)
    private KaTongEditText confPwdEdit;
    @ViewInject(R.id.bt_ident)
    private KaTongTextView identButton;

    /**
     * Seconds left before the get-code button can be pressed again; set to 61 on a successful SMS
     * request and lowered once per handler message.
     */
    private int countdownSeconds;

    /**
     * Bound to the main looper so the button can be changed from the delayed messages. Each
     * what==0 message lowers the count and, while it is still positive, schedules the next message
     * one second later. Starting from 61, the first message shows "60s", the label counts down to
     * "1s", and the sixtieth message reaches 0, clears the text and makes the button clickable
     * again.
     */
    private final Handler countdownHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    countdownSeconds--;
                    if (countdownSeconds > 0) {
                        countdownHandler.sendEmptyMessageDelayed(0, 1000);
                        identButton.setText(countdownSeconds + "s");
                        identButton.setClickable(false);
                    } else {
                        identButton.setText("");
                        identButton.setClickable(true);
                    }
                    break;

                default:
                    break;
            }
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.activity_register;
    }

    @Override
    protected void initView() {
        activity = this;
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void initListener() {

    }

    @Override
    public void click(View view) {

        switch (view.getId()) {
            case R.id.iv_register_back:
                finish();
                break;

            case R.id.bt_ident:    //获取验证码
                if (!AppUtils.isNetworkAvailable(this)) {
                    showToast(getResources().getString(R.string.network_isnot_available));
                    return;
                }
                // Only the trimmed length is checked here, so any input of 11 or more characters
                // is sent; the isPhoneNumber check is applied only on registration.
                if (phoneEdit.getText().toString().trim().length() < 11) {
                    showToast("请输入正确的手机号");
                    return;
                }
                sendSmsCode(phoneEdit.getText().toString().trim());
                break;

            case R.id.bt_reg:      //注册
                if (!AppUtils.isNetworkAvailable(this)) {
                    showToast(getResources().getString(R.string.network_isnot_available));
                    return;
                }
                if (!AppUtils.isPhoneNumber(phoneEdit.getText().toString().trim())) {
                    showToast("请输入正确的手机号");
                    return;
                }
                if (identEdit.getText().toString().trim().equals("")) {
                    showToast("请输入验证码");
                    return;
                }
                if (pwdEdit.getText().toString().trim().length() < 6) {
                    showToast("密码长度至少6位");
                    return;
                }
                // The confirmation must be non-empty and equal the password after both are
                // trimmed, so "abc123 " and "abc123" count as matching.
                if (confPwdEdit.getText().toString().trim().equals("") || !(confPwdEdit.getText().toString().trim().equals(pwdEdit.getText().toString().trim()))) {
                    showToast("请确认密码");
                    return;
                }
                String phone = phoneEdit.getText().toString().trim();
                String smsCode = identEdit.getText().toString().trim();
                // The password sent is the MD5 of the phone followed by the confirmed password;
                // for example, phone 13800000000 and password abcdef hash the string
                // "13800000000abcdef". The same hash is reused by login.
                register(phone, Md5Utils.md5(phone + confPwdEdit.getText().toString().trim()), smsCode);
                break;

        }
    }

    //发送验证码到手机
    private void sendSmsCode(String phone) {
        RequestParams getSmsCodeParams = new RequestParams("https://www.claw-machine.example:8080/icrane/api/member/getSmsCode");
        getSmsCodeParams.addBodyParameter("mobile", phone);
        getSmsCodeParams.addHeader("head", "android");
        x.http().post(getSmsCodeParams, new org.xutils.common.Callback.CommonCallback<String>() {

            @Override
            public void onSuccess(String result) {
                Log.e("", "获取验证码" + result);
                try {
                    JSONObject json = new JSONObject(result);
                    if (json.getBoolean("success")) {
                        // 61 rather than 60 because the handler lowers the count before showing
                        // it, so the first label reads "60s".
                        countdownSeconds = 61;
                        countdownHandler.sendEmptyMessage(0);
                    } else {
                        // The server message is shown only when statusCode is "403" and the
                        // message is non-empty; any other failure gets the generic text. A missing
                        // key makes getString throw, which lands in the catch below.
                        String message = "403".equals(json.getString("statusCode")) && !TextUtils.isEmpty(json.getString("message"))
                                ? json.getString("message") : "获取验证码失败";
                        showToast(message);
                    }

                } catch (JSONException e) {
                    showToast("获取验证码异常");
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                showToast("获取验证码失败");
            }

            @Override
            public void onCancelled(org.xutils.common.Callback.CancelledException cancelled) {

            }

            @Override
            public void onFinished() {

            }
        });
    }

    /**
     * startLoading is called here, but the success path does not stop it, because login keeps the
     * indicator up until it finishes. Every failure or cancel path in this method stops it.
     */
    private void register(final String phone, final String password, String smsCode) {
        startLoading();
        final RequestParams params = new RequestParams("https://www.claw-machine.example:8080/icrane/api/member/register");
        params.addBodyParameter("mobile", phone);
        params.addParameter("password", password);
        params.addParameter("smsCode", smsCode);
        // The distribution channel comes from the Umeng analytics configuration for this activity.
        params.addParameter("channel", com.umeng.analytics.AnalyticsConfig.getChannel(activity));
        params.addParameter("phoneModel", AppUtils.getDeviceModel());    //手机型号
        params.addParameter("loginFrom", "android");
        params.addHeader("head", "android");
        x.http().post(params, new org.xutils.common.Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                Log.e("", "注册返回数据" + result);
                try {
                    JSONObject json = new JSONObject(result);
                    if (json.getBoolean("success")) {
                        showToast("注册成功");
                        // The phone and the already hashed password are passed to login, so the
                        // user is not asked to sign in again.
                        login(phone, password);
                    } else {
                        stopLoading();
                        String message = json.getString("message");
                        if (TextUtils.isEmpty(message)) {
                            showToast("注册失败");
                        } else {
                            showToast(message);
                        }
                    }
                } catch (JSONException e) {
                    stopLoading();
                    showToast("注册异常");
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                stopLoading();
                showToast("注册异常");
            }

            @Override
            public void onCancelled(org.xutils.common.Callback.CancelledException cancelled) {
                stopLoading();
            }

            @Override
            public void onFinished() {

            }
        });
    }

    private void login(final String phone, final String password) {
        RequestParams params = new RequestParams("https://www.claw-machine.example:8080/icrane/api/member/login");
        params.addBodyParameter("mobile", phone);
        params.addParameter("password", password);
        params.addParameter("channel", com.umeng.analytics.AnalyticsConfig.getChannel(activity));
        params.addParameter("phoneModel", AppUtils.getDeviceModel());    //手机型号
        params.addParameter("lastLoginFrom", "android");
        params.addHeader("head", "android");
        x.http().post(params, new org.xutils.common.Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject json = new JSONObject(result);
                    if (json.getBoolean("success")) {
                        String token = json.getString("token");
                        String resultData = json.getString("resultData");
                        // saveLogin is given the token and the raw resultData JSON and returns the
                        // parsed UserBean used below.
                        UserBean userBean = saveLogin(token, resultData, phone, password);
                        Log.e("", "用户信息--->" + userBean.getCatchNumber());
                        // The reward toast appears only when the reward value is neither "" nor
                        // "0".
                        if (!"".equals(userBean.getrReward())  && !"0".equals(userBean.getrReward())) {
                            showToast("新用户奖励" + userBean.getrReward() + "娃娃币！");
                        }
                        // HomeActivity is started first, then GlobalApplication.finishActivities
                        // and finish() close the screens that led here.
                        Intent intent = new Intent();
                        intent.setClass(RegisterActivity.this, HomeActivity.class);
                        startActivity(intent);
                        GlobalApplication.getInstance().finishActivities();
                        stopLoading();
                        finish();
                    } else {
                        stopLoading();
                        showToast(json.getString("message"));
                    }
                } catch (JSONException e) {
                    stopLoading();
                    Log.e("", "手机登录异常---" + e.getMessage());
                    showToast("手机登录异常");
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                stopLoading();
                showToast("手机登录异常");
                Log.e("", "onError---ex--" + ex + "--isOnCallback--" + isOnCallback);
            }

            @Override
            public void onCancelled(org.xutils.common.Callback.CancelledException cancelled) {
                stopLoading();
            }

            @Override
            public void onFinished() {

            }
        });
    }

    /**
     * The Toast is created on the first call and only has its text replaced on later calls, so
     * rapid messages overwrite each other.
     */
    private void showToast(CharSequence text) {
        if (toast == null) {
            toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
        }
        toast.setText(text);
        toast.show();
    }
}
