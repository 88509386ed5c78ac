/*
 * Process-wide application object. onCreate stores it in a static field, initialises xUtils, and
 * sets a shared typeface and a WeChat API handle. It holds the logged-in user, the token and the
 * sign-in status in memory, which BaseActivity.saveLogin fills. It also keeps a list of activities
 * that finishActivities closes together.
 */
package com.lanbedex.zww360.base;

import android.app.Activity;
import android.app.Application;
import android.graphics.Typeface;

import com.lanbedex.zww360.bean.SignStatuesBean;
import com.lanbedex.zww360.bean.UserBean;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.xutils.x;

import java.util.ArrayList;
import java.util.List;

public class GlobalApplication extends Application {

    private static GlobalApplication instance;
    public static Typeface sansSerifTypeface;
    public static IWXAPI wxApi;

    private UserBean user;
    private String token;
    private SignStatuesBean signStatus;
    private List<Activity> activities = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        x.Ext.init(this);
        sansSerifTypeface = Typeface.SANS_SERIF;
        wxApi = WXAPIFactory.createWXAPI(this, "");
    }

    /**
     * Returns null until onCreate has run.
     */
    public static GlobalApplication getInstance() {
        return instance;
    }

    public UserBean getUserBean() {
        return user;
    }

    public void setUser(UserBean user) {
        this.user = user;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public SignStatuesBean getSignStatus() {
        return signStatus;
    }

    public void setSignStatus(SignStatuesBean signStatus) {
        this.signStatus = signStatus;
    }

    public void addActivity(Activity activity) {
        activities.add(activity);
    }

    /**
     * Finishes each registered activity that is not already finishing, then empties the list; only
     * activities passed to addActivity are affected.
     */
    public void finishActivities() {
        for (Activity activity : activities) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        activities.clear();
    }

    /**
     * Same as finishActivities.
     */
    public void clearActivities() {
        finishActivities();
    }
}
