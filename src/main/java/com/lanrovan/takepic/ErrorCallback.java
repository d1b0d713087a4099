/*
 * On a failed sync result, posts an ItemRefresher carrying that result to the settings tab's UI
 * thread; successful results are ignored.
 */
package com.lanrovan.takepic;

import com.lanrovan.sync.ResultInfo;
import com.lanrovan.sync.SyncResultListener;

final class ErrorCallback implements SyncResultListener {
	private SettingsTab owner;

	ErrorCallback(SettingsTab owner) {
		this.owner = owner;
	}

	@Override
	public final void onResult(ResultInfo result) {
		if (!result.success) {
			owner.activity.runOnUiThread(new ItemRefresher(this, result));
		}
	}
}
