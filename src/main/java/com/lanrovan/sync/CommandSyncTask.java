/*
 * Builds the upload request for scheduled income, regular outgo, loans, payback records and
 * shortcuts, wrapped in a wac-command with the stored base modify time. The XML is built only for
 * a TransferTask; a task of another class, or five exports that sum to zero, is marked failed and
 * gets no content. onFinish ignores the result.
 */
package com.lanrovan.sync;

import com.lanrovan.UserInfo;
import com.lanrovan.data.ScheduleIncome;

final class CommandSyncTask implements TaskListener
{
	private SyncManager manager;

	CommandSyncTask(SyncManager manager)
	{
		this.manager = manager;
	}

	@Override
	public void onStart(BaseTask task)
	{
		if (task != null && TransferTask.class.isInstance(task))
		{
			StringBuffer sb = new StringBuffer();
			long unsyncedCount = 0;

			SyncRequestBuilder.appendEnvelopeHeader(sb);
			sb.append("<wac-command request=\"1\" basemodifytime=\"");
			sb.append(UserInfo.getInstance().getBaseModifyTime(false));
			sb.append("\">");

			unsyncedCount=ScheduleIncome.appendAllXml(sb);
			unsyncedCount += com.lanrovan.data.RegularOutgo.writeXml(sb);
			unsyncedCount += com.lanrovan.data.Loan.appendLoanXml(sb);			
			unsyncedCount += com.lanrovan.data.PaybackRecord.exportXml(sb);
			unsyncedCount += com.lanrovan.data.ShortcutInfo.writeAll(sb);			

			sb.append("</wac-command></wac>");

			if (unsyncedCount > 0)
			{
				((TransferTask) task).setContent(sb.toString());
			}
			else
			{
				task.setFailed(true);
				return;
			}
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
