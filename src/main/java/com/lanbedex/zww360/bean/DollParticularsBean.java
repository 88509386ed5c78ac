/*
 * Read-only doll details: name, type and size, each kept as a string.
 */
package com.lanbedex.zww360.bean;

public class DollParticularsBean {

    private String name;
    private String type;
    private String size;

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getSize() {
        return size;
    }
}
