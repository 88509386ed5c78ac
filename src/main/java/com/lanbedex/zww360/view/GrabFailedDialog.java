/*
 * Non-cancellable dialog shown after a failed grab, offering retry, recharge, invite or
 * share-record actions plus a payment flow. The constructor reads coin balances and flags from
 * PrefsHelper to pick the visible buttons. bindListeners then wires each button to
 * GrabFailedListener and starts a ten-second countdown shown on the visible action button. The
 * first-recharge button opens a payment sheet whose WeChat or Alipay request goes to the server.
 * The Alipay result returns from a worker thread through the handler, which reports a successful
 * order. Dismissal cancels the countdown and tells the listener.
 */
package com.lanbedex.zww360.view;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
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
import org.xutils.common.Callback.CancelledException;
import org.xutils.common.Callback.CommonCallback;
import org.xutils.http.RequestParams;
import org.json.JSONException;
import org.json.JSONObject;

public class GrabFailedDialog extends Dialog {
    private Context context;
    /**
     * Bean for the first-recharge offer; it may be null, and then price stays null and the
     * first-recharge button opens no payment sheet.
     */
    private RechargeNewBean rechargeBean;
    private TextView coinTipView;
    private TextView inviteView;
    private TextView shareRecordView;
    private TextView rechargeView;
    private TextView firstRechargeView;
    private TextView retryView;
    private ImageView closeView;
    private GrabFailedListener listener;
    /**
     * Read from prefs in the constructor; the payment and report methods look the token up again
     * themselves.
     */
    private String token;
    /**
     * Charge price from rechargeBean, used both to choose between the two recharge buttons and in
     * the first-recharge countdown label.
     */
    private String price;

    /**
     * Ten-second timer created in bindListeners; it is cancelled and cleared when the dialog is
     * dismissed.
     */
    private CountDownTimer countDownTimer;


    public void setOnFailedDialogClickListener(GrabFailedListener listener) {
        this.listener = listener;
    }

    /**
     * coinCost is the price of one play and must be above zero, because the tip divides the
     * balance by it; strongCoinMachine selects which stored balance is read.
     */
    public GrabFailedDialog(@NonNull Context context, RechargeNewBean rechargeBean, int coinCost, boolean strongCoinMachine) {
        super(context, R.style.commondialogstyle);
        this.context = context;
        this.rechargeBean = rechargeBean;
        if(this.rechargeBean!=null){
            this.price=rechargeBean.getChargePrice();
        }
        final View view = View.inflate(context, R.layout.failure_layout, null);
        // The back key cannot close it, so leaving goes through one of the buttons or the
        // countdown.
        setCancelable(false);

        coinTipView = view.findViewById(R.id.tv_grab_failed_coin_tip);
        inviteView = view.findViewById(R.id.iv_failure_invite);
        shareRecordView = view.findViewById(R.id.iv_failure_share_record);
        firstRechargeView = view.findViewById(R.id.iv_failed_first_recharge);
        rechargeView = view.findViewById(R.id.iv_failed_recharge);
        retryView = view.findViewById(R.id.iv_failure_retry);
        closeView = view.findViewById(R.id.iv_failure_close);

        // Every preference read below goes through this one helper: the coin balances,
        // record_enable and the token.
        PrefsHelper helper = PrefsHelper.getInstance(context);

        // 提示逻辑
        int coinCount;
        if (strongCoinMachine) {
            // Balances are stored as strings and parsed here; a stored value that is not an
            // integer makes Integer.valueOf throw NumberFormatException.
            coinCount = Integer.valueOf(helper.getString("superTicket"));
        } else {
            coinCount = Integer.valueOf(helper.getString("coinsSum"));
        }
        if (coinCount >= coinCost) {
            rechargeView.setVisibility(View.GONE);
            firstRechargeView.setVisibility(View.GONE);
            retryView.setVisibility(View.VISIBLE);
            // The tip appears only when four plays or fewer remain. With coinCost 10, a balance of
            // 35 shows a chance count of 3 (integer division), while a balance of 50 hides the
            // tip.
            if (coinCount <= coinCost * 4) {
                coinTipView.setVisibility(View.VISIBLE);
                int chance = coinCount / coinCost;
                coinTipView.setText(String.format(Locale.CHINA, context.getString(R.string.grab_coin_tip), chance));
            } else {
                coinTipView.setVisibility(View.GONE);
            }
        } else {
            // Not enough coins: the plain recharge button shows only when the account's
            // first-charge flag is set and there is no charge price. Otherwise the first-recharge
            // offer shows, and retry is hidden either way.
            if (GlobalApplication.getInstance().getUserBean().getAccount().getCoinFirstCharge() && TextUtils.isEmpty(price)) {
                rechargeView.setVisibility(View.VISIBLE);
                firstRechargeView.setVisibility(View.GONE);
            } else {
                rechargeView.setVisibility(View.GONE);
                firstRechargeView.setVisibility(View.VISIBLE);
            }
            retryView.setVisibility(View.GONE);
        }

        // 邀请逻辑
        boolean recordEnable = helper.getBoolean("record_enable", true);
        if (!recordEnable) {
            inviteView.setVisibility(View.VISIBLE);
            shareRecordView.setVisibility(View.GONE);
        } else {
            inviteView.setVisibility(View.GONE);
            shareRecordView.setVisibility(View.VISIBLE);
        }

        token = helper.getString("token");

        // bindListeners runs after the views are found and their visibility set, because the
        // countdown reads that visibility on each tick.
        setContentView(view);

        bindListeners();
    }

