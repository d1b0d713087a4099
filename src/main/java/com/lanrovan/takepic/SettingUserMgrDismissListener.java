/*
 * Dismisses the dialog whichever button was pressed, and does nothing else.
 */
package com.lanrovan.takepic;

import android.content.DialogInterface;

final class SettingUserMgrDismissListener implements DialogInterface.OnClickListener {
	private SettingUserMgr manager;

	SettingUserMgrDismissListener(SettingUserMgr mgr) {
		manager = mgr;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
