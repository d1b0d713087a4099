package com.lanrovan.takepic;

import com.lanrovan.sync.ResultInfo;
import com.lanrovan.sync.SyncResultListener;

/**
 * Sync listener that ignores the result it receives and starts the item screen's sync task each
 * time a result arrives.
 */
final class InputBasicItemRefreshCallback implements SyncResultListener {
	
	private InputBasicItem item;
	
	InputBasicItemRefreshCallback(InputBasicItem aItem) {
		item = aItem;
	}
	
	@Override
	public final void onResult(ResultInfo aResult) {
		item.startSyncTask();
	}
}
