/*
 * When online and the stored PropNextUpdateTime has passed, requests versions into a fresh list
 * and registers PropUpdateCallback to store the next time and act on that list.
 */
package com.lanrovan.takepic;

import android.app.Activity;

import com.lanrovan.UserProfileDao;
import com.lanrovan.sync.BaseTask;
import com.lanrovan.sync.SyncManager;
import com.lanrovan.util.NetworkUtil;

import java.util.ArrayList;
import java.util.Date;

final class PropUpdateCheckTask extends BaseTask {
	private Activity activity;

	PropUpdateCheckTask(Activity activity) {
		super();
		this.activity = activity;
	}

	@Override
	protected final boolean doWork() {
		// if don't have network
		if(!NetworkUtil.isNetworkAvailable())
			return true;

		// get local property
		final Activity act = activity;
		final long curTime = (new Date()).getTime();
		final long updateTime = UserProfileDao.getLongProperty("PropNextUpdateTime", 0L);
		// A missing property reads as 0, which is never after the current time, so the first run
		// checks; for example, stored 1000 with now 2000 runs, while a stored time later than now
		// skips.
		if (updateTime <= curTime) {
			final ArrayList list = new ArrayList();
			SyncManager sm = SyncManager.getInstance();
			sm.requestVersions(list, null);
			sm.addListener(new PropUpdateCallback(curTime, list, act));
			sm.startIfIdle();
		}
		return true;
	}
}
