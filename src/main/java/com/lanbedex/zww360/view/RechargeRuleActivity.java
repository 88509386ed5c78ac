/*
 * Shows a recharge-rules screen with a back button that finishes the activity and a single image
 * loaded from a URL passed in by the caller. The views are bound through xUtils ViewInject
 * annotations on the fields.
 */
package com.lanbedex.zww360.view;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.lanbedex.zww360.R;
import com.lanbedex.zww360.base.BaseActivity;
import org.xutils.view.annotation.ViewInject;

public class RechargeRuleActivity extends BaseActivity {
    @ViewInject(R.id.bt_roomlist_mycenter)
    private ImageView backButton;
    @ViewInject(R.id.setting_button)
    private ImageView rightButton;
    @ViewInject(R.id.iv_recharge_rule)
    private ImageView ruleImage;
    private RechargeRuleActivity activity;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_recharge_rule;
    }

    @Override
    protected void initView() {
        backButton.setImageResource(R.drawable.icon_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        rightButton.setVisibility(View.GONE);
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void initListener() {
        activity = this;
        // The URL comes from the intent extra "ImageUrl". When it is missing or empty, no load
        // starts and the layout's own image stays.
        String imageUrl = getIntent().getStringExtra("ImageUrl");
        if (!TextUtils.isEmpty(imageUrl)) {
            // If the load fails, Glide shows the bundled recharge_rule_detail drawable instead.
            // The result is cross-faded in and every version is cached on disk.
            Glide.with(activity).load(imageUrl).error(R.drawable.recharge_rule_detail).crossFade().diskCacheStrategy(DiskCacheStrategy.ALL).into(ruleImage);
        }
    }

    @Override
    public void click(View v) {

    }
}
