/*
 * After a successful result, sets updatestatus to 1 on every outgo subtype that has a non-empty
 * uuid and reports the step succeeded to SyncManager; onFinish returns true whatever the result.
 */
package com.lanrovan.sync;

import com.lanrovan.FrameManager;

final class OutgoSubtypeResetTask implements TaskListener
{
	private SyncManager manager;

	OutgoSubtypeResetTask(SyncManager manager)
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
		if( result!= null && result.success)
		{
			String sql = "UPDATE TBL_OUTGOSUBTYPEINFO SET updatestatus = 1 where uuid IS NOT NULL AND uuid <> ''";
			FrameManager.getInstance().getDatabase().execSQL(sql);

			SyncManager.onSyncStepSucceeded();

		}
		return true;
	}
}
