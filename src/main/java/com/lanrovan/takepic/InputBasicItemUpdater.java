package com.lanrovan.takepic;

import com.lanrovan.sync.ResultInfo;

/**
 * Posted by SaveTaskCallback through runOnUiThread, so onSyncFinished runs on the UI thread.
 */
final class InputBasicItemUpdater implements Runnable {
	private SaveTaskCallback holder;
	private ResultInfo result;
	
	InputBasicItemUpdater(SaveTaskCallback aHolder, ResultInfo aResult) {
		holder = aHolder;
		result = aResult;
	}
	
	@Override
	public final void run() {
		InputBasicItem.onSyncFinished(holder.task.item, result);
	}
}
