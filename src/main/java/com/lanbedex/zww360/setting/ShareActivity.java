/*
 * Invite-friends screen that shows the user's invite code and invite count and shares a
 * server-provided image. initView reads the token, code and user id from prefs, shows the code and
 * requests the invite count. Tapping share disables the button and fetches the image URL. On
 * success it requests location and phone-state permissions through PermissionHelper, and
 * permissionCallback's onComplete then calls share(), which opens a share panel for the two WEIXIN
 * targets. The share API is configured in initView, receives activity results and is released in
 * onDestroy.
 */
package com.lanbedex.zww360.setting;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareConfig;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.lanbedex.zww360.R;
import com.lanbedex.zww360.base.BaseActivity;
import com.lanbedex.zww360.main.LoginPreViewActivity;
import com.lanbedex.zww360.utils.AppUtils;
import com.lanbedex.zww360.utils.PermissionHelper;
import com.lanbedex.zww360.utils.ResultCallback;
import com.lanbedex.zww360.utils.StatusBarUtils;
import com.lanbedex.zww360.view.TitleBar;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class ShareActivity extends BaseActivity {

    @ViewInject(R.id.share_title_bar)
    private TitleBar titleBar;
    @ViewInject(R.id.tv_share_code)
    private TextView codeText;
    @ViewInject(R.id.tv_share_count)
    private TextView countText;

    String shareTitle;
    String shareDescription;
    /**
     * Self reference used as the Context inside anonymous callbacks and listeners.
     */
    private ShareActivity activity;
    // 用来存邀请码
    private String memberId;
    // 用来存真正的userId
    private String userId;
    private String token;
    // 用来存邀请人数
    private String inviteNumber = "0";
    /**
     * Set in initView; onActivityResult, onDestroy and the share error handler all check it for
     * null before use.
     */
    private UMShareAPI shareApi;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_share;
    }

    @Override
    protected void initView() {
        activity = this;
        // configShare applies its settings through UMShareAPI.get itself; the instance fetched
        // next is kept for forwarding results and releasing it later.
        configShare();
        shareApi = UMShareAPI.get(activity);
        StatusBarUtils.setColor(activity, ContextCompat.getColor(activity,R.color.color_status_bar),1.0f);
        titleBar.setTitleRes(R.string.invite_friend).setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        }).showRightText(R.string.input_invite_code).setRightClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(activity,EnterInviterCodeActivity.class));
            }
        });

        // memerId is the key as spelled in prefs and holds the invite code shown here, while
        // userId is the id sent to the server.
        token = prefs.getString("token");
        memberId = prefs.getString("memerId");
        userId = prefs.getString("userId");
        // An empty code leaves the layout's default text, and click() then skips copying.
        if (!TextUtils.isEmpty(memberId)) {
            codeText.setText(memberId);
        }
        fetchInviteCount();
    }

    @Override
    protected void initData() {
    }

    @Override
    protected void initListener() {
        shareTitle = getString(R.string.share_title);
        shareDescription = getString(R.string.share_description);
    }

    @Override
    public void click(final View v) {
        switch (v.getId()) {
            case R.id.tv_share_click:
                // The share button stays disabled until requestShareImage's onFinished re-enables
                // it, so repeated taps cannot start overlapping requests.
                v.setClickable(false);
                requestShareImage(v);
                break;
            case R.id.tv_share_code_name:
            case R.id.tv_share_code:
                // Tapping either the code label or the code copies the invite code to the
                // clipboard as plain text labelled memberId.
                if (!TextUtils.isEmpty(memberId)){
                    ClipData data = ClipData.newPlainText("memberId",memberId);
                    ClipboardManager manager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    manager.setPrimaryClip(data);
                    AppUtils.showToast("已复制邀请码到剪切板",activity);
                }
                break;
        }
    }

    private void fetchInviteCount() {
        // The user id, not the invite code, is sent under the memberId parameter.
        String userId = prefs.getString("userId");
        showLoading("正在加载...");
        RequestParams params = new RequestParams("https://api.example:8080/icrane/api/charge/howInvite");
        params.addParameter("memberId", userId);
        params.addParameter("token", token);
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onFinished() {
                // Hides the loading indicator after success, error or cancellation alike.
                stopLoading();
            }

            @Override
            public void onSuccess(String result) {
                try {
                    if (!TextUtils.isEmpty(result)){
                        JSONObject object = new JSONObject(result);
                        // The reply must be a JSON object with success=true and a resultData
                        // object holding inviteNumber. A missing key throws JSONException, which
                        // is caught and printed, leaving the count text unchanged.
                        if (object.getBoolean("success")) {
                            JSONObject inviteObj = object.getJSONObject("resultData");
                            if (inviteObj!=null){
                                inviteNumber = inviteObj.getString("inviteNumber");
                                if (!TextUtils.isEmpty(inviteNumber)) {
                                    // The view is updated on the UI thread. For inviteNumber "12"
                                    // the text shows the invited label, a line break, 12 in colour
                                    // #333333, then the person suffix.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            countText.setText(Html.fromHtml("已邀请<br/>" +
                                                    "<font color=\"#333333\">"+inviteNumber+"</font>人"));
                                        }
                                    });
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable throwable, boolean isOnCallback) {
                Log.e("ShareActivity", "获取邀请人数错误");
            }

            @Override
            public void onCancelled(Callback.CancelledException e) {
                Log.e("ShareActivity", "获取邀请人数异常");
            }
        });
    }

    private void requestShareImage(final View v) {
        showLoading("正在加载...");
        RequestParams params = new RequestParams("https://api.example:8080/icrane/api/share/shareImgUrl");
        params.addParameter("memberId", userId);
        params.addParameter("token", token);
        // Asks for version 2 of the share image; the reply's statusCode is compared as a string
        // against "200" and "403".
        params.addParameter("version", "2");
        params.addHeader("head", "android");
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject jsonObj = new JSONObject(result);
                    // Success needs statusCode "200" and a non-empty resultData, which is stored
                    // as the image URL before the permission request starts on the UI thread.
                    if ("200".equals(jsonObj.getString("statusCode")) && !TextUtils.isEmpty(jsonObj.getString("resultData"))) {
                        shareImageUrl = jsonObj.getString("resultData");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                requestLocationPermissions();
                            }
                        });
                    }else {
                        // Any other status shows the server's message, and "403" also opens the
                        // login preview screen first. A missing message key throws, so no toast is
                        // shown.
                        String message = jsonObj.getString("message");
                        if ("403".equals(jsonObj.getString("statusCode"))){
                            Intent intent = new Intent(activity, LoginPreViewActivity.class);
                            startActivity(intent);
                        }
                        AppUtils.showToast(message, activity);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable throwable, boolean isOnCallback) {
                Log.e("ShareActivity", "" + throwable.getMessage());
            }

            @Override
            public void onCancelled(Callback.CancelledException e) {
                Log.e("ShareActivity", "" + e.getMessage());
            }

            @Override
            public void onFinished() {
                stopLoading();
                Log.e("ShareActivity", "finish");
                // Re-enables the share button that click() disabled, whatever the outcome of the
                // request.
                v.setClickable(true);
            }
        });
    }

    /**
     * 创建分享配置。
     */
    private void configShare() {
        // The settings are applied to the share API in initView, before any share panel can be
        // opened.
        UMShareConfig config = new UMShareConfig();
        config.isNeedAuthOnGetUserInfo(true);
        config.isOpenShareEditActivity(true);
        config.setSinaAuthType(1);    //微博平台设置授权方式
        config.setFacebookAuthType(1);//facebook平台设置授权方式
        config.setShareToLinkedInFriendScope(0);//linkin分享范围
        config.setShareToQQFriendQzoneItemHide(false);//qq qzone 分享界面隐藏
        config.setShareToQQPlatformName("快乐娃娃机");
        UMShareAPI.get(this).setShareConfig(config);
    }
    /**
     * Reports share outcomes with toasts. On error it first checks whether the chosen platform's
     * client is installed and, if not, asks the user to install it.
     */
    private UMShareListener shareListener = new UMShareListener() {
        @Override
        public void onStart(SHARE_MEDIA share_media) {
        }

        @Override
        public void onResult(SHARE_MEDIA platform) {
            Log.d("plat","platform"+platform);
            AppUtils.showToast(platform + " 分享成功!", activity);
        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
            if (shareApi!=null && !shareApi.isInstall(activity, platform)){
                AppUtils.showToast("请安装"+platform+"客户端", activity);
            }
            if(t!=null){
                Log.d("throw","throw:"+t.getMessage());
            }
        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {
            AppUtils.showToast(platform + " 分享取消", activity);
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * The same callback is passed to PermissionHelper both when requesting and when forwarding
     * onRequestPermissionsResult. onComplete shares only if requestShareImage stored a URL.
     */
    private ResultCallback permissionCallback = new ResultCallback() {
        @Override
        public void onComplete() {
            if (TextUtils.isEmpty(shareImageUrl)){
                AppUtils.showToast("分享地址错误", activity);
            }else {
                share();
            }
        }

        @Override
        public void onResult(List<String> permissionList) {
            StringBuilder permissionTipText = new StringBuilder();
            // Tip items are joined with no separator, so a list of A and B becomes "AB".
            for (String permissionTipItem : permissionList) {
                permissionTipText.append(permissionTipItem);
            }
            PermissionHelper.showPermissionTip(activity,permissionTipText.toString());
        }
    };
    /**
     * Image URL written by requestShareImage on success and read by permissionCallback and
     * share().
     */
    private String shareImageUrl;

    private void requestLocationPermissions() {
        String[] permissionList = new String[] {
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_PHONE_STATE
        };
        // Fine location and phone state are the permissions asked for before sharing.
        requestPermissions(activity, permissionList);
    }

    public void requestPermissions(Activity activity, String[] permissionList) {
        new PermissionHelper().requestPermissions(activity,permissionList,permissionCallback);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // System results go to a new PermissionHelper with the same callback, so the outcome
        // reaches onComplete or onResult.
        new PermissionHelper().onRequestPermissionsResult(requestCode,permissions,grantResults,permissionCallback);
    }

    private void share(){
        UMImage image = new UMImage(activity, shareImageUrl);
        image.compressStyle = UMImage.CompressStyle.SCALE;
        // The panel offers only the two WEIXIN targets and reports back through shareListener.
        new ShareAction(activity).withMedia(image)
                .setDisplayList(SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE)
                .setCallback(shareListener).open();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Activity results are forwarded to the share API so it can finish share or authorisation
        // flows that return to this screen.
        if (shareApi != null) {
            shareApi.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (shareApi != null) {
            // The null check covers a destroy that happens before initView assigned shareApi.
            shareApi.release();
        }
    }
}
