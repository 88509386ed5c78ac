/*
 * Holds one problem name as a read-only string.
 */
package com.lanbedex.zww360.bean;

public class AppealBean {

    private String problemName;

    public String getProblemName() {
        return problemName;
    }
}
