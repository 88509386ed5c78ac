/*
 * Tints the status bar on Android 5.0 and above, scaling the colour's own alpha by the given
 * factor; on older versions nothing changes.
 */
package com.lanbedex.zww360.utils;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.WindowManager;

/**
 * 状态栏颜色
 */
public class StatusBarUtils {

    public static void setColor(Activity activity, int color, float alpha) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // For example, colour 0xFF3366CC with alpha 0.5 gives alpha 127 (255 × 0.5, truncated)
            // and keeps the same red, green and blue.
            activity.getWindow().setStatusBarColor(Color.argb((int) (Color.alpha(color) * alpha),
                    Color.red(color), Color.green(color), Color.blue(color)));
        }
    }
}
