/*
 * Read-only record of one successful catch, all as strings: the member's name and icon path, the
 * doll's name and the catch date.
 */
package com.lanbedex.zww360.bean;

public class SuccessGrabInfo {

    private String memberName;
    private String iconRealPath;
    private String dollName;
    private String catchDate;

    public String getMemberName() {
        return memberName;
    }

    public String getIconRealPath() {
        return iconRealPath;
    }

    public String getDollName() {
        return dollName;
    }

    public String getCatchDate() {
        return catchDate;
    }
}
