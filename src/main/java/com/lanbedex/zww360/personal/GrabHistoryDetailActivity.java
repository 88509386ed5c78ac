/*
 * Loads one catch record from the server and shows it, then lets the user play its video, share it
 * or open an appeal. initListener picks the lookup: a history id taken from a BabyHistoryBean
 * extra, or else a game number extra. Either OkHttp reply goes through parseDetail into
 * grabDetail, and showDetail then fills the views on the UI thread. showDetail also sets the
 * shared state (gameNumber, videoFile, shareState, isSuccess) that click, showShareDialog and the
 * upload path read later. Sharing a video that exists only as a local file first runs a
 * VideoUploadThread, whose progress reaches the dialog through the main-looper handler.
 */
package com.lanbedex.zww360.personal;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.makeramen.roundedimageview.RoundedImageView;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;
import com.lanbedex.zww360.R;
import com.lanbedex.zww360.base.BaseActivity;
import com.lanbedex.zww360.bean.BabyHistoryBean;
import com.lanbedex.zww360.bean.GrabDetailBean;
import com.lanbedex.zww360.service.VideoUploadThread;
import com.lanbedex.zww360.utils.AppUtils;
import com.lanbedex.zww360.utils.JsonUtils;
import com.lanbedex.zww360.view.KaTongTextView;
import com.lanbedex.zww360.view.LogoffDialog;
import com.lanbedex.zww360.view.RoundedCornersTransformation;
import com.lanbedex.zww360.view.SimpleProgressDialog;
import com.lanbedex.zww360.view.TitleBar;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 抓取详情
 *
 */

public class GrabHistoryDetailActivity extends BaseActivity {

    /**
     * xUtils fills these view fields by resource id, so they are null until the base class injects
     * the layout from getLayoutId.
     */
    @ViewInject(R.id.grab_detail_title)
    private TitleBar titleBar;

    @ViewInject(R.id.iv_doll_image)
    private RoundedImageView dollImage;

    @ViewInject(R.id.tv_doll_name)
    private TextView dollName;

    @ViewInject(R.id.tv_grab_time)
    private TextView grabTime;

    @ViewInject(R.id.tv_grab_price)
    private TextView grabPrice;

    @ViewInject(R.id.tv_grab_number)
    private TextView grabNumber;

    @ViewInject(R.id.tv_grab_result)
    private TextView grabResult;

    @ViewInject(R.id.iv_share_shortcut)
    private ImageView shareShortcut;

    @ViewInject(R.id.iv_grab_play)
    private ImageView playButton;

    @ViewInject(R.id.iv_grab_video_frame)
    private RoundedImageView videoFrame;

    @ViewInject(R.id.iv_grab_video_mask)
    private ImageView videoMask;

    @ViewInject(R.id.tv_appeal_descripte)
    private KaTongTextView appealDescription;

    @ViewInject(R.id.iv_grab_history_appeal)
    private ImageView historyAppeal;

    @ViewInject(R.id.tv_appeal_result)
    private KaTongTextView appealResult;

    /**
     * Self reference set at the top of initView, so anonymous listeners and callbacks can pass the
     * activity as a Context.
     */
    private GrabHistoryDetailActivity activity;

    /**
     * Null until parseDetail decodes a reply; every later step (showDetail, click, the upload and
     * the appeal) reads it.
     */
    private GrabDetailBean grabDetail;

    private String userId;
    private String token;
    /**
     * Holds whatever was last handed to a player: the remote URL or the local file's absolute
     * path.
     */
    private String videoUrl;

    private AlertDialog.Builder dialogBuilder;
    private AlertDialog shareDialog;

    /**
     * Built in showDetail as backup directory + "/" + game number + ".mp4"; for example, game
     * number 12345 gives <backup>/12345.mp4.
     */
    private File videoFile;
    /**
     * Comes first from the "game_number" extra, then is overwritten by the loaded record's game
     * number, so a reload after an appeal works whichever way the screen was opened.
     */
    private String gameNumber;
    /**
     * Set to "1", "0" or "-1" in showDetail and put into the share URL; it stays "-1" until a
     * record is shown.
     */
    private String shareState = "-1";
    /**
     * Read in initListener from the prefs key "memerId", spelled as it stands, and put into the
     * share URL.
     */
    private String memberId = "-1";

