package com.lanrovan.takepic;

import android.content.DialogInterface;

/**
 * Dialog listener that calls save(true) only for the positive button. Every other button leaves
 * the screen unchanged.
 */
final class InputBasicItemConfirmListener implements DialogInterface.OnClickListener {
	
	private InputBasicItem item;
	
	InputBasicItemConfirmListener(InputBasicItem aItem) {
		item = aItem;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		
		switch (which) {
		case DialogInterface.BUTTON_POSITIVE:
			item.save(true);
			break;
		}
	}
}
