/*
 * Builds and shows the app's common dialogs for one context: a two-button confirm dialog that
 * reports through DialogCallback, and two kinds of loading dialog. Both loading variants share the
 * public loadingDialog field, so dismissLoading closes whichever one is current. Each show method
 * builds a fresh Dialog only when the previous one of its kind is absent or no longer showing, so
 * repeated calls do not stack duplicates.
 */
package com.lanbedex.zww360.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanbedex.zww360.R;

public class DialogHelper {
    private Dialog confirmDialog;
    public Dialog loadingDialog;
    /**
     * Read once at construction from the display metrics and never updated afterwards.
     */
    private int screenWidth, screenHeight;
    private Context context;


    public DialogHelper(Context context) {
        this.screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        this.screenHeight = context.getResources().getDisplayMetrics().heightPixels;
        this.context = context;
    }

    /**
     * 确定取消框
     */
    public void showConfirmDialog(String title, String text, final DialogCallback callback, boolean allowTouchBack) {
        // While a confirm dialog is already on screen, the call is ignored entirely, including its
        // new title, text and callback.
        if (confirmDialog == null || !confirmDialog.isShowing()) {
            confirmDialog = new Dialog(context, R.style.commondialogstyle);
            View confirmView = View.inflate(context, R.layout.layout_dialog_normal, null);
            TextView cancel = confirmView.findViewById(R.id.dialog_normal_cancle);
            TextView confirm = confirmView.findViewById(R.id.dialog_normal_confirm);
            TextView titleText = confirmView.findViewById(R.id.dialog_normal_text_title);
            TextView contentsText = confirmView.findViewById(R.id.dialog_normal_text_content);
            titleText.setText(title);
            contentsText.setText(text);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancel dismisses first and then reports onCancel. Confirm works the other
                    // way round: it reports onConfirm with a null argument and then dismisses.
                    confirmDialog.dismiss();
                    callback.onCancel();
                }
            });
            confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.onConfirm(null);
                    confirmDialog.dismiss();
                }
            });
            confirmDialog.setContentView(confirmView);
            //调整dialog宽度
            WindowManager.LayoutParams attributes = confirmDialog.getWindow().getAttributes();
            // The width is four fifths of the screen width captured at construction. For a
            // 1080-pixel-wide screen this is 1080 * 4 / 5 = 864 pixels, with integer division
            // dropping any remainder.
            attributes.width = screenWidth * 4 / 5;
            confirmDialog.getWindow().setAttributes(attributes);

            // One flag controls both outside-touch and back-key cancelling. Cancelling that way
            // closes the dialog without calling either callback method.
            confirmDialog.setCanceledOnTouchOutside(allowTouchBack);
            confirmDialog.setCancelable(allowTouchBack);
            confirmDialog.show();
        }
    }

    /**
     * 显示加载框
     */
    public void showLoadingDialog(String title) {
        // Also skipped while the simple loading dialog is showing, because both share
        // loadingDialog.
        if (loadingDialog == null || !loadingDialog.isShowing()) {
            View loadingView = View.inflate(context, R.layout.dialog_view_loading, null);
            loadingDialog = new Dialog(context, R.style.dialog_loading_nobackground);
            loadingDialog.setContentView(loadingView);
            ImageView loadingAnimView = loadingView.findViewById(R.id.dialog_loading_img);
            TextView loadingTitle = loadingView.findViewById(R.id.dialog_loading_text);
            loadingTitle.setText(title);
            loadingDialog.getWindow().setGravity(Gravity.CENTER);
            loadingDialog.setCanceledOnTouchOutside(true);
            loadingDialog.setCancelable(true);
            loadingDialog.show();
            //加载动画
            AnimationDrawable ad = (AnimationDrawable) loadingAnimView.getBackground();
            ad.start();
        }
    }

    /**
     * 简单的加载框
     */
    public void showSimpleLoading() {
        // Follows the same reuse rule as showLoadingDialog but takes no title and starts no
        // animation.
        if (loadingDialog == null || !loadingDialog.isShowing()) {
            View loadingView = View.inflate(context, R.layout.dialog_view_loading_nobackground, null);
            loadingDialog = new Dialog(context, R.style.dialog_loading_nobackground);
            loadingDialog.setContentView(loadingView);
            loadingDialog.getWindow().setGravity(Gravity.CENTER);
            loadingDialog.setCanceledOnTouchOutside(true);
            loadingDialog.setCancelable(true);
            loadingDialog.show();
        }
    }

    /**
     * 隐藏加载框
     */
    public void dismissLoading() {
        // When nothing is showing, including before any loading dialog exists, this does nothing.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * 回调
     */
    public interface DialogCallback {
        void onConfirm(Object object);

        void onCancel();
    }
}
