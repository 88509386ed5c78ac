/*
 * Checks the server for a newer app version and reports the outcome to the Handler given to the
 * constructor. checkVersion posts the stored token to the version endpoint, and the reply's
 * version string and the installed version name both go through versionNumber so they compare as
 * plain longs. When the server is ahead, a confirm dialog turns the user's choice into a message.
 * Otherwise a fixed status is sent: 3 means up to date and 4 means the request or its JSON failed.
 * A confirm sends 2 with the upgrade URL, and a cancel uses the constructor's what value.
 */
package com.lanbedex.zww360.update;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.lanbedex.zww360.bean.VersionBean;
import com.lanbedex.zww360.utils.JsonUtils;
import com.lanbedex.zww360.utils.PrefsHelper;
import com.lanbedex.zww360.view.DialogHelper;

import org.xutils.x;
import org.xutils.http.RequestParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * app更新
 */

public class UpdateChecker {
    private Context context;
    private DialogHelper dialog;
    private Handler handler;
    /**
     * Only the dialog's cancel path uses this what value, while the other outcomes use the fixed
     * codes 2, 3 and 4, so a value apart from those keeps the cases distinguishable.
     */
    private int messageWhat;//返回消息类型
    protected PrefsHelper prefs;

    public UpdateChecker(Context context, Handler handler, int messageWhat) {
        this.context = context;
        this.dialog = new DialogHelper(this.context);
        this.messageWhat = messageWhat;
        this.handler = handler;
        prefs =  PrefsHelper.getInstance(context);

    }

    public void checkVersion() {
        String token = prefs.getString("token");
        RequestParams params = new RequestParams("https://api.example:8080/icrane/api/aboutUs/getVersion");
        params.addBodyParameter("appKey", "YOUR_APP_KEY");
        // The token comes from shared preferences and is an empty string when none was stored,
        // since PrefsHelper.getString defaults to empty.
        params.addParameter("token", token);
        params.addHeader("head", "android");
        x.http().post(params, new org.xutils.common.Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                Log.e("", "获取版本号" + result);
                try {
                    JSONObject response = new JSONObject(result);
                    // When success is false no message is sent at all, so the Handler hears
                    // nothing in that case.
                    if (response.getBoolean("success")) {
                        final VersionBean version = JsonUtils.fromJson(VersionBean.class, response.getString("resultData"));


                        // Example: a server version of 1.2.3 becomes 1002003000, which compares
                        // directly with the local value built the same way.
                        long serverVersion = versionNumber(version.getVersion());//后台升级包版本号
                        Log.e("", "当前版本号---" + getLocalVersionCode(context) + "新版本--" + serverVersion);
                        if (serverVersion > getLocalVersionCode(context)) {//如果当前版本不是最新版本

                            dialog.showConfirmDialog("版本更新", "有更高版本，是否更新?",
                                    new DialogHelper.DialogCallback() {
                                        @Override
                                        public void onCancel() {
                                            //取消
                                            Message message = Message.obtain();
                                            // An empty obj with the caller's what value tells the
                                            // Handler the user declined.
                                            message.obj = "";
                                            message.what = messageWhat;
                                            handler.sendMessage(message);
                                        }

                                        @Override
                                        public void onConfirm(Object obj) {

                                            //确定
                                            Message message = Message.obtain();
                                            // what 2 hands the upgrade URL to the Handler.
                                            message.obj = version.getUpgradeUrl();
                                            message.what = 2;
                                            handler.sendMessage(message);
                                        }
                                    },
                                    false);


                        } else {
                            handler.sendEmptyMessage(3);
                        }
                    }
                } catch (JSONException e) {
                    // Malformed JSON or a missing field is reported the same way as a network
                    // error, as code 4.
                    handler.sendEmptyMessage(4);
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                handler.sendEmptyMessage(4);
            }

            @Override
            public void onFinished() {

            }

            @Override
            public void onCancelled(org.xutils.common.Callback.CancelledException cancelled) {

            }
        });
    }

    /**
     * 获取应用程序版本号（版本名按段换算，见versionNumber）
     **/
    private long getLocalVersionCode(Context ctx) {
        long version = 0;
        try {
            // Looked up by a fixed package name with no flags, and only versionName is read from
            // the result.
            PackageInfo packageInfo = ctx.getPackageManager().getPackageInfo("com.lanbedex.zww360", 0);

            String versionName = packageInfo.versionName;

            version = versionNumber(versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            Log.e("Update:GetVersionName", e.getMessage());
        }

        // Stays 0 when the lookup or parsing failed, which makes any nonzero server version look
        // newer.
        return version;
    }

    /**
     * 版本名换成可比较的数：前四段每段占三位，缺的段按0计（"2.0" 大于 "1.0.0"）
     **/
    private static long versionNumber(String name) {
        // split takes a regex, so the dot is escaped; "1.2" yields two parts.
        String[] parts = name.split("\\.");
        long number = 0;
        // Exactly four segments are folded in: extra ones are dropped, and each takes three
        // decimal digits, so the order holds for segment values 0 to 999. Example: "1.10" gives
        // 1010000000 and "1.9.5" gives 1009005000, so the comparison is numeric rather than by
        // text.
        for (int i = 0; i < 4; i++) {
            // Integer.parseInt throws NumberFormatException for a non-numeric segment such as
            // "1.2-beta"; trim only strips surrounding whitespace.
            number = number * 1000 + (i < parts.length ? Integer.parseInt(parts[i].trim()) : 0);
        }
        return number;
    }
}
