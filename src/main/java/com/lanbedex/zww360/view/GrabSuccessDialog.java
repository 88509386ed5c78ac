/*
 * Shows the result dialog after a successful grab and picks which action buttons appear from the
 * stored coin balance, the machine price, a first-charge flag and the record_enable preference. A
 * ten-second countdown starts inside the constructor, not when the dialog is shown. It rewrites
 * the visible button's label each second and dismisses the dialog when it runs out. Dismissing
 * always cancels the timer and reports onDismissed. The first-recharge button opens a bottom
 * payment sheet, where WeChat Pay or Alipay is started through a server order request. After an
 * Alipay success, a background thread hands the result to the main-thread handler, which re-syncs
 * the coin totals and broadcasts them.
 */
package com.lanbedex.zww360.view;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.lanbedex.zww360.R;
import com.lanbedex.zww360.base.GlobalApplication;
import com.lanbedex.zww360.bean.AliPayResult;
import com.lanbedex.zww360.bean.RechargeInfo;
import com.lanbedex.zww360.bean.RechargeNewBean;
import com.lanbedex.zww360.home.HomeActivity;
import com.lanbedex.zww360.utils.AppUtils;
import com.lanbedex.zww360.utils.JsonUtils;
import com.lanbedex.zww360.utils.PrefsHelper;

import java.util.Locale;
import java.util.Map;

import org.xutils.x;
import org.xutils.http.RequestParams;
import org.json.JSONException;
import org.json.JSONObject;

public class GrabSuccessDialog extends Dialog {
    private TextView inviteView;
    private TextView shareRecordView;
    private TextView firstRechargeView;
    private TextView rechargeView;
    private TextView retryView;
    private ImageView closeView;
    /**
     * This timer is held so the dismiss listener can cancel it. It is null once cancelled.
     */
    private CountDownTimer countDownTimer;
    private GrabSuccessListener listener;
    /**
     * This field is the price inserted into the first-recharge label on every tick. It stays null
     * when no recharge bean is passed.
     */
    private String chargePrice;
    private String token;
    private RechargeNewBean rechargeBean;
    private Context context;

    /**
     * Set this before the dialog is used. Every button, the countdown end and dismissal call the
     * listener without a null check.
     */
    public void setOnDialogClickListener(GrabSuccessListener listener) {
        this.listener = listener;
    }

    /**
     * price is what one play costs. strongCoinMachine chooses whether the balance checked against
     * it is the stored superTicket count or the stored coinsSum.
     */
    public GrabSuccessDialog(@NonNull Context context, RechargeNewBean bean, int price, boolean strongCoinMachine) {
        super(context, R.style.commondialogstyle);
        this.context = context;
        this.rechargeBean = bean;
        if (null != rechargeBean) {
            this.chargePrice = bean.getChargePrice();
        }
        View view = View.inflate(this.context, R.layout.success_layout, null);
        TextView coinTipView = view.findViewById(R.id.tv_grab_success_coin_tip);
        inviteView = view.findViewById(R.id.iv_success_invite);
        shareRecordView = view.findViewById(R.id.iv_success_share_record);
        firstRechargeView = view.findViewById(R.id.iv_success_first_recharge);
        rechargeView = view.findViewById(R.id.iv_success_recharge);
        retryView = view.findViewById(R.id.iv_success_retry);
        closeView = view.findViewById(R.id.iv_success_close);
        PrefsHelper prefs = PrefsHelper.getInstance(this.context);
        int coins;
        if (strongCoinMachine) {
            // The stored value must parse as an int, otherwise Integer.valueOf throws
            // NumberFormatException from the constructor.
            coins = Integer.valueOf(prefs.getString("superTicket"));
        } else {
            coins = Integer.valueOf(prefs.getString("coinsSum"));
        }
        // With enough for at least one play, only retry is offered. Otherwise one of the two
        // recharge buttons is shown and retry is hidden.
        if (coins >= price) {
            firstRechargeView.setVisibility(View.GONE);
            rechargeView.setVisibility(View.GONE);
            retryView.setVisibility(View.VISIBLE);
            // The tip appears only when the balance covers fewer than four plays. For example,
            // with coins 25 and price 10, 25 < 40, so times = 25 / 10 = 2. With coins 40, the tip
            // is hidden.
            if (coins < price * 4) {
                coinTipView.setVisibility(View.VISIBLE);
                int times = coins / price;
                coinTipView.setText(String.format(Locale.CHINA, context.getString(R.string.grab_coin_tip), times));
            } else {
                coinTipView.setVisibility(View.GONE);
            }
        } else {
            // The plain recharge button replaces the first-recharge offer only when the account's
            // first-charge flag is true and there is no recharge bean or the bean has no price.
            // Every other case shows the first-recharge button.
            if (GlobalApplication.getInstance().getUserBean().getAccount().getCoinFirstCharge() && (null == rechargeBean || TextUtils.isEmpty(rechargeBean.getChargePrice()))) {
                firstRechargeView.setVisibility(View.GONE);
                rechargeView.setVisibility(View.VISIBLE);
            } else {
                firstRechargeView.setVisibility(View.VISIBLE);
                rechargeView.setVisibility(View.GONE);
            }
            retryView.setVisibility(View.GONE);
        }
        // The preference defaults to true, so sharing a record is offered unless it has been
        // explicitly turned off. In that case the invite button takes its place.
        if (!prefs.getBoolean("record_enable", true)) {
            inviteView.setVisibility(View.VISIBLE);
            shareRecordView.setVisibility(View.GONE);
        } else {
            inviteView.setVisibility(View.GONE);
            shareRecordView.setVisibility(View.VISIBLE);
        }

        // The token is read here but is not used by the payment methods, which each read the token
        // from prefs again.
        token = prefs.getString("token");

        setContentView(view);
        setListeners();
    }

