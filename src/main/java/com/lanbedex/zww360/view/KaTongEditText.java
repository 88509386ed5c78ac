/*
 * EditText that applies the application-wide typeface GlobalApplication.sansSerifTypeface in both
 * constructors, so the font takes effect whether the view is created in code or inflated from XML.
 */
package com.lanbedex.zww360.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import com.lanbedex.zww360.base.GlobalApplication;

/**
 * 使用全局字体的 EditText
 */
public class KaTongEditText extends EditText {

    public KaTongEditText(Context context) {
        super(context);
        setTypeface(GlobalApplication.sansSerifTypeface);
    }

    public KaTongEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(GlobalApplication.sansSerifTypeface);
    }
}
