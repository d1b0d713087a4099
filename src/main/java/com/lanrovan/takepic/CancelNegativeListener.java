/*
 * Passes a dialog cancel on to the wrapped click listener as a press of BUTTON_NEGATIVE.
 */
package com.lanrovan.takepic;

import android.content.DialogInterface;

final class CancelNegativeListener implements DialogInterface.OnCancelListener {
	private DialogInterface.OnClickListener listener;

	CancelNegativeListener(DialogInterface.OnClickListener l) {
		listener = l;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		// Nothing happens when no listener was given.
		if (listener != null) {
			listener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
		}
	}
}
