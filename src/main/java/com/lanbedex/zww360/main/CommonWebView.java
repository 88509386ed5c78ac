/*
 * Acts as a general in-app browser for the "webUrl" Intent extra, and turns certain link prefixes
 * from the page into native actions. Those actions open recharge, open a share page, or fetch a
 * share image from the server and send it to WeChat through the Umeng share SDK. initView creates
 * and configures the WebView in code. initListener depends on it, because that method loads the
 * URL and attaches the clients. The shareUrl field carries the fetched image address from the
 * network callbacks to the dialog and share calls. Back presses walk the page history first and
 * then finish with result 1007. onDestroy tears down the WebView and releases the share API.
 */
package com.lanbedex.zww360.main;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.lanbedex.zww360.R;
import com.lanbedex.zww360.base.BaseActivity;
import com.lanbedex.zww360.setting.ShareActivity;
import com.lanbedex.zww360.utils.AppUtils;
import com.lanbedex.zww360.view.MyTitleBar;

import org.xutils.common.Callback;
import org.xutils.x;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ViewInject;
import org.json.JSONException;
import org.json.JSONObject;

public class CommonWebView extends BaseActivity {

    private String url;

    @ViewInject(R.id.common_web_view_title_bar)
    private MyTitleBar titleBar;
    @ViewInject(R.id.common_progress_bar)
    private ProgressBar progressBar;
    @ViewInject(R.id.ll_content)
    private LinearLayout contentLayout;
    /**
     * Not injected: initWebView builds it and adds it to contentLayout, so it is null until
     * initView has run.
     */
    private WebView webView;

    private AlertDialog dialog;
    private AlertDialog.Builder builder;
    /**
     * Set to this activity in initView and used as the Context in listeners, intents and share
     * calls, so it is null before initView.
     */
    private CommonWebView activity;
    /**
     * Obtained in initView, used by the share error callback to check whether the target app is
     * installed, and released in onDestroy.
     */
    private UMShareAPI mShareAPI;
    /**
     * 分享图片的地址
     */
    private String shareUrl;

