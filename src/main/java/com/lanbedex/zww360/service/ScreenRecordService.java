/*
 * Records the device screen into an MP4 file through a MediaProjection and MediaRecorder, and can
 * upload a saved recording to OSS object storage and report its URL to the game server. A client
 * binds, gets the instance from LocalBinder, hands over a MediaProjection with setMediaProjection,
 * then calls startRecord and later stopRecord with the round number as the file name. Recording
 * state lives in the recording flag, the shared recorder, the VirtualDisplay and outputPath;
 * startRecord sets them up and stopRecord tears them down. uploadRecord runs on its own thread: it
 * fetches temporary STS credentials, builds the OSS client, uploads the file resumably and, on
 * success, posts the video URL and deletes the local copy.
 */
package com.lanbedex.zww360.service;

import android.app.Service;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;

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

/**
 * 录屏服务
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class ScreenRecordService extends Service {

    /**
     * Supplied from outside through setMediaProjection; startRecord refuses to run while it is
     * null.
     */
    private MediaProjection mediaProjection;
    /**
     * Created once in onCreate and reused for every recording; stopRecord resets it so
     * prepareRecorder can configure it again, and onDestroy releases it.
     */
    private MediaRecorder recorder;
    private VirtualDisplay virtualDisplay;
    /**
     * Output size in pixels, used for both the recorder and the virtual display so the mirrored
     * frames match the encoded frame size.
     */
    private int videoWidth = 360;
    private int videoHeight = 480;
    /**
     * DENSITY_XHIGH is 320 dpi, the density the virtual display reports to content drawn on it.
     */
    private int videoDpi = DisplayMetrics.DENSITY_XHIGH;

    /**
     * Timestamp-named file of the current recording; stopRecord renames or deletes it.
     */
    private String outputPath;

    /**
     * True only between a successful startRecord and the next stopRecord; guards both against
     * running twice.
     */
    private boolean recording;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a fresh binder, but every binder hands back this same service
        // instance.
        return new LocalBinder();
    }

    public class LocalBinder extends Binder {
        /**
         * 获取当前service对象
         */
        public ScreenRecordService getService(){
            return ScreenRecordService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        recording = false;
        //初始化
        recorder = new MediaRecorder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        //结束未停的录屏并释放录制器
        stopRecord(null, null);
        // Release must come after stopRecord, which still needs the recorder to stop and reset it;
        // the null file name skips the rename, so an unfinished recording keeps its timestamp
        // name.
        recorder.release();
    }

    public void setMediaProjection(MediaProjection mediaProjection) {
        this.mediaProjection = mediaProjection;
    }

    /**
     * 录屏是否正在进行
     */
    public boolean isRunning(){
        return recording;
    }

    /**
     * 开始录屏
     */
    public boolean startRecord(){

        boolean result = false;
        try {
            // Without a projection there is nothing to mirror, and a second start would
            // reconfigure a running recorder; both cases return false.
            if (mediaProjection == null || recording) {
                return result;
            }
            // The recorder must be configured and prepared before getSurface, because its input
            // surface exists only after prepare.
            prepareRecorder();
            Surface surface  = recorder.getSurface();
            if (surface == null) {
                return result;
            }
            //创建VirtualDisplay实例
            virtualDisplay = mediaProjection.createVirtualDisplay("mediaprojection",
                    videoWidth, videoHeight, videoDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                    surface, null, null);
            recorder.start();
            recording = true;
            result = true;
        } catch (IllegalStateException e) {
            // The flag stays false, so a later startRecord can try again.
            Log.e("ScreenRecordService", "获取录屏画面失败");
            recording = false;
        }
        return result;
    }

    /**
     * 停止录屏
     * @param fileName 录屏要保存的文件名称
     */
    public boolean stopRecord(String fileName, String url){
        // Returns true only when a recording was running and MediaRecorder.stop finished; while
        // idle it does nothing and returns false.
        boolean result = false;
        if(recording){
            // Cleared first so a repeated call, such as the one from onDestroy, does not stop
            // twice.
            recording = false;
            boolean stopped = false;

            try {

                // Listeners are detached before stop so no callbacks reach this service while the
                // recorder is torn down.
                recorder.setOnErrorListener(null);
                recorder.setOnInfoListener(null);
                recorder.setPreviewDisplay(null);

                // stop throws a RuntimeException when no valid data was recorded, for example when
                // it follows start too quickly; that leaves stopped false.
                recorder.stop();
                stopped = true;
            } catch (IllegalStateException e) {
                Log.i("Exception", Log.getStackTraceString(e));
            } catch (RuntimeException e) {
                Log.i("Exception", Log.getStackTraceString(e));
            } catch (Exception e) {
                Log.i("Exception", Log.getStackTraceString(e));
            }

            // reset returns the recorder to its idle state so the next prepareRecorder can set
            // sources again; the display and projection are released on both outcomes.
            recorder.reset();
            virtualDisplay.release();
            // A stopped projection cannot create another display, so the next recording needs a
            // new one passed to setMediaProjection.
            mediaProjection.stop();

            //重命名文件（停止失败时文件不完整，删除）
            if (!stopped) {
                // An unfinished file cannot be played, so it is removed instead of renamed.
                new File(outputPath).delete();
            } else if(!TextUtils.isEmpty(fileName)) {
                // Example: fileName "1024" moves the recording to the backup directory as
                // 1024.mp4; a null or empty name keeps the timestamp name.
                String newFileName = AppUtils.getBackupDirectory() + fileName + ".mp4";
                AppUtils.renameFile(outputPath, newFileName);
            }

            //删除以前的文件
            AppUtils.cleanOldFiles(AppUtils.getBackupDirectory());

            // The result reflects only whether stop succeeded, not the rename or the cleanup.
            result = stopped;
        }
        return result;
    }

    /**
     * 构建MediaRecorder对象
     */
    private void prepareRecorder(){
        // Calls follow the order MediaRecorder requires: source before output format, then
        // encoder, size and frame rate before prepare.
        recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        recorder.setVideoSize(videoWidth, videoHeight);
        recorder.setVideoFrameRate(30);

        // A new file for each recording, named by the current time in milliseconds, e.g.
        // <millis>.mp4 in the backup directory.
        outputPath = AppUtils.getBackupDirectory() + System.currentTimeMillis() + ".mp4";
        recorder.setOutputFile(outputPath);
        // 5 * 1024 * 1024 is 5,242,880 bits per second.
        recorder.setVideoEncodingBitRate(5 * 1024 * 1024);


        try {
            // A prepare failure is only logged here, so startRecord continues and relies on its
            // own IllegalStateException handling.
            recorder.prepare();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 上传录屏到oss，并提交录屏链接到服务器
     * @param gameNum   回合号
     * @param tokenUrl  oss获取sts地址
     */
    public void uploadRecord(final String gameNum, final String tokenUrl){
        // Does nothing when either argument is empty.
        if(!TextUtils.isEmpty(gameNum) && !TextUtils.isEmpty(tokenUrl)) {
            // The file is found by round number, e.g. gameNum "1024" gives <backup>/1024.mp4.
            final String outputVideoPath = AppUtils.getBackupDirectory() + "/" + gameNum + ".mp4";
            //开启网络请求线程
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Both steps block on network I/O, which Android does not allow on the main
                    // thread; the client must exist before the upload starts, so the order
                    // matters.
                    initOssClient(tokenUrl);
                    uploadToOss(gameNum, outputVideoPath);
                }
            }).start();
        }
    }

    /**
     * Fetches temporary STS credentials with a blocking GET, so it must run off the main thread;
     * returns null for an empty URL, a non-2xx reply, a network error or a reply missing any of
     * the four keys.
     */
    public OSSFederationToken requestStsToken(String url) {
        OSSFederationToken ossFederationToken = null;
        if(!TextUtils.isEmpty(url)) {
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder().url(url).build();

            String ret;
            try {
                Response response = client.newCall(request).execute();
                // A non-2xx status is turned into an IOException so it takes the same null-return
                // path as network errors.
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
                // The body must be a JSON object with the keys AccessKeyId, AccessKeySecret,
                // SecurityToken and Expiration.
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

    private void initOssClient(String tokenUrl) {
        // Without a token, ossClient keeps its previous value, null on the first call, and
        // uploadToOss then skips the upload.
        OSSFederationToken stsToken = requestStsToken(tokenUrl);
        if (stsToken != null) {
            ClientConfiguration conf = new ClientConfiguration();
            conf.setConnectionTimeout(15 * 1000); // 连接超时
            conf.setSocketTimeout(60 * 1000); // socket超时
            conf.setMaxConcurrentRequest(5); // 最大并发请求数
            conf.setMaxErrorRetry(2); // 失败后最大重试次数
            OSSLog.enableLog();
            OSSStsTokenCredentialProvider credentialProvider = new OSSStsTokenCredentialProvider(stsToken.getTempAK(), stsToken.getTempSK(), stsToken.getSecurityToken());
            // Replaces any client from an earlier upload, so each upload uses the credentials just
            // fetched.
            ossClient = new OSSClient(this, "https://oss-cn-shanghai.aliyuncs.com", credentialProvider, conf);
        }
    }

    private void uploadToOss(final String gameNum, final String fullFileName) {
        if(!TextUtils.isEmpty(fullFileName)) {
            // The object key groups uploads by date, e.g. <date>/1024.mp4 for round 1024.
            String objectKey = AppUtils.getCurrentDate() + "/" + gameNum + ".mp4";
            // Directory where the SDK keeps resumable-upload checkpoints, so an interrupted upload
            // can continue from the parts already sent.
            String recordFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/oss_record/";

            File recordDir = new File(recordFilePath);
            if (!recordDir.exists()) {
                recordDir.mkdirs();
            }

            ResumableUploadRequest request = new ResumableUploadRequest("zww-video", objectKey, fullFileName, recordFilePath);

            // Parts already uploaded are kept on cancel, so a later request with the same
            // checkpoint can resume.
            request.setDeleteUploadOnCancelling(false);
            request.setProgressCallback(new OSSProgressCallback<ResumableUploadRequest>() {
                @Override
                public void onProgress(ResumableUploadRequest request, long currentSize, long totalSize) {
                    Log.d("resumableUpload", "currentSize: " + currentSize + " totalSize: " + totalSize);
                }
            });


            if (ossClient != null) {
                OSSAsyncTask task = ossClient.asyncResumableUpload(request, new OSSCompletedCallback<ResumableUploadRequest, ResumableUploadResult>() {
                    @Override
                    public void onSuccess(ResumableUploadRequest request, ResumableUploadResult result) {
                        Log.d("resumableUpload", "success!");

                        String videoUrl = "";
                        // An empty location is still submitted, as an empty URL.
                        if(result != null && !TextUtils.isEmpty(result.getLocation())) {
                            videoUrl = result.getLocation();
                        }
                        //上传链接给服务器
                        submitVideoUrl(gameNum, videoUrl);
                        //删除这个文件回合的录屏
                        File file = new File(fullFileName);
                        // The local file is deleted only after a successful upload; on failure it
                        // stays on disk.
                        if(file.exists()){
                            file.delete();
                        }

                    }

                    @Override
                    public void onFailure(ResumableUploadRequest request, ClientException clientExcepion, ServiceException serviceException) {
                        Log.d("ScreenRecordService", "clientExcepion : " + (clientExcepion != null ? clientExcepion.getMessage() : "null"));
                        Log.d("ScreenRecordService", "serviceException : " + (serviceException != null ? serviceException.getMessage() : "null"));

                    }
                });
                // Blocks this worker thread until a callback has run, so the thread ends only
                // after the upload settles.
                task.waitUntilFinished();
            }
        }
    }

    /**
     * 提交录屏url给服务器
     * @param gameNum   回合号
     * @param videoUrl  视频url
     */
    private void submitVideoUrl(String gameNum, String videoUrl){
        // Reads the user id and session token saved in preferences; the POST is sent
        // asynchronously and only a success is logged.
        PrefsHelper prefsHelper = PrefsHelper.getInstance(this);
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
                Log.d("ScreenRecordService", "录屏视频播放地址上传成功，返回结果为：" + result);
            }

        });
    }

    /**
     * Built by initOssClient and read by uploadToOss on the upload thread; it persists between
     * uploads.
     */
    private OSS ossClient;

}
