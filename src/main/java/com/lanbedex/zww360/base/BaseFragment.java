/*
 * Base for fragments. It inflates getLayoutId without attaching it, then runs handleArguments,
 * initView and initListener in that order before returning the view. Every hook except getLayoutId
 * does nothing by default.
 */
package com.lanbedex.zww360.base;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class BaseFragment extends Fragment {

    protected Activity activity;
    private View rootView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity is captured on attach, which comes before the view is created.
        activity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(getLayoutId(), container, false);
        handleArguments(getArguments());
        initView();
        initListener();
        return rootView;
    }

    protected abstract int getLayoutId();

    protected void handleArguments(Bundle args) {
    }

    protected void initView() {
    }

    protected void initListener() {
    }

    /**
     * Works only after onCreateView has set rootView; called earlier, it throws
     * NullPointerException.
     */
    protected View findView(int id) {
        return rootView.findViewById(id);
    }
}
