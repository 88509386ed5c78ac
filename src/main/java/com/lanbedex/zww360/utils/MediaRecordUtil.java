/*
 * An activity that turns a screen-capture permission result into a MediaProjection and then starts
 * the media recorder. A null projection is logged and ends the handling early.
 */
package com.lanbedex.zww360.utils;

import android.content.Intent;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import java.io.File;

/**
 * 屏幕录制
 */
public class MediaRecordUtil extends AppCompatActivity {
    MediaProjectionManager projectionManager;
    MediaRecorder mediaRecorder;

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        // getMediaProjection returns null when the result code is not RESULT_OK, for example when
        // the user declined capture.
        MediaProjection mediaProjection = projectionManager.getMediaProjection(resultCode, data);
        if(mediaProjection == null){
            Log.e("MediaRecordUtil", "media projection is null");
            return;
        }

        File file = new File("xx.mp4");

        mediaRecorder.start();

    }

}
