// Plain stand-in for Umeng share (com.umeng.socialize.ShareAction), which no registry here serves. A share
// reports, on the main looper, onStart and then onResult when UMShareAPI says the platform's app is installed,
// else onError with a "not installed" Throwable, as on a phone without that app. open() stands for the share
// board with the first platform of its display list picked.
package com.umeng.socialize;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

public class ShareAction {
    private final Activity activity;
    private Object media;
    private SHARE_MEDIA platform;
    private SHARE_MEDIA[] displayList = new SHARE_MEDIA[0];
    private UMShareListener callback;

    public ShareAction(Activity activity) {
        this.activity = activity;
    }

    public ShareAction withMedia(UMImage image) {
        this.media = image;
        return this;
    }

    public ShareAction withMedia(UMWeb web) {
        this.media = web;
        return this;
    }

    public ShareAction setPlatform(SHARE_MEDIA platform) {
        this.platform = platform;
        return this;
    }

    public ShareAction setDisplayList(SHARE_MEDIA... list) {
        this.displayList = list;
        return this;
    }

    public ShareAction setCallback(UMShareListener listener) {
        this.callback = listener;
        return this;
    }

    public void share() {
        final SHARE_MEDIA shared = platform;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback == null || shared == null) {
                    return;
                }
                callback.onStart(shared);
                if (UMShareAPI.get(activity).isInstall(activity, shared)) {
                    callback.onResult(shared);
                } else {
                    callback.onError(shared, new Throwable(shared + " is not installed"));
                }
            }
        });
    }

    public void open() {
        if (displayList.length > 0) {
            platform = displayList[0];
        }
        share();
    }
}