    private void setListeners() {
        inviteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every button dismisses first and then reports its own click. That means the
                // dismiss callback, which cancels the countdown and sends onDismissed, runs for
                // every button as well.
                dismiss();
                listener.onInviteClick();
            }
        });
        shareRecordView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                listener.onShareRecordClick();
            }
        });
        retryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                listener.onRetryClick();
            }
        });
        firstRechargeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                listener.onFirstRechargeClick();
                // The payment sheet is a separate AlertDialog built on the same context, so it can
                // be shown after this dialog has been dismissed. Without a recharge bean, there is
                // nothing to pay and only the listener is told.
                if (null != rechargeBean) {
                    showPaySelectDialog(rechargeBean.getId(), rechargeBean.getChargePrice());
                }
            }
        });
        rechargeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                listener.onRechargeClick();
            }
        });
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                listener.onCloseClick();
            }
        });

        // Any existing timer is cancelled before a new one starts, so two countdowns never drive
        // the labels at once.
        if (null != countDownTimer) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        // This runs for 10 seconds with 1-second ticks, starting right away.
        countDownTimer = new CountDownTimer(10 * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Only the first visible button, checked in the order recharge, retry, first
                // recharge, gets the seconds left. Integer division truncates, so 7600 ms shows 7.
                if (rechargeView.getVisibility() == View.VISIBLE) {
                    rechargeView.setText(String.format(Locale.CHINA, context.getResources().getString(R.string.grab_success_recharge), millisUntilFinished / 1000));
                } else if (retryView.getVisibility() == View.VISIBLE) {
                    retryView.setText(String.format(Locale.CHINA, context.getResources().getString(R.string.grab_success_retry), millisUntilFinished / 1000));
                } else if (firstRechargeView.getVisibility() == View.VISIBLE) {
                    // The first-recharge label needs two format arguments, the charge price and
                    // the seconds left.
                    firstRechargeView.setText(String.format(Locale.CHINA, context.getString(R.string.grab_first_recharge), chargePrice, millisUntilFinished / 1000));
                }
            }

            @Override
            public void onFinish() {
                listener.onCountdownFinish();
                // The visible button is disabled before dismissing, so a tap arriving at that
                // moment does nothing. The first-recharge button is not disabled.
                if (rechargeView.getVisibility() == View.VISIBLE) {
                    rechargeView.setEnabled(false);
                } else if (retryView.getVisibility() == View.VISIBLE) {
                    retryView.setEnabled(false);
                }
                dismiss();
            }
        }.start();

        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Cancelling and nulling the timer here stops later ticks from touching views of a
                // dismissed dialog.
                if (null != countDownTimer) {
                    countDownTimer.cancel();
                    countDownTimer = null;
                }
                listener.onDismissed();
            }
        });
    }


    /**
     * This shows a full-width payment chooser pinned to the bottom of the screen. id and price are
     * passed unchanged to whichever payment method is tapped.
     */
    public void showPaySelectDialog(String id, String price) {
        final AlertDialog dialog = new AlertDialog.Builder(context, R.style.MyDialogStyle).create();
        View dialogView = View.inflate(context, R.layout.view_pay_select_dialog, null);
        Window window = dialog.getWindow();
        dialog.setView(dialogView);
        dialog.setCancelable(true);
        window.setGravity(Gravity.BOTTOM);
        // Clearing the decor view padding together with MATCH_PARENT width makes the sheet span
        // the whole screen width.
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams attr = window.getAttributes();
        attr.width = WindowManager.LayoutParams.MATCH_PARENT;
        attr.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(attr);

        ImageView iv_pay_dialog_close = dialogView.findViewById(R.id.iv_pay_dialog_close);
        LinearLayout ll_weixinpay = dialogView.findViewById(R.id.ll_pay_weixin);
        LinearLayout ll_alipay = dialogView.findViewById(R.id.ll_pay_ali);


        dialog.show();

        iv_pay_dialog_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // The sheet closes before the order request starts, so the user cannot start a second
        // payment from it.
        ll_weixinpay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                payByWeixin(id, price);
            }
        });
        ll_alipay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                payByAlipay(id, price);
            }
        });

    }

    /**
     * This posts the charge rule id, price, member id and token to get a WeChat Pay order, then
     * hands the signed fields to the WeChat API.
     */
    private void payByWeixin(String id, String price) {
        final PrefsHelper prefsHelper = PrefsHelper.getInstance(context);
        String toten = prefsHelper.getString("token");
        String userId = prefsHelper.getString("userId");
        RequestParams paramsAll = new RequestParams("");
        paramsAll.addBodyParameter("chargeruleid", id);
        paramsAll.addParameter("price", (Object) price);
        paramsAll.addParameter("memberId", (Object) userId);
        paramsAll.addParameter("packageName", (Object) "");
        paramsAll.addParameter("token", (Object) toten);
        paramsAll.addHeader("head", "android");
        x.http().post(paramsAll, new org.xutils.common.Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String s) {
                Log.e("chongzhi", "" + s);
                try {
                    JSONObject object = new JSONObject(s);
                    boolean success = object.getBoolean("success");
                    if (success) {
                        String resultData = object.getString("resultData");
                        // The resultData string is parsed into RechargeInfo, which supplies the
                        // prepay id, nonce, timestamp and signature for the PayReq.
                        RechargeInfo rechargeInfo = JsonUtils.fromJson(RechargeInfo.class, resultData);
                        //调用微信支付
                        PayReq request = new PayReq();
                        request.appId = "";
                        request.partnerId = "";
                        request.prepayId = rechargeInfo.getPrepayId();
                        request.nonceStr = rechargeInfo.getNonceStr();
                        request.timeStamp = rechargeInfo.getTimeStamp();
                        request.sign = rechargeInfo.getPaySign();
                        request.packageValue = "Sign=WXPay";
                        // The trade number is saved in prefs, because the WeChat result arrives
                        // outside this dialog and will need it.
                        prefsHelper.putString2("outTradeNo", rechargeInfo.getOutTradeNo());
                        GlobalApplication.getInstance().wxApi.sendReq(request);
                    } else {
                        // When success is false, a statusCode of "403" shows the server's message
                        // if there is one. Any other code shows a generic toast.
                        String returncode = object.getString("statusCode");
                        if ("403".equals(returncode)) {
                            String message = object.getString("message");
                            if (!TextUtils.isEmpty(message)) {
                                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(context, "", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Log.e("chongzhi", "");
                            Toast.makeText(context, "", Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (JSONException e) {
                    Log.e("chongzhi", "");
                }
            }

            @Override
            public void onError(Throwable throwable, boolean b) {
                Log.e("chongzhi", "" + throwable);

            }

            @Override
            public void onCancelled(org.xutils.common.Callback.CancelledException e) {

            }

            @Override
            public void onFinished() {

            }
        });
    }


    /**
     * This sends the same order request as the WeChat path. Here resultData is a JSON object whose
     * responsebody and outtradeno go to startAlipay.
     */
    private void payByAlipay(String id, String price) {
        final PrefsHelper prefsHelper = PrefsHelper.getInstance(context);
        String toten = prefsHelper.getString("token");
        String userId = prefsHelper.getString("userId");
        RequestParams paramsAll = new RequestParams("");
        paramsAll.addBodyParameter("chargeruleid", id);
        paramsAll.addParameter("price", (Object) price);
        paramsAll.addParameter("memberId", (Object) userId);
        paramsAll.addParameter("packageName", (Object) "");
        paramsAll.addParameter("token", (Object) toten);
        paramsAll.addHeader("head", "android");
        x.http().post(paramsAll, new org.xutils.common.Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String s) {
                Log.e("chongzhi", "" + s);
                try {
                    JSONObject object = new JSONObject(s);
                    boolean success = object.getBoolean("success");
                    if (success) {
                        JSONObject resultObj = object.getJSONObject("resultData");
                        String response = resultObj.getString("responsebody");
                        String outtradeno = resultObj.getString("outtradeno");
                        startAlipay(response, outtradeno);
                    } else {
                        String returncode = object.getString("statusCode");
                        if ("403".equals(returncode)) {
                            String message = object.getString("message");
                            if (!TextUtils.isEmpty(message)) {
                                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(context, "", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Log.e("chongzhi", "");
                            Toast.makeText(context, "", Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (JSONException e) {
                    Log.e("chongzhi", "");
                }
            }

            @Override
            public void onError(Throwable throwable, boolean b) {
                Log.e("chongzhi", "" + throwable);

            }

            @Override
            public void onCancelled(org.xutils.common.Callback.CancelledException e) {

            }

            @Override
            public void onFinished() {

            }
        });

    }

    /**
     * orderInfo is the order string returned by the server. outtradeno rides along in the result
     * map, so the handler can sync coins for that trade.
     */
    public void startAlipay(final String orderInfo, final String outtradeno) {
        Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                // PayTask is built from the static HomeActivity instance, not from this dialog's
                // context, so that activity must exist when paying.
                PayTask alipay = new PayTask(HomeActivity.instance);
                Map<String, String> result = alipay.payV2(orderInfo, true);
                // The trade number is added to the SDK result map, so AliPayResult can expose it
                // through getOuttradeno.
                result.put("outtradeno", outtradeno);
                Log.i("", result.toString());
                Message msg = new Message();
                msg.what = 1;
                msg.obj = result;
                // The result is handed off to the handler, because this code runs on a worker
                // thread and the toast and network follow-up belong on the handler's thread.
                handler.sendMessage(msg);
            }
        };

         /*必须异步调用*/
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @SuppressWarnings("unused")
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // What 1 is the only message sent, by startAlipay.
                case 1: {
                    @SuppressWarnings("unchecked")
                    AliPayResult aliPayResult = new AliPayResult((Map<String, String>) msg.obj);
                    String resultInfo = aliPayResult.getResult();
                    String resultStatus = aliPayResult.getResultStatus();

                    Log.i("GrabSuccessDialog", resultStatus);

                    String warning = "";
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        // The coin sync needs a trade number, so a success without one updates
                        // nothing.
                        if (!TextUtils.isEmpty(aliPayResult.getOuttradeno())) {
                            syncCoins(aliPayResult.getOuttradeno());
                        }
                    } else {
                        // Only an empty status gets a cancellation warning. Every other
                        // non-success status leaves the warning empty.
                        if ("".equals(resultStatus)) {
                            warning = "您取消了支付";
                        }
                    }

                    AppUtils.showToast(warning, context);

                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * This asks the server for the balances after a paid trade. On success it writes coins and
     * superTicket to prefs, to the global user bean and to a broadcast.
     */
    private void syncCoins(String outTradeNo) {
        PrefsHelper instance = PrefsHelper.getInstance(context);
        String token = instance.getString("token");
        String memberId = instance.getString("userId");
        Log.e("", "用户信息参数--" + memberId);
        RequestParams params = new RequestParams("https://www.app.example:8080/icrane/api/charge/successfulRechargeRecords");
        params.addBodyParameter("memberId", memberId);
        params.addParameter("token", (Object) token);
        params.addParameter("", (Object) outTradeNo);
        params.addHeader("head", "android");
        x.http().post(params, new org.xutils.common.Callback.CommonCallback<String>() {

            @Override
            public void onSuccess(String s) {
                Log.e("", "娃娃币用户信息" + s);
                try {
                    JSONObject object = new JSONObject(s);
                    boolean success = object.getBoolean("success");
                    if (success) {
                        AppUtils.showToast("", context);
                        JSONObject object1 = object.getJSONObject("resultData");
                        int coinsSum = object1.getInt("coins");
                        int superTicket = object1.getInt("superTicket");
                        // These are the same keys the constructor reads to decide between retry
                        // and recharge, so the next dialog sees the new balance.
                        instance.putString2("coinsSum", String.valueOf(coinsSum));
                        instance.putString2("superTicket", String.valueOf(superTicket));
                        GlobalApplication.getInstance().getUserBean().setCoins(coinsSum);
                        GlobalApplication.getInstance().getUserBean().getAccount().setSuperTicket(String.valueOf(superTicket));

                        // Receivers registered for the refreshCoins action get both totals as int
                        // extras.
                        Intent intent = new Intent("refreshCoins");
                        intent.putExtra("coinsSum", coinsSum);
                        intent.putExtra("superTicket", superTicket);
                        context.sendBroadcast(intent);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable throwable, boolean b) {
                throwable.printStackTrace();
            }

            @Override
            public void onCancelled(org.xutils.common.Callback.CancelledException e) {
                e.printStackTrace();
            }

            @Override
            public void onFinished() {

            }
        });
    }


    public interface GrabSuccessListener {
        void onInviteClick();

        void onShareRecordClick();

        void onRetryClick();

        void onFirstRechargeClick();

        void onRechargeClick();

        void onCloseClick();

        void onCountdownFinish();

        void onDismissed();
    }
}
