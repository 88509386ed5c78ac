/*
 * Asks the user to rate the app. One button sends them to the device's app-market page for this
 * package, one just closes the dialog, and one stores a preference flag before closing. Listeners
 * are attached in initListeners after the content view is set, each as its own anonymous listener.
 */
package com.lanbedex.zww360.view;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;

import com.lanbedex.zww360.R;
import com.lanbedex.zww360.utils.AppUtils;
import com.lanbedex.zww360.utils.PrefsHelper;

public class AppraiseDialog extends Dialog implements View.OnClickListener {
    private Context context;
    private TextView fiveStarView;
    private TextView lookAroundView;
    private TextView noMoreTipView;

    public AppraiseDialog(@NonNull Context context) {
        super(context, R.style.commondialogstyle);
        this.context = context;
        View dialogView = View.inflate(this.context, R.layout.dialog_appraise, null);
        fiveStarView = dialogView.findViewById(R.id.tv_five_star);
        lookAroundView = dialogView.findViewById(R.id.tv_look_around);
        noMoreTipView = dialogView.findViewById(R.id.tv_no_more_tip);
        setContentView(dialogView);
        initListeners();
    }

    private void initListeners() {
        fiveStarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMarket();
            }
        });
        lookAroundView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        noMoreTipView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores true under the key "no_more_show_appraise_dialog" before closing; this
                // dialog only writes the flag and never reads it.
                PrefsHelper.getInstance(context).putBoolean("no_more_show_appraise_dialog", true);
                dismiss();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_five_star:
                openMarket();
                break;
            case R.id.tv_look_around:
                dismiss();
                break;
            case R.id.tv_no_more_tip:
                PrefsHelper.getInstance(context).putBoolean("no_more_show_appraise_dialog", true);
                dismiss();
                break;
        }
    }

    private void openMarket() {
        if (AppUtils.isMarketAvailable(context)) {
            Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // FLAG_ACTIVITY_NEW_TASK lets the view intent start even when the stored context is
            // not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }
}
