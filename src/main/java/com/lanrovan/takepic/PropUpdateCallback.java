/*
 * After a successful version sync, schedules the next check 1296000000 ms (15 days) past the
 * check's start time, and runs a DeferredStarter on the UI thread when the list holds entries.
 */
package com.lanrovan.takepic;

import android.app.Activity;

import com.lanrovan.UserProfileDao;
import com.lanrovan.sync.ResultInfo;
import com.lanrovan.sync.SyncResultListener;

import java.util.ArrayList;

final class PropUpdateCallback implements SyncResultListener {
	private long startTime;
	final ArrayList list;
	final Activity activity;

	PropUpdateCallback(long startTime, ArrayList list, Activity activity) {
		this.startTime = startTime;
		this.list = list;
		this.activity = activity;
	}

	@Override
	public final void onResult(ResultInfo result) {
		if (result == null || !result.success)
			return;

		// update success
		UserProfileDao.setLongProperty("PropNextUpdateTime", startTime + 1296000000L);

		// if has change
		if (list.size() > 0) {
			// When built by PropUpdateCheckTask, the list is the one given to requestVersions, so
			// its size reflects what the sync returned.
			activity.runOnUiThread(new DeferredStarter(this));
		}
	}
}
