/*
 * A full-width dialog offers camera or album as the image source. Each choice notifies the
 * registered SelectImgListener, if one is set, and then cancels the dialog; the cancel button only
 * cancels it.
 */
package com.lanbedex.zww360.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.lanbedex.zww360.R;

/**
 *  选择图片方式的Dialog
 */
public class SelectImgDialog extends Dialog{
    private TextView cancelView; // 取消
    private View cameraView;    // 相机
    private View albumView;     // 相册
    /**
     * Optional. When it is null, both choices still close the dialog, but nothing else happens.
     */
    private SelectImgListener listener;

    public SelectImgDialog(Context context) {
        super(context, R.style.dialog_share);
        setContentView(R.layout.layout_dialog_selectimg);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // The window width is set to the full screen width in pixels, while the height comes from
        // the style and layout.
        params.width = context.getResources().getDisplayMetrics().widthPixels;
        getWindow().setAttributes(params);
        this.cancelView = findViewById(R.id.dialog_selectimg_text_cancel);
        this.cameraView = findViewById(R.id.dialog_selectimg_view_camera);
        this.albumView  = findViewById(R.id.dialog_selectimg_view_album);
        setListeners();
    }

    private void setListeners() {
        this.cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cancel, unlike a plain dismiss, also fires any OnCancelListener attached to the
                // dialog.
                SelectImgDialog.this.cancel();
            }
        });
        this.cameraView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener runs before cancel, so the dialog is still showing when the
                // callback starts.
                if (listener != null) {
                    listener.onCameraSelected();
                }
                SelectImgDialog.this.cancel();
            }
        });
        this.albumView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onAlbumSelected();
                }
                SelectImgDialog.this.cancel();
            }
        });
    }

    /**
     * 设置选择相机或相册时的回调接口
     */
    public void setListener(SelectImgListener listener) {
        // This can be set at any time before a tap, because the click handlers read the field when
        // clicked, not when they are wired.
        this.listener = listener;
    }

    public interface SelectImgListener {
        void onCameraSelected();
        void onAlbumSelected();
    }
}
