/*
 * Delete button listener that shows a confirm alert. The item's dialogClickListener receives that
 * alert's button press.
 */
package com.lanrovan.takepic;

import android.view.View;

// 删除按钮
final class InputBasicItemDeleteListener implements View.OnClickListener {
	
	private InputBasicItem item;
	
	InputBasicItemDeleteListener(InputBasicItem aItem) {
		item = aItem;
	}
	
	@Override
	public final void onClick(View v) {
		AppUtil.showAlertWithCancel(item, R.string.txtDeleteConfirm, item.dialogClickListener);
	}
}
