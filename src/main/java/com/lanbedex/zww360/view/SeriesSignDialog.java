/*
 * Shows the consecutive-sign-in dialog: a three-column grid of six daily rewards (5, then 10
 * coins), a separate seventh-day tile worth 30, the user's coin total from preferences and the
 * count of days already signed. Tapping sign switches the button to its signed look and posts
 * memberId and token to signedSheet/sign. The OkHttp callback computes the new total locally,
 * saves it, broadcasts "refreshCoins" and posts message 1 to a main-thread handler; failures post
 * message 2, which restores the button and toasts. Message 1 marks the tile and flies a coin image
 * to the counter; when the animation ends the counter is reloaded and the dialog dismissed.
 * Dismissal then opens the next weekly or monthly card dialog based on the sign status.
 */
package com.lanbedex.zww360.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanbedex.zww360.R;
import com.lanbedex.zww360.adapter.SeriesSignAdapter;
import com.lanbedex.zww360.base.GlobalApplication;
import com.lanbedex.zww360.bean.SeriesSignBean;
import com.lanbedex.zww360.bean.SignStatuesBean;
import com.lanbedex.zww360.utils.AppUtils;
import com.lanbedex.zww360.utils.PrefsHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 连续签到领取奖励的对话框
 */

public class SeriesSignDialog extends Dialog {

    /**
     * The host activity inflates views, resolves drawables and strings, sends the coin broadcast
     * and is passed to the chained card dialogs.
     */
    private Activity activity;

    private KaTongTextView daysText; // 连续签到天数
    private KaTongTextView coinsText; // 币值
    private ImageView closeButton; // 关闭按钮
    private KaTongTextView signButton; // 签到按钮
    /**
     * Saved in the constructor so case 2 of the handler can restore the button's unsigned
     * background after a failure.
     */
    private Drawable signBackground; // 签到按钮未签到时的背景
    private RecyclerView recyclerView;
    private SeriesSignAdapter adapter;
    private List<SeriesSignBean> signItems = new ArrayList<>(); // 每日签到对象的集合
    /**
     * Both the count of signed days and the index of today's tile: 0 to 5 picks a grid item, 6 or
     * more picks the seventh-day tile. For example, 2 marks the third item and adds its reward of
     * 10.
     */
    private int signedDays = -1; // 已签到天数
    private PrefsHelper prefs;
    private RelativeLayout sevenDayLayout;
    private KaTongTextView sevenDayText;
    private ImageView sevenDayImage;