    /**
     * Receives the outcome of every share started through share().
     */
    private UMShareListener shareListener = new UMShareListener() {
        @Override
        public void onStart(SHARE_MEDIA share_media) {
        }

        @Override
        public void onResult(SHARE_MEDIA platform) {
            Log.d("plat", "platform" + platform);

            AppUtils.showToast(platform + "", activity);
            // Any successful share closes this browser after the toast.
            finish();
        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
            // An error produces a toast only when the share API exists and the platform's app is
            // not installed; other failures are silent.
            if (mShareAPI != null) {
                if (!mShareAPI.isInstall(activity, platform)) {
                    AppUtils.showToast("" + platform + "", activity);
                }
            }
        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {
            // Platforms outside the three listed cases fall through the switch with platformName
            // unchanged, and a toast is still shown.
            String platformName = "";
            switch (platform) {
                case QZONE:
                    platformName = "";
                    break;
                case SINA:
                    platformName = "";
                    break;
                case WEIXIN_CIRCLE:
                    platformName = "";
                    break;
            }
            AppUtils.showToast(platformName + "", activity);
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.activity_webview;
    }


    @Override
    protected void initView() {
        // Must be assigned first, because UMShareAPI.get and the listeners all use this reference.
        activity = this;
        mShareAPI = UMShareAPI.get(activity);
        titleBar.setRightVisibility(false);
        titleBar.setDivideLineVisibility(true);
        titleBar.setLeftIcon(R.drawable.icon_back);
        initWebSettings();
    }

    @Override
    protected void initData() {
        // Mirrors onKeyDown for the title bar's back icon: it steps back in page history while
        // possible, otherwise it returns result 1007 and finishes.
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    setResult(1007);
                    finish();
                }

            }
        });
    }

    @Override
    protected void initListener() {
        // If the extra is absent, url stays null; TextUtils.isEmpty treats null as empty, so the
        // activity finishes.
        if (null != getIntent()) {
            url = getIntent().getStringExtra("webUrl");
        }
        if (!TextUtils.isEmpty(url)) {
            webView.loadUrl(url);
        } else {
            // finish only schedules closing, so the client setup below still runs on the WebView
            // that initView created.
            finish();
        }

        webView.setWebViewClient(new WebViewClientImpl());
        webView.setWebChromeClient(new WebChromeClientImpl());
    }

    /**
     * 初始化 WebSettings
     */
    private void initWebSettings() {
        // Must come before getSettings, because the WebView does not exist until this call creates
        // it.
        initWebView();

        WebSettings mWebSettings = webView.getSettings();
        // 单列布局
        mWebSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        mWebSettings.setJavaScriptEnabled(true);

        //支持画面缩放
        mWebSettings.setBuiltInZoomControls(true);
        mWebSettings.setSupportZoom(true);
        //页面适应屏幕宽度
        mWebSettings.setUseWideViewPort(true);
        mWebSettings.setLoadWithOverviewMode(true);

        // 开启 DOM storage API 功能
        mWebSettings.setDomStorageEnabled(true);

        // setMixedContentMode exists only from API 21; on older versions the call is skipped and
        // the platform default applies.
        if (Build.VERSION.SDK_INT >= 21) {
            mWebSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        //地理位置权限
        mWebSettings.setGeolocationEnabled(true);
    }


    /**
     * 初始化 WebView
     */
    private void initWebView() {
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // The view is created with the application context rather than the activity and is added
        // to contentLayout below. onDestroy removes it again.
        webView = new WebView(getApplicationContext());
        webView.setLayoutParams(params);
        //取消WebView中滚动或拖动到顶部、底部时的阴影
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        //取消WebView中滚动条
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);

        contentLayout.addView(webView);
    }

    @Override
    public void click(View v) {

    }

    /**
     * Intercepts page navigation. URLs starting with one of five command prefixes trigger native
     * actions instead of loading; any other URL is loaded into the same WebView.
     */
    class WebViewClientImpl extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is swallowed: nothing loads, and true is still returned.
            if (!TextUtils.isEmpty(url)) {
                // Matching is by prefix, so for example "shareToWXFriend?id=3" still starts a
                // WeChat friend share.
                if(url.startsWith("showrechargedialog")){
                    openRechargePage();
                }else if(url.startsWith("shareToWXFriend")){
                    // The two direct share prefixes fetch the image and share at once.
                    // "showsharetowechatalet" instead fetches the image and then shows a dialog to
                    // pick the target.
                    fetchAndShare(SHARE_MEDIA.WEIXIN);
                }else if(url.startsWith("shareToWXCircle")){
                    fetchAndShare(SHARE_MEDIA.WEIXIN_CIRCLE);
                }else if(url.startsWith("gotoSharePage")){
                    Intent intent = new Intent(activity, ShareActivity.class);
                    startActivity(intent);
                }else if(url.startsWith("showsharetowechatalet")){
                   requestShareImage();
                }else{
                    view.loadUrl(url);
                }
            }
            return true;// 已处理：命令链接不交给WebView加载，其余链接已由loadUrl加载
        }


        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler,
                                       SslError error) {
            handler.cancel();// 证书无效时不加载
        }
    }

    class WebChromeClientImpl extends WebChromeClient {
        /**
         * Hides the bar at 100 and shows it again when a later load reports less. For example, 100
         * hides it, then 10 on the next page makes it visible at 10.
         */
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            progressBar.setProgress(newProgress);
            if (newProgress == 100) {
                progressBar.setVisibility(View.GONE);
            } else {
                if (progressBar.getVisibility() == View.GONE) {
                    progressBar.setVisibility(View.VISIBLE);
                }
                progressBar.setProgress(newProgress);
            }
            super.onProgressChanged(view, newProgress);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
        }
    }

    /**
     * 打开充值页面
     */
    public void openRechargePage() {
        // Uses the activity field, so this only works after initView has set it.
        Intent intent = new Intent(activity, RechargeActivity.class);
        startActivity(intent);
    }

    /**
     * Posts memberId and token from prefs to the share-image endpoint, then shows the share
     * dialog.
     */
    private void requestShareImage(){
        // Paired with stopLoading in onFinished, which xUtils calls after success, error or
        // cancellation, so the indicator is always cleared.
        showLoading("");

        String token = prefs.getString("token");
        String memberId = prefs.getString("userId");
        RequestParams params = new RequestParams("https://www.app-server.example:8080/icrane/api/share/shareImgUrl");
        params.addParameter("memberId", memberId);
        params.addParameter("token", token);
        params.addParameter("version", "2");

        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject json = new JSONObject(result);

                    // getString turns a numeric statusCode into text, so {"statusCode":200} also
                    // matches "200". A missing "url" key throws JSONException, which is caught
                    // below with no dialog and no toast.
                    if ("200".equals(json.getString("statusCode"))
                            && !TextUtils.isEmpty(json.getString("url"))) {
                        String url = json.getString("url");
                        // Kept in the field so that showShareDialog can read it.
                        shareUrl = url;

                        // The dialog is built on the UI thread whichever thread delivers this
                        // callback.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showShareDialog();
                            }
                        });
                    } else {
                        String errMess = "";
                        // A 403 reply shows the server's message and opens the login preview
                        // screen. Any other non-200 status shows the toast without reading a
                        // message.
                        if("403".equals(json.getString("statusCode"))){
                            errMess = json.getString("message");

                            Intent intent = new Intent(activity, LoginPreViewActivity.class);
                            startActivity(intent);
                        }
                        AppUtils.showToast(errMess, activity);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onError(Throwable t, boolean isOnCallback) {
                // Network errors are only logged; onFinished still hides the loading indicator.
                Log.e("CommonWebView", "" + t.getMessage());
            }

            @Override
            public void onCancelled(Callback.CancelledException error) {
                Log.e("CommonWebView", error.getMessage());
            }

            @Override
            public void onFinished() {
                stopLoading();
                Log.e("CommonWebView", "finish");
            }
        });
    }

    /**
     * Builds a dialog anchored at the bottom from view_share_dialog. Its two tiles dismiss the
     * dialog and share the image at shareUrl to a WeChat friend or to WeChat Circle.
     */
    public void showShareDialog() {
        builder = new AlertDialog.Builder(activity, R.style.MyDialogStyle);
        dialog = builder.create();

        showLoading("");
        View view = View.inflate(activity, R.layout.view_share_dialog, null);
        Window window = dialog.getWindow();
        dialog.setView(view);
        dialog.setCancelable(true);

        // Bottom gravity, zero decor padding and a MATCH_PARENT width make the dialog span the
        // full screen width at the bottom edge.
        window.setGravity(Gravity.BOTTOM);
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.width = WindowManager.LayoutParams.MATCH_PARENT;
        attributes.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(attributes);

        FrameLayout friendLayout = view.findViewById(R.id.fl_share_friend);
        FrameLayout circleLayout = view.findViewById(R.id.fl_share_circle);
        stopLoading();
        dialog.show();

        final String title = this.getString(R.string.share_title);
        final String content = this.getString(R.string.share_description);
        // Copied into a final local when the dialog opens, so a later fetch that changes shareUrl
        // does not change what these tiles share.
        final String url = shareUrl;
        friendLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                share(SHARE_MEDIA.WEIXIN, url, title, content);
            }
        });
        circleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                share(SHARE_MEDIA.WEIXIN_CIRCLE, url, title, content);
            }
        });
    }

    /**
     * Sends the same request as requestShareImage but reads the image address from "resultData"
     * instead of "url", and shares straight to the given platform without a dialog.
     */
    private void fetchAndShare(final SHARE_MEDIA platform){
        showLoading("");

        String token = prefs.getString("token");
        String memberId = prefs.getString("userId");
        RequestParams params = new RequestParams("https://www.app-server.example:8080/icrane/api/share/shareImgUrl");
        params.addParameter("memberId", memberId);
        params.addParameter("token", token);
        params.addParameter("version", "2");

        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject json = new JSONObject(result);

                    if ("200".equals(json.getString("statusCode"))
                            && !TextUtils.isEmpty(json.getString("resultData"))) {
                        String resultData = json.getString("resultData");
                        // Overwrites the field, so a later dialog shares the most recently fetched
                        // image.
                        shareUrl = resultData;

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                final String title = CommonWebView.this.getString(R.string.share_title);
                                final String content = CommonWebView.this.getString(R.string.share_description);
                                // Runs on the UI thread; shareUrl is read when this Runnable runs,
                                // not when the reply arrived.
                                share(platform, shareUrl, title, content);
                            }
                        });
                    } else {
                        String errMess = "";
                        // Same handling as in requestShareImage: 403 opens the login preview with
                        // the server message, and other statuses only show the toast.
                        if("403".equals(json.getString("statusCode"))){
                            errMess = json.getString("message");

                            Intent intent = new Intent(activity, LoginPreViewActivity.class);
                            startActivity(intent);
                        }
                        AppUtils.showToast(errMess, activity);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onError(Throwable t, boolean isOnCallback) {
                Log.e("CommonWebView", "" + t.getMessage());
            }

            @Override
            public void onCancelled(Callback.CancelledException error) {
                Log.e("CommonWebView", error.getMessage());
            }

            @Override
            public void onFinished() {
                stopLoading();
                Log.e("CommonWebView", "finish");
            }
        });
    }

    /**
     * Wraps the URL as a UMImage compressed by scaling and sends it to the platform. The outcome
     * is reported to shareListener.
     */
    public void share(SHARE_MEDIA platform, String url, String title, String content) {
        UMImage image = new UMImage(activity, url);
        image.compressStyle = UMImage.CompressStyle.SCALE;
        new ShareAction(activity).withMedia(image)
                .setPlatform(platform)
                .setCallback(shareListener).share();
    }

    @Override
    protected void onDestroy() {
        // Teardown order: blank the content, clear history, detach the view from its parent, then
        // destroy it. WebView expects removal from the view hierarchy before destroy().
        if (null != webView) {
            webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            webView.clearHistory();

            ((ViewGroup) webView.getParent()).removeView(webView);
            webView.destroy();
            // Nulling the field means that a second call skips this block.
            webView = null;
        }
        if (mShareAPI != null) {
            // Releases the share API obtained in initView, after the WebView is gone.
            mShareAPI.release();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key steps through page history first. Only with no history left does it return
        // result 1007 and finish; other keys go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(1007);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
