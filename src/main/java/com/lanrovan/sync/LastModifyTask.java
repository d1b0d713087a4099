package com.lanrovan.sync;

import android.util.Log;

import com.lanrovan.UserInfo;

/**
 * On a successful result, stores result.lastModifyTime as the user's base modify time and saves
 * UserInfo. onFinish returns true only when that save completes; a null or failed result, or any
 * exception, gives false, and exceptions are logged.
 */
final class LastModifyTask implements TaskListener
{
	private SyncManager manager;

	LastModifyTask(SyncManager manager)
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
		if (result != null && result.success)
		{
			try
			{
				UserInfo.getInstance().setBaseModifyTime(result.lastModifyTime);

				UserInfo.getInstance().save();
				return true;
			}
			catch (Exception e)
			{
				Log.e("XmlParserBasicTask", "postAction SaveLastModify exception" + e.getMessage());
				return false;
			}
		}
		return false;
	}
}