    public SeriesSignDialog(@NonNull Activity activity, int signedDays) {
        super(activity, R.style.commondialogstyle);
        this.activity = activity;
        this.signedDays = signedDays;
        View dialog = LayoutInflater.from(this.activity).inflate(R.layout.dialog_series_sign, null);
        closeButton = dialog.findViewById(R.id.iv_series_sign_close);
        daysText = dialog.findViewById(R.id.tv_series_sign_days);
        // Shows the count as passed in; after a successful sign the handler rewrites it with
        // signedDays + 1.
        daysText.setText(String.format(Locale.CHINA, this.activity.getString(R.string.series_sign_days), signedDays));
        coinsText = dialog.findViewById(R.id.tv_coins);
        sevenDayLayout = dialog.findViewById(R.id.rl_seven_series_sign);
        sevenDayText = dialog.findViewById(R.id.tv_seven_text);
        // 分段设置两种文字样式
        SpannableString spannableString = new SpannableString("+30币");
        spannableString.setSpan(new TextAppearanceSpan(this.activity, R.style.style1), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new TextAppearanceSpan(this.activity, R.style.style0), 1, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new TextAppearanceSpan(this.activity, R.style.style1), 3, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sevenDayText.setText(spannableString, TextView.BufferType.SPANNABLE);
        prefs = PrefsHelper.getInstance(this.activity);
        // The "coinsSum" preference holds the total as a string; requestSign rewrites it and the
        // animation's end reads it back.
        coinsText.setText(prefs.getString("coinsSum")); // 币剩余条数

        // 连续签到对应的天数列表
        recyclerView = dialog.findViewById(R.id.series_sign_recycler_view);
        // 网格布局管理器，一行三个
        recyclerView.setLayoutManager(new GridLayoutManager(this.activity, 3));
        // 初始化签到的item
        initSignItems();
        // initSignItems must run first so the adapter receives the six filled items; signedDays is
        // passed along as well.
        adapter = new SeriesSignAdapter(this.activity, signItems, this.signedDays);
        // 绑定adapter
        recyclerView.setAdapter(adapter);

        signButton = dialog.findViewById(R.id.tv_sign);
        // Captured before any click changes it, so it is always the original unsigned background.
        signBackground = signButton.getBackground();
        sevenDayImage = dialog.findViewById(R.id.iv_series_sign_item_seven_image);

        setContentView(dialog);
        bindListeners();
    }

    /**
     * 新建6个每日签到的对象
     */
    private void initSignItems() {
        // Position i is day i + 1; requestSign reads the reward at index signedDays and parses it
        // with Integer.valueOf, so rewards must stay numeric strings.
        signItems.add(new SeriesSignBean("第一天", "5"));
        signItems.add(new SeriesSignBean("第二天", "10"));
        signItems.add(new SeriesSignBean("第三天", "10"));
        signItems.add(new SeriesSignBean("第四天", "10"));
        signItems.add(new SeriesSignBean("第五天", "10"));
        signItems.add(new SeriesSignBean("第六天", "10"));
    }

    private void bindListeners() {
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // 签到、请求网络
        signButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 将签到按钮状态改为已签到状态
                signButton.setClickable(false);
                signButton.setBackground(ContextCompat.getDrawable(activity, R.drawable.bg_series_sign_bottom_signed));
                signButton.setText("已签到");
                requestSign();
            }
        });
        // Weekly days above 0: an unclaimed weekly reward opens its dialog, which handles the
        // monthly step on its own dismissal; if the weekly reward is claimed, the monthly reward
        // or monthly expiry follows. Weekly days exactly 0 opens only the weekly expiry notice.
        // Monthly checks are reached directly only when weekly days are negative.
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                SignStatuesBean signStatuesBean = GlobalApplication.getInstance().getSignStatus();
                if (signStatuesBean.getWeeksdays() > 0) {
                    if (!signStatuesBean.isWeeksstatus()) {
                        new CardRewardDialog(activity, 1000).show();
                    } else if (signStatuesBean.getMonthdays() > 0) {
                        if (!signStatuesBean.isMonthstatus()) {
                            new CardRewardDialog(activity, 1001).show();
                        }
                    } else if (signStatuesBean.getMonthdays() == 0) {
                        new CardExpireDialog(activity, 1001).show();
                    }
                } else if (signStatuesBean.getWeeksdays() == 0) {
                    new CardExpireDialog(activity, 1000).show();
                } else if (signStatuesBean.getMonthdays() > 0) {
                    if (!signStatuesBean.isMonthstatus()) {
                        new CardRewardDialog(activity, 1001).show();
                    }
                } else if (signStatuesBean.getMonthdays() == 0) {
                    new CardExpireDialog(activity, 1001).show();
                }
            }
        });
    }

    /**
     * 请求签到，传递用户的token和id
     */
    private void requestSign() {
        final PrefsHelper prefsHelper = PrefsHelper.getInstance(activity);
        String memberId = prefsHelper.getString("userId");
        // Unlike the card reward request, the token here is read from preferences under "token".
        String token = prefsHelper.getString("token");
        OkHttpClient client = new OkHttpClient();
        FormBody formBody = new FormBody.Builder()
                .add("memberId", memberId)
                .add("token", token)
                .build();
        Request request = new Request.Builder()
                .url("https://www.crane-app.example:8080/icrane/api/signedSheet/sign")
                .post(formBody)
                .build();
        // Callbacks run on an OkHttp worker thread, so every UI change is routed through the
        // main-looper handler.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                Log.e("SeriesSignDialog", "" + e.getMessage());
                // Message 2 carries the text to toast and restores the sign button.
                handler.sendMessage(handler.obtainMessage(2, activity.getString(R.string.connect_failed)));
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                // With a null body or empty text the callback returns without posting a message,
                // so the button stays in its signed state.
                if (response.body() != null) {
                    String responseText = response.body().string();
                    if (TextUtils.isEmpty(responseText)) {
                        return;
                    }
                    Log.d("SeriesSignDialog", "请求签到成功，返回：" + responseText);
                    try {
                        JSONObject jsonObject = new JSONObject(responseText);
                        String message = jsonObject.getString("message");
                        // A false "success" posts the server's own message as a failure, restoring
                        // the button.
                        if (!jsonObject.getBoolean("success")) {
                            handler.sendMessage(handler.obtainMessage(2, message));
                            return;
                        }
                        // 发送广播，通知币已改变
                        Intent broadcastIntent = new Intent("refreshCoins");
                        int signCoins;
                        // The new total is computed locally: current coins plus today's reward.
                        // For example, 100 coins with signedDays 0 gives 105, with signedDays 3
                        // gives 110, and with signedDays 6 gives 130.
                        if (signedDays < 6) {
                            int coins = GlobalApplication.getInstance().getUserBean().getCoins();
                            int reward = Integer.valueOf(signItems.get(signedDays).getReward());
                            signCoins = reward + coins;
                        } else {
                            int coins = GlobalApplication.getInstance().getUserBean().getCoins();
                            signCoins = coins + 30;
                        }
                        String coinsSum = String.valueOf(signCoins);
                        // The same total is stored as a string in preferences, as an int in the
                        // user bean, and as an int extra "coinsSum" on the broadcast.
                        prefsHelper.putString2("coinsSum", String.valueOf(coinsSum)); // 在偏好设置中保存币值条目
                        GlobalApplication.getInstance().getUserBean().setCoins(signCoins);
                        broadcastIntent.putExtra("coinsSum", signCoins);
                        activity.sendBroadcast(broadcastIntent);
                        // Message 1 starts the success UI: tile marking and the reward animation.
                        handler.sendMessage(handler.obtainMessage(1));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // Unparseable JSON or missing keys fall back to the server_error text via
                        // message 2.
                        handler.sendMessage(handler.obtainMessage(2, activity.getString(R.string.server_error)));
                    }
                }
            }
        });
    }

    /**
     * Bound to the main looper, so handleMessage always runs on the UI thread even though messages
     * come from OkHttp threads.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // 更新界面
                case 1:
                    // The count is advanced by one locally rather than read from the response.
                    daysText.setText(String.format(Locale.CHINA, activity.getString(R.string.series_sign_days), signedDays + 1));
                    if (signedDays < 6) {
                        // 前六天的item
                        SeriesSignAdapter.ViewHolder holder = (SeriesSignAdapter.ViewHolder) recyclerView.getChildViewHolder(recyclerView.getChildAt(signedDays));
                        holder.itemLayout.setBackground(ContextCompat.getDrawable(activity, R.drawable.bg_series_sign_item_signed));
                        holder.signedImage.setVisibility(View.VISIBLE);
                        holder.rewardText.setBackground(ContextCompat.getDrawable(activity, R.drawable.bg_series_sign_text_signed));
                    } else {
                        // signedDays 6 or more marks the seventh-day tile instead of a grid item.
                        sevenDayLayout.setBackground(ContextCompat.getDrawable(activity, R.drawable.bg_series_sign_item_signed));
                        sevenDayImage.setVisibility(View.VISIBLE);
                        sevenDayText.setBackground(ContextCompat.getDrawable(activity, R.drawable.bg_series_sign_text_signed));
                    }
                    // 弹出动画
                    showRewardAnimation();
                    break;
                // 签到失败，恢复签到按钮
                case 2:
                    // Reverts the clicked state to what the constructor captured; msg.obj holds
                    // the text to toast.
                    signButton.setClickable(true);
                    signButton.setBackground(signBackground);
                    signButton.setText("签到");
                    AppUtils.showToast((String) msg.obj, activity);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 领取奖励图标的动画
     */
    private void showRewardAnimation() {
        // 创建一张ImageView
        // 根据签到位置，获取占位View的坐标
        // 根据目标位置和当前View的坐标，设置动画，以及动画的生命周期监听（执行完之后消失、其他）
        final int[] start = new int[2];
        // A fresh ImageView is built for each animation and attached to the window's root in
        // animateReward.
        final ImageView view = new ImageView(activity);
        // The start point is the tile's coin icon, or the seventh-day image. signedDays 0 uses the
        // five-coin image, 1 to 5 the ten-coin image, and 6 or more the thirty-coin image.
        if (signedDays < 6) {
            adapter.getItemId(signedDays);
            SeriesSignAdapter.ViewHolder holder = (SeriesSignAdapter.ViewHolder) recyclerView.getChildViewHolder(recyclerView.getChildAt(signedDays));
            holder.coinImage.getLocationInWindow(start);
            if (signedDays == 0) {
                view.setImageResource(R.drawable.sign_five_reward_image);
            } else if (signedDays < 6) {
                view.setImageResource(R.drawable.sign_ten_reward_image);
            }
        } else {
            sevenDayImage.getLocationInWindow(start);
            view.setImageResource(R.drawable.sign_thirty_reward_image);
        }
        animateReward(view, start);
    }

    /**
     * 对资源图标进行动画布局
     */
    private void animateReward(final View view, int[] start) {
        // Attaching to the decor view lets the image fly over the whole dialog; positionView sets
        // margins from window coordinates, matching getLocationInWindow.
        final ViewGroup rootView = (ViewGroup) getWindow().getDecorView();
        rootView.addView(view);
        positionView(view, start);
        int[] end = new int[2];
        coinsText.getLocationInWindow(end);
        // 与目标位置在X轴上的偏移量
        int offsetX = (end[0] - start[0]) + 20;
        // 与目标位置在Y轴上的偏移量
        int offsetY = (end[1] - start[1]) + 20;
        // X moves linearly while Y accelerates, so the combined path curves toward the counter.
        TranslateAnimation animX = new TranslateAnimation(0, offsetX, 0, 0);
        animX.setInterpolator(new LinearInterpolator());
        animX.setRepeatCount(0);// 动画重复执行的次数
        animX.setFillAfter(true);
        TranslateAnimation animY = new TranslateAnimation(0, 0, 0, offsetY);
        animY.setInterpolator(new AccelerateInterpolator());
        animY.setRepeatCount(0);// 动画重复执行的次数
        animX.setFillAfter(true);
        // Passing false keeps each child's own interpolator instead of sharing the set's.
        AnimationSet animationSet = new AnimationSet(false);
        animationSet.setFillAfter(false);
        animationSet.addAnimation(animY);
        animationSet.addAnimation(animX);
        long duration = 800;
        // The set's 800 ms duration applies to both translations, so they finish together.
        animationSet.setDuration(duration);
        view.startAnimation(animationSet);
        animationSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // At the end the image is hidden and the counter reloaded from the saved total.
                // dismiss() then triggers the card-dialog chain, so after a successful sign the
                // dialog closes only here.
                view.setVisibility(View.GONE);
                coinsText.setText(prefs.getString("coinsSum")); // 改变币值
                dismiss();
            }
        });
    }

    /**
     * 动态设置view的坐标
     */
    private View positionView(View view, int[] location) {
        // location holds window x and y from getLocationInWindow; they become left and top
        // margins.
        int x = location[0];
        int y = location[1];
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.leftMargin = x;
        layoutParams.topMargin = y;
        view.setLayoutParams(layoutParams);
        return view;
    }

    /**
     * Ties outside-tap cancelling to the cancelable flag, so setCancelable(false) also blocks taps
     * outside the dialog.
     */
    @Override
    public void setCancelable(boolean cancelable) {
        super.setCancelable(cancelable);
        setCanceledOnTouchOutside(cancelable);
    }
}
