/*
 * onResult only stores the result and posts this object to the UI thread, where run reads that
 * field. The constructor fixes the mode and, for the login check, the typed credentials to save.
 */
package com.lanrovan.takepic;

import android.app.Activity;
import android.view.View;

import com.lanrovan.UserInfo;
import com.lanrovan.sync.ResultInfo;
import com.lanrovan.sync.SyncResultListener;

/**
 * Result of the account screen's requests, handled on the UI thread. Mode 0 is the login check:
 * success saves the typed account. Mode 1 is the backup before signing out: success clears the
 * stored account. A failure shows the server's note and leaves the screen open.
 */
final class AccountSyncListener implements SyncResultListener, Runnable {
	private SettingUserMgr manager;
	private int mode;
	private String userName;
	private String password;
	private ResultInfo result;

	AccountSyncListener(SettingUserMgr mgr, int mode) {
		this(mgr, mode, null, null);
	}

	AccountSyncListener(SettingUserMgr mgr, int mode, String userName, String password) {
		this.manager = mgr;
		this.mode = mode;
		this.userName = userName;
		this.password = password;
	}

	@Override
	public final void onResult(ResultInfo result) {
		this.result = result;
		manager.runOnUiThread(this);
	}

	@Override
	public final void run() {
		// The progress bar is hidden first, whatever the outcome.
		manager.progressBar.setVisibility(View.GONE);
		if (result == null || !result.success) {
			// A null result shows the fixed text "null result!" in place of a server note.
			AppUtil.showOkDialog(manager, manager.getString(R.string.txtAlertTitleError),
					result == null ? "null result!" : result.note, manager.exitDialogListener);
		} else if (mode == 0) {
			manager.saveAccount(userName, password);
		} else {
			// Signing out empties the username and password and saves them. It then returns
			// RESULT_OK with the caller's own intent.
			UserInfo.getInstance().setUsername("");
			UserInfo.getInstance().setPassword("");
			UserInfo.getInstance().save();
			manager.setResult(Activity.RESULT_OK, manager.getIntent());
			manager.finish();
		}
	}
}
