/*
 * Requests runtime permissions in two steps. requestPermissions asks only for the ones not yet
 * granted, and calls onComplete at once if none are missing or the device is below Android M. The
 * activity must forward its onRequestPermissionsResult here with a callback; that method ignores
 * other request codes, reports the short names of denied permissions through onResult, then calls
 * onComplete. showPermissionTip shows a dialog that can open the app's system settings page.
 */
package com.lanbedex.zww360.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * 运行时权限申请
 */
public class PermissionHelper {

    /**
     * Request code used to recognise this helper's results; results with any other code are
     * ignored.
     */
    private static final int REQUEST_CODE = 0x501;

    public void requestPermissions(Activity activity, String[] permissions, ResultCallback callback) {
        List<String> missing = new ArrayList<>();
        // Below Android M permissions are granted at install, so nothing is collected and the
        // callback completes immediately.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                    missing.add(permission);
                }
            }
        }
        if (missing.isEmpty()) {
            callback.onComplete();
        } else {
            // Only the missing subset is requested; the callback is not called here but later,
            // from onRequestPermissionsResult.
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[missing.size()]), REQUEST_CODE);
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults, ResultCallback callback) {
        if (requestCode != REQUEST_CODE) {
            return;
        }
        List<String> denied = new ArrayList<>();
        // Bounded by both arrays because an interrupted request can return them empty.
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                // Keeps the text after the last dot plus a trailing space; for example
                // android.permission.CAMERA becomes "CAMERA ", so the collected names read as a
                // space-separated list.
                denied.add(permissions[i].substring(permissions[i].lastIndexOf('.') + 1) + " ");
            }
        }
        if (!denied.isEmpty()) {
            callback.onResult(denied);
        }
        // onComplete runs whether or not anything was denied, after onResult when there were
        // denials.
        callback.onComplete();
    }

    public static void showPermissionTip(final Activity activity, String tip) {
        new AlertDialog.Builder(activity)
                .setMessage(tip)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the system details page for this app's own package, where the user
                        // can grant permissions by hand.
                        activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", activity.getPackageName(), null)));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
