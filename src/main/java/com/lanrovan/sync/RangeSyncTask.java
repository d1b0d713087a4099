package com.lanrovan.sync;

final class RangeSyncTask implements TaskListener
{
	private SyncManager manager;
	private long start;
	private long end;
	
	RangeSyncTask(SyncManager manager, long start, long end)
	{
		this.manager = manager;
		this.start = start;
		this.end = end;
	}
	@Override
	public void onStart(BaseTask task)
	{
	}
	@Override
	public boolean onFinish(BaseTask task, ResultInfo result)
	{
		// Unlike the reset and extra listeners, this returns true only on success, after syncRange
		// has run.
		if (result != null && result.success)
		{
			SyncManager.syncRange(start, end);
			SyncManager.onSyncStepSucceeded();
			return true;
		}
		else
		{
			return false;
		}
	}
}
