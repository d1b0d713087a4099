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

		ArrayList<String> unuploadedUuids = SyncManager.getUnuploadedUuids();
		// The task must be a UuidResultParser; any other type throws ClassCastException.
		ArrayList<String> uuids = ((UuidResultParser) task).uuids;

		// Both outcomes return false; the diff only decides whether an error is logged.
		if (!SyncManager.hasDiff(unuploadedUuids, uuids))
		{
			Log.e("lanrovan","uuid retrieve failed!!!");
			return false;
		}
		return false;
	}
}
