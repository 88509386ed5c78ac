/*
 * Holds one province name and its list of cities; the list starts empty and callers fill it by
 * adding to the list that getCityList returns.
 */
package com.lanbedex.zww360.bean;

import java.util.ArrayList;
import java.util.List;

public class ProvinceModel {

    private String name;
    private List<CityModel> cityList;

    public ProvinceModel(String name) {
        this.name = name;
        this.cityList = new ArrayList<>();
    }

    public String getName() {
        return name;
    }

    public List<CityModel> getCityList() {
        return cityList;
    }
}
