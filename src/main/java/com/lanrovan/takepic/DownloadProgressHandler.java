/*
 * Runs on the thread that created it and turns download messages into user feedback. Message 0
 * redraws the progress bar in the downloader's notification and reposts it. Message 1 removes that
 * notification and shows a toast chosen by downloadSucceeded.
 */
package com.lanrovan.takepic;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

final class DownloadProgressHandler extends Handler {
	
	private ApkDownloader download;
	
	DownloadProgressHandler(ApkDownloader aDownload) {
		super();
		download = aDownload;
	}
	
	@Override
	public final void handleMessage(Message msg) {
		
		// While the current thread is interrupted, messages are skipped but still passed to super.
		if (!Thread.currentThread().isInterrupted()) {
			switch (msg.what) {
			
			// update progress.
			case 0:
				// Progress is a percentage, e.g. 512 of 2048 bytes gives 25; an empty file shows 0.
				// 100L keeps the product in long.
				download.notification.contentView.setProgressBar(
					R.id.progressbar_download, 
					100, 
					download.totalBytes > 0 ? (int)((download.downloadedBytes * 100L) / download.totalBytes) : 0, 
					false);
				
				NotificationManager manager = (NotificationManager)download.context.getSystemService(Context.NOTIFICATION_SERVICE);
				// Reposting under the same id 3 updates the one notification in place instead of
				// adding new ones.
				manager.notify(3, download.notification);
				break;
			
			// finished.
			case 1:
				NotificationManager manager2 = (NotificationManager)download.context.getSystemService(Context.NOTIFICATION_SERVICE);
				// Id 3 matches the progress notification, so the finished message clears exactly
				// that one.
				manager2.cancel(3);
				Toast.makeText(
					download.context, 
					download.downloadSucceeded ? 
					download.context.getResources().getString(R.string.downloadingFileFinish) : 
					download.context.getResources().getString(R.string.downloadingFileFailed), 
					Toast.LENGTH_LONG ).show();
				break;
				
			default:
				break;
			}
		}
		// Runs for every message, handled or not.
		super.handleMessage(msg);
	}
}
