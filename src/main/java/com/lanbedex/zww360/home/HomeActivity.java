/*
 * Home screen that starts the app's background work and greets the user with a chain of dialogs.
 * initView stores the activity in the static instance, requests the storage, camera and microphone
 * permissions that are missing, posts message 1 so the handler runs a version check, adds
 * TestFragment, and binds ScreenRecordService unless the "record_enable" preference is false.
 * initListener reads the token and sends two requests: banner texts feed a ticker whose slide
 * animation cycles through them, and the popup-ad request always ends in showAdvertise, which then
 * runs the sign-in status check that picks a reward, expiry or sign dialog. The handler, the
 * dialogs and the static record-service helpers all use instance, so initView must run before
 * them.
 */
package com.lanbedex.zww360.home;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.lanbedex.zww360.R;
import com.lanbedex.zww360.base.BaseActivity;
import com.lanbedex.zww360.base.GlobalApplication;
import com.lanbedex.zww360.bean.AdvertiseBean;
import com.lanbedex.zww360.bean.SignStatuesBean;
import com.lanbedex.zww360.service.ScreenRecordService;
import com.lanbedex.zww360.update.UpdateChecker;
import com.lanbedex.zww360.update.UpdateService;
import com.lanbedex.zww360.utils.AppUtils;
import com.lanbedex.zww360.utils.JsonUtils;
import com.lanbedex.zww360.view.AdvertiseDialog;
import com.lanbedex.zww360.view.CardExpireDialog;
import com.lanbedex.zww360.view.CardRewardDialog;
import com.lanbedex.zww360.view.SeriesSignDialog;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeActivity extends BaseActivity {

    /**
     * Request code passed to requestPermissions in checkPermissions.
     */
    private int permissionRequestCode = 100;

    private static String logTag = HomeActivity.class.getSimpleName();

    @ViewInject(R.id.tv_test)
    private TextView scrollTextView;

    @ViewInject(R.id.hor_scroll)
    private HorizontalScrollView scrollView;

    private TestFragment testFragment;
    /**
     * Created in initView; onDestroy empties its queue.
     */
    private MessageHandler handler;

    private Animation scrollAnimation;

    /**
     * Index into scrollTexts of the text being shown. onAnimationRepeat advances it and wraps it
     * back to 0 after the last entry.
     */
    int scrollIndex = 0;

    /**
     * Holds the activity only weakly, so queued messages do not keep a destroyed screen alive. If
     * the reference is gone, the message is dropped. Contexts for the work itself come from the
     * static instance.
     */
    private static class MessageHandler extends Handler {
        private WeakReference<HomeActivity> activityRef;

        public MessageHandler(HomeActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            HomeActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                case 1://检查版本更新，下载地址通过消息2返回
                    // The checker gets this handler and the code 2, so it posts its result back
                    // here as message 2, with the download path in obj.
                    UpdateChecker checker = new UpdateChecker(HomeActivity.instance, this, 2);
                    checker.checkVersion();
                    break;
                case 2:
                    String downLoadPath = (String) msg.obj;
                    Log.e(logTag, "处理版本更新" +downLoadPath);
                    // A null or empty path means no update, so no download service is started.
                    if (downLoadPath != null && !TextUtils.isEmpty(downLoadPath)) {
                        activity.startService(new Intent(HomeActivity.instance, UpdateService.class).putExtra("downloadPath", downLoadPath));
                    }
                    break;

                default:
                    break;
            }

        }
    }

    /**
     * Ticker texts filled by loadScrollingBanner, holding only its non-empty entries. The shown
     * code adds to the list but never removes from it.
     */
    private List<String> scrollTexts = new ArrayList<>();

    /**
     * Attached in startScrollAnimation. Calling startAnimation again from the repeat callback
     * restarts the same animation, so the ticker keeps cycling instead of stopping after its
     * single repeat. With three texts, the shown index goes 0, 1, 2, 0, and so on.
     */
    private Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
            scrollTextView.setVisibility(View.VISIBLE);
            scrollView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
            scrollIndex = scrollIndex + 1;
            // Wraps at the list size. For a size of 3, index 2 becomes 3 and is reset to 0 before
            // get is called.
            if (scrollIndex == scrollTexts.size()) {
                scrollIndex = 0;
            }
            scrollTextView.setText(scrollTexts.get(scrollIndex));
            scrollView.startAnimation(animation);
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Once the animation really ends, the view's animation is dropped and the ticker text
            // is hidden.
            animation.cancel();
            scrollView.clearAnimation();
            scrollTextView.setVisibility(View.GONE);
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.activity_home;
    }

    @Override
    protected void initView() {
        // Registering here lets finishActivities, called on a double back press, close this screen
        // along with the others.
        GlobalApplication.getInstance().addActivity(this);
        // Must come before the handler is built and before bindRecordService, because both read
        // the static instance.
        instance = this;
        checkPermissions();
        handler = new MessageHandler(instance);
        // Message 1 starts the version check. Its answer comes back as message 2.
        handler.sendEmptyMessage(1);

        testFragment = new TestFragment();
        getSupportFragmentManager().beginTransaction().add(R.id.frame_layout_content, testFragment).commit();

        // If the preference was never saved it counts as true, so the recording service is bound
        // by default.
        if (prefs.getBoolean("record_enable", true)) {
            bindRecordService();
        }
    }

    /**
     * Posts the token and expects JSON with a boolean "success" and a "resultData" array of
     * strings. A missing key throws JSONException, which is caught and only printed, so the ticker
     * simply stays unstarted.
     */
    private void loadScrollingBanner() {
        RequestParams params = new RequestParams("https://api.clawgame.example:8080/icrane/api/banner/scrollingBanner");
        params.addParameter("token", token);
        params.addHeader("head", "android");
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject resultJson = new JSONObject(result);
                    if (resultJson.getBoolean("success")) {
                        JSONArray textJson = resultJson.getJSONArray("resultData");
                        if (textJson != null && textJson.length() > 0) {
                            for (int i = 0; i < textJson.length(); i ++) {
                                // Empty entries are skipped, so an array such as ["a", "", "b"]
                                // yields two texts.
                                if (!TextUtils.isEmpty(textJson.get(i).toString())) {
                                    scrollTexts.add(textJson.get(i).toString());
                                }
                            }

                            // The ticker only starts once at least one text was collected.
                            // Otherwise the text view keeps whatever visibility onResume gave it.
                            if (scrollTexts != null && scrollTexts.size() > 0) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        startScrollAnimation();
                                    }
                                });

                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable throwable, boolean isOnCallback) {
                Log.e(logTag, "获取首页抓取成功列表错误");
            }

            @Override
            public void onCancelled(Callback.CancelledException e) {
                Log.e(logTag, "获取首页抓取成功列表取消");
            }

            @Override
            public void onFinished() {
                Log.e(logTag, "获取首页抓取成功列表结束");
            }
        });

    }

    /**
     * Loads a new animation from the resource on every call and shows the text at the current
     * scrollIndex first. The listener then takes over advancing through the list.
     */
    private void startScrollAnimation() {
        scrollTextView.setVisibility(View.VISIBLE);
        scrollAnimation = AnimationUtils.loadAnimation(HomeActivity.instance, R.anim.test);
        scrollAnimation.setAnimationListener(animationListener);
        // One repeat makes onAnimationRepeat fire after the first pass. That is where the next
        // text is set and the animation is restarted.
        scrollAnimation.setRepeatCount(1);
        scrollTextView.setText(scrollTexts.get(scrollIndex));
        scrollView.startAnimation(scrollAnimation);
    }

    @Override
    protected void initData() {

    }

    private String token;
    private AdvertiseBean advertise;

    @Override
    protected void initListener() {
        // Read here before both requests, because each sends the token as a parameter.
        // checkSignStatus later reads the same field.
        token = prefs.getString("token");

        loadScrollingBanner();

        loadPopupAd();
    }

    @Override
    public void click(View v) {

    }

    /**
     * Collects each of the three permissions that is not yet granted and asks for them in a single
     * request. The request is only made on API 23 and above; older versions grant permissions at
     * install time.
     */
    private void checkPermissions() {
        boolean needRequest = false;
        int hasStorage = checkCallingOrSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE");
        int hasCamera = checkCallingOrSelfPermission("android.permission.CAMERA");
        int hasRecord = checkCallingOrSelfPermission("android.permission.RECORD_AUDIO");

        List<String> group = new ArrayList<>();
        if (hasStorage != PackageManager.PERMISSION_GRANTED) {
            group.add("android.permission.WRITE_EXTERNAL_STORAGE");
            needRequest = true;
        }
        if (hasCamera != PackageManager.PERMISSION_GRANTED) {
            group.add("android.permission.CAMERA");
            needRequest = true;
        }
        if (hasRecord != PackageManager.PERMISSION_GRANTED) {
            group.add("android.permission.RECORD_AUDIO");
            needRequest = true;
        }

        if (needRequest) {
            // Holds only the missing permissions. For example, if only the camera is denied, the
            // array has length 1.
            String[] permissionArray = group.toArray(new String[group.size()]);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(permissionArray, permissionRequestCode);
            }
        }
    }

    /**
     * 广告请求
     */
    private void loadPopupAd() {
        // Asks for popup ads with version "2" and keeps only the first ad in the returned list.
        // advertise stays null when the list is empty or the call fails.
        RequestParams params = new RequestParams("https://api.clawgame.example:8080/icrane/api/banner/popUpAd");
        params.addParameter("token", token);
        params.addParameter("version", "2");
        params.addHeader("head", "android");
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject resultJson = new JSONObject(result);
                    if (resultJson.getBoolean("success")) {
                        List<AdvertiseBean> advertiseList = JsonUtils.parseList(resultJson.getString("resultData"), AdvertiseBean.class);
                        if (advertiseList != null && advertiseList.size() > 0) {
                            advertise = advertiseList.get(0);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable throwable, boolean isOnCallback) {
                Log.e(logTag, "广告请求异常");
            }

            @Override
            public void onCancelled(Callback.CancelledException e) {
                Log.e(logTag, "广告请求取消");
            }

            // onFinished runs after success, error or cancellation alike. The ad dialog and then
            // the sign-in check therefore happen even when the ad request fails.
            @Override
            public void onFinished() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showAdvertise();
                    }
                });
            }
        });
    }

    /**
     * 显示广告
     */
    private void showAdvertise() {
        // Each ad id is shown once. Its id is saved before the dialog appears, so the same id is
        // skipped next time and a different id is shown again. The sign-in check follows either
        // when the dialog is dismissed or right away when no dialog is shown.
        String saveAdvertiseId = prefs.getString("saveAdvertiseId");
        if (advertise != null && (TextUtils.isEmpty(saveAdvertiseId) || !saveAdvertiseId.equals(advertise.getId()))) {
            prefs.putString("saveAdvertiseId", advertise.getId());
            AdvertiseDialog advertiseDialog = new AdvertiseDialog(HomeActivity.instance, advertise);
            advertiseDialog.show();
            advertiseDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    checkSignStatus();
                }
            });
        } else {
            checkSignStatus();
        }
    }

    /**
     * 获取签到状态
     */
    private void checkSignStatus() {
        // Posts memberId and token in a form body on a new OkHttpClient. OkHttp runs the callbacks
        // on a background thread, which is why all dialog and toast work below is moved to the UI
        // thread.
        String userId = prefs.getString("userId");
        OkHttpClient okHttpClient = new OkHttpClient();
        FormBody formBody = new FormBody.Builder().add("memberId", userId).add("token", token).build();
        Request request = new Request.Builder().url("https://api.clawgame.example:8080/icrane/api/signedSheet/hassign")
                .post(formBody).addHeader("head", "android").build();

        okHttpClient.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {

            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                if (response.body() != null) {
                    // The body can only be read once, so it is kept in result for both logging and
                    // parsing.
                    String result = response.body().string();
                    if (!TextUtils.isEmpty(result)) {
                        Log.d(logTag, "请求获取签到状态，返回：" + result);
                        try {
                            final JSONObject resultJson = new JSONObject(result);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        if (resultJson.getBoolean("success")) {
                                            String resultData = resultJson.getString("resultData");
                                            if (!TextUtils.isEmpty(resultData)) {
                                                JSONArray jsonArray = new JSONArray(resultData);
                                                // Only the first element of the resultData array is
                                                // used, and it is also stored application-wide
                                                // through setSignStatus.
                                                SignStatuesBean bean = (SignStatuesBean) JsonUtils.fromJson(SignStatuesBean.class, ((JSONObject) jsonArray.get(0)).toString());
                                                GlobalApplication.getInstance().setSignStatus(bean);
                                                // A status of 0 leads to the card checks and 2 to
                                                // the sign dialog; any other value does nothing.
                                                // Example: weeksdays 5 with weeksstatus false shows
                                                // CardRewardDialog with 1000. If weeksstatus is true
                                                // and monthdays is 0, CardExpireDialog with 1001 is
                                                // shown instead. A negative weeksdays skips the
                                                // weekly card and applies only the monthly checks.
                                                switch (bean.getSignstatus()) {
                                                    case 0:
                                                        if (bean.getWeeksdays() > 0) {
                                                            if (!bean.isWeeksstatus()) {
                                                                new CardRewardDialog(HomeActivity.instance, 1000).show();
                                                            } else {
                                                                if (bean.getMonthdays() > 0) {
                                                                    if (!bean.isMonthstatus()) {
                                                                        new CardRewardDialog(HomeActivity.instance, 1001).show();
                                                                    }
                                                                } else if (bean.getMonthdays() == 0) {
                                                                    new CardExpireDialog(HomeActivity.instance, 1001).show();
                                                                }
                                                            }
                                                        } else if (bean.getWeeksdays() == 0) {
                                                            new CardExpireDialog(HomeActivity.instance, 1000).show();
                                                        } else {
                                                            if (bean.getMonthdays() > 0) {
                                                                if (!bean.isMonthstatus()) {
                                                                    new CardRewardDialog(HomeActivity.instance, 1001).show();
                                                                }
                                                            } else if (bean.getMonthdays() == 0) {
                                                                new CardExpireDialog(HomeActivity.instance, 1001).show();
                                                            }
                                                        }
                                                        break;

                                                    case 2://签到一般处理流程
                                                        showSignDialog(bean.getSigndays());
                                                        break;

                                                    default:
                                                        break;

                                                }
                                            } else {
                                                AppUtils.showToast("签到出错", HomeActivity.instance);
                                            }

                                        } else {
                                            // When statusCode is "403", the user is logged out and
                                            // this screen is finished. The server's non-empty
                                            // message replaces the default text. A toast is shown
                                            // in both cases.
                                            String errorTxt = "签到出错";
                                            if ("403".equals(resultJson.getString("statusCode"))) {
                                                if (!TextUtils.isEmpty(resultJson.getString("message"))) {
                                                    errorTxt = resultJson.getString("message");
                                                }
                                                AppUtils.logout(instance);
                                                finish();
                                            }
                                            AppUtils.showToast(errorTxt, HomeActivity.instance);
                                        }

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    /**
     * Marked non-cancelable, so it cannot be dismissed with the back key or by tapping outside it.
     */
    private void showSignDialog(int days) {
        SeriesSignDialog signDialog = new SeriesSignDialog(instance, days);
        signDialog.setCancelable(false);
        signDialog.show();
    }

    @Override
    protected void onDestroy() {
        // Removes queued messages, so a pending version-check message cannot run against a
        // destroyed screen.
        handler.removeCallbacksAndMessages(null);
        if (prefs.getBoolean("record_enable", true)) {
            // Unbinds only on API 21 and above, and only when the service reference exists and
            // reports running. recordService is set solely by onServiceConnected.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (recordService != null && recordService.isRunning()) {
                    unbindRecordService();
                }
            }
        }
        super.onDestroy();
    }

    /**
     * Time of the previous back press. It starts at 0, so the first press always shows the toast.
     */
    private long lastBackPressTime = 0;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // With presses at t and t+1500 ms, the second press exits. If the second press comes
            // at t+2500 ms, the toast shows again and the clock restarts.
            if (System.currentTimeMillis() - lastBackPressTime > 2000) {
                AppUtils.showToast("再按一次退出应用", getApplicationContext());
                lastBackPressTime = System.currentTimeMillis();
            } else {
                MobclickAgent.onKillProcess(HomeActivity.instance);
                GlobalApplication.getInstance().finishActivities();
            }
            // Returning without calling super.onKeyDown leaves the default back handling out for
            // this key.
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Set in initView. Used as the context by the handler, the dialogs and the static service
     * helpers.
     */
    public static HomeActivity instance;

    /**
     * Returns false while no activity instance exists. Otherwise it returns the result of
     * bindService, where BIND_AUTO_CREATE creates the service if it is not running.
     */
    public static Boolean bindRecordService() {
        if (instance == null) {
            return false;
        }
        Intent serviceIntent = new Intent(instance, ScreenRecordService.class);
        return instance.bindService(serviceIntent, recordConnection, Context.BIND_AUTO_CREATE);
    }

    public static void unbindRecordService() {
        instance.unbindService(recordConnection);
    }

    public static ScreenRecordService recordService;
    /**
     * One static connection shared by the bind and unbind helpers. On connect, the binder is cast
     * to ScreenRecordService.LocalBinder to obtain the service object.
     */
    public static ServiceConnection recordConnection = new ServiceConnection() {
        @Override
        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            recordService = ((ScreenRecordService.LocalBinder) iBinder).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
        }
    };

    /**
     * Restarts the ticker after a pause when texts are loaded and hides it otherwise. The index
     * moves forward only when it is neither 0 nor the last entry. With 4 texts, index 1 becomes 2,
     * while 0 and 3 stay put.
     */
    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        if (scrollTexts != null && scrollTexts.size() > 0) {
            if (scrollIndex != 0 && scrollIndex < scrollTexts.size() - 1) {
                scrollIndex++;
            }
            scrollTextView.setVisibility(View.VISIBLE);
            scrollTextView.setText(scrollTexts.get(scrollIndex));
            scrollView.startAnimation(scrollAnimation);
        } else {
            scrollTextView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        // Clearing the animation stops the ticker while the screen is not visible. onResume starts
        // it again.
        scrollView.clearAnimation();
    }

}
