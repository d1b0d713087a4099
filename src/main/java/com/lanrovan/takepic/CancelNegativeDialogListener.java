/*
 * Forwards a dialog cancel to the wrapped click listener as a BUTTON_NEGATIVE click, so one
 * handler covers both.
 */
package com.lanrovan.takepic;

import android.content.DialogInterface;

final class CancelNegativeDialogListener implements DialogInterface.OnCancelListener {
	private DialogInterface.OnClickListener listener;

	CancelNegativeDialogListener(DialogInterface.OnClickListener l) {
		listener = l;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		// A null listener makes cancelling do nothing.
		if (listener != null) {
			listener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
		}
	}
}
