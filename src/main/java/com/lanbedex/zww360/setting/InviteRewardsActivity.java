/*
 * Shows the static activity_invite_rewards layout. Every lifecycle hook and the click handler are
 * empty, so the screen has no behaviour of its own.
 */
package com.lanbedex.zww360.setting;

import android.view.View;

import com.lanbedex.zww360.R;
import com.lanbedex.zww360.base.BaseActivity;

/**
 * Description:邀请有礼
 */

public class InviteRewardsActivity extends BaseActivity {

	@Override
	protected int getLayoutId() {
		return R.layout.activity_invite_rewards;
	}

	@Override
	protected void initView() {

	}

	@Override
	protected void initData() {

	}

	@Override
	protected void initListener() {

	}

	@Override
	public void click(View v) {

	}
}
