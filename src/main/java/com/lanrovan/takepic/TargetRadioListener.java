package com.lanrovan.takepic;

import android.app.Activity;
import android.content.Intent;
import android.widget.CompoundButton;
import android.widget.RadioButton;

/**
 * When a target radio button becomes checked, it clears the shadow on every button, then shadows
 * the checked one, and opens InputTradeTarget for result with request code 24. Unchecking events
 * are ignored.
 */
final class TargetRadioListener implements CompoundButton.OnCheckedChangeListener {
	
	private ChooseTargetAdapter owner;
	
	TargetRadioListener(ChooseTargetAdapter aOwner) {
		owner = aOwner;
	}
	
	@Override
	public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		
		if (isChecked) {
			// All shadows are cleared first, so only the newly checked button keeps one.
			for (RadioButton button : owner.buttons) {
				button.setShadowLayer(0, 0, 0, owner.context.getResources().getColor(R.color.list_shadow));
			}
			buttonView.setShadowLayer(1, 0, -1, owner.context.getResources().getColor(R.color.text_color_black));
			
			// 跳转到第三方交易对象信息登记
			Intent intent = new Intent(owner.context, InputTradeTarget.class);
			((Activity)owner.context).startActivityForResult(intent, 24);
		}
	}
}
