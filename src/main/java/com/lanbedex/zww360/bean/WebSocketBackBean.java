/*
 * Holds a single String s, with a getter and no setter.
 */
package com.lanbedex.zww360.bean;

public class WebSocketBackBean {

    private String s;

    public String getS() {
        return s;
    }
}
