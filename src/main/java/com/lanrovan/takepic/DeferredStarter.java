/*
 * Runnable that calls ApkDownloader.promptUpdate with the callback's activity and list when it
 * runs.
 */
package com.lanrovan.takepic;

final class DeferredStarter implements Runnable {
	
	private PropUpdateCallback task;
	
	DeferredStarter(PropUpdateCallback aTask) {
		task = aTask;
	}
	
	@Override
	public final void run() {
		ApkDownloader.promptUpdate(task.activity, task.list);
	}
}
