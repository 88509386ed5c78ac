package com.lanbedex.zww360.main;

import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import com.lanbedex.zww360.R;
import com.lanbedex.zww360.base.BaseActivity;

import org.b.b.a_2;
import org.b.d_2;
import org.b.f.f_2;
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
        loadAgreement();
    }

    @Override
    public void click(View v) {

    }

    private void loadAgreement() {
        f_2 params = new f_2("");
        params.c("code", "USER_RULES");
        params.a("version", (Object) "2");
        params.b("head", "android");
        d_2.d().b(params, new a_2.d<String>() {
            @Override
            public void a(String result) {
                Log.e("", "\u67e5\u8be2\u5730\u5740\u6210\u529f" + result);
                System.out.println("chkone.isChecked()："+"----------->"+result+"");
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    if (jsonObject.getBoolean("success")) {
                        String string = jsonObject.getString("resultData");

                        JSONObject jsonObject1 = new JSONObject(string);
                        String value = jsonObject1.getString("value");
                        System.out.println("value is ："+"----------->"+value+"");
                        WebView webView = (WebView) findViewById(R.id.agreement_webView);
                        webView.loadUrl(value);



                    }
                } catch (JSONException e) {
                }

            }
            @Override
            public void a(Throwable t, boolean isOnCallback) {
            }

            @Override
            public void a(a_2.c error) {
            }

            @Override
            public void a() {
            }
        });

    }
}
