/*
 * Builds a confirm-or-cancel dialog with changeable title and button labels and forwards the two
 * button taps to a LogoffListener. Neither tap dismisses the dialog, so the listener must close
 * it. The text setters return the dialog, so calls can be chained after construction.
 */
package com.lanbedex.zww360.view;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import com.lanbedex.zww360.R;

public class LogoffDialog extends Dialog {
    private KaTongTextView titleView;
    private FrameLayout cancelLayout;
    private KaTongTextView cancelView;
    private FrameLayout confirmLayout;
    private KaTongTextView confirmView;

    private LogoffListener listener;

    private Context context;

    public LogoffDialog(@NonNull Context context) {
        super(context, R.style.commondialogstyle);
        this.context = context;

        // The layout supplies default texts, which stay in place until a setter gets a non-empty
        // string.
        View customView = View.inflate(this.context, R.layout.dialog_logoff, null);
        titleView = customView.findViewById(R.id.tv_simple_dialog_title);
        cancelLayout = customView.findViewById(R.id.fl_simple_dialog_cancel);
        cancelView = customView.findViewById(R.id.tv_simple_dialog_cancel);
        confirmLayout = customView.findViewById(R.id.fl_simple_dialog_confirm);
        confirmView = customView.findViewById(R.id.tv_simple_dialog_confirm);

        setContentView(customView);
        setListeners();
    }

    private void setListeners() {
        // The taps are caught on the surrounding FrameLayouts, not the text views, so the whole
        // button area responds.
        cancelLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // setListener must be called before the dialog can be tapped, because there is no
                // null check.
                listener.onCancel();
            }
        });
        confirmLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onConfirm();
            }
        });
    }

    /**
     * A null or empty title is ignored, so the text already shown stays. The same rule holds for
     * the two label setters below.
     */
    public LogoffDialog setTitleText(String text) {
        if (!TextUtils.isEmpty(text)) {
            titleView.setText(text);
        }
        return LogoffDialog.this;
    }

    public LogoffDialog setCancelText(String text) {
        if (!TextUtils.isEmpty(text)) {
            cancelView.setText(text);
        }
        return LogoffDialog.this;
    }

    public LogoffDialog setConfirmText(String text) {
        if (!TextUtils.isEmpty(text)) {
            confirmView.setText(text);
        }
        return LogoffDialog.this;
    }

    // true hides the cancel button, false shows it
    public LogoffDialog setCancelVisible(boolean cancelVisible) {
        if (cancelVisible) {
            cancelLayout.setVisibility(View.GONE);

        } else {
            cancelLayout.setVisibility(View.VISIBLE);
        }
        return LogoffDialog.this;
    }

    /**
     * One flag sets both back-key cancelling and cancelling on an outside touch. For example,
     * setCancelable(false) blocks both.
     */
    @Override
    public void setCancelable(boolean flag) {
        super.setCancelable(flag);
        setCanceledOnTouchOutside(flag);
    }

    public void setListener(LogoffListener listener) {
        this.listener = listener;
    }

    public interface LogoffListener {
        void onCancel();

        void onConfirm();
    }
}
