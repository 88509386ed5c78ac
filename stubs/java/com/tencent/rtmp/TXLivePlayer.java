// Plain stand-in for the Tencent LiteAV live player (com.tencent.rtmp.TXLivePlayer): the served SDK runs only on
// Android Arm native libraries. The player keeps its view, config, URL and state, decodes nothing, and on
// startPlay reports to its listener, on the main looper, that the first frame came (2003) and play began (2004).
package com.tencent.rtmp;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.tencent.rtmp.ui.TXCloudVideoView;

public class TXLivePlayer {
    private static final int PLAY_EVT_RCV_FIRST_I_FRAME = 2003;
    private static final int PLAY_EVT_PLAY_BEGIN = 2004;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private TXCloudVideoView mPlayerView;
    private ITXLivePlayListener mListener;
    private TXLivePlayConfig mConfig;
    private String mPlayUrl;
    private boolean mPlaying;
    private boolean mPaused;

    public TXLivePlayer(Context context) {
    }

    public void setPlayerView(TXCloudVideoView view) {
        mPlayerView = view;
    }

    public void setPlayListener(ITXLivePlayListener listener) {
        mListener = listener;
    }

    public void setConfig(TXLivePlayConfig config) {
        mConfig = config;
    }

    public boolean enableHardwareDecode(boolean enable) {
        return true;
    }

    public void setRenderRotation(int rotation) {
    }

    public void setRenderMode(int mode) {
    }

    public void setAutoPlay(boolean autoPlay) {
    }

    /** Returns 0 when play starts, -1 for an empty URL. */
    public int startPlay(String playUrl, int playType) {
        if (TextUtils.isEmpty(playUrl)) {
            return -1;
        }
        mPlayUrl = playUrl;
        mPlaying = true;
        mPaused = false;
        report(PLAY_EVT_RCV_FIRST_I_FRAME);
        report(PLAY_EVT_PLAY_BEGIN);
        return 0;
    }

    public int stopPlay(boolean isNeedClearLastImg) {
        mHandler.removeCallbacksAndMessages(null);
        mPlaying = false;
        mPaused = false;
        return 0;
    }

    public void pause() {
        mPaused = true;
    }

    public void resume() {
        mPaused = false;
    }

    public boolean isPlaying() {
        return mPlaying;
    }

    private void report(final int event) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mPlaying && mListener != null) {
                    Bundle param = new Bundle();
                    param.putString("EVT_MSG", "");
                    mListener.onPlayEvent(event, param);
                }
            }
        });
    }
}
