/*
 * Fills a TransferTask with the upload request for base data not yet synced: accounts, income
 * types, outgo main types, members, projects and trade targets. onStart wraps their XML in a
 * wac-command carrying the stored base modify time; onFinish does nothing with the result.
 */
package com.lanrovan.sync;

import com.lanrovan.UserInfo;
import com.lanrovan.data.AccountInfo;
import com.lanrovan.data.IncomeType;
import com.lanrovan.data.Member;
import com.lanrovan.data.OutgoMainType;
import com.lanrovan.data.ProjectInfo;
import com.lanrovan.data.TradeTarget;

final class BasicModifyTask implements TaskListener
{
	private SyncManager manager;

	BasicModifyTask(SyncManager manager)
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

		//账户
		unsyncedCount= AccountInfo.appendUnsynced(sb);
		unsyncedCount += IncomeType.appendUnsynced(sb);
		unsyncedCount += OutgoMainType.appendUnsynced(sb);
		unsyncedCount += Member.appendUnsynced(sb);
		unsyncedCount += ProjectInfo.appendUnsyncedXml( sb);
		unsyncedCount += TradeTarget.exportPending(sb);

		sb.append("</wac-command></wac>");

		// With nothing to upload, the content stays unset and the task is marked failed rather
		// than given an empty command; the cast needs a TransferTask.
		if (unsyncedCount > 0)
		{
			((TransferTask) task).setContent(sb.toString());
		}
		else
		{
			task.setFailed(true);
		}
	}

	@Override
	public boolean onFinish(BaseTask task, ResultInfo result)
	{
		return false;
	}
}
