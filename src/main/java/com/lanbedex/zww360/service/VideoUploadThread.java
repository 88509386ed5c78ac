/*
 * Uploads the recording of one game round to OSS on its own thread and reports progress to a
 * Handler. The constructor fixes the file path from the round number; run checks that the file
 * exists, fetches STS credentials to build the OSS client, then uploads resumably and blocks until
 * the upload ends. The handler receives message 1 at the start, message 2 with the percentage in
 * arg1 during the upload, and message 3 on success or failure. After success the video URL is
 * posted to the server, and the listener is told when the server answers with success true;
 * cancelUpload aborts the stored request.
 */
package com.lanbedex.zww360.service;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.OSSLog;
import com.alibaba.sdk.android.oss.common.auth.OSSFederationToken;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.alibaba.sdk.android.oss.model.ResumableUploadRequest;
import com.alibaba.sdk.android.oss.model.ResumableUploadResult;
import com.lanbedex.zww360.utils.AppUtils;
import com.lanbedex.zww360.utils.PrefsHelper;

import java.io.File;
import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.xutils.x;
import org.xutils.http.RequestParams;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoUploadThread extends Thread {

    private Context context;
    private String tokenUrl;
    private String gameNum;
    private String videoPath;
    /**
     * Receives messages 1, 2 and 3; they are handled on the thread of the handler's Looper, not on
     * this upload thread.
     */
    private Handler handler;

    private OSS ossClient;

    /**
     * Must be set before the server answers, because the success path calls it directly.
     */
    private OnSubmitVideoUrlListener listener;


    public void setOnSubmitVideoUrlListener(OnSubmitVideoUrlListener listener) {
        this.listener = listener;
    }

    public VideoUploadThread(Context context, String tokenUrl, String gameNum, Handler handler) {
        this.context = context;
        this.tokenUrl = tokenUrl;
        this.gameNum = gameNum;
        // Example: round "1024" gives <backup>/1024.mp4.
        this.videoPath = AppUtils.getBackupDirectory() + "/" + this.gameNum + ".mp4";
        this.handler = handler;
    }

    @Override
    public void run() {
        super.run();
        File file = new File(videoPath);
        // A missing file shows a toast and ends the thread without sending any handler message.
        if(file.exists()) {
            initOssClient();
            // uploadVideo needs ossClient, so the client is built first.
            uploadVideo();
        }else{
            AppUtils.showToast("未发现此回合录屏视频", context);
        }

    }

    /**
     * Blocking STS fetch; returns null for an empty URL, a non-2xx reply, a network error or a
     * reply missing any of the four keys.
     */
    public OSSFederationToken requestStsToken() {
        OSSFederationToken ossFederationToken = null;
        if(!TextUtils.isEmpty(tokenUrl)) {
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder().url(tokenUrl).build();

            String ret;
            try {
                Response response = client.newCall(request).execute();
                if (!response.isSuccessful()) {
                    throw new IOException("Unexpected code " + response);
                }
                ret = response.body().string();
            } catch (IOException e) {
                e.printStackTrace();
                Log.e("GetSTSTokenFail", e.toString());
                return ossFederationToken;
            }

            JSONObject json;
            try {
                json = new JSONObject(ret);
                String accessKeyId = json.getString("AccessKeyId");
                String accessKeySecret = json.getString("AccessKeySecret");
                String securityToken = json.getString("SecurityToken");
                String expiration = json.getString("Expiration");
                ossFederationToken = new OSSFederationToken(accessKeyId,
                        accessKeySecret, securityToken, expiration);
            } catch (JSONException e) {
                // a JSON exception is thrown if Json parsing error occurs.
                Log.e("GetSTSTokenFail", e.toString());
                e.printStackTrace();
            }
        }
        return ossFederationToken;
    }

    private void initOssClient() {
        OSSFederationToken stsToken = requestStsToken();
        if (stsToken != null) {
            ClientConfiguration conf = new ClientConfiguration();
            conf.setConnectionTimeout(15 * 1000); // 连接超时
            conf.setSocketTimeout(60 * 1000); // socket超时
            conf.setMaxConcurrentRequest(5); // 最大并发请求数
            conf.setMaxErrorRetry(2); // 失败后最大重试次数
            OSSLog.enableLog();
            OSSStsTokenCredentialProvider credentialProvider = new OSSStsTokenCredentialProvider(stsToken.getTempAK(), stsToken.getTempSK(), stsToken.getSecurityToken());
            ossClient = new OSSClient(context, "https://oss-cn-shanghai.aliyuncs.com", credentialProvider, conf);
        } else {
            // Shown for any failed token fetch; ossClient then stays null, so uploadVideo returns
            // without sending any handler message.
            AppUtils.showToast("stsTokenUrl为空", context);
        }
    }

    /**
     * Kept as fields so cancelUpload can abort the same request after uploadVideo has set it up.
     */
    ResumableUploadRequest uploadRequest;
    OSSAsyncTask uploadTask;

    private void uploadVideo() {
        if(!TextUtils.isEmpty(gameNum)) {
            // The object key groups uploads by date, e.g. <date>/1024.mp4.
            String objectKey = AppUtils.getCurrentDate() + "/" + gameNum + ".mp4";
            String recordFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/oss_record/";

            File recordDir = new File(recordFilePath);
            if (!recordDir.exists()) {
                recordDir.mkdirs();
            }

            uploadRequest = new ResumableUploadRequest("zww-video", objectKey, videoPath, recordFilePath);

            // Parts already uploaded are kept on cancel, so the checkpoint in recordFilePath can
            // resume them later.
            uploadRequest.setDeleteUploadOnCancelling(false);
            uploadRequest.setProgressCallback(new OSSProgressCallback<ResumableUploadRequest>() {
                @Override
                public void onProgress(ResumableUploadRequest request, long currentSize, long totalSize) {
                    Log.d("resumableUpload", "currentSize: " + currentSize + " totalSize: " + totalSize);
                    // The multiplication is done on longs before the int cast, so large files
                    // still give the correct percentage, e.g. 2,500,000 of 10,000,000 bytes gives
                    // 25.
                    int progress = (int) (currentSize * 100 / totalSize);
                    // 消息2：上传进度
                    handler.sendMessage(handler.obtainMessage(2, progress, 0));
                }
            });


            if (ossClient != null) {
                // 消息1：开始上传
                handler.sendMessage(handler.obtainMessage(1));
                // Message 1 goes out only once a client exists, just before the upload is queued.
                uploadTask = ossClient.asyncResumableUpload(uploadRequest, new OSSCompletedCallback<ResumableUploadRequest, ResumableUploadResult>() {
                    @Override
                    public void onSuccess(ResumableUploadRequest request, ResumableUploadResult result) {
                        Log.d("resumableUpload", "success!");

                        String videoUrl = "";
                        if(result != null && !TextUtils.isEmpty(result.getLocation())) {
                            // An empty location is still submitted, as an empty URL.
                            videoUrl = result.getLocation();
                        }
                        //上传链接给服务器
                            submitVideoUrl(videoUrl);
                        //通知上传完成
                        handler.sendMessage(handler.obtainMessage(3));

                    }

                    // Failure also sends message 3, so the handler cannot tell it from success by
                    // that message; only the listener signals a confirmed submission.
                    @Override
                    public void onFailure(ResumableUploadRequest request, ClientException clientExcepion, ServiceException serviceException) {
                        Log.d("OSSUploadFileThread", "clientExcepion : " + (clientExcepion != null ? clientExcepion.getMessage() : "null"));
                        Log.d("OSSUploadFileThread", "serviceException : " + (serviceException != null ? serviceException.getMessage() : "null"));
                        //通知上传完成
                        handler.sendMessage(handler.obtainMessage(3));

                    }
                });
                // Blocks this thread until a callback has run, so run returns only after the
                // upload settles.
                uploadTask.waitUntilFinished();
            }
        }
    }

    /**
     * 提交录屏url给服务器
     * @param videoUrl  oss视频url
     */
    private void submitVideoUrl(String videoUrl){
        // The POST is asynchronous, so message 3 can reach the handler before the server has
        // answered.
        PrefsHelper prefsHelper = PrefsHelper.getInstance(context);
        RequestParams requestParams = new RequestParams("https://upload.example:8080/icrane/api/catch/uploadVideo");
        String userId = prefsHelper.getString("userId");
        String token = prefsHelper.getString("token");
        requestParams.addParameter("gameNum", gameNum);
        requestParams.addParameter("videoUrl", videoUrl);
        requestParams.addBodyParameter("userId", userId);
        requestParams.addParameter("token", token);
        requestParams.addHeader("head", "android");
        x.http().post(requestParams, new org.xutils.common.Callback.CommonCallback<String>() {
            @Override
            public void onError(Throwable throwable, boolean isOnCallback) {

            }

            @Override
            public void onFinished() {

            }

            @Override
            public void onCancelled(org.xutils.common.Callback.CancelledException e) {

            }

            @Override
            public void onSuccess(String result) {
                Log.d("OSSUploadFileThread", "录屏视频播放地址上传成功，返回结果为：" + result);

                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // getBoolean throws when the key is missing or is not a boolean; that lands in
                    // the catch and skips the listener.
                    boolean success = jsonObject.getBoolean("success");
                    if(success){
                        listener.onVideoUrlSubmitted();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        });
    }

    /**
     * Uses the request stored by uploadVideo, so it only has an effect once the upload has been
     * set up.
     */
    public void cancelUpload(){

        try {
            ossClient.abortResumableUpload(uploadRequest);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Callback for a URL submission that the server confirmed.
     */
    public interface OnSubmitVideoUrlListener {
        void onVideoUrlSubmitted();
    }
}
