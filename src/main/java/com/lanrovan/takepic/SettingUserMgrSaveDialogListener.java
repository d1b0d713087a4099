/*
 * Closes the dialog first; the positive button then saves the typed username and password, and the
 * negative button restores the stored username and clears the password field.
 */
package com.lanrovan.takepic;

import android.content.DialogInterface;

import com.lanrovan.UserInfo;

final class SettingUserMgrSaveDialogListener implements DialogInterface.OnClickListener {
	private SettingUserMgr manager;

	SettingUserMgrSaveDialogListener(SettingUserMgr mgr) {
		manager = mgr;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// close dialog
		dialog.dismiss();

		// Any other button only closes the dialog.
		switch (which) {
		case DialogInterface.BUTTON_POSITIVE:
			manager.saveAccount(manager.etUserName.getText().toString(), manager.etPassword.getText().toString());
			break;
		case DialogInterface.BUTTON_NEGATIVE:
			manager.etUserName.setText(UserInfo.getInstance().getUsername());
			manager.etPassword.setText("");
			break;
		}
	}
}