    /**
     * Share callbacks: a finished share shows the platform name and closes this screen, and an
     * error shows a toast only when the target app is not installed.
     */
    private UMShareListener shareListener = new UMShareListener() {
        @Override
        public void onStart(SHARE_MEDIA platform) {

        }

        @Override
        public void onResult(SHARE_MEDIA platform) {
            Log.d("plat", "platform" + platform);
            AppUtils.showToast(platform + "", activity);
            finish();
        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
            if (shareApi != null && !shareApi.isInstall(activity, platform)) {
                AppUtils.showToast("" + platform + "", activity);
            }
        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {
            String res = "";
            switch (platform) {
                case WEIXIN_CIRCLE:
                    res = "";
                    break;
                case QZONE:
                    res = "";
                    break;
                case SINA:
                    res = "";
                    break;
                default:
                    break;
            }
            AppUtils.showToast(res + "", activity);
        }
    };

    /**
     * Bound to the main looper so that messages sent from the upload thread can touch the progress
     * dialog: 1 shows it, 2 sets progress from arg1, 3 closes it and shows the loading indicator.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    progressDialog.show();
                    break;

                case 2:
                    progressDialog.setProgress(msg.arg1);
                    break;

                case 3:
                    progressDialog.dismiss();
                    // The loading indicator stays up after the upload until onVideoUrlSubmitted
                    // calls stopLoading.
                    startLoading();
                    break;
                default:
            }
        }
    };

    private SimpleProgressDialog progressDialog;
    private LogoffDialog uploadDialog;
    /**
     * True only in the first catch-status branch of showDetail; it picks the title and description
     * used for the video share.
     */
    private boolean isSuccess = false;
    private UMShareAPI shareApi;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_grab_history_detail;
    }

