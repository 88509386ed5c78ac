/*
 * Read-only banner record: image URL and hyperlink as strings, linkType as an int that is 0 when
 * unset, and payIndex and qqGroupKey as strings.
 */
package com.lanbedex.zww360.bean;

public class BannerInfo {

    private String imageUrl;
    private String hyperlink;
    private int linkType;
    private String payIndex;
    private String qqGroupKey;

    public String getImageUrl() {
        return imageUrl;
    }

    public String getHyperlink() {
        return hyperlink;
    }

    public int getLinkType() {
        return linkType;
    }

    public String getPayIndex() {
        return payIndex;
    }

    public String getQqGroupKey() {
        return qqGroupKey;
    }
}