    /**
     * Each button dismisses first and then calls the listener. The countdown starts inside this
     * method, which the constructor calls, and the listener is called without a null check, so
     * setOnFailedDialogClickListener must follow construction before any click or timer finish.
     */
    private void bindListeners() {
        inviteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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

        rechargeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                listener.onRechargeClick();
            }
        });
        // Dismisses and reports first, then opens the payment sheet with the bean's id as the
        // charge rule and its price.
        firstRechargeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                listener.onFirstRechargeClick();
                // With no bean there is nothing to buy, so only the listener is told.
                if(rechargeBean!=null){
                    showPayDialog(rechargeBean.getId(), rechargeBean.getChargePrice());
                }
            }
        });
        retryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                listener.onRetryClick();
            }
        });

        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                listener.onCloseClick();
            }
        });

        // Cancelling any earlier timer before creating a new one means a second call would not
        // leave two timers updating the same labels.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        // Ten seconds, ticking once a second; millisUntilFinished / 1000 gives whole seconds, so
        // 6500 ms shows 6.
        countDownTimer = new CountDownTimer(10 * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (context == null) {
                    countDownTimer.cancel();
                }

                // Only one label takes the countdown, checked in the order recharge, retry, first
                // recharge; the first-recharge format also takes the price.
                if (rechargeView.getVisibility() == View.VISIBLE) {
                    rechargeView.setText(String.format(Locale.CHINA, context.getResources()
                            .getString(R.string.grab_success_recharge), millisUntilFinished / 1000));
                } else if (retryView.getVisibility() == View.VISIBLE) {
                    retryView.setText(String.format(Locale.CHINA, context.getResources()
                            .getString(R.string.grab_success_retry), millisUntilFinished / 1000));
                }else if(firstRechargeView.getVisibility()==View.VISIBLE){
                    firstRechargeView.setText(String.format(Locale.CHINA,context.getString(R.string.grab_first_recharge),price,millisUntilFinished / 1000));
                }
            }

            @Override
            public void onFinish() {
                // Dismissal triggers the dismiss listener below, which cancels the timer and
                // reports onDismissed.
                if (context != null) {
                    dismiss();
                }
                listener.onCountdownFinish();
            }
        }.start();

        // Any dismissal, whether from a button, the countdown or a caller, ends here; clearing the
        // field keeps a repeated dismissal from cancelling twice.
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                    countDownTimer = null;
                }
                listener.onDismissed();
            }
        });
    }

    /**
     * Callbacks from the dialog: the click callbacks come after dismiss is requested, and
     * onDismissed follows each dismissal.
     */
    public interface GrabFailedListener {
        void onShareRecordClick();

        void onInviteClick();

        void onRechargeClick();

        void onFirstRechargeClick();

        void onRetryClick();

        /**
         * 关闭
         */
        void onCloseClick();

        /**
         * 页面倒计时结束
         */
        void onCountdownFinish();

        /**
         * 消失监听
         */
        void onDismissed();
    }

    /**
     * Builds a bottom-anchored, full-width sheet with close, WeChat and Alipay options; each
     * option closes the sheet before starting its payment request with the same charge rule and
     * price.
     */
    public void showPayDialog(final String chargeRuleId, final String price) {
        // 填充对话框的布局
        final AlertDialog dialog=new AlertDialog.Builder(context,R.style.MyDialogStyle).create();
        View inflate = View.inflate(this.context, R.layout.view_pay_select_dialog, null);
        Window window = dialog.getWindow();
        dialog.setView(inflate);
        dialog.setCancelable(true);
        // Zero decor padding plus a MATCH_PARENT width make the sheet span the screen edge to edge
        // at the bottom.
        window.setGravity(Gravity.BOTTOM);
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.width = WindowManager.LayoutParams.MATCH_PARENT;
        attributes.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(attributes);
        ImageView imageClose = (ImageView) inflate.findViewById(R.id.iv_pay_dialog_close);
        LinearLayout layoutWeixin = (LinearLayout)inflate.findViewById(R.id.ll_pay_weixin);
        LinearLayout layoutAli = (LinearLayout)inflate.findViewById(R.id.ll_pay_ali);
        dialog.show();
        imageClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        layoutWeixin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                startWeixinPay(chargeRuleId,price);
            }
        });
        layoutAli.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                startAliPay(chargeRuleId,price);
            }
        });
    }

    /**
     * Posts the charge rule, price, member id and token as parameters. On success the server's
     * resultData becomes a WeChat PayReq, and its order number is saved in prefs under outTradeNo
     * before the request is handed to the application's wxApi.
     */
    private void startWeixinPay(String chargeRuleId,String price){
        final PrefsHelper prefsHelper = PrefsHelper.getInstance(context);
        String token=prefsHelper.getString("token");
        String memberId=prefsHelper.getString("userId");
        RequestParams params = new RequestParams("");
        params.addBodyParameter("chargeruleid",chargeRuleId);
        params.addParameter("price",(Object) price);
        params.addParameter("memberId",(Object) memberId);
        params.addParameter("packageName",(Object) "");
        params.addParameter("token",(Object) token);
        params.addHeader("head", "android");
        x.http().post(params, new CommonCallback<String>() {

            @Override
            public void onSuccess(String result) {
                Log.e("chongzhi",""+result);
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // getBoolean throws JSONException if success is missing; that lands in the
                    // catch below, which only logs.
                    boolean success = jsonObject.getBoolean("success");
                    if (success){
                        RechargeInfo rechargeInfo = (RechargeInfo) JsonUtils.fromJson(RechargeInfo.class, jsonObject.getString("resultData"));
                        PayReq req = new PayReq();
                        req.appId = "";
                        req.partnerId = "";
                        req.prepayId = rechargeInfo.getPrepayId();
                        req.nonceStr = rechargeInfo.getNonceStr();
                        req.timeStamp = rechargeInfo.getTimeStamp();
                        req.sign = rechargeInfo.getPaySign();
                        req.packageValue = "Sign=WXPay";
                        // Stored before sendReq so the order number is already saved when the
                        // WeChat app takes over.
                        prefsHelper.putString2("outTradeNo",rechargeInfo.getOutTradeNo());
                        GlobalApplication.getInstance().wxApi.sendReq(req);

                    }else {
                        String statusCode = jsonObject.getString("statusCode");
                        // Only status 403 shows the server's own message; any other failure shows
                        // a fixed toast.
                        if ("403".equals(statusCode)){
                            String msg = jsonObject.getString("message");
                            if (!TextUtils.isEmpty(msg)){
                                Toast.makeText(context,msg,Toast.LENGTH_SHORT).show();
                            }else {
                                Toast.makeText(context,"",Toast.LENGTH_SHORT).show();
                            }
                        }else{
                            Log.e("chongzhi","");
                            Toast.makeText(context,"",Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (JSONException e) {
                    Log.e("chongzhi","");
                }

            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                Log.e("chongzhi",""+ex);
            }

            @Override
            public void onCancelled(CancelledException ex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }

    /**
     * Same request as startWeixinPay, but resultData carries an Alipay order string and order
     * number, which go straight to payWithAlipay.
     */
    private void startAliPay(String chargeRuleId, String price) {
        PrefsHelper prefsHelper = PrefsHelper.getInstance(context);
        String token=prefsHelper.getString("token");
        String memberId=prefsHelper.getString("userId");
        RequestParams params = new RequestParams("");
        params.addBodyParameter("chargeruleid",chargeRuleId);
        params.addParameter("price",(Object) price);
        params.addParameter("memberId",(Object) memberId);
        params.addParameter("packageName",(Object) "");
        params.addParameter("token",(Object) token);
        params.addHeader("head", "android");
        x.http().post(params, new CommonCallback<String>() {

            @Override
            public void onSuccess(String result) {
                Log.e("chongzhi",""+result);
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    boolean success = jsonObject.getBoolean("success");
                    // Here resultData is an object read with getJSONObject; a missing or
                    // non-object field throws and is only logged.
                    if (success){
                        JSONObject jsonObject1=jsonObject.getJSONObject("resultData");
                        String responsebody=jsonObject1.getString("responsebody");
                        String outtradeno=jsonObject1.getString("outtradeno");
                        payWithAlipay(responsebody,outtradeno);
                    }else {
                        String statusCode = jsonObject.getString("statusCode");
                        if ("403".equals(statusCode)){
                            String msg = jsonObject.getString("message");
                            if (!TextUtils.isEmpty(msg)){
                                Toast.makeText(context,msg,Toast.LENGTH_SHORT).show();
                            }else {
                                Toast.makeText(context,"",Toast.LENGTH_SHORT).show();
                            }
                        }else{
                            Log.e("chongzhi","");
                            Toast.makeText(context,"",Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (JSONException e) {
                    Log.e("chongzhi","");
                }

            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                Log.e("chongzhi",""+ex);
            }

            @Override
            public void onCancelled(CancelledException ex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }
    /**
     * payV2 blocks until the Alipay flow ends, so it runs on a new thread. The order number is
     * added to its result map, which is posted to handler as message 1 for processing on the
     * handler's thread.
     */
    public void payWithAlipay(final String orderInfo , final String outTradeNo) {
        Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                // PayTask is built on HomeActivity.instance rather than this dialog's context, so
                // that static field must hold a live activity when payment starts.
                PayTask alipay = new PayTask(HomeActivity.instance);
                Map<String, String> result = alipay.payV2(orderInfo, true);

                result.put("outtradeno",outTradeNo);
                Log.i("", result.toString());

                Message msg = new Message();
                msg.what = 1;
                msg.obj = result;
                // sendMessage hands the map across threads; what 1 is the only case handleMessage
                // acts on.
                handler.sendMessage(msg);
            }
        };

        // 必须异步调用
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    // Wraps the result map from payWithAlipay; getOuttradeno supplies the order
                    // number used for the report.
                    AliPayResult payResult = new AliPayResult((Map<String, String>) msg.obj);
                    /**
                     * 对于支付结果，请商户依赖服务端的异步通知结果。同步通知结果，仅作为支付结束的通知。
                     */
                    String resultInfo = payResult.getResult();// 同步返回需要验证的信息
                    String resultStatus = payResult.getResultStatus();
                    Log.i("GrabFailedDialog", resultStatus);
                    String info;
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        info = "";
                        // 该笔订单是否真实支付成功，需要依赖服务端的异步通知。
                        String out_trade_no=payResult.getOuttradeno();
                        // A success without an order number shows the toast but reports nothing to
                        // the server.
                        if (!TextUtils.isEmpty(out_trade_no)){
                            reportSuccessfulRecharge(out_trade_no);
                        }
                    } else {
                        info = "".equals(resultStatus) ? "您取消了支付" : "";
                    }
                    AppUtils.showToast(info, context);
                    break;
                }
                default:
                    break;
            }
        }
    };
    /**
     * Posts the member id, token and order number to the successful-recharge endpoint; when the
     * server answers success, AppUtils.updateUserCoins is handed the whole response JSON.
     */
    private void reportSuccessfulRecharge(String outTradeNo) {
        //memberId、密钥  token
        PrefsHelper prefsHelper = PrefsHelper.getInstance(context);
        String token=prefsHelper.getString("token");
        String memberId=prefsHelper.getString("userId");
        Log.e("","用户信息参数--"+memberId);
        RequestParams requestParams = new RequestParams("https://server.example:8080/icrane/api/charge/successfulRechargeRecords");
        requestParams.addBodyParameter("memberId", memberId);
        requestParams.addParameter("token", (Object) token);
        requestParams.addParameter("", (Object) outTradeNo);
        requestParams.addHeader("head", "android");
        x.http().post(requestParams, new CommonCallback<String>() {
            @Override
            public void onSuccess(String s) {
                Log.e("","娃娃币用户信息" + s);
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    boolean success = jsonObject.getBoolean("success");
                    // A false success, a parse error or a network error leaves the coins untouched
                    // and shows nothing; the errors only print stack traces.
                    if (success) {
                        String info = "";
                        AppUtils.showToast(info, context);
                        AppUtils.updateUserCoins(context, jsonObject);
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
            public void onCancelled(CancelledException e) {
                e.printStackTrace();
            }

            @Override
            public void onFinished() {

            }
        });
    }

}
