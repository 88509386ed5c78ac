/*
 * SAX handler that builds a province, city and district tree. Each province or city element
 * becomes the current parent, and later child elements attach to the most recent one. The XML must
 * therefore nest cities inside provinces and districts inside cities.
 */
package com.lanbedex.zww360.utils;

import com.lanbedex.zww360.bean.CityModel;
import com.lanbedex.zww360.bean.DistrictModel;
import com.lanbedex.zww360.bean.ProvinceModel;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * 解析 assets/province_data.xml：&lt;province name&gt;&lt;city name&gt;&lt;district name zipcode/&gt;
 */
public class ProvinceXmlHandler extends DefaultHandler {

    private List<ProvinceModel> provinceList = new ArrayList<>();
    private ProvinceModel province;
    private CityModel city;

    /**
     * Returns the list itself, not a copy; read it after parsing has finished.
     */
    public List<ProvinceModel> getProvinceList() {
        return provinceList;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        if ("province".equals(qName)) {
            province = new ProvinceModel(attributes.getValue("name"));
            provinceList.add(province);
        } else if ("city".equals(qName)) {
            city = new CityModel(attributes.getValue("name"));
            // A city that appears before any province finds province null and throws
            // NullPointerException; a district before any city does the same with city.
            province.getCityList().add(city);
        } else if ("district".equals(qName)) {
            city.getDistrictList().add(new DistrictModel(attributes.getValue("name"), attributes.getValue("zipcode")));
        }
    }
}
