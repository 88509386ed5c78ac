/*
 * TextView that applies the application-wide typeface GlobalApplication.sansSerifTypeface in both
 * constructors, so the font takes effect whether the view is created in code or inflated from XML.
 */
package com.lanbedex.zww360.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.lanbedex.zww360.base.GlobalApplication;

/**
 * 使用全局字体的 TextView
 */
public class KaTongTextView extends TextView {

    public KaTongTextView(Context context) {
        super(context);
        setTypeface(GlobalApplication.sansSerifTypeface);
    }

    public KaTongTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(GlobalApplication.sansSerifTypeface);
    }
}
