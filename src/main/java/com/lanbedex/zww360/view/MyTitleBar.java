/*
 * Provides a reusable title bar that inflates the older title-bar layout into itself and exposes
 * its left and right icon buttons and a divider line. Most setters return this for chaining. The
 * click-listener setters attach only to a button that is visible at that moment, so icons or
 * visibility must be set before listeners.
 */
package com.lanbedex.zww360.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lanbedex.zww360.R;

public class MyTitleBar extends RelativeLayout {
    private View inflatedView;
    private Activity activity;
    private ImageView leftButton;
    private ImageView rightButton;
    private View divideLine;

    public MyTitleBar(Context context) {
        super(context);
        // The context must be an Activity; any other Context makes this cast throw
        // ClassCastException.
        activity = (Activity) context;
        initViews();
    }

    public MyTitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        activity = (Activity) context;
        initViews();
    }

    private void initViews() {
        // Attaching to this bar (third argument true) makes the layout's views children of the
        // bar, so findViewById on the bar finds them.
        inflatedView = LayoutInflater.from(activity).inflate(R.layout.title_bar_old, this, true);
        leftButton = findViewById(R.id.bt_roomlist_mycenter);
        rightButton = findViewById(R.id.setting_button);
        divideLine = findViewById(R.id.title_divide_line);
    }

    public void setLeftVisibility(boolean show) {
        if (show) {
            leftButton.setVisibility(VISIBLE);
        } else {
            leftButton.setVisibility(GONE);
        }
    }

    public void setRightVisibility(boolean show) {
        if (show) {
            rightButton.setVisibility(VISIBLE);
        } else {
            rightButton.setVisibility(GONE);
        }
    }

    public MyTitleBar setLeftIcon(int iconRes) {
        // A resource id of 0 or below hides the button. For example, setLeftIcon(0) hides it, and
        // a later setLeftClickListener call then attaches nothing.
        leftButton.setVisibility(iconRes > 0 ? VISIBLE : GONE);
        leftButton.setImageResource(iconRes);
        return this;
    }

    public MyTitleBar setRightIcon(int iconRes) {
        rightButton.setVisibility(iconRes > 0 ? VISIBLE : GONE);
        rightButton.setImageResource(iconRes);
        return this;
    }

    public MyTitleBar setLeftClickListener(View.OnClickListener listener) {
        // When the button is hidden, the new listener is dropped and any earlier one stays.
        if (leftButton.getVisibility() == VISIBLE) {
            leftButton.setOnClickListener(listener);
        }
        return this;
    }

    public MyTitleBar setRightClickListener(View.OnClickListener listener) {
        // Same visibility rule as the left button.
        if (rightButton.getVisibility() == VISIBLE) {
            rightButton.setOnClickListener(listener);
        }
        return this;
    }

    public MyTitleBar setDivideLineVisibility(boolean visible) {
        if (visible) {
            divideLine.setVisibility(VISIBLE);
        } else {
            divideLine.setVisibility(GONE);
        }
        return this;
    }
}
