package com.lanrovan.takepic;

import com.lanrovan.sync.ResultInfo;

final class ThumbnailRefreshRunnable implements Runnable {
	ThumbnailRefreshRunnable(SettingUserMgrResultCallback owner
			, ResultInfo result) {
		this.owner = owner;
		this.result = result;
	}

	private SettingUserMgrResultCallback owner;
	private ResultInfo result;
	@Override
	public final void run() {
		// Shows the result's note as a toast, with no context or animation passed.
		AppUtil.playAnimationAndToast(
				null
				, 0
				, null, result.note);
	}
};
