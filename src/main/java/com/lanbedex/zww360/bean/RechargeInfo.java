/*
 * Read-only holder of the string fields of a payment order: prepay id, nonce, timestamp, signature
 * and trade number. There are no setters, so each field stays null unless it is filled by some
 * means other than a method.
 */
package com.lanbedex.zww360.bean;

public class RechargeInfo {

    private String prepayId;
    private String nonceStr;
    private String timeStamp;
    private String paySign;
    private String outTradeNo;

    public String getPrepayId() {
        return prepayId;
    }

    public String getNonceStr() {
        return nonceStr;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public String getPaySign() {
        return paySign;
    }

    public String getOutTradeNo() {
        return outTradeNo;
    }
}
