/*
 * Reports a dialog cancel to the wrapped click listener as a BUTTON_NEGATIVE click, letting cancel
 * act like the negative button.
 */
package com.lanrovan.takepic;

import android.content.DialogInterface;

final class CancelNegativeDismissListener implements DialogInterface.OnCancelListener {
	private DialogInterface.OnClickListener listener;

	CancelNegativeDismissListener(DialogInterface.OnClickListener l) {
		listener = l;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		// When built with null, cancel is ignored.
		if (listener != null) {
			listener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
		}
	}
}
