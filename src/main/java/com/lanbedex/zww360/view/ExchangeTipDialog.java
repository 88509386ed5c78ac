/*
 * Two-button confirmation dialog. The constructor inflates the layout, keeps the title and button
 * views, and wires each button to report to the ExchangeTipListener and then dismiss. Callers set
 * the listener and chain the setters for title and button backgrounds before showing it. The
 * listener must be set before either button is clicked, because the click handlers call it without
 * a check.
 */
package com.lanbedex.zww360.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import com.lanbedex.zww360.R;

public class ExchangeTipDialog extends Dialog {
    private Context context;
    private KaTongTextView titleView;
    private FrameLayout cancelView;
    private FrameLayout confirmView;

    private ExchangeTipListener listener;

    public void setListener(ExchangeTipListener listener) {
        this.listener = listener;
    }

    public ExchangeTipDialog(Context context) {
        super(context, R.style.commondialogstyle);
        this.context = context;
        View view = View.inflate(this.context, R.layout.dialog_exchange_tip, null);

        titleView = view.findViewById(R.id.tv_tip_title);
        cancelView = view.findViewById(R.id.btn_tip_cancel);
        confirmView = view.findViewById(R.id.btn_tip_confirm);

        setContentView(view);
        bindClickListeners();
    }

    private void bindClickListeners() {
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onCancel();
                dismiss();
            }
        });

        confirmView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onConfirm();
                dismiss();
            }
        });
    }

    /**
     * A null or empty title leaves the text the layout already holds; returning the dialog lets
     * calls be chained.
     */
    public ExchangeTipDialog setTitle(String title) {
        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
        }
        return this;
    }

    public ExchangeTipDialog setCancelBackground(Drawable background) {
        cancelView.setBackground(background);
        return this;
    }

    public ExchangeTipDialog setConfirmBackground(Drawable background) {
        confirmView.setBackground(background);
        return this;
    }

    /**
     * Ties outside-touch cancelling to the same flag, so one call makes the dialog either fully
     * cancellable or not cancellable at all.
     */
    @Override
    public void setCancelable(boolean flag) {
        super.setCancelable(flag);
        this.setCanceledOnTouchOutside(flag);
    }

    public interface ExchangeTipListener {
        void onCancel();
        void onConfirm();
    }
}
