/*
 * Handles clicks on the user account screen. First any click hides the forgot-password prompt if
 * it is shown, or shows it when the forgot-password link was tapped. Then the switch acts on the
 * clicked view: log in, register or confirm leaving, go back, open the web site, or switch
 * account.
 */
package com.lanrovan.takepic;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.lanrovan.UserInfo;
import com.lanrovan.sync.SyncManager;

final class SettingUserMgrClickListener implements View.OnClickListener {
	private SettingUserMgr manager;

	SettingUserMgrClickListener(SettingUserMgr mgr) {
		manager = mgr;
	}

	@Override
	public final void onClick(View v) {
		// Because this check runs before the switch, tapping the prompt itself both hides it and
		// opens the site.
		if (manager.promptForForgetPsw.isShown()) {
			manager.promptForForgetPsw.setVisibility(View.GONE);
		} else if (v.getId() == R.id.forgetPassword) {
			manager.promptForForgetPsw.setVisibility(View.VISIBLE);
		}
		switch (v.getId()) {
		case R.id.btnOK: // save user settings
			manager.login();
			break;
		case R.id.btnRegister:
            UserInfo userInfo = UserInfo.getInstance();
			// With no stored username the register page opens under code 13; otherwise a
			// confirmation is asked through dialogListener.
			if (userInfo.getUsername() == null || userInfo.getUsername().length() <= 0) {
				Intent registerPage = new Intent(manager, AccountRegister.class);
				manager.startActivityForResult(registerPage, 13);
				return;
			}

			// prompt for confirmation
			SyncManager syncMgr = SyncManager.getInstance();
			// While a sync runs, only an alert with a no-op OK button appears, and nothing else
			// happens.
			if (syncMgr.isRunning()) {
				AppUtil.showAlertDialog(manager, R.string.alertChangeConfig, R.string.txtOK, 0, new SettingUserMgrEmptyClickListener(manager));
				return;
			}

			AppUtil.showAlertWithCancel(manager, R.string.txtMakeSureExit, manager.dialogListener);
			break;
		case R.id.btnBack: // back
			manager.finish();
			break;
		case R.id.promptForForgetPsw: // open web site
			Uri uri = Uri.parse("http://www.ledger.example");
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			manager.startActivity(intent);
			break;
		case R.id.btnReLogin: // change account
			// Switching account shows the login form with the current username filled in and
			// locked, and makes the OK button visible.
			manager.userHaveConfiged.setVisibility(View.GONE);
			manager.configUserLine.setVisibility(View.VISIBLE);
			
			EditText etUserName = (EditText) manager.findViewById(R.id.etUserName);
			etUserName.setText(UserInfo.getInstance().getUsername());
			etUserName.setEnabled(false);
			etUserName.setFocusable(false);

			Button btnOK = (Button) manager.findViewById(R.id.btnOK);
			btnOK.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}
}
