/*
 * Read-only advert record holding an id, an image URL and a hyperlink, all as strings.
 */
package com.lanbedex.zww360.bean;

public class AdvertiseBean {

    private String id;
    private String imageUrl;
    private String hyperlink;

    public String getId() {
        return id;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getHyperlink() {
        return hyperlink;
    }
}
