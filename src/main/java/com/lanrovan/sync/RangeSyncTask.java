/*
 * On a successful result, has SyncManager process the stored year and month through syncRange and
 * then report the step succeeded; onFinish returns true only in that case.
 */
package com.lanrovan.sync;

final class RangeSyncTask implements TaskListener
{
	private SyncManager manager;
	private long year;
	private long month;
	
	RangeSyncTask(SyncManager manager, long year, long month)
	{
		this.manager = manager;
		this.year = year;
		this.month = month;
	}
	@Override
	public void onStart(BaseTask task)
	{
	}
	@Override
	public boolean onFinish(BaseTask task, ResultInfo result)
	{
		if (result != null && result.success)
		{
			SyncManager.syncRange(year, month);
			SyncManager.onSyncStepSucceeded();
			return true;
		}
		else
		{
			return false;
		}
	}
}
