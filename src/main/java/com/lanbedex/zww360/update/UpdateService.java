/*
 * Downloads an update APK from the URL in the "downloadPath" extra and saves it under a
 * timestamped name in a temp folder on external storage. It then opens the system package
 * installer on that file. Progress is shown in a custom-layout notification and in a dialog
 * attached to HomeActivity.instance, both fed from the download callback. Before installing, the
 * archive's package name and signing certificates must match the running app's, otherwise the file
 * is deleted. onDestroy removes the notification and unregisters the cancel receiver registered in
 * onStartCommand.
 */
package com.lanbedex.zww360.update;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.lanbedex.zww360.R;
import com.lanbedex.zww360.home.HomeActivity;
import com.lanbedex.zww360.view.UpdateProgressDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;

import org.xutils.x;
import org.xutils.http.RequestParams;

public class UpdateService extends Service {
    private String logTag = "UpdateService";
    /**
     * Relative to the external storage root, so files land in the zww360/temp folder there.
     */
    private final String tempPath = "zww360/temp";
    private File tempDir;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Kept so updateProgress can repost the same notification after changing its content view.
     */
    private Notification notification;
    private String apkPath;//apk下载路径
    private RemoteViews remoteViews;//更新通知栏
    /**
     * Fixed id shared by every notify and cancel call in this service, so it shows at most one
     * update notification.
     */
    private int notificationId = 1;//消息Tag
    private IntentFilter cancelFilter;//取消通知栏广播
    private BroadcastReceiver cancelReceiver;
    private UpdateProgressDialog progressDialog;
    /**
     * Set when the download starts, and the dialog's cancel button uses it to abort the request.
     */
    private org.xutils.common.Callback.Cancelable downloadTask;//下载任务，取消时中止

