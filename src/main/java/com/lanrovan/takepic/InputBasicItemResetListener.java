package com.lanrovan.takepic;

import android.content.DialogInterface;

final class InputBasicItemResetListener implements DialogInterface.OnClickListener {
	
	private InputBasicItem item;
	
	InputBasicItemResetListener(InputBasicItem aItem) {
		item = aItem;
	}
	
	/**
	 * Runs for any button: deletes the model, then finishes with a result.
	 */
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		
		dialog.dismiss();
		item.model.delete();
		item.finishWithResult();
	}
}
