/*
 * Click handler that finishes the owning SettingAbout activity whenever the view it is attached to
 * is clicked.
 */
package com.lanrovan.takepic;

import android.view.View;

final class AboutCloseClickListener implements View.OnClickListener {
	AboutCloseClickListener(SettingAbout activity) {
		owner = activity;
	}
	private SettingAbout owner;
	
	@Override
	public final void onClick(View v) {
		owner.finish();
	}
}
