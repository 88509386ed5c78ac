/*
 * Shows a help page in a WebView whose address the server supplies. It posts the code "FAQ" to the
 * aboutUs endpoint. On a successful reply it reads the URL from the nested "value" field and falls
 * back to the "webUrl" intent extra when that field is empty. A false success flag or malformed
 * JSON produces a toast instead of a page.
 */
package com.lanbedex.zww360.setting;

import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import com.lanbedex.zww360.R;
import com.lanbedex.zww360.base.BaseActivity;
import com.lanbedex.zww360.utils.AppUtils;
import com.lanbedex.zww360.view.TitleBar;

import org.xutils.common.Callback;
import org.xutils.x;
import org.xutils.http.RequestParams;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.view.annotation.ViewInject;

public class AboutUsActivity extends BaseActivity {

	@ViewInject(R.id.normal_question_title_bar)
	private TitleBar titleBar;

	/**
	 * Keeps a reference to this activity so the anonymous HTTP callback can pass it as the context
	 * for toasts.
	 */
	private AboutUsActivity activity;

	/**
	 * Starts as the intent extra and is replaced by the server's address only when that address is
	 * non-empty; the WebView loads whatever it holds.
	 */
	private String webUrl;

	private String questionUrl = "https://p.claw-app.example/?r=doll/question";
	
	@Override
	protected int getLayoutId() {
		return R.layout.about_us_activity;
	}

	@Override
	protected void initView() {
		activity = this;
		titleBar.setTitleRes(R.string.common_problem).hideRightViews().setLeftClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		if (getIntent() != null) {
			webUrl = getIntent().getStringExtra("webUrl");
		}
	}

	@Override
	protected void initData() {
		titleBar.setLeftClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void initListener() {
		// The page URL is only known once this request answers, so the WebView loads nothing until
		// then.
		loadAboutUs();
	}

	@Override
	public void click(View view) {

	}
	
	private void loadAboutUs() {
		RequestParams params = new RequestParams("https://www.claw-app.example:8080/icrane/api/aboutUs/getAboutUs");
		params.addBodyParameter("code", "FAQ");
		params.addHeader("head", "android");
		x.http().post(params, new Callback.CommonCallback<String>() {
			
			@Override
			public void onSuccess(String result) {
				Log.e("", "查询地址成功" + result);
                System.out.println("chkone.isChecked()："+"----------->" + result+ "----------->");
				try {
					JSONObject jsonObject = new JSONObject(result);
					// getBoolean throws JSONException when "success" is missing or not a boolean,
					// which lands in the catch below.
					if (jsonObject.getBoolean("success")) {
						String jsonResult = jsonObject.getString("resultData");
						String address = new JSONObject(jsonResult).getString("value");
						System.out.println("value is ："+"----------->" + address+ "----------->");
						if (!TextUtils.isEmpty(address)) {
							webUrl = address;
						}
						((WebView) findViewById(R.id.webView)).loadUrl(webUrl);
					} else {
						AppUtils.showToast("常见问题链接失败", activity);
					}
				} catch (JSONException e) {
					AppUtils.showToast("常见问题异常", activity);
				}
				
			}
			
			// Network failures and cancellations show nothing; the WebView stays empty.
			@Override
			public void onError(Throwable throwable, boolean isOnCallback) {
			}
			
			@Override
			public void onCancelled(Callback.CancelledException httpException) {
			}
			
			@Override
			public void onFinished() {
			}
		});
	}
}
