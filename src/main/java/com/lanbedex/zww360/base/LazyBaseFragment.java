/*
 * Tracks two flags so that loadData waits for both the created view and the visible hint,
 * whichever arrives last, and runs once per view. onDestroyView resets both flags, so a rebuilt
 * view loads again when it is next shown.
 */
package com.lanbedex.zww360.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * 页面可见且视图已创建后才调用一次 loadData()
 */
public abstract class LazyBaseFragment extends Fragment {

    private boolean viewReady;
    private boolean loaded;

    protected abstract void loadData();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        viewReady = true;
        lazyLoad();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        lazyLoad();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        viewReady = false;
        loaded = false;
    }

    private void lazyLoad() {
        if (viewReady && !loaded && getUserVisibleHint()) {
            loaded = true;
            loadData();
        }
    }
}
