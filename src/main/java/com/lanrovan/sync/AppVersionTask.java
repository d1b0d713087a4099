/*
 * Writes the running app version into the appversion column of every TBL_USERINFO row (the update
 * has no WHERE clause), then reloads WeiboCenter and deletes the attachment directory; doWork
 * returns true whenever it completes.
 */
package com.lanrovan.sync;

import com.lanrovan.FrameManager;
import com.lanrovan.UserInfo;
import com.lanrovan.data.Attachment;
import com.lanrovan.weibo.WeiboCenter;

final class AppVersionTask extends BaseTask
{
	private SyncManager manager;

	AppVersionTask(SyncManager manager)
	{
		this.manager = manager;
	}

	@Override
	protected boolean doWork()
	{
		FrameManager.getInstance().prepareDatabase();
		UserInfo ui = UserInfo.getInstance();
		String appVersion = UserInfo.getAppVersion();

		String sql = "update TBL_USERINFO set appversion = '%s'";
		sql = String.format(sql, appVersion);
		FrameManager.getInstance().getDatabase().execSQL(sql);

		WeiboCenter.getInstance().reload();
		Attachment.deleteAttachmentDir();

		return true;
	}
}
