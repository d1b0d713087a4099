/*
 * Background task that waits about 1.5 seconds off the UI thread, then builds the owner's startup
 * checker through LocationUtil and starts it.
 */
package com.lanrovan.takepic;

import android.os.AsyncTask;

final class SplashTask extends AsyncTask {
	SplashTask(Lanrovan365 owner) {
		this.owner = owner;
	}
	
	final Lanrovan365 owner;
	
	@Override
	protected final Object doInBackground(Object... params) {
		// An interrupted sleep is ignored, so the wait can end early.
		try {
			Thread.sleep(1500L);
		} catch (Exception e) {
		}
		return null;
	}

	@Override
	protected final void onPostExecute(Object result) {
		owner.startupChecker = LocationUtil.buildTasks(owner
		, -1, new NetReceiverStarter(this));
		owner.startupChecker.start();
	}
};
