/*
 * Shows a token-bearing web page in a fragment. onCreateView reads the stored token, builds a
 * WebView in code and adds it to the layout's scroll container. loadData, the base fragment's
 * hook, then loads the top-list page and ends any pull-to-refresh. bindRefreshLayout posts a
 * reload and keeps the first refresh layout it is given. onDestroy detaches, clears and destroys
 * the WebView.
 */
package com.lanbedex.zww360.home;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.NestedScrollView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.lanbedex.zww360.R;
import com.lanbedex.zww360.base.LazyBaseFragment;
import com.lanbedex.zww360.utils.PrefsHelper;

import java.util.Locale;

public class CommonWebFragment extends LazyBaseFragment{
    private RefreshLayout refreshLayout;
    private WebView webView;
    private NestedScrollView scrollContainer;
    private String token;

    @Override
    protected void loadData() {
        // 加载网页
        webView.loadUrl(String.format(Locale.CHINA, "https://h5.app.example/sharePage/topList.html?token=%1$s", token));
        if (refreshLayout!=null){
            refreshLayout.finishRefresh();
        }
    }

    @Nullable
    @Override
    public View onCreateView( LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View fragmentRoot = inflater.inflate(R.layout.fragment_common_web_page, container, false);
        // Must be found before initWebSettings, because createWebView adds the WebView to this
        // container.
        scrollContainer = fragmentRoot.findViewById(R.id.fl_web_fragment_content);

        // Goes through the static HomeActivity.instance, so that reference must already be set
        // when this view is created.
        token= PrefsHelper.getInstance(HomeActivity.instance).getString("token");
        initWebSettings();
        // Setting a plain WebViewClient keeps link navigation inside this WebView instead of
        // handing it to an outside browser.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient());
        return fragmentRoot;
    }



    private void createWebView() {
        // 匹配父容器的宽度和高度
        FrameLayout.LayoutParams layoutParams =
                new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
        // Built with the application context, so the WebView does not keep a reference to the
        // activity.
        webView = new WebView(HomeActivity.instance.getApplicationContext());
        webView.setLayoutParams(layoutParams);
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);

        webView.setBackground(ContextCompat.getDrawable(HomeActivity.instance, R.drawable.bg_appraise_dialog));

        scrollContainer.addView(webView);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebSettings() {
        // Has to run first, because the settings below come from the WebView that createWebView
        // assigns to the field.
        createWebView();
        WebSettings webSettings = webView.getSettings();
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webSettings.getJavaScriptEnabled();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setSupportZoom(true);
        // Wide viewport together with overview mode zooms the page out so that its width fits the
        // screen.
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setDomStorageEnabled(true);
        // Mixed content mode exists only from API 21. Allowing it lets the https page load http
        // resources.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        webSettings.setGeolocationEnabled(true);
    }

    /**
     * The zero-delay post puts loadData on the layout's UI thread message queue. The first layout
     * passed is kept for finishRefresh, and later calls still reload the page.
     */
    public void bindRefreshLayout(final RefreshLayout refreshLayout) {
        refreshLayout.getLayout().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (CommonWebFragment.this.refreshLayout==null){
                    CommonWebFragment.this.refreshLayout=refreshLayout;
                }
                loadData();
            }
        },0);
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // The view is removed from its parent before destroy. Nulling the field afterwards lets
        // the check skip the cleanup on a second call.
        if (webView != null) {
            scrollContainer.removeView(webView);
            webView.stopLoading();
            webView.getSettings().setJavaScriptEnabled(false);
            webView.clearCache(true);
            webView.clearFormData();
            webView.clearMatches();
            webView.clearSslPreferences();
            webView.clearDisappearingChildren();
            webView.clearHistory();
            webView.clearAnimation();
            webView.loadUrl("about:blank");
            webView.removeAllViews();
            webView.freeMemory();
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

}
