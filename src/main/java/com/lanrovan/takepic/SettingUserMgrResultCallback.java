/*
 * For failed sync results only, runs a ThumbnailRefreshRunnable with the result on the user
 * manager's UI thread; successes are ignored.
 */
package com.lanrovan.takepic;

import com.lanrovan.sync.ResultInfo;
import com.lanrovan.sync.SyncResultListener;

final class SettingUserMgrResultCallback implements SyncResultListener {
	private SettingUserMgr manager;

	SettingUserMgrResultCallback(SettingUserMgr mgr) {
		manager = mgr;
	}

	@Override
	public final void onResult(ResultInfo result) {
		if (!result.success) {
			manager.runOnUiThread(new ThumbnailRefreshRunnable(this, result));
		}
	}
}
