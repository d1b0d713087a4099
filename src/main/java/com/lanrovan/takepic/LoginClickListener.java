package com.lanrovan.takepic;

import android.content.Intent;
import android.view.View;

import com.lanrovan.util.NetworkUtil;

final class LoginClickListener implements View.OnClickListener {
	private SettingsTab owner;

	LoginClickListener(SettingsTab owner) {
		this.owner = owner;
	}

	@Override
	public final void onClick(View v) {
		// Checked in order: with no network an alert is shown, when logged out login opens with
		// code 14, and otherwise a sync starts.
		if (!NetworkUtil.isNetworkAvailable()) {
			AppUtil.playAnimationAndToast(null, 0, null, owner.activity.getResources().getString(R.string.alert_no_network));
		} else if (!AppUtil.isLoggedIn()) {
			Intent itUser = AppUtil.newIntent(owner.activity, SettingUserMgr.class);
			owner.activity.startActivityForResult(itUser, 14);
		} else {
			SettingsTab.syncData(owner);
		}
	}
}
