/*
 * Sends the item's record to the server off the UI thread. The record is formatted into raw
 * command text and queued with the shared SyncManager. A SaveTaskCallback is registered, and the
 * sync is started if none is running.
 */
package com.lanrovan.takepic;

import android.os.AsyncTask;

import com.lanrovan.sync.SyncManager;

// 保存任务
final class InputBasicItemSaveTask extends AsyncTask {
	
	final InputBasicItem item;
	
	InputBasicItemSaveTask (InputBasicItem aItem) {
		item = aItem;
	}
	
	@Override
	protected final Object doInBackground(Object... params) {
		
		// 发送同步请求
		SyncManager syncManager = SyncManager.getInstance();
		
		// 设置请求的字符串.
		StringBuffer commands = new StringBuffer();
		item.record.formatInto(commands);
		syncManager.sendRawCommand(commands.toString());
		
		// 设置回调监听器.
		syncManager.addListener(new SaveTaskCallback(this));
		syncManager.startIfIdle();
		// Returns null. The outcome arrives later through SaveTaskCallback, not through this
		// task's result.
		return null;
	}
}
