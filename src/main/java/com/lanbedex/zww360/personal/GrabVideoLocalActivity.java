package com.lanbedex.zww360.personal;

/**
 * 播放本地抓取视频: the path in extra "videoUrl" plays like a URL
 */
public class GrabVideoLocalActivity extends GrabVideoActivity {
}
