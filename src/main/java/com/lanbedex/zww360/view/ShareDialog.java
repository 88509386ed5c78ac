/*
 * Shows a share sheet pinned to the screen bottom at full width, with three share targets and a
 * cancel button. Each target first dismisses the dialog, then calls the matching ShareListener
 * method. Cancel only dismisses and calls nothing.
 */
package com.lanbedex.zww360.view;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanbedex.zww360.R;

/**
 * 自定义分享对话框
 */

public class ShareDialog extends Dialog {

    private Context context;
    /**
     * Called after every target tap without a null check, so it must be non-null.
     */
    private ShareListener listener;
    private ImageView sinaButton;
    private ImageView qzoneButton;
    private ImageView wxCircleButton;
    private TextView cancelButton;

    public ShareDialog(@NonNull Context context, ShareListener listener) {
        super(context, R.style.MyDialogStyle);
        this.context = context;
        this.listener = listener;
        View dialog = View.inflate(this.context, R.layout.dialog_umeng_custom_share, null);
        sinaButton = dialog.findViewById(R.id.iv_sina_share);
        qzoneButton = dialog.findViewById(R.id.iv_qzone_share);
        wxCircleButton = dialog.findViewById(R.id.iv_wxcircle_share);
        cancelButton = dialog.findViewById(R.id.tv_cancel_share);
        // 设置对话框的Window，底部弹出，宽充满屏幕，高度自适应
        Window window = getWindow();
        // The content is set before the window attributes below are adjusted.
        setContentView(dialog);
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            // Clearing the decor padding lets the MATCH_PARENT width reach the screen edges.
            window.getDecorView().setPadding(0, 0, 0, 0);
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(params);
        }
        bindListeners();
    }

    private void bindListeners() {
        sinaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing before the callback means the sheet is already closing when the share
                // flow starts; the other two targets follow the same order.
                dismiss();
                listener.onSinaShare();
            }
        });
        qzoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                listener.onQzoneShare();
            }
        });
        wxCircleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                listener.onWxCircleShare();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * One callback per share target; cancel has none.
     */
    public interface ShareListener {

        void onSinaShare();

        void onQzoneShare();

        void onWxCircleShare();
    }

}
