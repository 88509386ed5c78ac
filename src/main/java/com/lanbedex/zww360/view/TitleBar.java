/*
 * Provides the newer title bar with a back icon, a title and a right-hand slot that holds either
 * an image or a text button. Setters return this for chaining. The listener setters attach only to
 * views that are visible when called, so showRightText or hideRightViews has to come before
 * setRightClickListener.
 */
package com.lanbedex.zww360.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanbedex.zww360.R;

public class TitleBar extends RelativeLayout {
    private Context context;
    private ImageView leftButton;
    private TextView titleText;
    private ImageView rightImage;
    private TextView rightText;

    public TitleBar(Context context) {
        super(context);
        this.context = context;
        initView(context);
    }

    public TitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView(context);
    }


    private void initView(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.title_bar_new, this, true);
        leftButton = view.findViewById(R.id.iv_title_back);
        titleText = view.findViewById(R.id.tv_title_name);
        rightImage = view.findViewById(R.id.iv_title_right);
        rightText = view.findViewById(R.id.tv_title_right);
    }


    /**
     * 隐藏
     */
    public TitleBar hideRightViews() {
        rightImage.setVisibility(GONE);
        rightText.setVisibility(GONE);
        return this;
    }

    /**
     * 设置主标题
     */
    public TitleBar setTitle(String title) {
        // A null or empty title is ignored and the previous title stays.
        if (!TextUtils.isEmpty(title)) {
            titleText.setText(title);
        }
        return this;
    }

    public TitleBar setTitleRes(int res) {
        // Resource ids of 0 or less are skipped, keeping the current title.
        if (res > 0) {
            titleText.setText(res);
        }
        return this;
    }

    /**
     * 显示右侧文字
     */
    public TitleBar showRightText(int resId) {
        // The image is hidden even when resId is 0 or less; in that case the text view shows
        // whatever text it already had.
        rightImage.setVisibility(GONE);
        rightText.setVisibility(VISIBLE);
        if (resId > 0) {
            rightText.setText(resId);
        }
        return this;
    }

    /**
     * 返回操作
     */
    public TitleBar setLeftClickListener(View.OnClickListener listener) {
        // When the back icon is hidden, the listener is dropped.
        if (leftButton.getVisibility() == VISIBLE) {
            leftButton.setOnClickListener(listener);
        }
        return this;
    }

    /**
     * 右侧操作
     */
    public TitleBar setRightClickListener(View.OnClickListener listener) {
        // The right image wins when both are visible, and the listener is dropped when neither is.
        // Example: after showRightText(res) the image is GONE, so the listener goes to the text.
        if (rightImage.getVisibility() == VISIBLE) {
            rightImage.setOnClickListener(listener);
        } else if (rightText.getVisibility() == VISIBLE) {
            rightText.setOnClickListener(listener);
        }
        return this;
    }
}
