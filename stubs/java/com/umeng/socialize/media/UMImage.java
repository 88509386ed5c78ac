// Plain stand-in for Umeng share (com.umeng.socialize.media.UMImage), which no registry here serves: the image
// a share sends (nothing is sent here).
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage {
    public enum CompressStyle {
        SCALE
    }

    public CompressStyle compressStyle;

    public UMImage(Context context, String imageUrl) {
    }
}
