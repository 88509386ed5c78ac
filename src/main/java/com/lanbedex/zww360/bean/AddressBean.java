/*
 * Read-only delivery address record holding the receiver, province, city, county and street, plus
 * a default flag. It has no constructor or setters, so its fields keep Java defaults unless they
 * are filled reflectively.
 */
package com.lanbedex.zww360.bean;

public class AddressBean {

    private int id;
    private String receiverName;
    private String receiverPhone;
    private String province;
    private String city;
    private String county;
    private String street;
    private boolean defaultFlg;

    public int getId() {
        return id;
    }

    public String getReceiverName() {
        return receiverName;
    }

    public String getReceiverPhone() {
        return receiverPhone;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getCounty() {
        return county;
    }

    public String getStreet() {
        return street;
    }

    public boolean isDefaultFlg() {
        return defaultFlg;
    }
}
