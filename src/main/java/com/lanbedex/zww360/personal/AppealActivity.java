/*
 * Lets the user file an appeal about one game record, passed in through the intent, by picking one
 * of the server's problem reasons or typing their own. initListener fetches the problem list with
 * OkHttp, and the result is turned into radio buttons on the UI thread. The submit icon stays
 * disabled until the radio listener or the text watcher enables it. Submitting posts the reason
 * with the record's ids and the stored user credentials. If the record has no video URL yet, the
 * user is asked to upload it first, and the upload thread reports progress to this activity's
 * handler before it triggers the same submit.
 */
package com.lanbedex.zww360.personal;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.lanbedex.zww360.R;
import com.lanbedex.zww360.base.BaseActivity;
import com.lanbedex.zww360.base.GlobalApplication;
import com.lanbedex.zww360.bean.AppealBean;
import com.lanbedex.zww360.bean.GrabDetailBean;
import com.lanbedex.zww360.service.VideoUploadThread;
import com.lanbedex.zww360.utils.AppUtils;
import com.lanbedex.zww360.utils.JsonUtils;
import com.lanbedex.zww360.view.LogoffDialog;
import com.lanbedex.zww360.view.SimpleProgressDialog;
import com.lanbedex.zww360.view.TitleBar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.xutils.view.annotation.ViewInject;
import org.json.JSONException;
import org.json.JSONObject;

public class AppealActivity extends BaseActivity {

    @ViewInject(R.id.appeal_title_bar)
    private TitleBar titleBar;
    @ViewInject(R.id.appeal_radio_group)
    private RadioGroup radioGroup;
    @ViewInject(R.id.ll_appeal)
    private LinearLayout appealLayout;
    @ViewInject(R.id.iv_other_appeal)
    private ImageView otherAppealIcon;
    @ViewInject(R.id.et_other_appeal)
    private EditText otherAppealEdit;
    @ViewInject(R.id.iv_appeal_submit)
    private ImageView submitIcon;

    /**
     * Keeps a reference to this activity so that the anonymous listeners and callbacks can pass it
     * as a Context.
     */
    private AppealActivity activity;

