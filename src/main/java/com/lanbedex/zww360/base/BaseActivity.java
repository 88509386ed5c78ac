/*
 * Base for activities. onCreate sets the layout from getLayoutId, runs xUtils view injection, and
 * creates the preferences helper, Gson and the dialog helper. It then calls initView, initData and
 * initListener in that order, so injected views and the helpers are ready inside every init hook.
 * saveLogin records a successful login in GlobalApplication and in preferences, and every loading
 * method goes through one DialogHelper.
 */
package com.lanbedex.zww360.base;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.google.gson.Gson;
import com.lanbedex.zww360.bean.UserBean;
import com.lanbedex.zww360.utils.JsonUtils;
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
        // The layout must be set before injection, because injection looks views up in it.
        setContentView(getLayoutId());
        x.view().inject(this);
        prefs = PrefsHelper.getInstance(this);
        gson = new Gson();
        dialogHelper = new DialogHelper(this);
        initView();
        initData();
        initListener();
    }

    /**
     * 登录成功：保存用户信息和登录状态
     */
    protected UserBean saveLogin(String token, String resultData, String phone, String password) {
        // Parses resultData into a UserBean and publishes it and the token to GlobalApplication.
        // It then writes string copies of the user's fields under fixed keys; userId is the
        // numeric id turned into text, so 7 becomes "7".
        UserBean userBean = JsonUtils.fromJson(UserBean.class, resultData);
        GlobalApplication.getInstance().setUser(userBean);
        GlobalApplication.getInstance().setToken(token);
        prefs.putString("userJson", resultData);
        prefs.putString("token", token);
        prefs.putString("phone", phone);
        prefs.putString("password", password);
        prefs.putString("userId", userBean.getId() + "");    //用户id
        prefs.putString("memerId", userBean.getMemberID());    //用户编码
        prefs.putString("loginPwd", password);    //用户密码
        prefs.putString("coinsSum", String.valueOf(userBean.getCoins()));
        prefs.putString("superTicket", userBean.getAccount().getSuperTicket());
        prefs.putString("iconRealPath", userBean.getIconRealPath());    //用户头像
        prefs.putString("Sname", userBean.getName());    //用户名
        prefs.putString("Sgender", userBean.getGender());   //性别
        prefs.putString("Sbirthday", userBean.getBirthday());  //生日
        return userBean;
    }

    protected abstract int getLayoutId();

    protected abstract void initView();

    protected abstract void initData();

    protected abstract void initListener();

    public abstract void click(View v);

    public void showLoading(String message) {
        dialogHelper.showLoadingDialog(message);
    }

    /**
     * startLoading and showLoadingDialog both show the same simple loading dialog.
     */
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

    /**
     * Same effect as stopLoading.
     */
    protected void dismissLoadingDialog() {
        dialogHelper.dismissLoading();
    }
}
