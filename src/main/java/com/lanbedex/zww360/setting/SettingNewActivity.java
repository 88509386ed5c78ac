/*
 * Settings screen that toggles a screen-recording preference, runs update checks, opens the
 * account-related screens and logs the user out. Clicks arrive through click(v), which does one of
 * four things: it starts another activity, posts message 1 to the main-looper handler, toggles
 * recording or shows the logout dialog. The handler starts the update check for code 1 and reacts
 * to codes 2 to 4, hiding the loading indicator that code 1 showed. Logging out sends a logoff
 * request with the stored id and token, then blanks the stored credentials and opens the login
 * preview screen.
 */
package com.lanbedex.zww360.setting;

import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.umeng.analytics.MobclickAgent;
import com.lanbedex.zww360.R;
import com.lanbedex.zww360.base.BaseActivity;
import com.lanbedex.zww360.base.GlobalApplication;
import com.lanbedex.zww360.home.HomeActivity;
import com.lanbedex.zww360.main.LoginPreViewActivity;
import com.lanbedex.zww360.update.UpdateChecker;
import com.lanbedex.zww360.update.UpdateService;
import com.lanbedex.zww360.utils.AppUtils;
import com.lanbedex.zww360.utils.StatusBarUtils;
import com.lanbedex.zww360.view.ExchangeTipDialog;
import com.lanbedex.zww360.view.LogoffDialog;
import com.lanbedex.zww360.view.SettingItemNewView;
import com.lanbedex.zww360.view.TitleBar;

