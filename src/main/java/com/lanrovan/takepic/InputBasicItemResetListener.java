package com.lanrovan.takepic;

import android.content.DialogInterface;

final class InputBasicItemResetListener implements DialogInterface.OnClickListener {
	
	private InputBasicItem item;
	
	InputBasicItemResetListener(InputBasicItem aItem) {
		item = aItem;
	}
	
	/**
	 * Runs for any button: the server took the new name, so the record is saved with it, then the
	 * screen finishes with a result.
	 */
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		
		dialog.dismiss();
		item.record.save();
		item.finishWithResult();
	}
}
