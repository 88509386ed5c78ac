/*
 * Read-only detail record for one catch. It repeats the BabyHistoryBean fields and adds
 * expenseCoin, checkState, stsTokenUrl and dollId. Every field, including the coin cost and the
 * ids, is a String, so any numeric use needs parsing by the caller. Being Serializable lets it be
 * passed inside an Intent or Bundle.
 */
package com.lanbedex.zww360.bean;

import java.io.Serializable;

public class GrabDetailBean implements Serializable {

    private String videoUrl;
    private String tbimgRealPath;
    private String name;
    private String catchDate;
    private String expenseCoin;
    private String gameNum;
    private String catchStatus;
    private String checkState;
    private String stsTokenUrl;
    private String dollId;
    private String historyId;

    public String getVideoUrl() {
        return videoUrl;
    }

    public String getTbimgRealPath() {
        return tbimgRealPath;
    }

    public String getName() {
        return name;
    }

    public String getCatchDate() {
        return catchDate;
    }

    public String getExpenseCoin() {
        return expenseCoin;
    }

    public String getGameNum() {
        return gameNum;
    }

    public String getCatchStatus() {
        return catchStatus;
    }

    public String getCheckState() {
        return checkState;
    }

    public String getStsTokenUrl() {
        return stsTokenUrl;
    }

    public String getDollId() {
        return dollId;
    }

    public String getHistoryId() {
        return historyId;
    }
}
