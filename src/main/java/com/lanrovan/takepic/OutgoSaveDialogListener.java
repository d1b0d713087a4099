package com.lanrovan.takepic;

import android.content.DialogInterface;

import com.lanrovan.sync.SyncManager;
import com.lanrovan.util.NetworkUtil;

// 删除消费对话框 (confirms deleting the outgo)
final class OutgoSaveDialogListener implements DialogInterface.OnClickListener {
	
	private InputOutgo outgo;
	
	OutgoSaveDialogListener(InputOutgo aOutgo) {
		outgo = aOutgo;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// Only the positive button acts; any other button deletes nothing and leaves the page open.
		switch (which) {
		case DialogInterface.BUTTON_POSITIVE:
			
			// delete the record
			outgo.outgo.delete();
			
			// 发送同步请求
			if (NetworkUtil.isNetworkAvailable() && AppUtil.isLoggedIn()) {
				// Sync starts only when online and logged in. The record is deleted locally either
				// way, and the page then finishes with result 2.
				SyncManager syncManager = SyncManager.getInstance();
				syncManager.startFullSync();
				syncManager.setProgressHandler(AppUtil.createSyncHandler(outgo));
				syncManager.startIfIdle();
			}
			
			// 返回结果
			outgo.finishWithResult(2);
			break;
		}
	}
}
