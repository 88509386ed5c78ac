/*
 * Read-only snapshot of one room's machine: id, name, image path, status and type strings, price
 * and timeout, and its addresses, including three RTMP URLs and a push URL. Implementing
 * Serializable lets an instance be passed in an Intent or Bundle.
 */
package com.lanbedex.zww360.bean;

import java.io.Serializable;

public class RoomBean implements Serializable {

    private int id;
    private String name;
    private String tbimgRealPath;
    private String machineStatus;
    private String machineType;
    /**
     * price and timeout are ints that default to 0 when not set, while the String fields default
     * to null.
     */
    private int price;
    private String machineUrl;
    private int timeout;
    private String machineSerialNum;
    private String machineIp;
    private String rtmpUrl1;
    private String rtmpUrl2;
    private String rtmpUrl3;
    private String rtmpPushUrl;
    private String mnsTopicName;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getTbimgRealPath() {
        return tbimgRealPath;
    }

    public String getMachineStatus() {
        return machineStatus;
    }

    public String getMachineType() {
        return machineType;
    }

    public int getPrice() {
        return price;
    }

    public String getMachineUrl() {
        return machineUrl;
    }

    public int getTimeout() {
        return timeout;
    }

    public String getMachineSerialNum() {
        return machineSerialNum;
    }

    public String getMachineIp() {
        return machineIp;
    }

    public String getRtmpUrl1() {
        return rtmpUrl1;
    }

    public String getRtmpUrl2() {
        return rtmpUrl2;
    }

    public String getRtmpUrl3() {
        return rtmpUrl3;
    }

    public String getRtmpPushUrl() {
        return rtmpPushUrl;
    }

    public String getMnsTopicName() {
        return mnsTopicName;
    }
}
