/*
 * Binds a phone number to the logged-in member in two steps: it requests an SMS code for the
 * number, then posts the number with the entered code. The token and user id read from prefs in
 * initListener are sent with both xUtils requests. After a code is sent, a main-looper handler
 * counts down once per second and keeps the send button disabled. Two text watchers enable the
 * send button for an 11-character number and the confirm button for a non-empty code. Success
 * saves the phone to prefs and returns result 1003.
 */
package com.lanbedex.zww360.personal;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lanbedex.zww360.R;
import com.lanbedex.zww360.base.BaseActivity;
import com.lanbedex.zww360.base.GlobalApplication;
import com.lanbedex.zww360.utils.AppUtils;
import com.lanbedex.zww360.view.KaTongTextView;
import com.lanbedex.zww360.view.TitleBar;

import org.xutils.x;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ViewInject;
import org.json.JSONException;
import org.json.JSONObject;

public class BindPhoneActivity extends BaseActivity {

    @ViewInject(R.id.title_bar_bind_phone)
    private TitleBar titleBar;

    @ViewInject(R.id.et_bind_phone_number)
    private EditText phoneEdit;

    @ViewInject(R.id.et_bind_phone_ident)
    private EditText codeEdit;

    @ViewInject(R.id.tv_bind_phone_ident)
    private TextView sendCodeText;

    @ViewInject(R.id.tv_bind_phone_confirm)
    private KaTongTextView confirmButton;

    private BindPhoneActivity activity;

