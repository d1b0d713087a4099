/*
 * Cancel button listener that calls the item screen's save with false.
 */
package com.lanrovan.takepic;

import android.view.View;

// 取消按钮
final class InputBasicItemCancelListener implements View.OnClickListener {
	
	private InputBasicItem item;
	
	InputBasicItemCancelListener(InputBasicItem aItem) {
		item = aItem;
	}
	
	@Override
	public final void onClick(View v) {
		item.save(false);
	}
}
