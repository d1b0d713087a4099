/*
 * On any sync result, success or failure, schedules RefreshRunnable on the settings tab's UI
 * thread to refresh the backup date.
 */
package com.lanrovan.takepic;

import com.lanrovan.sync.ResultInfo;
import com.lanrovan.sync.SyncResultListener;

final class RefreshCallback2 implements SyncResultListener {
	final SettingsTab owner;

	RefreshCallback2(SettingsTab owner) {
		this.owner = owner;
	}

	@Override
	public final void onResult(ResultInfo result) {
		owner.activity.runOnUiThread(new RefreshRunnable(this));
	}
}