    /**
     * 短信计时时长，终止为0
     */
    private int countdown;
    /**
     * Both requests send these values; they are read once in initListener.
     */
    private String token;
    private String userId;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_bind_phone;
    }

    @Override
    protected void initView() {
        activity = this;
        GlobalApplication.getInstance().addActivity(activity);
        titleBar.setTitleRes(R.string.bind_phone_title)
                .hideRightViews()
                .setLeftClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finish();
                    }
                });
        phoneEdit.addTextChangedListener(phoneTextWatcher);
        codeEdit.addTextChangedListener(codeTextWatcher);
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void initListener() {
        token = prefs.getString("token");
        userId = prefs.getString("userId");
    }

    @Override
    public void click(View view) {
        switch (view.getId()) {
            case R.id.tv_bind_phone_ident:
                // 网络未连接时给出提示
                if (!AppUtils.isNetworkAvailable(BindPhoneActivity.this)) {
                    AppUtils.showToast(getResources().getString(R.string.network_isnot_available), activity);
                    return;
                } else {
                    // 向指定手机发送验证码短信
                    if (phoneEdit.getText().toString().trim().length() < 11) {
                        AppUtils.showToast("请输入正确的手机号", activity);
                        return;
                    } else {
                        String phone = phoneEdit.getText().toString().trim();
                        // Disabled while the request runs; each callback except onFinished enables
                        // it again.
                        sendCodeText.setClickable(false);
                        sendVerifyCode(phone);
                    }
                }
                break;
            case R.id.tv_bind_phone_confirm:
                onConfirmClick();
                break;
        }
    }

    /**
     * On success it starts the countdown. On failure it shows the server message for status 401 or
     * 403 when that message is non-empty, and a generic toast otherwise.
     */
    private void sendVerifyCode(final String phone) {
        startLoading();
        RequestParams params = new RequestParams("https://www.service.example:8080/icrane/api/member/info/sendLinkMobileSMS");
        params.addBodyParameter("mobile", phone);
        params.addParameter("token", token);
        params.addHeader("head", "android");
        x.http().post(params, new org.xutils.common.Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String response) {
                Log.e("BindPhoneActivity", "获取验证码" + response);
                // Enabled again here, but on success the countdown's first message disables it
                // right away.
                sendCodeText.setClickable(true);
                JSONObject jsnObj;
                try {
                    jsnObj = new JSONObject(response);
                    if (jsnObj.getBoolean("success")) {
                        // Starts at 61 because each message decrements before it displays: the
                        // first shows 60s, and after 61 messages the count reaches 0 and the
                        // button reads "re-fetch" again.
                        countdown = 61;
                        handler.sendEmptyMessage(0);
                        AppUtils.showToast("发送成功", activity);
                    } else {
                        String code = jsnObj.getString("statusCode");
                        String errorMsg = "获取验证码失败";
                        if (("403".equals(code) || "401".equals(code)) && !TextUtils.isEmpty(jsnObj.getString("message"))) {
                            errorMsg = jsnObj.getString("message");
                        }
                        AppUtils.showToast(errorMsg, activity);
                    }
                } catch (JSONException e) {
                    AppUtils.showToast("获取验证码异常", activity);
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                AppUtils.showToast("获取验证码失败", activity);
                sendCodeText.setClickable(true);
            }

            @Override
            public void onCancelled(org.xutils.common.Callback.CancelledException cancelled) {
                sendCodeText.setClickable(true);
            }

            @Override
            public void onFinished() {
                stopLoading();
            }
        });
    }

    /**
     * Checks only the network and the number length; the code is sent trimmed as typed, and an
     * empty code is held back only by the confirm button's watcher.
     */
    private void onConfirmClick() {
        if (!AppUtils.isNetworkAvailable(this)) {
            // 网络未连接
            AppUtils.showToast(getResources().getString(R.string.network_isnot_available), activity);
            return;
        } else {
            if (phoneEdit.getText().toString().trim().length() < 11) {
                AppUtils.showToast("请输入正确的手机号", activity);
                return;
            } else {
                String phone = phoneEdit.getText().toString().trim();
                String code = codeEdit.getText().toString().trim();
                bindPhone(phone, code);
            }
        }
    }

    /**
     * memberId goes as a body parameter and the rest through addParameter. On success a dialog
     * waits for the user's confirmation before anything is saved.
     */
    private void bindPhone(final String phone, String code) {
        startLoading();
        RequestParams params = new RequestParams("https://www.service.example:8080/icrane/api/member/info/linkMobile");
        params.addBodyParameter("memberId", userId);
        params.addParameter("mobile", phone);
        params.addParameter("code", code);
        params.addParameter("token", token);
        params.addHeader("head", "android");
        x.http().post(params, new org.xutils.common.Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String response) {
                Log.e("BindPhoneActivity", "绑定返回数据" + response);
                try {
                    JSONObject jsnObj = new JSONObject(response);
                    if (jsnObj.getBoolean("success")) {
                        new AlertDialog.Builder(activity)
                                .setMessage("绑定成功")
                                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The phone is stored and result 1003 is set only when the
                                        // user taps the dialog's button.
                                        prefs.putString("phone", phone);
                                        setResult(1003);
                                        activity.finish();
                                    }
                                })
                                .create()
                                .show();
                    } else {
                        String code = jsnObj.getString("statusCode");
                        String errorMsg = "手机号绑定失败";
                        // Only status 401 replaces the generic failure text with the server
                        // message.
                        if ("401".equals(code)) {
                            errorMsg = jsnObj.getString("message");
                        }
                        AppUtils.showToast(errorMsg, activity);
                    }
                } catch (JSONException e) {
                    Log.e("BindPhoneActivity", "手机绑定异常---" + e.getMessage());
                    AppUtils.showToast("手机绑定异常", activity);
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                AppUtils.showToast("手机绑定异常", activity);
                Log.e("BindPhoneActivity", "onError---ex--" + ex + "--isOnCallback--" + isOnCallback);
            }

            @Override
            public void onCancelled(org.xutils.common.Callback.CancelledException cancelled) {

            }

            @Override
            public void onFinished() {
                stopLoading();
            }
        });
    }

    /**
     * Message 0 is one countdown tick, and each tick reposts itself one second later while the
     * count is still positive.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case 0:
                    countdown--;
                    if (countdown > 0) {
                        handler.sendEmptyMessageDelayed(0, 1000);
                        sendCodeText.setText(countdown + "s");
                        sendCodeText.setClickable(false);
                    } else {
                        sendCodeText.setText("重新获取");
                        sendCodeText.setClickable(true);
                    }
                    break;
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops pending ticks so the countdown stops posting after the activity is destroyed.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Enables confirm for any non-empty code, with no length check.
     */
    private TextWatcher codeTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            String content = editable.toString();
            if (TextUtils.isEmpty(content)) {
                confirmButton.setBackground(ContextCompat.getDrawable(activity, R.drawable.bg_login_button_unable));
                confirmButton.setClickable(false);
            } else {
                confirmButton.setBackground(ContextCompat.getDrawable(activity, R.drawable.bg_login_button_enable));
                confirmButton.setClickable(true);
            }
        }
    };

    /**
     * Only exactly 11 characters enables sending, while the click check accepts 11 or more; the
     * text colour tracks the enabled state.
     */
    private TextWatcher phoneTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            String text = editable.toString();
            if (!TextUtils.isEmpty(text) && text.length() == 11) {
                sendCodeText.setClickable(true);
                sendCodeText.setTextColor(ContextCompat.getColor(activity, R.color.app_title_bg));
            } else {
                sendCodeText.setClickable(false);
                sendCodeText.setTextColor(ContextCompat.getColor(activity, R.color.series_sign_text_bg));
            }
        }
    };
}
