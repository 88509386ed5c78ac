/*
 * Prompts the user to recharge: the recharge button dismisses the dialog and starts
 * RechargeActivity, and the close button only dismisses.
 */
package com.lanbedex.zww360.view;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanbedex.zww360.R;
import com.lanbedex.zww360.main.RechargeActivity;

/**
 * 提示充值的对话框
 */

public class StrongRechargeDialog extends Dialog {

    private Context context;
    private TextView rechargeButton;
    private ImageView closeButton;

    public StrongRechargeDialog(@NonNull Context context) {
        super(context, R.style.commondialogstyle);
        this.context = context;
        View dialog = View.inflate(this.context, R.layout.dialog_strong_recharge, null);
        rechargeButton = dialog.findViewById(R.id.tv_recharge);
        closeButton = dialog.findViewById(R.id.iv_no_strong_close);
        setContentView(dialog);
        bindListeners();
    }

    private void bindListeners() {
        rechargeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                Intent intent = new Intent();
                // The activity is launched from the context given at construction, after the
                // dialog has been dismissed.
                intent.setClass(context, RechargeActivity.class);
                context.startActivity(intent);
            }
        });
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
