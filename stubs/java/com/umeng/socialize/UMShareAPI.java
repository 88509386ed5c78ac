// Plain stand-in for Umeng share (com.umeng.socialize.UMShareAPI), which no registry here serves. No platform
// app is installed, as on a phone without them, unless a test's own setInstalled call (a member of this stand-in
// only) says otherwise.
package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.EnumSet;
import java.util.Set;

public class UMShareAPI {
    private static final UMShareAPI INSTANCE = new UMShareAPI();
    private static final Set<SHARE_MEDIA> INSTALLED = EnumSet.noneOf(SHARE_MEDIA.class);

    public static UMShareAPI get(Context context) {
        return INSTANCE;
    }

    /** Stand-in only: lets a test say which platform apps are installed. */
    public static synchronized void setInstalled(SHARE_MEDIA platform, boolean installed) {
        if (installed) {
            INSTALLED.add(platform);
        } else {
            INSTALLED.remove(platform);
        }
    }

    public boolean isInstall(Activity activity, SHARE_MEDIA platform) {
        synchronized (UMShareAPI.class) {
            return INSTALLED.contains(platform);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void setShareConfig(UMShareConfig config) {
    }

    public void release() {
    }
}
