/*
 * Click listener that opens the ChooseTargetNearBy screen for a result, using request code 24.
 */
package com.lanrovan.takepic;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

// 选择周边交易对象
final class ChooseNearbyClickListener implements View.OnClickListener {
	
	private ChooseTargetPopup owner;
	
	ChooseNearbyClickListener(ChooseTargetPopup aOwner) {
		owner = aOwner;
	}
	
	@Override
	public final void onClick(View v) {
		
		// 跳转至到选择附近交易对象页面
		Intent intent = AppUtil.newIntent(owner.context, ChooseTargetNearBy.class);
		((Activity)owner.context).startActivityForResult(intent, 24);
	}
}
