/*
 * Loads a rules page into a WebView. When the base activity calls initListener, the activity posts
 * a request with code USER_RULES and version 2 through xUtils. It then parses the JSON reply and
 * loads the address found at resultData.value. Replies that fail to parse, failed requests and
 * cancelled requests leave the WebView blank.
 */
package com.lanbedex.zww360.main;

import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import com.lanbedex.zww360.R;
import com.lanbedex.zww360.base.BaseActivity;

import org.xutils.common.Callback;
import org.xutils.x;
import org.xutils.http.RequestParams;
import org.json.JSONException;
import org.json.JSONObject;

//用户协议
public class AgreeMeent extends BaseActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.agreement_activity;
    }

    @Override
    protected void initView() {

    }

    @Override
    protected void initData() {

    }

    @Override
    protected void initListener() {
        // Nothing else in this class starts the request, so the page loads only through this hook.
        loadAgreement();
    }

    @Override
    public void click(View v) {

    }

    private void loadAgreement() {
        RequestParams params = new RequestParams("");
        // The code is sent as a form body field, version as a general parameter, and the
        // head=android pair as an HTTP header.
        params.addBodyParameter("code", "USER_RULES");
        params.addParameter("version", "2");
        params.addHeader("head", "android");
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                Log.e("", "\u67e5\u8be2\u5730\u5740\u6210\u529f" + result);
                System.out.println("chkone.isChecked()："+"----------->"+result+"");
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // Only a reply whose success flag is true is used; a false flag does nothing,
                    // and a missing flag throws JSONException, which the catch below absorbs.
                    if (jsonObject.getBoolean("success")) {
                        String resultData = jsonObject.getString("resultData");

                        // getString returns text whether resultData is a nested object or a quoted
                        // string, so it is parsed again here to reach value.
                        JSONObject data = new JSONObject(resultData);
                        String value = data.getString("value");
                        System.out.println("value is ："+"----------->"+value+"");
                        WebView webView = findViewById(R.id.agreement_webView);
                        webView.loadUrl(value);



                    }
                } catch (JSONException e) {
                    // A parse failure is only printed; no message is shown and the page stays
                    // empty.
                    e.printStackTrace();
                }

            }
            // Network errors, cancellation and completion are all ignored, so a failed request
            // gives no feedback and no retry.
            @Override
            public void onError(Throwable t, boolean isOnCallback) {
            }

            @Override
            public void onCancelled(Callback.CancelledException error) {
            }

            @Override
            public void onFinished() {
            }
        });

    }
}
