/*
 * Gives the base activity its layout, activity_my_grab_record, and leaves the view, data, listener
 * and click hooks empty, so only that layout shows.
 */
package com.lanbedex.zww360.setting;

import android.view.View;

import com.lanbedex.zww360.R;
import com.lanbedex.zww360.base.BaseActivity;

public class MyGrabRecordActivity extends BaseActivity{

	@Override
	protected int getLayoutId() {
		return R.layout.activity_my_grab_record;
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
