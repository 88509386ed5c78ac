package com.lanbedex.zww360.base;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.google.gson.Gson;
import com.lanbedex.zww360.utils.PrefsHelper;
import com.lanbedex.zww360.view.DialogHelper;

import org.xutils.x;

public abstract class BaseActivity extends AppCompatActivity {

    protected PrefsHelper prefs;
    protected Gson gson;
    private DialogHelper dialogHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        x.view().inject(this);
        prefs = PrefsHelper.getInstance(this);
        gson = new Gson();
        dialogHelper = new DialogHelper(this);
        initView();
        initData();
        initListener();
    }

    protected abstract int getLayoutId();

    protected abstract void initView();

    protected abstract void initData();

    protected abstract void initListener();

    public abstract void click(View v);

    public void showLoading(String message) {
        dialogHelper.showLoadingDialog(message);
    }

    protected void startLoading() {
        dialogHelper.showSimpleLoading();
    }

    /**
     * 可在子线程调用：Dialog.dismiss() 会切回主线程
     */
    public void stopLoading() {
        dialogHelper.dismissLoading();
    }

    protected void showLoadingDialog() {
        dialogHelper.showSimpleLoading();
    }

    protected void dismissLoadingDialog() {
        dialogHelper.dismissLoading();
    }
}
