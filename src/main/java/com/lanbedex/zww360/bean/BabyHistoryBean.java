/*
 * Read-only catch history record. GrabHistoryAdapter matches catchStatus by substring and, when
 * videoUrl is empty, uses gameNum to name a local .mp4 file. Being Serializable lets it travel in
 * a Bundle or Intent.
 */
package com.lanbedex.zww360.bean;

import java.io.Serializable;

public class BabyHistoryBean implements Serializable {

    private String tbimgRealPath;
    private String name;
    private String catchDate;
    private String catchStatus;
    private String videoUrl;
    private String gameNum;
    private String historyId;

    public String getTbimgRealPath() {
        return tbimgRealPath;
    }

    public String getName() {
        return name;
    }

    public String getCatchDate() {
        return catchDate;
    }

    public String getCatchStatus() {
        return catchStatus;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public String getGameNum() {
        return gameNum;
    }

    public String getHistoryId() {
        return historyId;
    }
}
