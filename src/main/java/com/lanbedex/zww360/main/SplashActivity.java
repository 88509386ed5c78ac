/*
 * Decides where a launch goes after a splash screen and an optional start-page ad. initView
 * restores the cached user JSON and token from prefs into GlobalApplication. Each onResume that is
 * not marked as skipped either opens RechargeActivity for a deep link with type=1, which is
 * handled once, or runs the ad flow. In the ad flow, fetchAdvertise loads the first banner into
 * the background, and its onFinished starts a five-second countdown that feeds the skip label
 * through CountdownHandler. The countdown ending, a skip tap, or result 1007 from the ad page
 * calls enterHome. enterHome either opens the login preview or refreshes the profile and opens
 * HomeActivity.
 */
package com.lanbedex.zww360.main;

import android.content.Intent;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.lanbedex.zww360.R;
import com.lanbedex.zww360.base.BaseActivity;
import com.lanbedex.zww360.base.GlobalApplication;
import com.lanbedex.zww360.bean.AdvertiseBean;
import com.lanbedex.zww360.bean.UserBean;
import com.lanbedex.zww360.home.HomeActivity;
import com.lanbedex.zww360.utils.AppUtils;
import com.lanbedex.zww360.utils.JsonUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.xutils.x;
import org.xutils.http.RequestParams;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.view.annotation.ViewInject;

public class SplashActivity extends BaseActivity {

    @ViewInject(R.id.tv_count_time)
    private TextView countTimeView;

    private SplashActivity activity;
    private CountdownHandler countHandler;

    @ViewInject(R.id.iv_background)
    private ImageView backgroundView;

