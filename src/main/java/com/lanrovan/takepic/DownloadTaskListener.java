/*
 * Completion listener for one attachment download in a PhotoSyncTask. On result code 159, it
 * removes the attachment at its position, both through remove() and from the shared list. It then
 * wakes every thread waiting on the task's lock. On success, unless the task is cancelled, it
 * posts an adapter refresh to the UI thread.
 */
package com.lanrovan.takepic;

import java.util.ArrayList;

import com.lanrovan.data.Attachment;
import com.lanrovan.sync.BaseTask;
import com.lanrovan.sync.ResultInfo;
import com.lanrovan.sync.TaskListener;

final class DownloadTaskListener implements TaskListener {
	private PhotoSyncTask owner;
	DownloadTaskListener(PhotoSyncTask photoSyncTask, ArrayList docList, int index) {
		owner = photoSyncTask;
		attachments = docList;
		position = index;
	}
	
	private ArrayList attachments;
	private int position;
	
	@Override
	public final void onStart(BaseTask task) {
	}

	@Override
	public final boolean onFinish(BaseTask task, ResultInfo resultInfo) {
		if (resultInfo != null && resultInfo.code == 159) {
			Attachment attachment = (Attachment)attachments.get(position);
			attachment.remove();
			attachments.remove(position);
		}
		// Waiters are woken on every finish, whether it failed, succeeded or had no result.
		synchronized (owner.lock) {
			owner.lock.notifyAll();
		}
		
		if (!owner.cancelled
				&& (resultInfo != null && resultInfo.success)) {
			owner.owner.activity.runOnUiThread(new NotifyAdapterRunnable(
					owner));
		}
		return true;
	}
}
