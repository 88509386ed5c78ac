/*
 * Shows a non-cancelable dialog offering the daily first-login coin reward for a weekly card (type
 * 1000) or a monthly card (type 1001), with the coin amount taken from the application's sign
 * status. The claim button posts memberId and token to the ChargeCombo endpoint while the host
 * BaseActivity shows its loading indicator. On response the dialog dismisses itself, updates the
 * user's coins on success and toasts the server message. Dismissing a weekly dialog, whether by
 * the close button or after claiming, chains to the monthly step: another reward dialog, or a
 * CardExpireDialog. The context must be a BaseActivity, because requestReward casts it for loading
 * and UI-thread work.
 */
package com.lanbedex.zww360.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanbedex.zww360.R;
import com.lanbedex.zww360.base.BaseActivity;
import com.lanbedex.zww360.base.GlobalApplication;
import com.lanbedex.zww360.utils.AppUtils;
import com.lanbedex.zww360.utils.PrefsHelper;

import java.io.IOException;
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
 * 点击包月、包周 领取按钮时，获取奖励签到对话框
 */

public class CardRewardDialog extends Dialog {

    /**
     * Used to inflate the layout and read strings, cast to BaseActivity for loading and
     * runOnUiThread, and handed on to the chained dialogs.
     */
    private Context context;
    private TextView rewardTitleText; // 标题 包周或者包月
    private TextView rewardTipText; // 提示
    private TextView getRewardButton; // 领取按钮
    private ImageView closeButton; // 关闭按钮
    /**
     * 1000 selects the weekly card and 1001 the monthly card; it picks the title, the coin amount,
     * the endpoint suffix and whether dismissal chains onward.
     */
    private int rewardType;

    public CardRewardDialog(@NonNull Context context, int rewardType) {
        super(context, R.style.commondialogstyle);
        this.context = context;
        this.rewardType = rewardType;
        View dialog = View.inflate(this.context, R.layout.week_card_dialog, null);
        rewardTitleText = (TextView) dialog.findViewById(R.id.tv_card_reward_title);
        rewardTipText = (TextView) dialog.findViewById(R.id.tv_card_reward_tip);
        // Only 1000 and 1001 fill the title and tip; any other value leaves the text from the
        // layout.
        if (this.rewardType == 1000) {
            rewardTitleText.setText("周卡-每日首登领取");
            String weeksdayscoins = GlobalApplication.getInstance().getSignStatus().getWeeksdayscoins();
            // The card_reward_coins format string gets the amount as a string from sign status,
            // not as a number.
            rewardTipText.setText(String.format(Locale.CHINA, context.getString(R.string.card_reward_coins), weeksdayscoins));
        } else if (this.rewardType == 1001) {
            rewardTitleText.setText("月卡-每日首登领取");
            String monthdayscoins = GlobalApplication.getInstance().getSignStatus().getMonthdayscoins();
            rewardTipText.setText(String.format(Locale.CHINA, context.getString(R.string.card_reward_coins), monthdayscoins));
        }
        getRewardButton = (TextView) dialog.findViewById(R.id.tv_get_reward);
        closeButton = (ImageView) dialog.findViewById(R.id.iv_card_reward_close);
        setContentView(dialog);
        // Back and outside taps are ignored, so the dialog closes only through dismiss(): the
        // close button or the reward response.
        setCancelable(false); // 不允许通过返回键或点击空白区域取消
        bindListeners();
    }

    /**
     * 设置监听事件
     */
    private void bindListeners() {
        getRewardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestReward();
            }
        });
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // Fires on every dismissal, so the monthly check runs whether the user claimed the weekly
        // reward or closed it.
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Only the weekly dialog chains onward; a monthly (1001) dialog ends the sequence,
                // so it never reopens itself.
                if (rewardType == 1000) {
                    // Month days above 0 with the month reward unclaimed opens the monthly reward;
                    // exactly 0 opens the monthly expiry notice; a negative count or an already
                    // claimed reward shows nothing.
                    if (GlobalApplication.getInstance().getSignStatus().getMonthdays() > 0) {
                        if (!GlobalApplication.getInstance().getSignStatus().isMonthstatus()) {
                            new CardRewardDialog(context, 1001).show();
                        }
                    } else if (GlobalApplication.getInstance().getSignStatus().getMonthdays() == 0) {
                        new CardExpireDialog(context, 1001).show();
                    }
                }
            }
        });
    }

    /**
     * 领取奖励
     */
    private void requestReward() {
        ((BaseActivity) context).showLoading("正在加载...");
        // memberId comes from preferences under "userId", while the token is taken from
        // GlobalApplication.
        PrefsHelper prefsHelper = PrefsHelper.getInstance(context);
        String memberId = prefsHelper.getString("userId");
        OkHttpClient client = new OkHttpClient();
        FormBody builder = new FormBody.Builder()
                .add("memberId", memberId)
                .add("token", GlobalApplication.getInstance().getToken())
                .build();
        String url = "https://www.crane-app.example:8080/icrane/api/ChargeCombo/";
        // Type 1000 posts to ".../weeks"; every other type, including 1001, posts to ".../month".
        if (rewardType == 1000) {
            url += "weeks";
        } else {
            url += "month";
        }
        Request request = new Request.Builder()
                .url(url)
                .post(builder)
                .build();
        // enqueue runs the call off the main thread, so both callbacks run on an OkHttp worker
        // thread and toasts go through runOnUiThread.
        client.newCall(request).enqueue(new Callback() {
            // On a network failure only the loading indicator is cleared; the dialog stays open
            // and the user can tap claim again.
            @Override
            public void onFailure(Call call, IOException e) {
                ((BaseActivity) context).stopLoading();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // 关闭本对话框
                dismiss();
                ((BaseActivity) context).stopLoading();
                // The body is read once into a string; it is then parsed as JSON carrying
                // "message" and "success".
                final String result = response.body().string();
                try {
                    // If "message" or "success" is missing or the text is not JSON, JSONException
                    // leads to the server_error toast instead.
                    final JSONObject json = new JSONObject(result);
                    final String message = json.getString("message");
                    final boolean success = json.getBoolean("success");
                    ((BaseActivity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Local coin data changes only when success is true; the server
                            // message is toasted either way.
                            if (success) {
                                // 更新本地用户信息，如币的条目
                                AppUtils.updateUserCoins(context, json);
                            }
                            AppUtils.showToast(message, context);
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                    ((BaseActivity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AppUtils.showToast(context.getString(R.string.server_error), context);
                        }
                    });
                }
            }
        });
    }
}
