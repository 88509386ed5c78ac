// Plain stand-in for Umeng share (com.umeng.socialize.bean.SHARE_MEDIA), which no registry here serves: the
// platforms the app shares to.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    SINA, QZONE, WEIXIN, WEIXIN_CIRCLE
}
