package com.lanrovan.takepic;

import com.lanrovan.sync.ResultInfo;

final class ThumbnailRefreshRunnable implements Runnable {
	ThumbnailRefreshRunnable(SettingUserMgrResultCallback owner
			, ResultInfo task) {
		this.owner = owner;
		this.task = task;
	}

	private SettingUserMgrResultCallback owner;
	private ResultInfo task;
	@Override
	public final void run() {
		// Shows the task's note as a toast, with no context or animation passed.
		AppUtil.playAnimationAndToast(
				null
				, 0
				, null, task.note);
	}
};
