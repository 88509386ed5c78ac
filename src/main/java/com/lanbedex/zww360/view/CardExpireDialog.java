/*
 * Tells the user that a week or month card has expired, filling the message with the date held in
 * the app-wide sign status, and offers a recharge shortcut. Closing a week-card notice chains into
 * the month card: depending on its remaining days, it shows either a month-card reward dialog or a
 * second expiry dialog of type 1001. One close can therefore lead to another popup.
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
import com.lanbedex.zww360.base.GlobalApplication;
import com.lanbedex.zww360.main.RechargeActivity;

import java.util.Locale;

public class CardExpireDialog extends Dialog {
    private Context context;
    private TextView tipText;
    private TextView rechargeText;
    private ImageView closeButton;
    /**
     * Chooses both the message text and whether closing chains to a follow-up dialog; only 1000
     * and 1001 are handled.
     */
    private int expireType;

    public CardExpireDialog(@NonNull Context context, int type) {
        super(context, R.style.commondialogstyle);
        this.context = context;
        this.expireType = type;
        View dialogView = View.inflate(this.context, R.layout.card_expire_dialog, null);
        tipText = (TextView) dialogView.findViewById(R.id.tv_card_expire_tip);
        rechargeText = (TextView) dialogView.findViewById(R.id.tv_card_expire_recharge);
        closeButton = (ImageView) dialogView.findViewById(R.id.iv_card_expire_close);
        // 1000: week card, 1001: month card
        if (expireType == 1000) {
            // The string resource is a format pattern filled with the week date from the sign
            // status; Locale.CHINA fixes how numeric arguments are formatted.
            tipText.setText(String.format(Locale.CHINA, context.getString(R.string.week_card_expire), GlobalApplication.getInstance().getSignStatus().getWeeksdate()));
        } else if (expireType == 1001) {
            tipText.setText(String.format(Locale.CHINA, context.getString(R.string.month_card_expire), GlobalApplication.getInstance().getSignStatus().getMonthdate()));
        }
        setContentView(dialogView);
        initListeners();
    }

    private void initListeners() {
        rechargeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes first, then RechargeActivity starts from the stored context.
                dismiss();
                Intent intent = new Intent(context, RechargeActivity.class);
                context.startActivity(intent);
            }
        });
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (expireType == 1000) {
                    // Example for a closed week-card notice: monthdays 5 with monthstatus false
                    // shows the month reward dialog, and monthdays 5 with monthstatus true shows
                    // nothing. Monthdays 0 shows the month expiry dialog, and a negative value
                    // matches neither branch.
                    if (GlobalApplication.getInstance().getSignStatus().getMonthdays() > 0) {
                        if (!GlobalApplication.getInstance().getSignStatus().isMonthstatus()) {
                            CardRewardDialog dialog = new CardRewardDialog(context, 1001);
                            dialog.show();
                        }
                    } else if (GlobalApplication.getInstance().getSignStatus().getMonthdays() == 0) {
                        // The new dialog has type 1001, so closing it only dismisses it and the
                        // chain stops after one step.
                        CardExpireDialog expireDialog = new CardExpireDialog(context, 1001);
                        expireDialog.show();
                    }
                }
            }
        });
    }
}
