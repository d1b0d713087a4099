/*
 * Counts the rows returned by SyncManager's unuploaded query and sets the count request built from
 * that number as the content of the TransferTask given to the constructor.
 */
package com.lanrovan.sync;

import android.database.Cursor;

import com.lanrovan.FrameManager;

/**
 * 获得未同步数据的总数。
 */
final class LocalCountTask implements TaskListener
{
	private SyncManager manager;
	private TransferTask task;

	LocalCountTask(SyncManager manager, TransferTask task)
	{
		this.manager = manager;
		this.task = task;
	}

	@Override
	public void onStart(BaseTask task)
	{
		int count = 0;
		String sql = SyncManager.getUnuploadedSql();
		Cursor cursor = null;

		try
		{
			cursor = FrameManager.getInstance().getDatabase().rawQuery(sql, null);
			// No cursor or no rows fails the task passed to onStart and returns before any content
			// is set; the finally block still closes the cursor.
			if (cursor != null && cursor.moveToFirst())
			{
				count = cursor.getCount();
			}
			else
			{
				//出现了就不让继续
				task.setFailed(true);
				return;
			}
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}

		this.task.setContent(SyncRequestBuilder.buildCountRequest(count));
	}

	@Override
	public boolean onFinish(BaseTask task, ResultInfo result)
	{
		// A null result leaves the task alone; only an unsuccessful result marks it failed.
		if (result != null && !result.success)
		{
			task.setFailed(true);
		}
		return false;
	}
}
