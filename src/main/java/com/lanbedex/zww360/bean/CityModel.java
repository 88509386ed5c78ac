/*
 * A city name with its districts. The constructor starts an empty list, and getDistrictList
 * returns that same list, so callers add districts through it.
 */
package com.lanbedex.zww360.bean;

import java.util.ArrayList;
import java.util.List;

public class CityModel {

    private String name;
    private List<DistrictModel> districtList;

    public CityModel(String name) {
        this.name = name;
        this.districtList = new ArrayList<>();
    }

    public String getName() {
        return name;
    }

    public List<DistrictModel> getDistrictList() {
        return districtList;
    }
}
