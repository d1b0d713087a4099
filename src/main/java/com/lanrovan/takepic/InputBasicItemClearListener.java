/*
 * Clear button listener that empties the screen's name field.
 */
package com.lanrovan.takepic;

import android.view.View;

final class InputBasicItemClearListener implements View.OnClickListener {
	
	private InputBasicItem item;
	
	InputBasicItemClearListener(InputBasicItem aItem) {
		item = aItem;
	}
	
	@Override
	public final void onClick(View v) {
		item.nameEditText.setText("");
	}
}
