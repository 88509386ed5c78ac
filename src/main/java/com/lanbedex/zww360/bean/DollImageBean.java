/*
 * Holds one image path as a read-only string.
 */
package com.lanbedex.zww360.bean;

public class DollImageBean {

    private String imgRealPath;

    public String getImgRealPath() {
        return imgRealPath;
    }
}
