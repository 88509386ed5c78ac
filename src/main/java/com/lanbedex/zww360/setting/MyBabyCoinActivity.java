/*
 * Gives the base activity its layout, activity_my_baby_coin, and leaves the view, data, listener
 * and click hooks empty, so the screen shows only that layout.
 */
package com.lanbedex.zww360.setting;

import android.view.View;

import com.lanbedex.zww360.R;
import com.lanbedex.zww360.base.BaseActivity;

/**
 * 我的娃娃币界面
 *
 */
public class MyBabyCoinActivity extends BaseActivity{

	@Override
	protected int getLayoutId() {
		return R.layout.activity_my_baby_coin;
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
