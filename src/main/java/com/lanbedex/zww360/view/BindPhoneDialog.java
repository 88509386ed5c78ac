/*
 * Prompts the user to bind a phone number, handing the bind tap to a caller-supplied listener and
 * closing itself on the close icon. The listener has to be set through setOnBindPhoneClickListener
 * before the bind view is tapped, since the click forwards to it directly.
 */
package com.lanbedex.zww360.view;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageView;

import com.lanbedex.zww360.R;

public class BindPhoneDialog extends Dialog {
    private Context context;
    private KaTongTextView bindPhoneView;
    private ImageView closeView;
    private OnBindPhoneClickListener clickListener;

    public void setOnBindPhoneClickListener(OnBindPhoneClickListener listener) {
        this.clickListener = listener;
    }

    public BindPhoneDialog(@NonNull Context context) {
        super(context, R.style.commondialogstyle);
        this.context = context;
        View dialogView = View.inflate(this.context, R.layout.dialog_bind_phone, null);
        bindPhoneView = dialogView.findViewById(R.id.tv_bind_phone);
        closeView = dialogView.findViewById(R.id.iv_bind_phone_close);
        setContentView(dialogView);
        initListeners();
    }

    private void initListeners() {
        bindPhoneView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog does not dismiss itself here; closing after a bind tap is left to the
                // listener.
                clickListener.onBindPhoneClick();
            }
        });
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * Callback for the bind button; implementations decide what binding does and whether the
     * dialog closes.
     */
    public interface OnBindPhoneClickListener {
        void onBindPhoneClick();
    }
}
