// Plain stand-in for the Tencent LiteAV live player (com.tencent.rtmp.ITXLivePlayListener): the served SDK runs
// only on Android Arm native libraries.
package com.tencent.rtmp;

import android.os.Bundle;

public interface ITXLivePlayListener {
    void onPlayEvent(int event, Bundle param);

    void onNetStatus(Bundle status);
}
