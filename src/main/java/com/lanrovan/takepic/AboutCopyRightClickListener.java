/*
 * Click handler that opens the SettingCopyRight screen on each click, using an explicit intent
 * started from the owning SettingAbout activity.
 */
package com.lanrovan.takepic;

import android.content.Intent;
import android.view.View;

final class AboutCopyRightClickListener implements View.OnClickListener {
	AboutCopyRightClickListener(SettingAbout activity) {
		owner = activity;
	}
	private SettingAbout owner;
	
	@Override
	public final void onClick(View v) {
		Intent intent = new Intent(owner, SettingCopyRight.class);
		owner.startActivity(intent);
	}
}
