/*
 * Builds the upload request for outgo subtypes from OutgoSubType.exportAll, inside a wac-command
 * stamped with the base modify time, and sets it as the TransferTask's content; when the export
 * reports zero, the task is marked failed instead. onFinish ignores the result.
 */
package com.lanrovan.sync;

import com.lanrovan.UserInfo;
import com.lanrovan.data.OutgoSubType;

final class CommandModifyTask implements TaskListener
{
	private SyncManager manager;

	CommandModifyTask(SyncManager manager)
	{
		this.manager = manager;
	}

	@Override
	public void onStart(BaseTask task)
	{
		StringBuffer sb = new StringBuffer();
		long unsyncedCount = 0;
		SyncRequestBuilder.appendEnvelopeHeader(sb);
		sb.append("<wac-command request=\"1\" basemodifytime=\"");
		sb.append(UserInfo.getInstance().getBaseModifyTime(false));
		sb.append("\">");

		//子分类
		unsyncedCount= OutgoSubType.exportAll(sb);

		sb.append("</wac-command></wac>");

		if (unsyncedCount > 0)
		{
			((TransferTask) task).setContent(sb.toString());
		}
		else
		{
			//出现了就不让继续
			task.setFailed(true);
			return;
		}
	}

	@Override
	public boolean onFinish(BaseTask task, ResultInfo result)
	{
		return false;
	}
}
