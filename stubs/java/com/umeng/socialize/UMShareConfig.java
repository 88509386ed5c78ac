// Plain stand-in for Umeng share (com.umeng.socialize.UMShareConfig), which no registry here serves: settings
// that change nothing here.
package com.umeng.socialize;

public class UMShareConfig {

    public void isNeedAuthOnGetUserInfo(boolean need) {
    }

    public void isOpenShareEditActivity(boolean open) {
    }

    public void setSinaAuthType(int type) {
    }

    public void setFacebookAuthType(int type) {
    }

    public void setShareToLinkedInFriendScope(int scope) {
    }

    public void setShareToQQFriendQzoneItemHide(boolean hide) {
    }

    public void setShareToQQPlatformName(String name) {
    }
}
