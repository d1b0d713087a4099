/*
 * Records a successful sync by setting the PropActivated profile property to 1; null or failed
 * results change nothing.
 */
package com.lanrovan.takepic;

import com.lanrovan.UserProfileDao;
import com.lanrovan.sync.ResultInfo;
import com.lanrovan.sync.SyncResultListener;

final class PropActivatedCallback implements SyncResultListener {
	@Override
	public final void onResult(ResultInfo result) {
		if (result == null || !result.success)
			return;

		// activate prop success
		UserProfileDao.setLongProperty("PropActivated", 1L);
	}
}
