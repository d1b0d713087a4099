/*
 * Dialog listener that only dismisses the dialog, for any button.
 */
package com.lanrovan.takepic;

import android.content.DialogInterface;

final class InputBasicItemDismissListener implements DialogInterface.OnClickListener {
	
	private InputBasicItem item;
	
	InputBasicItemDismissListener(InputBasicItem aItem) {
		item = aItem;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
