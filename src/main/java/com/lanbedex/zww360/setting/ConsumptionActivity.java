/*
 * Shows the member's coin and super-ticket balances and a list of past charge records. After
 * initListener reads the token and userId from prefs, loadUserInfo posts to the user-info
 * endpoint. A good reply refreshes the shared GlobalApplication user and token, caches profile
 * fields in prefs, and sets the balance texts and recharge button image. Every resume, and every
 * "refreshCoins" broadcast, calls loadConsumptionHistory again, which swaps in a new adapter and
 * shows the empty-warning layout whenever no rows can be shown. The receiver is registered in
 * initView and unregistered in onDestroy.
 */
package com.lanbedex.zww360.setting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.lanbedex.zww360.R;
import com.lanbedex.zww360.adapter.ConsumptionAdapter;
import com.lanbedex.zww360.base.BaseActivity;
import com.lanbedex.zww360.base.GlobalApplication;
import com.lanbedex.zww360.bean.ConsumptionBean;
import com.lanbedex.zww360.bean.UserBean;
import com.lanbedex.zww360.main.RechargeActivity;
import com.lanbedex.zww360.utils.JsonUtils;
import com.lanbedex.zww360.view.TitleBar;

import java.util.ArrayList;

import org.xutils.common.Callback;
import org.xutils.x;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ViewInject;
import org.json.JSONException;
import org.json.JSONObject;

public class ConsumptionActivity extends BaseActivity {

	/**
	 * Views bound by ViewInject to ids in the consumption layout.
	 */
	@ViewInject(R.id.title_bar_consumption)
	private TitleBar titleBar;
	@ViewInject(R.id.consumption_listView)
	private ListView listView;
	@ViewInject(R.id.rl_noconsum_data_warn)
	private RelativeLayout emptyWarnLayout;
	@ViewInject(R.id.consumption_mytotal_money)
	private TextView totalMoneyText;
	@ViewInject(R.id.consumption_my_strong_coin)
	private TextView strongCoinText;
	@ViewInject(R.id.consumption_recharge)
	private ImageView rechargeButton;

	/**
	 * Registered in initView and unregistered in onDestroy; the null check there covers the case
	 * where initView never ran.
	 */
	private RefreshCoinsReceiver refreshReceiver;

	/**
	 * Replaced with a fresh adapter on every history load, not updated in place.
	 */
	private ConsumptionAdapter adapter;
	/**
	 * Read from prefs in initListener; loadConsumptionHistory expects it set before the first
	 * resume.
	 */
	private String userId;
	private String token;
	/**
	 * Kept so the anonymous callbacks can pass the activity as a Context, because inside them
	 * `this` is the callback.
	 */
	private ConsumptionActivity activity;

	@Override
	protected int getLayoutId() {
		return R.layout.consumption;
	}

