/*
 * Renders a simpler settings row from setting_list_item with a title, an arrow image and a
 * divider, but no icon or tip. Only the two-argument constructor applies the res-auto attributes
 * itemTitle, itemImg and visible; the other constructors keep the layout's defaults.
 */
package com.lanbedex.zww360.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanbedex.zww360.R;

/**
 * 设置item
 */
public class SettingItemView extends RelativeLayout {
    private Context context;
    private TextView titleText;
    private ImageView arrowImage;
    private View divider;
    private boolean visible;

    public SettingItemView(Context context) {
        super(context);
        initView(context);
    }

    public SettingItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
        titleText.setText(attrs.getAttributeValue("http://schemas.android.com/apk/res-auto", "itemTitle"));
        // Without itemImg the arrow defaults to setup_arrow_right. itemTitle has no fallback, so a
        // missing title shows as empty text.
        arrowImage.setImageResource(attrs.getAttributeResourceValue("http://schemas.android.com/apk/res-auto", "itemImg", R.drawable.setup_arrow_right));
        // The visible attribute defaults to true and toggles only the divider.
        visible = attrs.getAttributeBooleanValue("http://schemas.android.com/apk/res-auto", "visible", true);
        if (visible) {
            divider.setVisibility(View.VISIBLE);
        } else {
            divider.setVisibility(View.GONE);
        }
    }

    public SettingItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        this.context = context;
        View.inflate(context, R.layout.setting_list_item, this);
        titleText = findViewById(R.id.setting_item_name);
        arrowImage = findViewById(R.id.setting_item_btn);
        divider = findViewById(R.id.setting_baseline);
    }
}
