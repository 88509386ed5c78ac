// Plain stand-in for Umeng share (com.umeng.socialize.media.UMWeb), which no registry here serves: the web page
// link, with its title and description, that a share sends (nothing is sent here).
package com.umeng.socialize.media;

public class UMWeb {
    private final String url;
    private String title;
    private String description;

    public UMWeb(String url) {
        this.url = url;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
