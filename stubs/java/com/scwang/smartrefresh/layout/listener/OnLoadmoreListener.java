// Stand-in for SmartRefreshLayout 1.0.4 (com.scwang.smartrefresh.layout.listener.OnLoadmoreListener), which no
// registry here serves.
package com.scwang.smartrefresh.layout.listener;

import com.scwang.smartrefresh.layout.api.RefreshLayout;

public interface OnLoadmoreListener {
    void onLoadmore(RefreshLayout refreshlayout);
}
