/*
 * When online and PropActivated is still 0, queues a device-info request, registers
 * PropActivatedCallback to record success, and starts syncing if the manager is idle.
 */
package com.lanrovan.takepic;

import com.lanrovan.UserProfileDao;
import com.lanrovan.sync.BaseTask;
import com.lanrovan.sync.SyncManager;
import com.lanrovan.util.NetworkUtil;

final class PropActivationTask extends BaseTask {
	@Override
	protected final boolean doWork() {
		// if don't have network
		if(!NetworkUtil.isNetworkAvailable())
			return true;

		// if has activate prop
		final long propActivated = UserProfileDao.getLongProperty("PropActivated", 0L);
		if (propActivated == 0L) {
			SyncManager sm = SyncManager.getInstance();
			sm.requestDeviceInfo();
			sm.addListener(new PropActivatedCallback());
			sm.startIfIdle();
		}
		// Returns true in every case, offline included.
		return true;
	}
}
