/*
 * Shows the user's coin balances and the recharge packages the server returns, lets the user pick
 * one, and pays for it through WeChat Pay or Alipay. initView registers a receiver for balance
 * broadcasts and builds one reusable dialog. initListener then reads the token and user id and
 * loads the packages. The first two fill the week and month cards and the rest fill a
 * RecyclerView. Any selection stores its id and price and opens a bottom payment sheet. Alipay
 * runs on a worker thread and reports to a Handler that asks the server for the recharge record,
 * while the WeChat path hands a signed request to the WeChat API.
 */
package com.lanbedex.zww360.main;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.lanbedex.zww360.R;
import com.lanbedex.zww360.adapter.RechargeAdapter;
import com.lanbedex.zww360.base.BaseActivity;
import com.lanbedex.zww360.base.GlobalApplication;
import com.lanbedex.zww360.bean.AliPayResult;
import com.lanbedex.zww360.bean.RechargeInfo;
import com.lanbedex.zww360.bean.RechargeNewBean;
import com.lanbedex.zww360.home.HomeActivity;
import com.lanbedex.zww360.setting.ConsumptionActivity;
import com.lanbedex.zww360.utils.AppUtils;
import com.lanbedex.zww360.utils.JsonUtils;
import com.lanbedex.zww360.view.TitleBar;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.xutils.x;
import org.xutils.http.RequestParams;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.view.annotation.ViewInject;

public class RechargeActivity extends BaseActivity {

    /**
     * Used once in initView to create the dialog; showPayDialog reuses that dialog and replaces
     * its content on each call.
     */
    private AlertDialog.Builder dialogBuilder;

    /**
     * Id and price of the package last passed to showPayDialog; the pay buttons read these fields
     * when tapped, not when the sheet opens.
     */
    String chargeRuleId;

    String price;

    /**
     * This activity, used as the Context inside anonymous listeners and callbacks.
     */
    private RechargeActivity activity3;

    @ViewInject(R.id.title_bar_recharge)
    private TitleBar titleBar;
    @ViewInject(R.id.tv_recharge_common_coin)
    private TextView commonCoinText;
    @ViewInject(R.id.tv_recharge_strong_coin)
    private TextView strongCoinText;
    @ViewInject(R.id.recycler_view_recharge)
    private RecyclerView rechargeRecyclerView;
    @ViewInject(R.id.tv_week_recharge_name)
    private TextView weekNameText;
    @ViewInject(R.id.tv_month_recharge_name)
    private TextView monthNameText;
    @ViewInject(R.id.tv_week_coins_charge)
    private TextView weekCoinsChargeText;
    @ViewInject(R.id.tv_month_coins_charge)
    private TextView monthCoinsChargeText;
    @ViewInject(R.id.tv_week_coins_offer)
    private TextView weekCoinsOfferText;
    @ViewInject(R.id.tv_month_coins_offer)
    private TextView monthCoinsOfferText;
    @ViewInject(R.id.tv_week_discount)
    private TextView weekDiscountText;
    @ViewInject(R.id.tv_month_discount)
    private TextView monthDiscountText;
    @ViewInject(R.id.tv_week_price)
    private TextView weekPriceText;
    @ViewInject(R.id.tv_month_price)
    private TextView monthPriceText;
    @ViewInject(R.id.tv_week_description)
    private TextView weekDescriptionText;
    @ViewInject(R.id.tv_month_description)
    private TextView monthDescriptionText;

    /**
     * Rebuilt every time setupRecyclerView runs.
     */
    private RechargeAdapter rechargeAdapter;
    /**
     * Set by bindRechargeInfo from the first two server entries and null until then, so a card
     * tapped before loading only shows a toast.
     */
    private RechargeNewBean weekRecharge;
    private RechargeNewBean monthRecharge;

    /**
     * Replaced wholesale by the parsed server reply. After bindRechargeInfo it holds only the
     * entries after the first two, so adapter positions equal its indices.
     */
    private List<RechargeNewBean> rechargeList = new ArrayList<>();

    private AlertDialog dialog;

    /**
     * Registered in initView and unregistered in onDestroy.
     */
    private RechargeReceiver receiver;

