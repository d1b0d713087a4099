/*
 * Reports a failed or missing sync result by posting a ToastRunnable on the owner tab's UI thread.
 * Successes are ignored.
 */
package com.lanrovan.takepic;

import com.lanrovan.sync.ResultInfo;

final class HomeSyncResultListener implements com.lanrovan.sync.SyncResultListener {

	private HomeTab owner;

	HomeSyncResultListener(HomeTab owner) {
		this.owner = owner;
	}

	@Override
	public final void onResult(ResultInfo result) {
		if (result == null || !result.success) {
			owner.activity
					.runOnUiThread(new ToastRunnable(this, result));
		}
	}
}