    /**
     * The record under appeal. It supplies the video URL, the STS token URL, the game number, the
     * doll id and the history id that the upload and the submit use.
     */
    private GrabDetailBean grabDetail;
    /**
     * Replaced as a whole by the parsed server response in loadProblems; each entry becomes one
     * radio button.
     */
    private List<AppealBean> problems = new ArrayList<>();
    /**
     * Text of the checked radio button. submitComplaint overwrites it with the typed text when
     * otherSelected is true.
     */
    private String reason;
    /**
     * Set when the custom-reason icon is tapped and cleared by the radio group listener, so at
     * most one of the two reason sources is active.
     */
    private boolean otherSelected = false;
    private AppealBean appealBean =  new AppealBean();
    private LogoffDialog confirmDialog;
    private SimpleProgressDialog progressDialog;
    /**
     * A new uploader is built for each upload in startVideoUpload; the progress dialog's cancel
     * button calls cancelUpload on it.
     */
    VideoUploadThread videoUploader;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_appeal;
    }

    @Override
    protected void initView() {
        activity = this;
        GlobalApplication.getInstance().addActivity(activity);
        titleBar.setTitleRes(R.string.appeal)
                .hideRightViews()
                .setLeftClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
        // Submit starts disabled; the radio listener or the text watcher enables it once a reason
        // exists.
        submitIcon.setClickable(false);

        progressDialog = new SimpleProgressDialog(activity);
        progressDialog.setTitle("视频上传中...");
        progressDialog.setProgress(0);
        // The dialog's cancel button both dismisses the dialog and stops the running upload.
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelButtonListener(new SimpleProgressDialog.CancelListener() {
            @Override
            public void onCancel() {
                progressDialog.dismiss();
                videoUploader.cancelUpload();
            }
        });
    }

    @Override
    protected void initData() {
        otherAppealEdit.addTextChangedListener(reasonTextWatcher);
    }

    @Override
    protected void initListener() {
        // The record arrives as a Serializable extra under the key grab_history_detail; without it
        // the screen finishes with a toast.
        if (getIntent() != null) {
            grabDetail = (GrabDetailBean) getIntent()
                    .getSerializableExtra("grab_history_detail");
            if (grabDetail == null) {
                finish();
                AppUtils.showToast("游戏记录有误", activity);
            }
            showLoading("正在加载...");
            loadProblems();
        }
    }

    @Override
    public void click(View view) {
        switch (view.getId()) {
            case R.id.iv_appeal_submit:
                // A record with no video URL goes through the upload confirm dialog first, and the
                // upload's completion listener then calls submitComplaint.
                if (TextUtils.isEmpty(grabDetail.getVideoUrl())) {
                    // 弹窗提示上传视频
                    showUploadConfirm();
                } else {
                    submitComplaint();
                }
                break;
            case R.id.iv_other_appeal:
                // clearCheck fires the radio listener with id -1, and that listener resets
                // otherSelected to false, so otherSelected must be set after this call or it would
                // be undone.
                radioGroup.clearCheck();
                otherSelected = true;
                otherAppealIcon.setImageResource(R.drawable.icon_rb_selector_checked);
                // The trimmed text decides here, so an entry of only spaces keeps submit disabled.
                if (TextUtils.isEmpty(otherAppealEdit.getText().toString().trim())) {
                    submitIcon.setImageResource(R.drawable.appeal_submit_unable_image);
                    submitIcon.setClickable(false);
                } else {
                    submitIcon.setImageResource(R.drawable.appeal_submit_enable_image);
                    submitIcon.setClickable(true);
                    reason = otherAppealEdit.getText().toString().trim();
                }
                break;
        }
    }

    /**
     * Asks before uploading. Cancel only closes the dialog; confirm closes it and starts the
     * upload, which submits the appeal when it finishes.
     */
    private void showUploadConfirm() {
        confirmDialog = new LogoffDialog(activity);
        confirmDialog.setTitleText("申诉需要先上传视频，马上上传？")
            .setCancelText("取消")
            .setConfirmText("上传")
            .setListener(new LogoffDialog.LogoffListener() {
                @Override
                public void onCancel() {
                    confirmDialog.dismiss();
                }

                @Override
                public void onConfirm() {
                    confirmDialog.dismiss();
                    // 上传视频，完成后调用申述接口
                    startVideoUpload();
                }
            });
        confirmDialog.show();
    }

    /**
     * The uploader gets the STS token URL, the game number and the handler that drives the
     * progress dialog. Its listener submits the appeal once it reports the video URL as submitted.
     */
    private void startVideoUpload() {
        String stsUrl = grabDetail.getStsTokenUrl();
        videoUploader = new VideoUploadThread(activity, stsUrl, grabDetail.getGameNum(), handler);
        videoUploader.setOnSubmitVideoUrlListener(new VideoUploadThread.OnSubmitVideoUrlListener() {
            @Override
            public void onVideoUrlSubmitted() {
                submitComplaint();
            }
        });
        videoUploader.start();
    }

    /**
     * POSTs an empty form and expects JSON with a boolean success and a resultData string holding
     * an array of AppealBean. A false flag, empty data or bad JSON shows a toast; a network
     * failure is only logged.
     */
    private void loadProblems() {
        OkHttpClient client = new OkHttpClient();
        RequestBody body = new FormBody.Builder()
                .build();
        Request.Builder requestBuilder = new Request.Builder()
                .url("https://www.service.example:8080/icrane/api/complain/problems")
                .post(body);
        Request request = requestBuilder.build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                stopLoading();
                Log.e("AppealActivity", "请求失败----" + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String resp = response.body().string();
                // The loading indicator is stopped right after the body is read, before any
                // parsing, so every response ends it.
                stopLoading();
                if (!TextUtils.isEmpty(resp)) {
                    try {
                        JSONObject jsnObj = new JSONObject(resp);
                        if (jsnObj.getBoolean("success")) {
                            String data = jsnObj.getString("resultData");
                            if (!TextUtils.isEmpty(data)) {
                                problems = JsonUtils.parseArray(data, AppealBean[].class);
                                if (problems != null) {
                                    showProblems();
                                }
                            } else {
                                AppUtils.showToast("获取申诉主题失败", activity);
                            }
                        } else {
                            AppUtils.showToast("获取申诉主题失败", activity);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        AppUtils.showToast("获取申诉主题失败", activity);
                    }
                }
            }
        });
    }

    /**
     * OkHttp runs enqueue callbacks on a background thread, so building the views is posted to the
     * UI thread.
     */
    private void showProblems() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showProblemList();
            }
        });
    }

    /**
     * Adds one radio button per problem, then attaches the check listener after all the buttons
     * are in the group.
     */
    private void showProblemList() {
        appealLayout.setVisibility(View.VISIBLE);
        for (int i=0; i<problems.size(); i++) {
            addProblemOption(problems.get(i));
        }
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                otherSelected = false;
                otherAppealIcon.setImageResource(R.drawable.icon_rb_selector_normal);
                // An id of -1 means the group was cleared; reason then keeps its previous value
                // and the submit state is left as it was.
                if (checkedId > -1) {
                    RadioButton radioButton = radioGroup.findViewById(checkedId);
                    // A button added without text sets reason to null, so submitting with it shows
                    // the "choose a reason" toast.
                    reason = TextUtils.isEmpty(radioButton.getText())
                            ? null : radioButton.getText().toString();
                    if (appealBean != null) {
                        submitIcon.setImageResource(R.drawable.appeal_submit_enable_image);
                        submitIcon.setClickable(true);
                    }
                }
            }
        });
    }

    /**
     * Builds a text-only radio button: the default button drawable is removed and the selector
     * drawable is drawn to the left. setCompoundDrawables needs explicit bounds, which are set to
     * the drawable's intrinsic size. The problem name is applied only when it is non-empty.
     */
    private void addProblemOption(AppealBean problemBean) {
        RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(
                RadioGroup.LayoutParams.WRAP_CONTENT,
                RadioGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(15, 0, 0, 0);
        RadioButton radioButton = new RadioButton(activity);
        radioButton.setButtonDrawable(null);
        Drawable drawable= getResources().getDrawable(R.drawable.custom_radio_button_selector);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        radioButton.setCompoundDrawables(drawable,null,null,null);
        radioButton.setCompoundDrawablePadding(20);
        radioButton.setPadding(0, 0, 0, 0);
        radioButton.setTextColor(ContextCompat.getColor(activity, R.color.white));
        radioButton.setTextSize(16);
        if (problemBean != null && !TextUtils.isEmpty(problemBean.getProblemName())) {
            radioButton.setText(problemBean.getProblemName());
        }
        radioGroup.addView(radioButton);
    }

    /**
     * Works out the final reason, then posts it along with the record ids and the stored
     * credentials. Success opens the result dialog; a false flag or bad JSON shows a toast on the
     * UI thread.
     */
    private void submitComplaint() {
        if (!otherSelected && TextUtils.isEmpty(reason)) {
            AppUtils.showToast("请选择申诉理由", activity);
            return;
        } else {
            // When the custom reason is active, the raw typed text, untrimmed, replaces any radio
            // selection.
            if (otherSelected) {
                String content = otherAppealEdit.getText().toString();
                if (TextUtils.isEmpty(content)) {
                    AppUtils.showToast("请填写申诉原因", activity);
                    return;
                } else {
                    reason = content;
                }
            }
            String gameNum = grabDetail.getGameNum();
            // Credentials come from the shared prefs under the keys userId, memerId and token.
            String userId = prefs.getString("userId");
            String memberId = prefs.getString("memerId");
            String dollId = grabDetail.getDollId();
            String historyId = grabDetail.getHistoryId();
            String complaintReason = reason;
            String token = prefs.getString("token");

            showLoading("正在提交...");

            OkHttpClient client = new OkHttpClient();
            RequestBody body = new FormBody.Builder()
                    .add("gameNum", gameNum)
                    .add("userId", userId)
                    .add("memberId", memberId)
                    .add("dollId", dollId)
                    .add("historyId", historyId)
                    .add("complaintReason", complaintReason)
                    .add("token", token)
                    .build();
            Request.Builder requestBuilder = new Request.Builder()
                    .url("https://www.service.example:8080/icrane/api/complain/commitProblem")
                    .post(body);
            Request request = requestBuilder.build();
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    stopLoading();
                    Log.e("AppealActivity", "请求失败----" + e.getMessage());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    stopLoading();
                    String resp = response.body().string();
                    if (!TextUtils.isEmpty(resp)) {
                        try {
                            JSONObject jsnObj = new JSONObject(resp);
                            if (jsnObj.getBoolean("success")) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showSuccessDialog();
                                    }
                                });
                            } else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        AppUtils.showToast("提交申诉失败", activity);
                                    }
                                });
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    AppUtils.showToast("提交申诉失败", activity);
                                }
                            });
                        }
                    }
                }
            });
        }

    }

    /**
     * Cancel only closes the dialog and stays on this screen; confirm sets result code 1001 for
     * the caller and finishes.
     */
    private void showSuccessDialog() {
        final LogoffDialog dialog = new LogoffDialog(activity);
        dialog.setTitleText("申诉申请成功，我们会尽快处理哦~")
                .setCancelVisible(true)
                .setConfirmText("朕知道了")
                .setListener(new LogoffDialog.LogoffListener() {
                    @Override
                    public void onCancel() {
                        dialog.dismiss();
                    }

                    @Override
                    public void onConfirm() {
                        dialog.dismiss();
                        setResult(1001);
                        finish();
                    }
                });
        dialog.show();
    }

    /**
     * Logs every change but toggles submit only while the custom reason is active. It checks the
     * raw text without trimming, so typing one space enables submit.
     */
    private TextWatcher reasonTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            Log.d("AppealActivity", String.valueOf(s));
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            Log.d("AppealActivity", String.valueOf(s));
        }

        @Override
        public void afterTextChanged(Editable s) {
            Log.d("AppealActivity", String.valueOf(s));
            if (otherSelected) {
                if (TextUtils.isEmpty(String.valueOf(s))) {
                    submitIcon.setImageResource(R.drawable.appeal_submit_unable_image);
                    submitIcon.setClickable(false);
                } else {
                    submitIcon.setImageResource(R.drawable.appeal_submit_enable_image);
                    submitIcon.setClickable(true);
                }
            }
        }
    };

    /**
     * Runs on the main looper, so the uploader can post to it from its own thread. 0x01 shows the
     * progress dialog, 0x02 sets its progress from arg1, and 0x03 dismisses it.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0x01:
                    progressDialog.show();
                    break;
                case 0x02:
                    progressDialog.setProgress(msg.arg1);
                    break;
                case 0x03:
                    progressDialog.dismiss();
                    break;
                default:
                    break;
            }
        }
    };
}
