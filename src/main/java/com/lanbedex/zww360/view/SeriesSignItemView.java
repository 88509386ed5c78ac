/*
 * Declares a RelativeLayout subclass that adds nothing beyond its single-context constructor.
 */
package com.lanbedex.zww360.view;

import android.content.Context;
import android.widget.RelativeLayout;

public class SeriesSignItemView extends RelativeLayout {
    public SeriesSignItemView(Context context) {
        super(context);
    }
}
