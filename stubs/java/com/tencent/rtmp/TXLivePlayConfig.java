// Plain stand-in for the Tencent LiteAV live player (com.tencent.rtmp.TXLivePlayConfig): the served SDK runs
// only on Android Arm native libraries. Keeps the cache settings.
package com.tencent.rtmp;

public class TXLivePlayConfig {
    boolean autoAdjustCacheTime = true;
    float cacheTime = 5;
    float maxAutoAdjustCacheTime = 5;
    float minAutoAdjustCacheTime = 1;
    String cacheFolderPath;

    public void setAutoAdjustCacheTime(boolean autoAdjustCacheTime) {
        this.autoAdjustCacheTime = autoAdjustCacheTime;
    }

    public void setCacheTime(float cacheTime) {
        this.cacheTime = cacheTime;
    }

    public void setMaxAutoAdjustCacheTime(float maxAutoAdjustCacheTime) {
        this.maxAutoAdjustCacheTime = maxAutoAdjustCacheTime;
    }

    public void setMinAutoAdjustCacheTime(float minAutoAdjustCacheTime) {
        this.minAutoAdjustCacheTime = minAutoAdjustCacheTime;
    }

    public void setCacheFolderPath(String cacheFolderPath) {
        this.cacheFolderPath = cacheFolderPath;
    }
}
