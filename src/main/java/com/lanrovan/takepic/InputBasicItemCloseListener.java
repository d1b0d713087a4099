/*
 * Close button listener that finishes the item screen directly.
 */
package com.lanrovan.takepic;

import android.view.View;

// 关闭页面
final class InputBasicItemCloseListener implements View.OnClickListener {
	
	private InputBasicItem item;
	
	InputBasicItemCloseListener(InputBasicItem aItem) {
		item = aItem;
	}
	
	@Override
	public final void onClick(View v) {
		item.finish();
	}
}
