/*
 * Reports a dialog cancel to the wrapped click listener as a BUTTON_POSITIVE click, so cancelling
 * acts like the positive button.
 */
package com.lanrovan.takepic;

import android.content.DialogInterface;

final class CancelPositiveDialogListener implements DialogInterface.OnCancelListener {
	private DialogInterface.OnClickListener listener;

	CancelPositiveDialogListener(DialogInterface.OnClickListener l) {
		listener = l;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		// Skipped when constructed with a null listener.
		if (listener != null) {
			listener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
		}
	}
}
