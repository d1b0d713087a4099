/*
 * Sync result listener that writes each thumbnail download result's note to the Android info log
 * under a fixed tag.
 */
package com.lanrovan.takepic;

import android.util.Log;
import com.lanrovan.sync.ResultInfo;
import com.lanrovan.sync.SyncResultListener;

final class ThumbnailLogListener implements SyncResultListener {
	private PhotoSyncTask owner;
	
	ThumbnailLogListener(PhotoSyncTask photoSyncTask) {
		owner = photoSyncTask;
	}
	
	@Override
	public final void onResult(ResultInfo result) {
		// A null note is logged as "null".
		Log.i("DetailTab download thumbnail", String.valueOf(result.note));
	}
}