import java.util.Locale;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class SettingNewActivity extends BaseActivity {

    @ViewInject(R.id.setting_title_bar)
    private TitleBar titleBar;
    @ViewInject(R.id.setting_item_record)
    private RelativeLayout recordLayout;
    @ViewInject(R.id.setting_record_btn)
    private ImageView recordButton;
    @ViewInject(R.id.setting_item_version)
    private SettingItemNewView versionItem;

    /**
     * Self reference used as the Context for intents, dialogs and toasts created inside anonymous
     * listeners, where this would refer to the listener instead of the activity.
     */
    private SettingNewActivity activity;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_setting;
    }

    @Override
    protected void initView() {
        // The screen is registered with the application object, and logout later calls
        // clearActivities on that same object.
        GlobalApplication.getInstance().addActivity(this);
        activity = this;
        StatusBarUtils.setColor(activity, ContextCompat.getColor(activity,R.color.color_status_bar),1.0f);
        titleBar.setTitleRes(R.string.setting).hideRightViews().setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The recording row is shown only on API 21 and above, and it is hidden on older devices,
        // so toggleRecord can only be reached there.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
            recordLayout.setVisibility(View.VISIBLE);
            // A missing record_enable preference counts as enabled, so a fresh install shows the
            // enabled icon; toggleRecord reads the preference with the same default.
            if (prefs.getBoolean("record_enable",true)) {
                recordButton.setImageResource(R.drawable.record_able);
            } else {
                recordButton.setImageResource(R.drawable.record_unable);
            }
        } else {
            recordLayout.setVisibility(View.GONE);
        }
        // The version tip is built by formatting the app_version_tip resource with a fixed version
        // string, using Locale.CHINA formatting rules.
        versionItem.setTipText(String.format(Locale.CHINA,getString(R.string.app_version_tip),
                "1.0.0"));
    }

    @Override
    protected void initData() {
    }

    @Override
    protected void initListener() {
    }

    /**
     * Single click dispatcher for the layout's items; any id not listed here matches no case and
     * does nothing.
     */
    @Override
    public void click(View v) {
        switch (v.getId()) {
            case R.id.setting_item_version:
                // The update check goes through the handler rather than running directly, so the
                // loading indicator and the checker start from the main-thread message queue.
                handler.sendEmptyMessage(1);
                break;
            case R.id.setting_item_record:
                toggleRecord();
                break;
            case R.id.setting_item_user_info:
                startActivity(new Intent(activity, ModifiyUserInfor.class));
                break;
            case R.id.setting_item_address:
                startActivity(new Intent(activity, ManageAddressActivity.class));
                break;
            case R.id.setting_item_consumption:
                startActivity(new Intent(activity, ConsumptionActivity.class));
                break;
            case R.id.setting_item_share:
                startActivity(new Intent(activity, ShareActivity.class));
                break;
            case R.id.setting_item_problem:
                startActivity(new Intent(activity, AboutUsActivity.class));
                break;
            case R.id.setting_logout:
                showLogoutDialog();
                break;
        }
    }

    /**
     * Bound to the main looper so every case can touch views and show toasts whichever thread
     * sends the message. Code 1 hands this handler and the code 2 to UpdateChecker; codes 2, 3, 4
     * and any unknown code all clear the loading indicator.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:  // 检查更新
                    showLoading("正在检查...");
                    UpdateChecker checker = new UpdateChecker(activity, handler, 2);
                    checker.checkVersion();
                    break;
                case 2:  // 下载新版本
                    stopLoading();
                    // Code 2 expects the download path as a String in msg.obj; a null or empty
                    // path only ends the loading indicator without starting UpdateService.
                    String downloadPath = (String) msg.obj;
                    Log.e("SettingNewActivity","处理版本更新" + downloadPath);
                    if (downloadPath!=null&&!TextUtils.isEmpty(downloadPath)){
                        startService(new Intent(activity, UpdateService.class)
                                .putExtra("downloadPath", downloadPath));
                    }
                    break;
                case 3:  // 当前已是最新版本
                    stopLoading();
                    AppUtils.showToast(getString(R.string.current_version_is_updated), activity);
                    break;
                case 4:  // 失败
                    stopLoading();
                    AppUtils.showToast(getString(R.string.update_exception), activity);
                    break;
                default:
                    stopLoading();
                    break;
            }

        }

    };

    // 启动、关闭录屏
    private void toggleRecord() {
        // Turning recording on saves record_enable=true only when HomeActivity.bindRecordService()
        // reports success. On failure the preference stays false and the icon is reset to
        // disabled.
        if (!prefs.getBoolean("record_enable",true)) {
            if (HomeActivity.bindRecordService()) {
                prefs.putBoolean("record_enable", true);
                recordButton.setImageResource(R.drawable.record_able);
            }else {
                AppUtils.showToast("启动录屏失败", activity);
                recordButton.setImageResource(R.drawable.record_unable);
            }
        }else {
            // Turning recording off needs confirmation first; cancel only dismisses the dialog,
            // leaving the preference and the service untouched.
            final ExchangeTipDialog dialog = new ExchangeTipDialog(activity);
            dialog.setTitle("关闭录屏后您将无法申诉哦，是否确认关闭？");
            dialog.setCancelBackground(ContextCompat.getDrawable(activity, R.drawable.bg_btn_exchange_confirm_dialog));
            dialog.setConfirmBackground(ContextCompat.getDrawable(activity, R.drawable.bg_btn_exchange_cancel_dialog));
            dialog.setListener(new ExchangeTipDialog.ExchangeTipListener() {
                @Override
                public void onCancel() {
                    dialog.dismiss();
                }

                @Override
                public void onConfirm() {
                    dialog.dismiss();
                    // On confirm, the service is unbound and its static reference cleared before
                    // the preference and icon switch to disabled.
                    HomeActivity.unbindRecordService();
                    HomeActivity.recordService = null;
                    prefs.putBoolean("record_enable", false);
                    recordButton.setImageResource(R.drawable.record_unable);
                }
            });
            dialog.show();
        }
    }

    // 显示注销对话框
    private void showLogoutDialog() {
        final LogoffDialog dialog = new LogoffDialog(activity);
        dialog.setListener(new LogoffDialog.LogoffListener() {
            @Override
            public void onCancel() {
                dialog.dismiss();
            }

            @Override
            public void onConfirm() {
                // logout() has already started the login preview activity by the time
                // clearActivities runs.
                dialog.dismiss();
                logout();
                // 清除activity栈。
                GlobalApplication.getInstance().clearActivities();
            }
        });
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * requestLogoff must run first because it reads userId and token from prefs, and the lines
     * after it overwrite them with empty strings. The request is asynchronous, so the local
     * credentials are cleared and the login screen starts without waiting for the server.
     */
    protected void logout() {
        requestLogoff();
        prefs.putString("userId", "");
        prefs.putString("token", "");
        prefs.putString("iconRealPath", "");
        prefs.putString("userJson", "");
        prefs.putString("coinsSum", "");
        prefs.putString("phone", "");
        prefs.putString("password", "");
        prefs.putString("weixinId", "");
        prefs.putString("weixinPwd", "");
        prefs.putString("memerId", "");
        prefs.putString("loginPwd", "");
    	Intent intent = new Intent(this, LoginPreViewActivity.class);
        startActivity(intent);
    }

    private void requestLogoff() {
        String userId = prefs.getString("userId");
        String token = prefs.getString("token");
        // The id goes in the request body and the token as a parameter, with a head=android
        // header. The reply or error is only logged, so a failed request does not undo the local
        // logout.
        RequestParams params = new RequestParams("https://api.example:8080/icrane/api/member/logoff");
        params.addBodyParameter("id", userId);
        params.addParameter("token", token);
        params.addHeader("head", "android");
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                Log.e("", "登出---" + result);
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {

            }

            @Override
            public void onError(Throwable throwable, boolean isOnCallback) {
                Log.e("", "登出出错---" + throwable);
            }

            @Override
            public void onFinished() {

            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with MobclickAgent.onPause in onPause so the analytics library can record when
        // this screen is in the foreground.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
