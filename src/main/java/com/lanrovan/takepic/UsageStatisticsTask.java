/*
 * Counts today's app use in TBL_USESTATISTIC, then uploads a statistics report anonymously when
 * online and a week of history exists. The day's row is found by its ymd date number: an existing
 * row has usecount incremented, otherwise a row is inserted with usecount 1. The upload goes
 * through a TransferTask whose TaskResultListener deletes expired statistics on success.
 */
package com.lanrovan.takepic;

import android.database.Cursor;

import com.lanrovan.FrameManager;
import com.lanrovan.data.UseStatistic;
import com.lanrovan.sync.BaseTask;
import com.lanrovan.sync.SyncRequestBuilder;
import com.lanrovan.sync.TransferTask;
import com.lanrovan.util.NetworkUtil;
import com.lanrovan.util.SimpleDate;

final class UsageStatisticsTask extends BaseTask {
	@Override
	protected final boolean doWork() {
		final long ymd = SimpleDate.toDateNumber(System.currentTimeMillis());

		// statistics local
		Cursor cursor = null;
		try {
			cursor = FrameManager.getInstance().getDatabase()
				.rawQuery(String.format("select %s from %s where %s = %d", 
					"ymd",
					"TBL_USESTATISTIC",
					"ymd", ymd),
				null);
			// For example, a second use on the same day finds the row and raises usecount from 1
			// to 2.
			if (cursor != null && cursor.moveToFirst()) {
				FrameManager.getInstance().getDatabase().execSQL(String.format(
					"update %s set %s = %s + 1 where %s = %d",
					"TBL_USESTATISTIC",
					"usecount",
					"usecount",
					"ymd", ymd));
			} else {
				FrameManager.getInstance().getDatabase().execSQL(String.format(
					"insert into %s(%s, %s) values(%d, %d)",
					"TBL_USESTATISTIC",
					"ymd",
					"usecount",
					ymd, 1));
			}
		} finally {
			// The cursor is closed even if the update or insert throws.
			if (cursor != null) {
				cursor.close();
			}
		}

		// upload the statistics when online and enough history exists
		if(NetworkUtil.isNetworkAvailable() && UseStatistic.hasWeekOfHistory()) {
			// get formatted report
			final String report = SyncRequestBuilder.buildStatisticsRequest();
			// A null report skips the upload.
			if(report != null) {
				// report usage stats
				TransferTask transfer = new TransferTask();
				transfer.setContent(report);
				transfer.setAnonymous(true);
				transfer.setTarget(new TaskResultListener());
				transfer.start();
			}
		}

		return true;
	}
}
