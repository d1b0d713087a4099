/*
 * Empty dialog click handler, used where a button needs a listener but no action, such as the
 * sync-running alert.
 */
package com.lanrovan.takepic;

import android.content.DialogInterface;

final class SettingUserMgrEmptyClickListener implements DialogInterface.OnClickListener {
	private SettingUserMgr manager;

	SettingUserMgrEmptyClickListener(SettingUserMgr mgr) {
		manager = mgr;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// nothing to do
	}
}
