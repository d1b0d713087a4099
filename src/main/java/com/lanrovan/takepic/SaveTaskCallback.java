/*
 * Posts each sync result to the UI thread through an InputBasicItemUpdater, which calls
 * InputBasicItem.onSyncFinished.
 */
package com.lanrovan.takepic;

import com.lanrovan.sync.ResultInfo;
import com.lanrovan.sync.SyncResultListener;

final class SaveTaskCallback implements SyncResultListener {
	
	/**
	 * Left package-visible because InputBasicItemUpdater reads task.item through this callback.
	 */
	final InputBasicItemSaveTask task;
	
	SaveTaskCallback(InputBasicItemSaveTask aTask) {
		task = aTask;
	}
	
	@Override
	public final void onResult(ResultInfo aResult) {
		task.item.runOnUiThread(new InputBasicItemUpdater(this, aResult));
	}
}
