/*
 * Acts on the positive button only, calling startSync(true) on the account screen. Any other
 * button starts nothing and leaves the account as it is.
 */
package com.lanrovan.takepic;

import android.content.DialogInterface;

/**
 * Sign-out confirmation of the account screen: OK starts the last backup, which signs out when it
 * succeeds.
 */
final class ConfirmDialogListener implements DialogInterface.OnClickListener {
	private SettingUserMgr manager;

	ConfirmDialogListener(SettingUserMgr mgr) {
		manager = mgr;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			manager.startSync(true);
		}
	}
}
