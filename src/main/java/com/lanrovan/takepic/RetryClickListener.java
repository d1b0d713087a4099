/*
 * A dialog click listener that holds a DetailHandler but does nothing for any button.
 */
package com.lanrovan.takepic;

import android.content.DialogInterface;

final class RetryClickListener implements DialogInterface.OnClickListener {

	@SuppressWarnings("unused")
	private DetailHandler owner;

	RetryClickListener(DetailHandler owner) {
		this.owner = owner;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
	}
}
