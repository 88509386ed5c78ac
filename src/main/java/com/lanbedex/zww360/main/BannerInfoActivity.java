/*
 * Shows a web page whose address the launching Intent passes as the "webUrl" extra. initView sets
 * up the injected WebView to fit wide pages to the screen, then loads the address only when it is
 * present.
 */
package com.lanbedex.zww360.main;

import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.lanbedex.zww360.R;
import com.lanbedex.zww360.base.BaseActivity;

import org.xutils.view.annotation.ViewInject;

public class BannerInfoActivity extends BaseActivity {

    private String webUrl;

    @ViewInject(R.id.banner_webView)
    private WebView webView;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_banner_info;
    }

    @Override
    protected void initView() {
        WebSettings webSettings = webView.getSettings();
        //fit the page to the screen width
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        // The extra is read once in initView, so a new Intent delivered later is not picked up.
        webUrl = getIntent().getStringExtra("webUrl");
        // A null or empty extra skips loading and leaves the activity open with a blank WebView.
        if (webUrl != null && !webUrl.equals("")) {
            webView.loadUrl(webUrl);
        }
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void initListener() {
    }

    @Override
    public void click(View v) {

    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
