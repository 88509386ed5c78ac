/*
 * A bottom dialog lists preset fault types for one doll machine and lets the user report one with
 * a single tap. The constructor only prepares the RecyclerView and starts loading the list.
 * Content view, gravity and listeners are applied once the list arrives, so the dialog has no
 * content until then. The fetched list gets a trailing catch-all entry: tapping any earlier row
 * submits that row's problem text directly, while tapping the last row opens a RepairCustomDialog
 * for free text. Both paths post the same token, member id, doll id and reason fields.
 */
package com.lanbedex.zww360.view;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.lanbedex.zww360.R;
import com.lanbedex.zww360.adapter.RepairAdapter;
import com.lanbedex.zww360.base.BaseActivity;
import com.lanbedex.zww360.bean.RepairBean;
import com.lanbedex.zww360.utils.AppUtils;
import com.lanbedex.zww360.utils.JsonUtils;
import com.lanbedex.zww360.utils.PrefsHelper;

import java.util.ArrayList;
import java.util.List;

import org.xutils.x;
import org.xutils.http.RequestParams;
import org.json.JSONException;
import org.json.JSONObject;

public class RepairDialog extends Dialog {
    /**
     * This must be a BaseActivity at runtime, since it is cast for runOnUiThread and for the
     * loading indicator.
     */
    private Context context;
    private int dollId;
    private PrefsHelper prefs;
    private View contentView;
    private RecyclerView recyclerView;
    /**
     * Bound only after the list loads. Until then it stays null, as does adapter.
     */
    private TextView cancelView;

    private RepairAdapter adapter;
    private RepairCustomDialog customDialog;    // 自定义故障弹出框
    /**
     * Replaced by the parsed server list. After loading, its last element is the appended
     * catch-all entry that onRepairClick relies on.
     */
    private List<RepairBean> repairList = new ArrayList<>();
    /**
     * Holds the problem text of the last preset row tapped.
     */
    private String selectedProblem; // 被选中的故障项

    public RepairDialog(@NonNull Context context, int dollId) {
        super(context, R.style.commondialogstyle);
        this.context = context;
        this.dollId  = dollId;

        prefs = PrefsHelper.getInstance(context);

        // The view is inflated here but attached only in the success path of loadProblems.
        contentView = View.inflate(this.context, R.layout.dialog_repair, null);
        recyclerView = contentView.findViewById(R.id.recycler_view_repair);
        LinearLayoutManager manager  = new LinearLayoutManager(this.context);
        recyclerView.setLayoutManager(manager);
        recyclerView.addItemDecoration(new DividerItemDecoration(this.context, LinearLayoutManager.VERTICAL));
        initData();
    }

    private void initData() {
        loadProblems();
    }

    /**
     * 监听事件
     */
    private void setListeners() {
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // This assumes adapter and cancelView are already set, which is why setListeners is called
        // only from the load callback.
        adapter.setOnRepairClickListener(new RepairAdapter.OnRepairClickListener() {
            @Override
            public void onRepairClick(int position) {
                // Every row but the last is a server-provided fault. For example, with three
                // server items plus the appended entry the size is 4: positions 0 to 2 submit
                // directly and position 3 opens the custom dialog.
                if (position < (repairList.size() - 1)) {
                    selectedProblem = repairList.get(position).getProblem();
                    submitRepair(selectedProblem);
                } else {
                    // 自定义弹出框
                    showCustomDialog();
                }
            }
        });
    }

    /**
     * 请求接口获取故障列表
     */
    private void loadProblems() {
        // The catalog request sends only the token. The doll id is sent only when a report is
        // submitted.
        String token = prefs.getString("token");
        final String url = "https://www.app-server.example:8080/icrane/api/dollRepairs/repairsProblem";
        RequestParams params = new RequestParams(url);
        params.addParameter("token", token);
        params.addHeader("head", "android");
        x.http().post(params, new org.xutils.common.Callback.CommonCallback<String>() {
            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // If the list cannot load, the dialog is dismissed, since it would have no content
                // to show.
                dismiss();
                AppUtils.showToast(context.getString(R.string.connect_failed), context);
            }

            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // When success is false, nothing is attached and no listeners are set.
                    boolean success = jsonObject.getBoolean("success");
                    if (success) {
                        String resultData = jsonObject.getString("resultData");
                        // The parsed list is appended to below, so it must support add.
                        repairList = JsonUtils.parseArray(resultData, RepairBean[].class);
                        ((BaseActivity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // UI work is posted to the host activity's UI thread. Appending
                                // after parsing keeps the catch-all row last, which the position
                                // check in onRepairClick expects.
                                repairList.add(new RepairBean("其他异常情况"));
                                adapter = new RepairAdapter(context, repairList);
                                recyclerView.setAdapter(adapter);
                                cancelView = contentView.findViewById(R.id.tv_repair_cancel);

                                // The content view is attached only now, and the bottom gravity is
                                // applied to the window after it.
                                setContentView(contentView);
                                getWindow().setGravity(Gravity.BOTTOM);
                                setListeners();
                            }
                        });
                    }
                } catch (JSONException e) {
                    Log.e("RepairDialog", "报修上报返回解析错误");
                }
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
     * 请求接口报修
     * @param reason 故障原因
     */
    private void submitRepair(String reason) {
        // This sends the same request as the custom dialog's submit: stored token and userId, the
        // doll id as text, and the chosen reason.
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
        x.http().post(params, new org.xutils.common.Callback.CommonCallback<String>() {
            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // Errors here are only logged. The dialog stays open and no toast is shown.
                Log.e("RepairDialog", "获取充值套餐失败");
            }

            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    boolean success = jsonObject.getBoolean("success");
                    if (success) {
                        RepairDialog.this.dismiss();
                        String message = jsonObject.getString("message");
                        // An empty server message falls back to a default confirmation text.
                        message = TextUtils.isEmpty(message) ? "报修成功，等待运维人员处理" : message;
                        AppUtils.showToast(message, context);
                    }
                } catch (JSONException e) {
                    Log.e("RepairDialog", "报修上报返回解析错误");
                }
            }

            @Override
            public void onCancelled(org.xutils.common.Callback.CancelledException e) {
                Log.e("RepairDialog", "获取充值套餐失败");
            }

            @Override
            public void onFinished() {
                ((BaseActivity) context).stopLoading();
            }
        });
    }

    /**
     * 显示自定义故障弹出框
     */
    private void showCustomDialog() {
        // A new custom dialog is built on each tap, and this dialog stays open underneath it. A
        // successful free-text report closes only the custom dialog.
        customDialog = new RepairCustomDialog(context, dollId);
        customDialog.show();
    }
}