    @Override
    public void onCreate() {
        super.onCreate();

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        cancelFilter = new IntentFilter();
        // Action sent by the notification's delete button and by a tap on the notification, both
        // built in showProgressNotification.
        cancelFilter.addAction("update_cancel");

        cancelReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                org.xutils.common.util.LogUtil.e("onReceive-->" + intent.getAction());
                if ("update_cancel".equals(intent.getAction())) {
                    // Only the notification is removed; the download and the progress dialog keep
                    // going.
                    notificationManager.cancel(notificationId);
                }
            }
        };

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e("", logTag + "onStartCommand");
        if (null != intent)
        {
            String downloadUrl = intent.getStringExtra("downloadPath");
            Log.e("", "url-->" + downloadUrl);
            downloadApk(downloadUrl);

            // Registered after the download is started; onDestroy unregisters it.
            registerReceiver(cancelReceiver, cancelFilter);

            // If the process is killed, the system restarts the service with this same intent,
            // which starts the download again under a new file name.
            return START_REDELIVER_INTENT;
        } else {
            // A null intent means nothing was redelivered, so no download starts and the default
            // return value is used.
            return super.onStartCommand(intent, flags, startId);
        }

    }


    private void downloadApk(String path) {
        // A missing extra stops the service immediately.
        if (path == null) {
            stopSelf();
            return;
        }
        //获取外存状态
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            tempDir = new File(Environment.getExternalStorageDirectory(), tempPath);
            // Creates the whole folder chain on first use.
            if (!tempDir.exists()) tempDir.mkdirs();

            if (tempDir == null) {
                stopSelf();
                return;
            }

            //获取当前时间
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
            // A 14-digit timestamp down to the second keeps file names distinct between downloads.
            String apkTime = sdf.format(new Date());

            //apk名字
            String apkName = "zww360" + apkTime + ".apk";
            //apk路径
            apkPath = tempDir.getPath() + "/" + apkName;
            Log.e(logTag, "path_apk--" + apkPath);
            //访问链接
            RequestParams params = new RequestParams(path);
            //文件保存路径
            params.setSaveFilePath(apkPath);
            //开始下载
            downloadTask = x.http().get(params, new org.xutils.common.Callback.ProgressCallback<File>() {
                @Override
                public void onWaiting() {
                }

                @Override
                public void onError(Throwable throwable, boolean isOnCallback) {
                    throwable.printStackTrace();
                    Log.e("下载过程", "下载失败---onError" + throwable + isOnCallback);
                    // Any network or file error ends here: the user is told, both progress views
                    // are removed and the service stops.
                    Toast.makeText(getApplicationContext(), "下载失败，请检查网络和SD卡", Toast.LENGTH_SHORT).show();
                    if (progressDialog != null)
                        progressDialog.dismiss();
                    notificationManager.cancel(notificationId);
                    stopSelf();
                }

                @Override
                public void onFinished() {
                    // Also stops the service once the request has finished; calling stopSelf again
                    // on a stopping service has no further effect.
                    stopSelf();
                }

                @Override
                public void onStarted() {//开始下载
                    Log.e("下载过程", "开始下载---onStarted");
                    Toast.makeText(getApplicationContext(), "已开始下载", Toast.LENGTH_LONG).show();
                    // Creates the notification and its content view, which updateProgress needs to
                    // exist first.
                    showProgressNotification(0);
                    // The dialog needs an activity's window, because a Service context cannot host
                    // one.
                    progressDialog = new UpdateProgressDialog(HomeActivity.instance);
                    progressDialog.setTitle("亲,努力下载中...");
                    progressDialog.setProgress(0);
                    progressDialog.setCancelable(false);
                    // Posting to the main looper runs the listener wiring and show() on the UI
                    // thread, whatever thread this callback runs on.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.setOnCancelButtonListener(new UpdateProgressDialog.CancelListener() {
                                @Override
                                public void onCancel() {
                                    progressDialog.dismiss();
                                    // Aborts the stored request before stopping the service.
                                    downloadTask.cancel();
                                    stopSelf();
                                }
                            });
                            progressDialog.show();
                        }
                    });

                }

                @Override
                public void onLoading(long total, long current, boolean isDownloading) {
                    // Example: 512 KB of 2048 KB gives 0.25 * 100 = 25. When total is 0 the float
                    // division yields NaN or infinity, and the int cast turns that into 0 or
                    // Integer.MAX_VALUE.
                    int rate = (int) (current / (float) total * 100);
                    Log.e("下载过程", "正在下载---rate--" + rate + "--isDownloading--" + isDownloading);

                    // The notification and the dialog get the same percentage on each callback.
                    updateProgress(rate);
                    progressDialog.setProgress(rate);  /*设置进度*/
                }

                @Override
                public void onSuccess(File file) {
                    Log.e("下载过程", "下载完成---onSuccess");
                    Log.e("", "fileurl-->" + file.getPath());
                    // Opens the file by the path chosen in downloadApk rather than by the
                    // callback's File argument.
                    File apkFile = new File(apkPath);
                    // Rejects the archive unless its package name and signing certificates match
                    // the installed app.
                    if (!hasSameSignature(apkFile)) {
                        Log.e("下载过程", "安装包签名不一致");
                        // Removes the rejected file so it is not left in the temp folder.
                        apkFile.delete();
                        Toast.makeText(getApplicationContext(), "下载失败，请检查网络和SD卡", Toast.LENGTH_SHORT).show();
                        if (progressDialog != null)
                            progressDialog.dismiss();
                        notificationManager.cancel(notificationId);
                        stopSelf();
                        return;
                    }
                    Toast.makeText(getApplicationContext(), "下载完成", Toast.LENGTH_LONG).show();
                    Intent installIntent = new Intent();
                    installIntent.setAction(Intent.ACTION_VIEW);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {//判断版本大于等于7.0
                        // 给目标应用一个临时授权
                        installIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                        // getUriForFile throws unless this authority belongs to a FileProvider of
                        // the app whose configured paths cover the temp folder.
                        Uri contentUri = FileProvider.getUriForFile(UpdateService.this, "com.lanbedex.zww360.fileprovider",
                                new File(apkPath));
                        installIntent.setDataAndType(contentUri, "application/vnd.android.package-archive");
                    } else {
                        installIntent.setDataAndType(Uri.fromFile(new File(apkPath)), "application/vnd.android.package-archive");
                        installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }


                    // Both branches set FLAG_ACTIVITY_NEW_TASK, which a start from a Service
                    // context requires.
                    startActivity(installIntent);
                    // Relies on onStarted having created the dialog before success is reported.
                    progressDialog.dismiss();
                    notificationManager.cancel(notificationId);
                    stopSelf();
                }

                @Override
                public void onCancelled(org.xutils.common.Callback.CancelledException cancelled) {
                    stopSelf();
                }
            });
        } else {
            Toast.makeText(getApplicationContext(), "SD卡不存在", Toast.LENGTH_SHORT).show();
            stopSelf();
        }
    }


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service, so binding returns no interface.
        return null;
    }

    /**
     * True only when the APK's package name equals this app's and both sides have the same
     * non-empty set of signing certificates.
     */
    private boolean hasSameSignature(File apk) {
        PackageManager pm = getPackageManager();
        // Reads the uninstalled archive, and returns null when the file is not a parsable package.
        PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null || archive.signatures.length == 0
                || !getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            if (installed.signatures == null || installed.signatures.length == 0) {
                return false;
            }
            // Compared as sets, so certificate order does not matter and a signer listed twice
            // counts once, but every certificate must appear on both sides.
            return new HashSet<Signature>(Arrays.asList(installed.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(archive.signatures)));
        } catch (PackageManager.NameNotFoundException e) {
            // Treated as a mismatch.
            return false;
        }
    }

    /**
     * Builds and posts the progress notification at the given rate, keeping the builder, content
     * view and notification in fields for updateProgress.
     */
    private void showProgressNotification(int realRate) {

        notificationBuilder = new NotificationCompat.Builder(this);
        remoteViews = new RemoteViews(this.getPackageName(),
                R.layout.layout_notification_update);

        Intent deleteIntent = new Intent("update_cancel");
        PendingIntent deletePendingIntent = PendingIntent.getBroadcast
                (getApplicationContext(), 0, deleteIntent, PendingIntent.FLAG_ONE_SHOT);
        remoteViews.setOnClickPendingIntent(R.id.notification_update_img_delete, deletePendingIntent);

        // Max 100 and not indeterminate, so the rate is a percentage.
        remoteViews.setProgressBar(R.id.notification_update_pb_rate, 100, realRate, false);

        notificationBuilder.setContent(remoteViews)
                .setWhen(System.currentTimeMillis())
                .setTicker("小妖精版本更新下载")
                .setPriority(Notification.PRIORITY_DEFAULT) //设置通知的优先级
                .setOngoing(true) //将Ongoing设为true 那么notification将不能滑动删除
                .setSmallIcon(R.mipmap.app_icon)
                .setContentIntent(deletePendingIntent);
        notification = notificationBuilder.build();

        //定义Notification见面即焚
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notificationManager.notify(notificationId, notification);
    }

    /**
     * Changes the progress bar and percent text in the stored content view and reposts under the
     * same id, so the shown notification is replaced rather than duplicated.
     * showProgressNotification must have run first, since remoteViews and notification are null
     * before that.
     */
    private void updateProgress(int rate) {
        remoteViews.setProgressBar(R.id.notification_update_pb_rate, 100, rate, false);
        remoteViews.setTextViewText(R.id.tv_update_rate, rate + "%");
        notificationManager.notify(notificationId, notification);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        notificationManager.cancel(notificationId);
        unregisterReceiver(cancelReceiver);
    }
}
