/*
 * Holds one icon path as a read-only string.
 */
package com.lanbedex.zww360.bean;

public class HostInfo {

    private String iconRealPath;

    public String getIconRealPath() {
        return iconRealPath;
    }
}
