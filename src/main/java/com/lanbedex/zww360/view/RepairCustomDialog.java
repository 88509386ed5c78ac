/*
 * A dialog where the user types a free-text fault report for one doll machine, identified by
 * dollId, and posts it to the repair endpoint. The constructor inflates the layout, binds the edit
 * box, submit and close views, and wires their listeners, so the dialog works as soon as it is
 * shown. A submit reads the stored token and user id, shows the host activity's loading indicator
 * and sends the request. The xUtils callback hides the indicator in onFinished, and it closes the
 * dialog only when the server reports success.
 */
package com.lanbedex.zww360.view;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanbedex.zww360.R;
import com.lanbedex.zww360.base.BaseActivity;
import com.lanbedex.zww360.utils.AppUtils;
import com.lanbedex.zww360.utils.PrefsHelper;

import org.xutils.x;
import org.xutils.http.RequestParams;
import org.json.JSONException;
import org.json.JSONObject;

public class RepairCustomDialog extends Dialog{
    /**
     * This must be a BaseActivity at runtime, because submitRepair casts it to show and stop the
     * loading indicator.
     */
    private Context context;
    private int dollId;
    private PrefsHelper prefs;

    private EditText contentEdit;   // 反馈内容
    private TextView submitView;    // 提交
    private ImageView closeView;    // 关闭

    /**
     * dollId is kept as an int and sent as a string form parameter with every report.
     */
    public RepairCustomDialog(@NonNull Context context, int dollId) {
        super(context, R.style.commondialogstyle);
        this.context = context;
        this.dollId = dollId;

        View contentView = View.inflate(this.context, R.layout.dialog_repair_custom, null);
        contentEdit = contentView.findViewById(R.id.et_custom_repair_content);
        submitView = contentView.findViewById(R.id.tv_custom_repair_submit);
        closeView = contentView.findViewById(R.id.iv_custom_repair_close);
        setContentView(contentView);

        // Prefs are read at submit time, not cached here, so a token saved after construction is
        // still the one sent.
        prefs = PrefsHelper.getInstance(this.context);
        setListeners();
    }

    private void setListeners() {
        submitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String reason = contentEdit.getText().toString();
                // TextUtils.isEmpty rejects only an empty string. Input of spaces alone passes and
                // is submitted.
                if (!TextUtils.isEmpty(reason)) {
                    submitRepair(reason);
                } else {
                    AppUtils.showToast("输入不能为空", context);
                }
            }
        });

        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * 请求接口报修
     * @param reason 故障原因
     */
    private void submitRepair(String reason) {
        // The loading indicator is shown before the request is built. It is cleared only in
        // onFinished.
        final String token = prefs.getString("token");
        final String memberId = prefs.getString("userId");

        ((BaseActivity) context).showLoading("正在提交...");

        final String url = "https://www.app-server.example:8080/icrane/api/dollRepairs/giveAlarm";
        RequestParams params = new RequestParams(url);
        params.addParameter("token", token);
        params.addParameter("memberId", memberId);
        params.addParameter("dollId", String.valueOf(dollId));
        params.addParameter("reason", reason);
        params.addHeader("head", "android");
        // The post is asynchronous, and the dialog stays open while the reply is awaited.
        x.http().post(params, new org.xutils.common.Callback.CommonCallback<String>() {
            // On failure the dialog stays open with the typed text, so the user can submit again,
            // and only a connection-failed toast is shown.
            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                Log.e("RepairCustomDialog", "获取充值套餐失败");
                AppUtils.showToast(context.getString(R.string.connect_failed), context);
            }

            @Override
            public void onSuccess(String result) {
                try {
                    // A reply without a boolean success field throws JSONException and is only
                    // logged. When success is false, nothing is shown and the dialog stays open.
                    JSONObject jsonObject = new JSONObject(result);
                    boolean success = jsonObject.getBoolean("success");
                    if (success) {
                        dismiss();
                        String message = jsonObject.getString("message");
                        // An empty server message falls back to a default confirmation text.
                        message = TextUtils.isEmpty(message) ? "报修成功，等待运维人员处理" : message;
                        AppUtils.showToast(message, context);
                    }
                } catch (JSONException e) {
                    Log.e("RepairCustomDialog", "报修上报返回解析错误");
                }
            }

            @Override
            public void onCancelled(org.xutils.common.Callback.CancelledException e) {
                Log.e("RepairCustomDialog", "获取充值套餐失败");
            }

            // xUtils calls this after success, error or cancel, so the loading indicator is
            // cleared on every path.
            @Override
            public void onFinished() {
                ((BaseActivity) context).stopLoading();
            }
        });
    }
}
