// Stand-in for SmartRefreshLayout 1.0.4 (com.scwang.smartrefresh.layout.util.DensityUtil), which no registry
// here serves: dp to px with the system display density.
package com.scwang.smartrefresh.layout.util;

import android.content.res.Resources;

public class DensityUtil {

    public static int dp2px(float dpValue) {
        return Math.round(dpValue * Resources.getSystem().getDisplayMetrics().density);
    }
}
