package com.lanrovan.sync;

/**
 * When the result is present and successful, tells SyncManager that the extra sync finished and
 * the step succeeded; onFinish returns true regardless.
 */
final class ExtraSyncTask implements TaskListener
{
	private SyncManager manager;

	ExtraSyncTask(SyncManager manager)
	{
		this.manager = manager;
	}

	@Override
	public  void onStart(BaseTask task)
	{
	}

	@Override
	public boolean onFinish(BaseTask task, ResultInfo result )
	{
		if (result != null && result.success)
		{
			SyncManager.onExtraSyncDone();
			SyncManager.onSyncStepSucceeded();
		}
		return true;
	}
}