	@Override
	protected void initView() {
		activity = ConsumptionActivity.this;
		// Blank title; the left button closes the screen.
		titleBar.setTitle("").setLeftClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		}).hideRightViews();

		refreshReceiver = new RefreshCoinsReceiver();
		IntentFilter filter = new IntentFilter();
		// Only this exact action string reaches onReceive; a sender must use the same text.
		filter.addAction("refreshCoins");
		registerReceiver(refreshReceiver, filter);
	}

	@Override
	protected void initData() {

	}

	@Override
	protected void initListener() {
		// The token must be read before loadUserInfo runs, since that method takes the token from
		// this field and not from a parameter.
		token = prefs.getString("token");
		userId = prefs.getString("userId");
		loadUserInfo(userId);
	}

	@Override
	protected void onResume() {
		super.onResume();
		com.umeng.analytics.MobclickAgent.onResume(this);
		// Reloading on every resume refreshes the list after the user comes back from the recharge
		// screen.
		loadConsumptionHistory();
	}

	/**
	 * Posts memberId as a body parameter, the token as a parameter and the header "head: android".
	 * A success reply has its resultData parsed into ConsumptionBean rows. A false success flag,
	 * malformed JSON, an error or a cancel all show the empty-warning layout instead.
	 */
	private void loadConsumptionHistory() {
		RequestParams params = new RequestParams("https://www.server.example:8080/icrane/api/charge/chargeHistory");
		params.addBodyParameter("memberId",userId);
		params.addParameter("token",token);
		params.addHeader("head","android");
		x.http().post(params, new Callback.CommonCallback<String>() {
			@Override
			public void onSuccess(String result) {
				Log.e("","获取用户消费数据成功"+result);
				try {
					JSONObject object = new JSONObject(result);
					if(object.getBoolean("success")){
						String resultData = object.getString("resultData");

						ArrayList<ConsumptionBean> consumptionList = (ArrayList<ConsumptionBean>) JsonUtils.parseArray(resultData, ConsumptionBean[].class);
						if(consumptionList != null && !consumptionList.isEmpty()){
							Log.e("","用户消费列表信息"+consumptionList.get(0).getChargeDate());
						}
						// For example, resultData "[]" gives an empty list, so the warning is
						// shown, but the adapter below is still replaced and the old rows
						// disappear.
						if(consumptionList != null && !consumptionList.isEmpty()){
							emptyWarnLayout.setVisibility(View.GONE);
						}else{
							emptyWarnLayout.setVisibility(View.VISIBLE);
						}
						adapter = new ConsumptionAdapter(ConsumptionActivity.this,consumptionList);
						listView.setAdapter(adapter);
					}else{
						// The previous adapter stays in place here; only the warning is shown over
						// it.
						emptyWarnLayout.setVisibility(View.VISIBLE);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					emptyWarnLayout.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onError(Throwable throwable, boolean isOnCallback) {
				emptyWarnLayout.setVisibility(View.VISIBLE);
			}

			@Override
			public void onFinished() {
			}

			@Override
			public void onCancelled(Callback.CancelledException e) {
				emptyWarnLayout.setVisibility(View.VISIBLE);
			}
		});
	}

	@Override
	public void click(View view) {
		switch (view.getId()){
			case R.id.consumption_recharge:
				startActivity(new Intent(activity, RechargeActivity.class));
				break;
		}
	}

	/**
	 * The userId parameter fills memberId, but the token comes from the field. Errors and cancels
	 * are ignored, so the balance texts keep whatever they last showed.
	 */
	private void loadUserInfo(String userId) {
		RequestParams params = new RequestParams("https://www.server.example:8080/icrane/api/member/info/getUserInfo");
		params.addBodyParameter("memberId",userId);
		params.addParameter("token",token);
		params.addHeader("head","android");
		x.http().post(params, new Callback.CommonCallback<String>() {
			@Override
			public void onSuccess(final String response) {
				// Prefs writes and view updates are all done inside this Runnable on the UI
				// thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							JSONObject object = new JSONObject(response);
							if (object.getBoolean("success")) {
								String stringUser = object.getString("resultData");
								UserBean user = JsonUtils.fromJson(UserBean.class, stringUser);
								// Updating the shared user and token lets other screens read the
								// fresh values without another request.
								GlobalApplication.getInstance().setUser(user);
								GlobalApplication.getInstance().setToken(token);
								prefs.putString("userJson", stringUser);
								prefs.putString("token", token);
								// Overwrites the userId pref read in initListener with the id the
								// server returned.
								prefs.putString("userId", String.valueOf(user.getId()));
								prefs.putString("memerId", user.getMemberID());
								prefs.putString("coinsSum", String.valueOf(user.getCoins()));
								prefs.putString("superTicket", user.getAccount().getSuperTicket());
								prefs.putString("loginPwd",user.getPassword());//用户登录密码
								prefs.putString("iconRealPath",user.getIconRealPath());
								prefs.putString("Sname",user.getName());
								prefs.putString("Sgender",user.getGender());
								prefs.putString("Sbirthday", user.getBirthday());
								totalMoneyText.setText(user.getCoins() + "");
								strongCoinText.setText(user.getAccount().getSuperTicket());
								// No first charge yet: Glide loads the first_recharge image with
								// full disk caching. Otherwise the already_recharged image is set
								// directly.
								if (!user.getAccount().getCoinFirstCharge()) {
									Glide.with(activity).load(R.drawable.first_recharge).diskCacheStrategy(DiskCacheStrategy.ALL).into(rechargeButton);
								} else {
									rechargeButton.setImageResource(R.drawable.already_recharged);
								}
							} else {
								// A false success flag falls back to the balances cached in prefs
								// by an earlier good load. A JSON error leaves the texts
								// unchanged.
								totalMoneyText.setText(prefs.getString("coinsSum"));
								strongCoinText.setText(prefs.getString("superTicket"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
			}

			@Override
			public void onError(Throwable throwable, boolean isOnCallback) {

			}

			@Override
			public void onFinished() {

			}

			@Override
			public void onCancelled(Callback.CancelledException e) {

			}
		});
	}


	@Override
	public void onPause() {
		super.onPause();
		// Pairs with the analytics call in onResume.
		com.umeng.analytics.MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(refreshReceiver!=null){
			unregisterReceiver(refreshReceiver);
		}
	}

	/**
	 * Handles the post-recharge broadcast. Each int extra defaults to -1, meaning absent, and only
	 * a present value updates its text before the history is reloaded. For example, coinsSum=50
	 * with no superTicket sets the total to "50" and leaves the super-ticket text unchanged.
	 */
	class RefreshCoinsReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("refreshCoins".equals(action)){
				//充值完成后，刷新自己的娃娃币
				int coinsSum = intent.getIntExtra("coinsSum",-1);
				int superTicket = intent.getIntExtra("superTicket",-1);
				Log.e("","充值后娃娃币--"+coinsSum);
				if(coinsSum!=-1){
					totalMoneyText.setText(String.valueOf(coinsSum));
				}
				if(superTicket!=-1){
					strongCoinText.setText(String.valueOf(superTicket));
				}
				loadConsumptionHistory();
			}
		}
	}
}