    private CountDownTimer countDownTimer;
    private Toast toast = null;
    /**
     * First entry of advertiseList; set on the UI thread once the banner list arrives, and read
     * when the background is tapped.
     */
    private AdvertiseBean advertise;
    private List<AdvertiseBean> advertiseList = new ArrayList<AdvertiseBean>();
    /**
     * Session token read from prefs in initView; enterHome and both requests use it.
     */
    String token;
    /**
     * Set once a deep link's type parameter has been acted on, so later onResume calls run the ad
     * flow instead of repeating the jump.
     */
    private boolean typeHandled = false;
    /**
     * Set after the ad page returns result 1007, so the onResume that follows does not restart the
     * ad flow.
     */
    private boolean skipped = false;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_splash;
    }

    @Override
    protected void initView() {
        activity = this;
        countHandler = new CountdownHandler(activity);

        // The cached user is parsed from JSON when present, otherwise cleared, and a missing token
        // is stored as an empty string. This lets HomeActivity have a user even if fetchUserInfo
        // fails later.
        String userJson = prefs.getString("userJson");
        token = prefs.getString("token");
        if (!TextUtils.isEmpty(userJson)) {
            UserBean userBean = JsonUtils.fromJson(UserBean.class, userJson);
            GlobalApplication.getInstance().setUser(userBean);
        } else {
            GlobalApplication.getInstance().setUser(null);
        }
        if (!TextUtils.isEmpty(token)) {
            GlobalApplication.getInstance().setToken(token);
        } else {
            GlobalApplication.getInstance().setToken("");
        }
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void initListener() {

    }

    /**
     * Starts the banner request at once and, on a separate one-second timer, shows the background.
     * Two seconds after that, the skip label becomes visible and clickable, about three seconds
     * after the start. The five-second countdown started by fetchAdvertise only writes the label
     * once it is visible.
     */
    private void startSplashAd() {
        countTimeView.setClickable(false);
        fetchAdvertise();
        new CountDownTimer(1000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                backgroundView.setVisibility(View.VISIBLE);
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        countTimeView.setClickable(true);
                        countTimeView.setVisibility(View.VISIBLE);
                    }
                }, 2000);
            }
        }.start();
    }

    @Override
    public void click(View view) {

        switch (view.getId()) {
            case R.id.tv_count_time:
                // Cancelling the countdown keeps its onFinish from calling enterHome a second
                // time.
                if (countDownTimer != null) countDownTimer.cancel();
                countTimeView.setClickable(false);
                enterHome();
                break;

            case R.id.iv_background:
                // Only a non-empty link starting with "http" opens the web page; any other link,
                // or no ad at all, shows a hint to use the skip button.
                if (advertise == null || TextUtils.isEmpty(advertise.getHyperlink())
                        || !advertise.getHyperlink().startsWith("http")) {
                    AppUtils.showToast("点击右上角\"跳过\"按钮进入首页", activity);
                    return;
                }
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                }
                Intent intent = new Intent(activity, CommonWebView.class);
                intent.putExtra("webUrl", advertise.getHyperlink());
                // Request code 1006 is sent, but onActivityResult checks only for result code
                // 1007.
                startActivityForResult(intent, 1006);
                break;

            default:
                break;

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        com.umeng.analytics.MobclickAgent.onResume(this);
        
        // 已跳过则不再处理
        if (skipped) {
            return;
        }
        
        // 处理deep link，type只处理一次
        if (!typeHandled && getIntent() != null && Intent.ACTION_VIEW.equals(getIntent().getAction())) {
            Uri uri = getIntent().getData();
            if (uri != null) {
                String type = uri.getQueryParameter("type");
                Log.d("SplashActivity", "type=" + type);
                if (!TextUtils.isEmpty(type)) {
                    typeHandled = true;
                    
                    // 根据type参数进行跳转
                    switch (type) {
                        case "1":
                            // 打开充值页面
                            Intent rechargeIntent = new Intent(activity, RechargeActivity.class);
                            startActivity(rechargeIntent);
                            break;
                        default:
                            startSplashAd();
                            break;
                    }
                } else {
                    // deep link但没有type参数，显示广告
                    startSplashAd();
                }
            } else {
                // deep link但数据为空，显示广告
                startSplashAd();
            }
        } else {
            // 不是deep link打开或type已处理，显示广告
            startSplashAd();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        com.umeng.analytics.MobclickAgent.onPause(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any request returning result code 1007 goes straight home. skipped is set because
        // onResume runs after onActivityResult when the screen returns.
        if (1007 == resultCode) {
            countTimeView.setClickable(false);
            enterHome();
            skipped = true;
        }
    }

    private void enterHome() {
        String id = prefs.getString("userId");
        // Both a non-empty token and a stored userId are needed to try the profile refresh;
        // otherwise the user goes to the login preview and this screen closes.
        if ( (token.equals(""))  || TextUtils.isEmpty(id)) {
            startActivity(new Intent(this, LoginPreViewActivity.class));
            finish();
            return;
        }

        fetchUserInfo(id);
    }

    private void fetchUserInfo(String memberId) {
        RequestParams params = new RequestParams("https://www.claw-machine.example:8080/icrane/api/member/info/getUserInfo");
        params.addBodyParameter("memberId", memberId);
        params.addParameter("token", token);
        params.addHeader("head", "android");
        x.http().post(params, new org.xutils.common.Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(final String result) {
                // The callback body is moved to the UI thread before the prefs writes and activity
                // starts.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject json = new JSONObject(result);
                            // On success the returned profile replaces the cached user. The listed
                            // fields are written to prefs under the keys the rest of the app
                            // reads, and HomeActivity opens. success=false sends the user to the
                            // login preview instead.
                            if (json.getBoolean("success")) {
                                String resultData = json.getString("resultData");
                                UserBean userBean = JsonUtils.fromJson(UserBean.class, resultData);
                                GlobalApplication.getInstance().setUser(userBean);
                                GlobalApplication.getInstance().setToken(token);
                                prefs.putString("userJson", resultData);
                                prefs.putString("token", token);
                                prefs.putString("phone", userBean.getMobile());
                                prefs.putString("userId",userBean.getId()+"");    //用户id
                                prefs.putString("memerId",userBean.getMemberID());    //用户编码
                                prefs.putString("coinsSum",userBean.getCoins()+"");
                                prefs.putString("superTicket",userBean.getAccount().getSuperTicket());
                                prefs.putString("loginPwd",userBean.getPassword());    //用户密码
                                prefs.putString("iconRealPath",userBean.getIconRealPath());  //用户头像
                                prefs.putString("Sname",userBean.getName());    //用户名
                                prefs.putString("Sgender",userBean.getGender());     //性别
                                prefs.putString("Sbirthday",userBean.getBirthday());    //生日
                                startActivity(new Intent(SplashActivity.this, HomeActivity.class));
                            } else {
                                startActivity(new Intent(SplashActivity.this, LoginPreViewActivity.class));
                            }
                            finish();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                });
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // A network error or cancel still opens HomeActivity, using the user restored from
                // prefs in initView.
                startActivity(new Intent(SplashActivity.this, HomeActivity.class));
                finish();
            }

            @Override
            public void onCancelled(org.xutils.common.Callback.CancelledException cancelled) {
                startActivity(new Intent(SplashActivity.this, HomeActivity.class));
                finish();
            }

            @Override
            public void onFinished() {

            }
        });
    }

    private void fetchAdvertise() {
        RequestParams params = new RequestParams("https://www.claw-machine.example:8080/icrane/api/banner/startPage");
        params.addBodyParameter("token", token);
        params.addParameter("version", "2");
        params.addHeader("head", "android");
        params.setConnectTimeout(3000);
        params.setReadTimeout(3000);
        x.http().post(params, new org.xutils.common.Callback.CommonCallback<String>() {

            // onFinished runs after success, error or cancel alike, so the countdown always starts
            // once the request ends, at most about three seconds given the timeouts. It is skipped
            // if the activity is already finishing.
            @Override
            public void onFinished() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isFinishing()) startCountdown();
                    }
                });
            }

            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject json = new JSONObject(result);
                    // An unsuccessful response returns early and leaves the placeholder background
                    // in place.
                    if (!json.getBoolean("success")) return;
                    String data = json.getString("resultData");
                    advertiseList = JsonUtils.parseList(data, AdvertiseBean.class);
                    if (advertiseList != null && advertiseList.size() > 0) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Only the first banner is used. Glide caches it on disk and shows
                                // splash_image until the image loads.
                                advertise = advertiseList.get(0);
                                if(advertise != null && !TextUtils.isEmpty(advertise.getImageUrl())) {
                                    Glide.with(activity).load(advertiseList.get(0).getImageUrl())
                                            .placeholder(R.drawable.splash_image).crossFade().diskCacheStrategy(DiskCacheStrategy.ALL).into(backgroundView);
                                }
                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                Log.e("SplashActivity", "广告请求异常");
            }

            @Override
            public void onCancelled(org.xutils.common.Callback.CancelledException cancelled) {
                Log.e("SplashActivity", "广告请求取消");
            }
        });
    }

    private void startCountdown() {
        // Any earlier countdown is cancelled first, because the ad flow can run again on a later
        // onResume and two timers would both call enterHome.
        if (countDownTimer != null) countDownTimer.cancel();
        countDownTimer = new CountDownTimer(5000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                // Each tick sends the whole seconds left as the message code. For example, 4800 ms
                // left sends 4 because of integer division. Ticks are dropped while the label is
                // hidden or after onDestroy has nulled the handler.
                if (countTimeView.getVisibility() == View.VISIBLE && countHandler != null) {
                    countHandler.sendEmptyMessage((int) (millisUntilFinished / 1000));
                }
            }

            @Override
            public void onFinish() {
                // The label is hidden and made unclickable before navigating, so a late tap cannot
                // call enterHome again.
                countTimeView.setVisibility(View.GONE);
                countTimeView.setClickable(false);
                enterHome();
            }
        };
        countDownTimer.start();
    }

    /**
     * Holds the activity only weakly, so a queued message does not keep a destroyed screen alive.
     * handleMessage formats msg.what as seconds into the splash_count_time string with the Chinese
     * locale.
     */
    private class CountdownHandler extends Handler {

        private WeakReference<SplashActivity> activityRef;

        public CountdownHandler(SplashActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            SplashActivity activity = activityRef.get();
            if (activity == null) return;
            int seconds = msg.what;
            countTimeView.setText(String.format(Locale.CHINA, activity.getString(R.string.splash_count_time), seconds));
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stopping the timer here keeps onFinish from calling enterHome after the screen is gone.
        // Removing all pending messages and nulling the handler stops any label update that is
        // still queued.
        if (countDownTimer != null) countDownTimer.cancel();
        if (countHandler != null) {
            countHandler.removeCallbacksAndMessages(null);
            countHandler = null;
        }
    }
}
