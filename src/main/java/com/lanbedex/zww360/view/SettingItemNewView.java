/*
 * Renders one settings row from item_setting_view: an icon, a title, an optional tip text, a
 * trailing arrow image and a bottom divider. Only the attribute-set constructor reads the custom
 * res-auto attributes; the other two leave every child as the layout defines it. setTipText later
 * shows and fills the tip at runtime.
 */
package com.lanbedex.zww360.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanbedex.zww360.R;

/**
 * 设置item
 */
public class SettingItemNewView extends RelativeLayout {
    private TextView tipText;
    private TextView titleText;
    private ImageView arrowImage;
    private View divider;
    private ImageView imageIcon;
    private boolean visible;

    public SettingItemNewView(Context context) {
        super(context);
        initView(context);
    }

    public SettingItemNewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
        // A missing itemIcon or itemImg falls back to the app icon or the right-arrow drawable. A
        // missing itemTitle or itemTipText yields null, which TextView shows as empty text.
        imageIcon.setImageResource(attrs.getAttributeResourceValue("http://schemas.android.com/apk/res-auto", "itemIcon", R.mipmap.app_icon));
        titleText.setText(attrs.getAttributeValue("http://schemas.android.com/apk/res-auto", "itemTitle"));
        arrowImage.setImageResource(attrs.getAttributeResourceValue("http://schemas.android.com/apk/res-auto", "itemImg", R.drawable.setting_arrow_right));
        tipText.setText(attrs.getAttributeValue("http://schemas.android.com/apk/res-auto", "itemTipText"));
        // The "visible" attribute, default true, controls only the divider line, not the row
        // itself.
        visible = attrs.getAttributeBooleanValue("http://schemas.android.com/apk/res-auto", "visible", true);
        if (visible) {
            divider.setVisibility(View.VISIBLE);
        } else {
            divider.setVisibility(View.GONE);
        }
    }

    public SettingItemNewView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        View.inflate(context, R.layout.item_setting_view, this);
        imageIcon = findViewById(R.id.setting_item_icon);
        titleText = findViewById(R.id.setting_item_name);
        arrowImage = findViewById(R.id.setting_item_btn);
        tipText = findViewById(R.id.setting_item_tip);
        divider = findViewById(R.id.setting_baseline);
    }

    public void setTipText(String tip) {
        // The tip is made visible even for a null or empty argument; in that case the text already
        // set, such as one from itemTipText, stays as it is.
        tipText.setVisibility(View.VISIBLE);
        if (!TextUtils.isEmpty(tip)) {
            tipText.setText(tip);
        }
    }
}
