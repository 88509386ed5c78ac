package com.lanbedex.zww360.personal;

import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

import com.lanbedex.zww360.R;
import com.lanbedex.zww360.base.BaseActivity;

import org.xutils.view.annotation.ViewInject;

/**
 * 播放本地抓取视频
 */
public class GrabVideoLocalActivity extends BaseActivity {

    @ViewInject(R.id.video_view_grab)
    private VideoView videoView;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_grab_video;
    }

    @Override
    protected void initView() {
        videoView.setMediaController(new MediaController(this));
    }

    @Override
    protected void initData() {
        videoView.setVideoPath(getIntent().getStringExtra("videoUrl"));
        videoView.start();
    }

    @Override
    protected void initListener() {

    }

    @Override
    public void click(View v) {

    }
}
