/*
 * When the result is present and successful, tells SyncManager that the reset sync is done and the
 * step succeeded; onFinish returns true regardless.
 */
package com.lanrovan.sync;

final class ResetSyncTask implements TaskListener
{
	private SyncManager manager;

	ResetSyncTask(SyncManager manager)
	{
		this.manager = manager;
	}

	@Override
	public void onStart(BaseTask task)
	{
	}

	@Override
	public  boolean onFinish(BaseTask task, ResultInfo result )
	{
		if (result != null && result.success)
		{
			SyncManager.onResetSyncDone();
			SyncManager.onSyncStepSucceeded();
		}
		return true;
	}
}
