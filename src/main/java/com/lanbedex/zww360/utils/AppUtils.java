/*
 * Static helpers shared across the app. They cover connectivity and phone-number checks, a single
 * reusable styled toast, date and device strings, and pruning of old files. Logout and coin
 * updates write to PrefsHelper and the global user bean, and the rest look up the backup folder
 * and installed apps. The cached toast is the only state, and most methods reach system services
 * through the Context passed in.
 */
package com.lanbedex.zww360.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanbedex.zww360.R;
import com.lanbedex.zww360.base.GlobalApplication;
import com.lanbedex.zww360.main.LoginPreViewActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AppUtils {

    /**
     * One Toast reused by every showToast call; it is styled once on creation, and after that only
     * its text changes.
     */
    private static Toast toast;

    public static boolean isNetworkAvailable(Context context) {
        if (null != context) {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = manager.getActiveNetworkInfo();
            if (networkInfo != null) {
                // Any active network counts, whatever its type; a null context or no active
                // network gives false.
                return networkInfo.isAvailable();
            }

        }
        return false;
    }

    public static boolean isPhoneNumber(String str) {
        // matches needs the whole string to fit: 11 digits, a leading 1 and a second digit of 3,
        // 5, 7 or 8. Example: "13812345678" passes, while "12812345678" and any 10-digit string
        // fail.
        return !TextUtils.isEmpty(str) && str.matches("[1][3578]\\d{9}");
    }

    public static void showToast(String msg, Context context) {
        // Styling happens only here with the first caller's context; later calls ignore their
        // context and only replace the text, so a new message replaces the one on screen instead
        // of queueing.
        if (null == toast) {
            toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
            LinearLayout toastLayout = (LinearLayout) toast.getView();
            toastLayout.setBackground(ContextCompat.getDrawable(context,R.drawable.bg_toast));
            TextView tv = toast.getView().findViewById(android.R.id.message);
            tv.setTypeface(GlobalApplication.sansSerifTypeface);
            tv.setTextColor(Color.WHITE);
            tv.setPadding(20,5,20,10);
            tv.setTextSize(16f);
        } else {
            toast.setText(msg);
        }
        toast.show();
    }

    public static void toast(String msg, Context context) { showToast(msg, context); }

    public static String getCurrentDate() {
        // Day-level string with underscores, in the default time zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyy_MM_dd");
        return format.format(new Date());
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    /**
     * Keeps the 30 most recently modified entries of a folder and deletes the rest; a path that is
     * not a directory, or a null listing, does nothing. Example: 35 files are sorted oldest first
     * and the first 5 are deleted.
     */
    public static void cleanOldFiles(String directory) {
        File path = new File(directory);
        List<File> files = new ArrayList<>();

        if (!path.isDirectory()) return;
        File[] fileList = path.listFiles();
        if (null != fileList && fileList.length > 30) {// 文件数超过30则执行清除
            Collections.addAll(files, fileList);

            Collections.sort(files, new FileTimeComparator());
            int removeLength = files.size() - 30;
            if (removeLength >= 1) {
                for (int i = 0; i < removeLength; i++) {
                    files.get(i).delete();
                }
            }
        }
    }

    /**
     * 文件按最后修改时间排序
     */
    public static class FileTimeComparator implements Comparator<File> {

        @Override
        public int compare(File lhs, File rhs) {
            return compareLastModified(lhs, rhs);
        }

        public int compareLastModified(File lhs, File rhs) {
            // Long.compare avoids the overflow that subtracting two timestamps and casting to int
            // could cause, and ascending order puts the oldest first, which cleanOldFiles relies
            // on.
            return Long.compare(lhs.lastModified(), rhs.lastModified());// 旧的在前
        }
    }

    /**
     * 登录超时
     */
    public static void logout(Context context) {
        //返回登录界面
        Intent intent = new Intent(context, LoginPreViewActivity.class);
        context.startActivity(intent);
        AppUtils.showToast(context.getString(R.string.client_un_authorize), context);

        PrefsHelper helper = PrefsHelper.getInstance(context);
        // Clears session data by writing empty strings; since PrefsHelper.getString defaults to
        // "", a cleared key reads the same as one never set.
        helper.putString2("userId", "");
        helper.putString2("token", "");
        helper.putString2("iconRealPath", "");
        helper.putString2("userJson", "");
        helper.putString2("coinsSum", "");
        helper.putString2("phone", "");
        helper.putString2("password", "");
        helper.putString2("weixinId", "");
        helper.putString2("weixinPwd", "");
        helper.putString2("memerId", "");
        helper.putString2("loginPwd", "");
    }

    /**
     * 更新总币数和超级奖券数
     */
    public static void updateUserCoins(Context context, JSONObject response) {

        try {
            // All three reads happen before anything is stored, so a missing field throws
            // JSONException and leaves prefs, the user bean and listeners unchanged.
            JSONObject result = response.getJSONObject("resultData");
            int coins = result.getInt("coins");
            int superTicket = result.getInt("superTicket");

            PrefsHelper prefs = PrefsHelper.getInstance(context);
            // Stored as strings because PrefsHelper writes only strings and booleans.
            prefs.putString2("coinsSum", String.valueOf(coins));
            prefs.putString2("superTicket", String.valueOf(superTicket));
            GlobalApplication.getInstance().getUserBean().setCoins(coins);//更新总币数

            GlobalApplication.getInstance().getUserBean().getAccount().setSuperTicket(String.valueOf(superTicket));//更新超级奖券数

            // Receivers of refreshCoins get both values as int extras.
            Intent intent = new Intent("refreshCoins");
            intent.putExtra("coinsSum", coins);
            intent.putExtra("superTicket", superTicket);
            context.sendBroadcast(intent);



        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void renameFile(final String oldName, final String newName) {
        File oldFile = new File(oldName);
        File newFile = new File(newName);
        // renameTo's boolean result is dropped, so the caller cannot tell whether the rename
        // happened.
        oldFile.renameTo(newFile);
    }

    /**
     * Returns the absolute path with a trailing slash, creating the folder if needed, or null when
     * external storage is not mounted or the folder cannot be created.
     */
    public static String getBackupDirectory(){
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
            return null;
        }

        String storagePath = Environment.getExternalStorageDirectory().getAbsolutePath();

        String backUpDir = storagePath + "/Zww360BackUp/";
        File directory = new File(backUpDir);
        if (!directory.exists() && !directory.mkdirs()){
            return null;
        }else {
            return backUpDir;
        }
    }

    /**
     * Same folder as getBackupDirectory, including its null cases.
     */
    public static String getVideoDir() { return getBackupDirectory(); }

    public static boolean isMarketAvailable(Context context){
        final String url = "market://details?id=android.browser";
        Intent intent = new Intent();
        Uri uri = Uri.parse(url);
        intent.setData(uri);
        List<ResolveInfo> activityList = context.getPackageManager().queryIntentActivities(intent,PackageManager.MATCH_DEFAULT_ONLY);
        // True when the package manager resolves at least one activity for the market details URI.
        return activityList.size() != 0;
    }

    public static boolean isQqInstalled(Context context){
        boolean isQqInstalled = false;
        // Scans all installed packages for one exact package name and stops at the first match; a
        // null list gives false.
        List<PackageInfo> packageInfos = context.getPackageManager().getInstalledPackages(0);

        if (packageInfos == null){
            return isQqInstalled;
        }

        for (int i = 0; i < packageInfos.size(); i++) {
            if (packageInfos.get(i).packageName.equals("com.tencent.mobileqq")){
                isQqInstalled = true;
                break;
            }
        }

        return isQqInstalled;
    }
}
