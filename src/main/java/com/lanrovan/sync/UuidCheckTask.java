/*
 * After a successful uuid request, pairs the uuids parsed by the task with the local rows that
 * still lack one and hands both to SyncManager.saveUuids. A failed task, or a missing or
 * unsuccessful result, skips the save; the cast needs the task to be a UuidResultParser.
 */
package com.lanrovan.sync;

import android.util.Log;

import java.util.ArrayList;

final class UuidCheckTask implements TaskListener
{
	private SyncManager manager;

	UuidCheckTask(SyncManager manager)
	{
		this.manager = manager;
	}

	@Override
	public void onStart(BaseTask task)
	{

	}

	@Override
	public boolean onFinish(BaseTask task, ResultInfo result)
	{
		if (task.isFailed())
		{
			return false;
		}

		if (result == null || !result.success)
		{
			return false;
		}

		ArrayList rows = SyncManager.getRowsWithoutUuid();
		ArrayList<String> uuids = ((UuidResultParser) task).uuids;

		// Both outcomes return false; a count mismatch only decides whether an error is logged.
		if (!SyncManager.saveUuids(rows, uuids))
		{
			Log.e("lanrovan","uuid retrieve failed!!!");
			return false;
		}
		return false;
	}
}
