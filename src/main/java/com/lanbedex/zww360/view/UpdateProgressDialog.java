/*
 * Shows update progress, inflating dialog_progress_update, with a title and a percentage pushed in
 * by the caller. setTitle returns the dialog for chaining. The cancel button only calls the
 * registered CancelListener and leaves dismissing to it.
 */
package com.lanbedex.zww360.view;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import com.lanbedex.zww360.R;

/**
 * 显示更新进度的对话框
 */

public class UpdateProgressDialog extends Dialog {

    private Context context;
    private KaTongTextView titleText; // 对话框的标题文字
    private KaTongTextView progressText; // 显示的进度值
    private FrameLayout confirmLayout; // 取消按钮
    /**
     * Null until setOnCancelButtonListener is called; it must be set before the button can be
     * tapped.
     */
    private CancelListener cancelListener;

    public UpdateProgressDialog(@NonNull Context context) {
        super(context, R.style.commondialogstyle);
        this.context = context;
        View dialog = View.inflate(this.context, R.layout.dialog_progress_update, null);
        titleText = dialog.findViewById(R.id.tv_simple_dialog_title);
        progressText = dialog.findViewById(R.id.tv_progress_size);
        confirmLayout = dialog.findViewById(R.id.fl_simple_dialog_confirm);
        setContentView(dialog);
        bindListeners();
    }

    private void bindListeners() {
        confirmLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No dismiss here; the listener decides what cancelling does.
                cancelListener.onCancel();
            }
        });
    }

    /**
     * 取消按钮的点击监听事件
     */
    public interface CancelListener {
        void onCancel();
    }

    /**
     * 设置进度值
     *
     * @param progressInt 0～100
     */
    public void setProgress(int progressInt) {
        // Shown as-is, for example 42 becomes "42%", with no clamping to 0 to 100.
        progressText.setText(progressInt + "%");
    }

    /**
     * 设置对话框的标题
     *
     * @param title 标题，为空则默认不处理
     */
    public UpdateProgressDialog setTitle(String title) {
        // Null or empty keeps the layout's title. Being a String overload, a CharSequence-typed
        // argument reaches Dialog's own setTitle instead.
        if (!TextUtils.isEmpty(title)) {
            titleText.setText(title);
        }
        return this;
    }

    /**
     * 为对话框的小按钮设置监听
     */
    public void setOnCancelButtonListener(CancelListener listener) {
        this.cancelListener = listener;
    }
}