    /**
     * Read from prefs in initListener and sent with every request.
     */
    private String token;
    private String userId;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_recharge;
    }

    @Override
    protected void initView() {
        activity3 = this;
        // Registered before the rules request, so balance broadcasts update the views for as long
        // as this activity exists.
        receiver = new RechargeReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("refreshCoins");
        this.registerReceiver(receiver,filter);
        titleBar.setTitleRes(R.string.recharge).showRightText(R.string.str_consumption_detail)
                .setRightClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent consumptionIntent = new Intent(activity3, ConsumptionActivity.class);
                        startActivity(consumptionIntent);
                    }
                }).setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Initial balances come from stored prefs; RechargeReceiver overwrites them later.
        commonCoinText.setText(prefs.getString("coinsSum"));
        strongCoinText.setText(prefs.getString("superTicket"));

        // The dialog is created only here, so showPayDialog depends on initView having run.
        dialogBuilder = new AlertDialog.Builder(activity3,R.style.MyDialogStyle);
        dialog = dialogBuilder.create();
    }

    @Override
    protected void initData() {
    }

    @Override
    protected void initListener() {
        // These fields must be set before loadRechargeRules, which sends them in its request body.
        token = prefs.getString("token");
        userId = prefs.getString("userId");
        loadRechargeRules();
    }

    @Override
    public void click(View v) {
        switch (v.getId()){
            case R.id.iv_float_close:
                // Hides the floating banner for this screen only; nothing is saved.
                findViewById(R.id.fl_float).setVisibility(View.GONE);
                break;
            case R.id.iv_free_coin:
                Intent newWebIntent = new Intent(activity3,CommonWebView.class);
                // The token fills the %s in the page's query string.
                newWebIntent.putExtra("webUrl",String.format(Locale.CHINA,"https://h5.doll-machine.example/sharePage/rank.html?token=%s",token));
                startActivity(newWebIntent);
                break;
            case R.id.rl_week_recharge_item:
                // Null until the rules load, in which case the tap only shows a toast.
                if(weekRecharge != null){
                    showPayDialog(weekRecharge.getId(),weekRecharge.getChargePrice());
                }else {
                    AppUtils.showToast("", activity3);
                }
                break;
            case R.id.rl_month_recharge_item:
                if(monthRecharge != null){
                    showPayDialog(monthRecharge.getId(),monthRecharge.getChargePrice());
                }else {
                    AppUtils.showToast("", activity3);
                }
                break;
        }
    }

    /**
     * Loads the recharge options for the logged-in user, or opens the login screen.
     */
    private void loadRechargeRules() {
        // A missing token, or a missing userId read fresh from prefs rather than from the field,
        // opens login and skips the request; this activity stays open underneath.
        if(TextUtils.isEmpty(token)){
            Intent loginIntent = new Intent(this,LoginPreViewActivity.class);
            startActivity(loginIntent);
            return;
        }else {
            if(TextUtils.isEmpty(prefs.getString("userId"))){
                Intent loginIntent = new Intent(activity3,LoginPreViewActivity.class);
                startActivity(loginIntent);
                return;
            }else {
                showLoading("");
                // The callback runs on an OkHttp background thread, so view setup is posted with
                // runOnUiThread.
                OkHttpClient okHttpClient = new OkHttpClient();
                FormBody formBody = new FormBody.Builder().add("token",token).add("userId",userId).build();
                Request request = new Request.Builder().url("https://www.doll-machine.example:8080/icrane/api/chargeRules/getChargeRules")
                        .post(formBody).build();
                okHttpClient.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        stopLoading();
                        Log.e("RechargeActivity",""+e.getMessage());
                    }
                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        stopLoading();
                        // string() reads the whole body and can be called only once per response.
                        String jsonString = response.body().string();
                        Log.e("RechargeActivity",""+jsonString);
                        try {
                            JSONObject jsonObject = new JSONObject(jsonString);
                            // If "success" is false nothing changes and the list stays empty; a
                            // JSON error is only printed.
                            boolean success = jsonObject.getBoolean("success");
                            if (success) {
                                String resultString = jsonObject.getString("resultData");
                                // resultData is a JSON array string parsed into RechargeNewBean
                                // items, replacing the current list.
                                rechargeList = JsonUtils.parseArray(resultString, RechargeNewBean[].class);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        setupRecyclerView();
                                    }
                                });
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    }

    /**
     * Must run on the UI thread. The cards are bound first, so the adapter receives the list with
     * the first two entries already removed.
     */
    private void setupRecyclerView() {
        // The first two items are shown as the week and month cards, the rest in the list
        bindRechargeInfo();
        rechargeRecyclerView.setLayoutManager(new LinearLayoutManager(activity3));
        rechargeAdapter = new RechargeAdapter(activity3,rechargeList);
        rechargeAdapter.setOnUserRechargeListener(new RechargeAdapter.OnRechargeListener() {
            @Override
            public void onRechargeClick(int position) {
                // The position indexes the trimmed list, so position 0 is the third entry the
                // server sent.
                RechargeNewBean recharge = rechargeList.get(position);
                if(recharge != null){
                    showPayDialog(recharge.getId(),recharge.getChargePrice());
                }else {
                    AppUtils.showToast("", activity3);
                }
            }
        });
        rechargeRecyclerView.setAdapter(rechargeAdapter);
    }

    /**
     * Binds the week and month recharge items to their cards and removes them from the list.
     */
    private void bindRechargeInfo() {
        // The cards are filled only when the list has three or more entries; otherwise a toast is
        // shown.
        if(rechargeList != null && rechargeList.size() > 2){
            weekRecharge = rechargeList.get(0);
            monthRecharge = rechargeList.get(1);
            if(weekRecharge != null && monthRecharge != null){
                NumberFormat format = NumberFormat.getPercentInstance();

                weekNameText.setText(weekRecharge.getChargeName());
                weekCoinsChargeText.setText(String.format(Locale.CHINA,getString(R.string.recharge_coins_charge),weekRecharge.getCionsFirst()));
                // Both values are strings parsed to int, and non-numeric text throws
                // NumberFormatException. The offer is days times coins, so 7 days at 10 coins
                // shows 70.
                int weekDays = Integer.valueOf(weekRecharge.getChargeDateLimit());
                int weekCoins = Integer.valueOf(weekRecharge.getCoinsCharge());
                int weekTotalCoins = weekDays * weekCoins;
                weekCoinsOfferText.setText(String.format(Locale.CHINA,getString(R.string.recharge_coin_offer),String.valueOf(weekTotalCoins)));
                // The percent formatter scales a fraction, so a discount of "0.8" is shown as
                // "80%".
                weekDiscountText.setText(String.format(Locale.CHINA,getString(R.string.card_recharge_discount),
                        format.format(Double.valueOf(weekRecharge.getDiscount()))));
                weekPriceText.setText(String.format(Locale.CHINA,getString(R.string.item_recharge_price),weekRecharge.getChargePrice()));
                weekDescriptionText.setText(weekRecharge.getDescription());

                monthNameText.setText(monthRecharge.getChargeName());
                monthCoinsChargeText.setText(String.format(Locale.CHINA,getString(R.string.recharge_coins_charge),monthRecharge.getCionsFirst()));
                int monthDays = Integer.valueOf(monthRecharge.getChargeDateLimit());
                int monthCoins = Integer.valueOf(monthRecharge.getCoinsCharge());
                int monthTotalCoins = monthDays * monthCoins;
                monthCoinsOfferText.setText(String.format(Locale.CHINA,getString(R.string.recharge_coin_offer),String.valueOf(monthTotalCoins)));
                monthDiscountText.setText(String.format(Locale.CHINA,getString(R.string.card_recharge_discount),
                        format.format(Double.valueOf(monthRecharge.getDiscount()))));
                monthPriceText.setText(String.format(Locale.CHINA,getString(R.string.item_recharge_price),monthRecharge.getChargePrice()));
                monthDescriptionText.setText(monthRecharge.getDescription());
            }
        }else {
            AppUtils.showToast("", activity3);
        }
        // Index 1 is removed before index 0; removing 0 first would shift entries down, and the
        // second removal would then take the original third entry instead of the month item.
        if(rechargeList != null && rechargeList.size() >= 2){
            rechargeList.remove(1);
            rechargeList.remove(0);
        }
    }

    /**
     * The id and price go into fields because the sheet's click listeners run later and must read
     * the latest selection.
     */
    public void showPayDialog(String id, String price) {
        chargeRuleId = id;
        this.price = price;
        View view = View.inflate(activity3, R.layout.view_pay_select_dialog, null);
        Window dialogWindow = dialog.getWindow();

        // The view is inflated fresh on each call and replaces the dialog's previous content, so
        // the listeners below attach to new views every time.
        dialog.setView(view);
        dialog.setCancelable(true);
        // Bottom gravity, zero decor padding and MATCH_PARENT width make the dialog a full-width
        // sheet along the bottom edge.
        dialogWindow.setGravity(Gravity.BOTTOM);

        dialogWindow.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialogWindow.setAttributes(lp);

        ImageView iv_pay_dialog_close = (ImageView) view.findViewById(R.id.iv_pay_dialog_close);
        LinearLayout ll_pay_weixin = (LinearLayout) view.findViewById(R.id.ll_pay_weixin);
        LinearLayout ll_pay_ali = (LinearLayout) view.findViewById(R.id.ll_pay_ali);

        iv_pay_dialog_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        ll_pay_weixin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The sheet closes before the payment request starts.
                dialog.dismiss();
                payByWeixin(chargeRuleId,RechargeActivity.this.price);
            }
        });
        ll_pay_ali.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                payByAlipay(chargeRuleId,RechargeActivity.this.price);
            }
        });
        dialog.show();
    }

    /**
     * Requests a WeChat Pay order and hands it to WeChat.
     */
    private void payByWeixin(String id, String container) {
        String url = "";
        RequestParams requestParams = new RequestParams(url);
        // Sends the same parameters as payByAlipay: rule id as a body parameter, then price,
        // member id, package name and token, plus the "head" header.
        requestParams.addBodyParameter("chargeruleid", id);
        requestParams.addParameter("price", (Object) container);
        requestParams.addParameter("memberId", (Object) userId);
        requestParams.addParameter("packageName", (Object) "");
        requestParams.addParameter("token", (Object) token);
        requestParams.addHeader("head", "android");
        x.http().post(requestParams, new org.xutils.common.Callback.CommonCallback<String>() {
            @Override
            public void onError(Throwable error, boolean isOnCallback) {
                Log.e("RechargeActivity", "");
            }

            @Override
            public void onSuccess(String data) {
                Log.e("chongzhi", "" + data);
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    // Here resultData is a JSON string parsed into RechargeInfo, whose prepay id,
                    // nonce, timestamp and signature fill the PayReq field by field.
                    if (jsonObject.getBoolean("success")) {
                        RechargeInfo rechargeInfo = (RechargeInfo) JsonUtils.fromJson(RechargeInfo.class, jsonObject.getString("resultData"));
                        PayReq payReq = new PayReq();
                        payReq.appId = "";
                        payReq.partnerId = "";
                        payReq.prepayId = rechargeInfo.getPrepayId();
                        payReq.nonceStr = rechargeInfo.getNonceStr();
                        payReq.timeStamp = rechargeInfo.getTimeStamp();
                        payReq.sign = rechargeInfo.getPaySign();
                        // Fixed package value the WeChat Pay app SDK takes for app payments.
                        payReq.packageValue = "Sign=WXPay";
                        // The trade number is saved in prefs before the request is handed to
                        // WeChat.
                        prefs.putString("outTradeNo", rechargeInfo.getOutTradeNo());
                        GlobalApplication.getInstance();
                        // The request goes out through the static wxApi on GlobalApplication.
                        GlobalApplication.wxApi.sendReq(payReq);
                    } else {
                        // For a failed reply, statusCode "403" shows the server's message when it
                        // is not empty, and any other code logs and shows a toast. A missing
                        // statusCode or message throws JSONException, which is only logged.
                        if ("403".equals(jsonObject.getString("statusCode"))) {
                            String message = jsonObject.getString("message");
                            if (!TextUtils.isEmpty(message)) {
                                AppUtils.showToast(message, activity3);
                            } else {
                                AppUtils.showToast("", activity3);
                            }
                        } else {
                            Log.e("RechargeActivity", "");
                            AppUtils.showToast("", activity3);
                        }
                    }
                } catch (JSONException e) {
                    Log.e("RechargeActivity", "");
                }
            }

            @Override
            public void onCancelled(org.xutils.common.Callback.CancelledException error) {
            }

            @Override
            public void onFinished() {
            }
        });
    }

    /**
     * Requests an Alipay order and starts the payment.
     */
    private void payByAlipay(final String id, final String container) {
        String url = "";
        RequestParams requestParams = new RequestParams(url);
        requestParams.addBodyParameter("chargeruleid", id);
        requestParams.addParameter("price", (Object) container);
        requestParams.addParameter("memberId", (Object) userId);
        requestParams.addParameter("packageName", (Object) "");
        requestParams.addParameter("token", (Object) token);
        requestParams.addHeader("head", "android");
        x.http().post(requestParams, new org.xutils.common.Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String data) {
                Log.e("RechargeActivity", "" + data);
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    if (jsonObject.getBoolean("success")) {
                        // Unlike the WeChat path, resultData is read as a nested object.
                        // "responsebody" is the order string for the Alipay SDK, and "outtradeno"
                        // is the trade number kept for the record query.
                        JSONObject jsonResult = jsonObject.getJSONObject("resultData");
                        final String orderInfo = jsonResult.getString("responsebody");
                        final String outTradeNo = jsonResult.getString("outtradeno");
                        startAlipay(orderInfo, outTradeNo);
                    } else {
                        if ("403".equals(jsonObject.getString("statusCode"))) {
                            String message = jsonObject.getString("message");
                            if (!TextUtils.isEmpty(message)) {
                                AppUtils.showToast(message, activity3);
                            } else {
                                AppUtils.showToast("", activity3);
                            }
                        } else {
                            Log.e("RechargeActivity", "");
                            AppUtils.showToast("", activity3);
                        }
                    }
                } catch (JSONException e) {
                    Log.e("RechargeActivity", "");
                }
            }

            @Override
            public void onError(Throwable error, boolean isOnCallback) {
                Log.e("RechargeActivity", "");
            }

            @Override
            public void onCancelled(org.xutils.common.Callback.CancelledException error) {

            }

            @Override
            public void onFinished() {
            }
        });
    }

    /**
     * PayTask.payV2 blocks until the user finishes in the Alipay flow, so it runs on a new thread.
     * Its result map is passed to the handler in a Message.
     */
    public void startAlipay(final String orderInfo, final String outTradeNo) {
        final Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                PayTask alipay = new PayTask(HomeActivity.instance);
                // true asks the SDK to show its own loading indicator while paying.
                Map<String, String> result = alipay.payV2(orderInfo, true);
                // Keep the order number with the result for the follow-up query
                result.put("outtradeno", outTradeNo);
                Log.i("", result.toString());
                Message msg = new Message();
                // what = 1 matches the only case the handler acts on.
                msg.what = 1;
                msg.obj = result;
                handler.sendMessage(msg);
            }
        };
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    // Handles the Alipay result posted from the payment thread
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    AliPayResult payResult = new AliPayResult((Map<String, String>) msg.obj);
                    String resultInfo = payResult.getResult();
                    String resultStatus = payResult.getResultStatus();
                    Log.i("RechargeActivity",resultStatus);
                    String warningInfo = "";
                    // "9000" is the Alipay success status. Only then is the trade number added in
                    // startAlipay used to query the recharge record.
                    if (TextUtils.equals(resultStatus, "9000")) {
                        warningInfo = "";
                        if (!TextUtils.isEmpty(payResult.getOuttradeno())) {
                            queryRechargeRecords(payResult.getOuttradeno());
                        }
                    } else {
                        // An empty status gets the cancellation message and any other failure gets
                        // the default text.
                        if ("".equals(resultStatus)) {
                            warningInfo = "您取消了支付";
                        } else {
                            warningInfo = "";
                        }
                    }
                    // A toast is shown for every outcome, including success.
                    AppUtils.showToast(warningInfo, activity3);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Posts member id, token and trade number. On success it shows a toast and passes the reply to
     * AppUtils.updateUserCoins; errors and cancellations are only printed.
     */
    private void queryRechargeRecords(String outTradeNo) {
        Log.e("", "用户信息参数--" + userId);
        String url = "https://www.doll-machine.example:8080/icrane/api/charge/successfulRechargeRecords";
        RequestParams requestParams = new RequestParams(url);
        requestParams.addBodyParameter("memberId", userId);
        requestParams.addParameter("token", (Object) token);
        requestParams.addParameter("", (Object) outTradeNo);
        requestParams.addHeader("head", "android");
        x.http().post(requestParams, new org.xutils.common.Callback.CommonCallback<String>() {
            @Override
            public void onError(Throwable error, boolean isOnCallback) {
                error.printStackTrace();
            }

            @Override
            public void onSuccess(String data) {
                Log.e("", "娃娃币用户信息" + data);
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    if (jsonObject.getBoolean("success")) {
                        AppUtils.showToast("", activity3);
                        AppUtils.updateUserCoins(activity3, jsonObject);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onCancelled(org.xutils.common.Callback.CancelledException error) {
                error.printStackTrace();
            }

            @Override
            public void onFinished() {
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Umeng analytics session tracking, paired between onResume and onPause.
        com.umeng.analytics.MobclickAgent.onResume(this);
    }
    @Override
    public void onPause() {
        super.onPause();
        com.umeng.analytics.MobclickAgent.onPause(this);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check covers an onDestroy that runs before initView has registered the
        // receiver.
        if(receiver != null){
            unregisterReceiver(receiver);
        }
    }

    /**
     * Registered at runtime in initView, so it is called on the main thread and may set the
     * balance views directly.
     */
    class RechargeReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            if("refreshCoins".equals(intent.getAction())){
                // -1 marks a missing extra, so a broadcast carrying only one balance leaves the
                // other view unchanged; a real value of -1 would also be ignored.
                int coinsSum = intent.getIntExtra("coinsSum",-1);
                int ticket = intent.getIntExtra("superTicket",-1);
                Log.e("","充值后娃娃币--"+coinsSum);
                if(coinsSum != -1){
                    commonCoinText.setText(String.valueOf(coinsSum));
                }
                if(ticket != -1){
                    strongCoinText.setText(String.valueOf(ticket));
                }
            }
        }
    }
}