    @Override
    protected void initView() {
        // Assigned first because everything below, including the share API lookup, uses activity
        // as the Context.
        this.activity = this;
        shareApi = UMShareAPI.get(activity);
        titleBar.setTitleRes(R.string.grab_history_detail).hideRightViews().setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // One dialog is created here and reused; showShareDialog gives it a fresh inflated view
        // each time it opens.
        dialogBuilder = new AlertDialog.Builder(activity, R.style.MyDialogStyle);
        shareDialog = dialogBuilder.create();
        progressDialog = new SimpleProgressDialog(activity);
        progressDialog.setTitle("");
        progressDialog.setProgress(0);
        progressDialog.setCancelable(true);
        // The cancel button on the progress dialog closes it and asks the running upload thread to
        // stop.
        progressDialog.setOnCancelButtonListener(new SimpleProgressDialog.CancelListener() {
            @Override
            public void onCancel() {
                progressDialog.dismiss();
                uploadService.cancelUpload();
            }
        });
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void initListener() {
        // Data loading starts here rather than in initData; credentials are read from prefs first
        // because both request bodies send them.
        Intent intent = getIntent();
        if (intent != null) {
            showLoading("");
            userId = prefs.getString("userId");
            token = prefs.getString("token");
            memberId = prefs.getString("memerId");
            // A history bean wins over the game-number extra; with neither, or with the history
            // path missing its id, userId or token, the screen shows a toast and closes.
            BabyHistoryBean babyHistoryBean = (BabyHistoryBean) intent.getSerializableExtra("grab_history");
            if (babyHistoryBean == null) {
                gameNumber = (String) intent.getSerializableExtra("game_number");
                if (!TextUtils.isEmpty(gameNumber)) {
                    requestDetailByGameNum();
                } else {
                    AppUtils.showToast("", activity);
                    finish();
                }
            } else {
                String historyId = babyHistoryBean.getHistoryId();
                if (!TextUtils.isEmpty(historyId) && !TextUtils.isEmpty(userId)
                        && !TextUtils.isEmpty(token)) {
                    requestDetail(historyId, token);
                } else {
                    AppUtils.showToast("", activity);
                    finish();
                }
            }
        } else {
            AppUtils.showToast("", activity);
            finish();
        }
    }

    @Override
    public void click(View view) {
        // Both the share and the play branches read grabDetail and videoFile, which showDetail
        // sets once a detail reply has arrived.
        switch (view.getId()) {
            case R.id.iv_share_shortcut:
                // 如果视频已经上传 则直接分享
                if (!TextUtils.isEmpty(grabDetail.getVideoUrl())) {
                    showShareDialog();
                } else {
                    if (videoFile.exists()) {
                        showUploadDialog();
                    } else {
                        AppUtils.showToast("", activity);
                    }
                }
                break;

            case R.id.iv_grab_history_appeal:
                Intent appealIntent = new Intent(activity, AppealActivity.class);
                appealIntent.putExtra("grab_history_detail", grabDetail);
                // Request code 1000 is the one onActivityResult checks for, to reload after an
                // appeal.
                startActivityForResult(appealIntent, 1000);
                break;
            case R.id.iv_grab_play:
                // 直接跳转到在线播放页面
                if (!TextUtils.isEmpty(grabDetail.getVideoUrl())) {
                    videoUrl = grabDetail.getVideoUrl();
                    Intent onlineVideoIntent = new Intent(activity, GrabVideoActivity.class);
                    onlineVideoIntent.putExtra("videoUrl", videoUrl);
                    startActivity(onlineVideoIntent);
                } else {
                    // 判断本地是否有此视频
                    if (videoFile.exists()) {
                        videoUrl = videoFile.getAbsolutePath();
                        Intent localVideoIntent = new Intent(activity, GrabVideoLocalActivity.class);
                        localVideoIntent.putExtra("videoUrl", videoUrl);
                        startActivity(localVideoIntent);
                    } else {
                        AppUtils.showToast("", activity);
                    }
                }
                break;
        }
    }

    /**
     * Posts gameNum, userId and token as a form; OkHttp runs the callback on a background thread,
     * which is why showDetail switches to the UI thread.
     */
    private void requestDetailByGameNum() {

        OkHttpClient client = new OkHttpClient();
        FormBody body = new FormBody.Builder().add("gameNum", gameNumber)
                .add("userId", userId).add("token", token).build();
        Request request = new Request.Builder().url("https://api.grabgame.example:8080/icrane/api/catch/catchDetailByGameNum")
                .post(body).build();
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("GHistoryDetailActivity", "" + e.getMessage());
                stopLoading();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                stopLoading();
                // The body can be read only once, so it is kept in result for both the log and the
                // parse.
                String result = response.body().string();
                Log.v("GHistoryDetailActivity", result);
                parseDetail(result);
            }
        });
    }

    /**
     * Same flow as requestDetailByGameNum but keyed by historyId; the token comes in as a
     * parameter while userId is read from the field.
     */
    private void requestDetail(String historyId, String token) {

        OkHttpClient client = new OkHttpClient();
        FormBody body = new FormBody.Builder().add("historyId", historyId)
                .add("userId", userId).add("token", token).build();
        Request request = new Request.Builder().url("https://api.grabgame.example:8080/icrane/api//catch/catchDetail")
                .post(body).build();
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("GHistoryDetailActivity", "" + e.getMessage());
                stopLoading();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                stopLoading();
                String result = response.body().string();
                parseDetail(result);
            }
        });
    }

    /**
     * Expects {"success":true,"resultData":...}, with resultData holding the GrabDetailBean JSON.
     * Empty input is ignored, a missing key throws JSONException that is only printed, and a false
     * success or empty resultData gives a toast.
     */
    private void parseDetail(String detailResult) {
        if (!TextUtils.isEmpty(detailResult)) {
            try {
                JSONObject objDetail = new JSONObject(detailResult);
                if (objDetail.getBoolean("success")) {
                    String resultData = objDetail.getString("resultData");
                    if (!TextUtils.isEmpty(resultData)) {
                        // showDetail runs only when JsonUtils returns a bean, so a reply that
                        // fails to decode leaves the screen unfilled.
                        grabDetail = JsonUtils.fromJson(GrabDetailBean.class, resultData);
                        if (grabDetail != null) {
                            showDetail();
                        }
                    } else {
                        AppUtils.showToast("", activity);
                    }
                } else {
                    AppUtils.showToast("", activity);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void showDetail() {
        // Called from OkHttp's background callback, so all view work is posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Rounded with radius 15 here; the same image is used as the video thumbnail with
                // radius 18 further down.
                Glide.with(activity).load(grabDetail.getTbimgRealPath())
                        .crossFade().placeholder(R.drawable.common_bgimage_nodata)
                        .diskCacheStrategy(DiskCacheStrategy.ALL).transform(new RoundedCornersTransformation(activity, 15)).into(dollImage);
                dollName.setText(grabDetail.getName());
                grabTime.setText(grabDetail.getCatchDate());
                grabPrice.setText(grabDetail.getExpenseCoin());
                grabNumber.setText(grabDetail.getGameNum());
                grabResult.setText(grabDetail.getCatchStatus());
                gameNumber = grabDetail.getGameNum();
                // videoFile must be set before the visibility checks below and before any click
                // handler reads it.
                videoFile = new File(AppUtils.getBackupDirectory() + "/" + gameNumber + ".mp4");
                shareState = "";
                // The catch status decides shareState, isSuccess and a first visibility for the
                // share icon; the check-state switch below can override that visibility.
                if ("".equals(grabDetail.getCatchStatus())) {
                    shareState = "1";
                    shareShortcut.setVisibility(View.VISIBLE);
                    isSuccess = true;
                } else {
                    if ("".equals(grabDetail.getCatchStatus())) {
                        shareState = "0";
                        shareShortcut.setVisibility(View.VISIBLE);
                        isSuccess = false;
                    } else {
                        shareState = "-1";
                        shareShortcut.setVisibility(View.GONE);
                        isSuccess = false;
                    }
                }
                // Check state "未申诉" allows an appeal only if a local or remote video exists,
                // otherwise it explains that screen recording was off. Every other listed state
                // hides the appeal button and shows appealResult. An unlisted state leaves the
                // views as they are.
                switch (grabDetail.getCheckState()) {
                    case "未申诉":
                        if (videoFile.exists()) {
                            historyAppeal.setVisibility(View.VISIBLE);
                            shareShortcut.setVisibility(View.VISIBLE);
                        } else {
                            if (!TextUtils.isEmpty(grabDetail.getVideoUrl())) {
                                historyAppeal.setVisibility(View.VISIBLE);
                                shareShortcut.setVisibility(View.VISIBLE);
                            } else {
                                appealDescription.setText("未开启录屏功能，无法申诉");
                                historyAppeal.setVisibility(View.GONE);
                                shareShortcut.setVisibility(View.GONE);
                            }
                        }
                        appealResult.setVisibility(View.GONE);
                        break;
                    case "审核通过退还金币":
                        appealDescription.setText("");
                        appealResult.setText("审核通过退还金币");
                        historyAppeal.setVisibility(View.GONE);
                        appealResult.setVisibility(View.VISIBLE);
                        break;
                    case "审核通过补发娃娃":
                        appealDescription.setText("");
                        appealResult.setText("审核通过补发娃娃");
                        historyAppeal.setVisibility(View.GONE);
                        appealResult.setVisibility(View.VISIBLE);
                        break;
                    case "状态异常":
                        appealDescription.setText("");
                        appealResult.setText("");
                        historyAppeal.setVisibility(View.GONE);
                        appealResult.setVisibility(View.VISIBLE);
                        break;
                    case "待审核":
                        appealDescription.setText("");
                        appealResult.setText("");
                        historyAppeal.setVisibility(View.GONE);
                        appealResult.setVisibility(View.VISIBLE);
                        break;
                    case "未通过":
                        appealDescription.setText("");
                        appealResult.setText("");
                        historyAppeal.setVisibility(View.GONE);
                        appealResult.setVisibility(View.VISIBLE);
                        break;
                    default:
                        break;
                }
                // The play button and mask appear when either the remote URL or the local file
                // exists; otherwise the frame shows the no-data placeholder.
                if (!TextUtils.isEmpty(grabDetail.getVideoUrl()) || videoFile.exists()) {
                    Glide.with(activity).load(grabDetail.getTbimgRealPath())
                            .crossFade().placeholder(R.drawable.common_bgimage_nodata)
                            .diskCacheStrategy(DiskCacheStrategy.ALL).transform(new RoundedCornersTransformation(activity, 18)).into(videoFrame);
                    videoMask.setVisibility(View.VISIBLE);
                    playButton.setVisibility(View.VISIBLE);
                } else {
                    playButton.setVisibility(View.GONE);
                    videoMask.setVisibility(View.GONE);
                    videoFrame.setImageResource(R.drawable.common_bgimage_nodata);
                }
            }
        });
    }

    /**
     * Opens the reused dialog pinned to the bottom at full width. When "record_enable" is true
     * (the default) the link is built now from the grab_history_share_url pattern; otherwise url
     * stays null and each button first fetches an image URL via requestShareImage.
     */
    public void showShareDialog() {
        showLoading("");
        String url = null;
        String title;
        String description;
        View shareView = View.inflate(activity, R.layout.view_share_dialog, null);
        Window window = shareDialog.getWindow();
        shareDialog.setView(shareView);
        shareDialog.setCancelable(true);
        window.setGravity(Gravity.BOTTOM);
        window.getDecorView().setPadding(0, 0, 0, 0);
        android.view.WindowManager.LayoutParams params = window.getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);
        FrameLayout flFriend = shareView.findViewById(R.id.fl_share_friend);
        FrameLayout flCirlce = shareView.findViewById(R.id.fl_share_circle);
        stopLoading();
        shareDialog.show();
        title = getString(R.string.share_title);
        description = getString(R.string.share_description);
        boolean recordEnable = prefs.getBoolean("record_enable", true);
        if (recordEnable) {
            // Format arguments in order: game number, shareState ("1", "0" or "-1"), memberId and
            // the constant "2".
            url = String.format(Locale.CHINA, getString(R.string.grab_history_share_url), gameNumber, shareState, memberId, "2");
            // Only applies with recording on; with it off the title and description stay the
            // generic string resources.
            if (isSuccess) {
                title = "我刚抓到了一只超好看的娃娃！快看我的精彩瞬间~";
                description = "小妖精抓抓乐，你也一起来玩吧！";
            } else {
                title = "快看我这局的游戏视频，就差一点点了~好可惜呀！";
                description = "小妖精抓抓乐，我已经上瘾啦！！！";
            }
        }
        // Copies into final locals so the anonymous click listeners can capture them.
        final String finalUrl = url;
        final String captureTitle = title;
        final String capturedDescription = description;
        flFriend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (recordEnable) {
                    shareDialog.dismiss();
                    shareToPlatform(SHARE_MEDIA.WEIXIN, finalUrl, captureTitle, capturedDescription);
                } else {
                    requestShareImage(SHARE_MEDIA.WEIXIN, captureTitle, capturedDescription);
                }
            }
        });
        flCirlce.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (recordEnable) {
                    shareDialog.dismiss();
                    shareToPlatform(SHARE_MEDIA.WEIXIN_CIRCLE, finalUrl, captureTitle, capturedDescription);
                } else {
                    requestShareImage(SHARE_MEDIA.WEIXIN_CIRCLE, captureTitle, capturedDescription);
                }
            }
        });
    }

    /**
     * Posts memberId (filled from userId), token and version "2" with xUtils. A reply with
     * statusCode "200" and a non-empty resultData supplies the image URL, which is shared on the
     * UI thread. Errors and cancellation are only logged.
     */
    private void requestShareImage(final SHARE_MEDIA platform, final String title, final String description) {
        RequestParams params = new RequestParams("https://api.grabgame.example:8080/icrane/api/share/shareImgUrl");
        params.addParameter("memberId", userId);
        params.addParameter("token", token);
        params.addParameter("version", "2");
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                stopLoading();
                // The dialog is closed on any successful HTTP reply, even when the status check
                // below then fails.
                shareDialog.dismiss();
                try {
                    JSONObject objUrl = new JSONObject(result);
                    String status = objUrl.getString("statusCode");
                    if ("200".equals(status) && !TextUtils.isEmpty(objUrl.getString("resultData"))) {
                        final String url = objUrl.getString("resultData");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                shareDialog.dismiss();
                                shareToPlatform(platform, url, title, description);
                            }
                        });
                    } else {
                        AppUtils.showToast("", activity);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable throwable, boolean isOnCallback) {
                Log.e("GHistoryDetailActivity", "获取分享地址发生异常");
            }

            @Override
            public void onCancelled(Callback.CancelledException e) {
                Log.e("GHistoryDetailActivity", "获取分享地址已取消");
            }

            @Override
            public void onFinished() {
                Log.e("GHistoryDetailActivity", "finish");
            }
        });
    }

    /**
     * Builds both a web card and an image from the same URL, then re-reads "record_enable" to pick
     * one: the web link when recording is on, the image otherwise.
     */
    public void shareToPlatform(SHARE_MEDIA platform, String urlMedia, String title, String description) {
        UMImage shareImage = new UMImage(activity, urlMedia);
        shareImage.compressStyle = UMImage.CompressStyle.SCALE;
        UMWeb shareWeb = new UMWeb(urlMedia);// 录屏开启时分享的是网页链接
        shareWeb.setTitle(title);
        shareWeb.setDescription(description);
        ShareAction action = new ShareAction(activity);
        (prefs.getBoolean("record_enable", true) ? action.withMedia(shareWeb) : action.withMedia(shareImage)).setPlatform(platform)
                .setCallback(shareListener).share();
    }

    /**
     * Set by uploadVideo; the progress dialog's cancel button calls it.
     */
    VideoUploadThread uploadService;

    /**
     * A fresh confirmation dialog is built each time; only confirming starts the upload.
     */
    private void showUploadDialog() {
        uploadDialog = new LogoffDialog(activity);
        uploadDialog.setTitleText("分享需要先上传视频，马上上传？").setCancelText("").setConfirmText("")
                .setListener(new LogoffDialog.LogoffListener() {
                    @Override
                    public void onCancel() {
                        uploadDialog.dismiss();
                    }

                    @Override
                    public void onConfirm() {
                        uploadDialog.dismiss();
                        uploadVideo();
                    }
                });
        uploadDialog.show();
    }

    /**
     * Hands the STS token URL, game number and handler to a new upload thread. Once the uploaded
     * video's URL is reported, the loading indicator is cleared and the share dialog opens,
     * continuing the share that started the upload.
     */
    private void uploadVideo() {
        String stsUrl = grabDetail.getStsTokenUrl();
        uploadService = new VideoUploadThread(activity, stsUrl, grabDetail.getGameNum(), handler);
        uploadService.setOnSubmitVideoUrlListener(new VideoUploadThread.OnSubmitVideoUrlListener() {
            @Override
            public void onVideoUrlSubmitted() {
                stopLoading();
                showShareDialog();
            }
        });
        uploadService.start();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result code 1001 from AppealActivity triggers a reload by game number, so the check
        // state and appeal views refresh.
        if (requestCode == 1000 && resultCode == 1001) {
            if (!TextUtils.isEmpty(gameNumber)) {
                requestDetailByGameNum();
            }
        }
    }
}
