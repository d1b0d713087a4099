/*
 * Task that calls LocationUtil.requestLocation for the given activity and always reports success;
 * isUiThread goes to the base task.
 */
package com.lanrovan.takepic;

import android.app.Activity;

import com.lanrovan.sync.BaseTask;

final class StartupTask extends BaseTask {
	private Activity activity;

	StartupTask(boolean isUiThread, Activity activity) {
		super(isUiThread);
		this.activity = activity;
	}

	@Override
	protected final boolean doWork() {
		LocationUtil.requestLocation(activity);
		return true;
	}
}
