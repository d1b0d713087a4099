/*
 * Builds the upload request for one month's outgo, income, transfers, notes and budgets and sets
 * it as the TransferTask's content; when the five exports sum to zero, the task is marked failed
 * instead. year, month and includeAll are fixed by the constructor, and onFinish ignores the
 * result.
 */
package com.lanrovan.sync;

import com.lanrovan.FrameManager;
import com.lanrovan.UserInfo;
import com.lanrovan.data.Budget;
import com.lanrovan.data.IncomeRecord;
import com.lanrovan.data.Note;
import com.lanrovan.data.OutgoInfo;
import com.lanrovan.data.TransferInfo;

final class RangeCommandTask implements TaskListener
{
	private SyncManager manager;
	/**
	 * year and month go unchanged to every export and to queryModifyTime; this class does no range
	 * checking on them.
	 */
	private long year;
	private long month;
	private boolean includeAll;
	RangeCommandTask(SyncManager manager, long year, long month, boolean includeAll)
	{
		this.manager = manager;
		this.year = year;
		this.month = month;
		this.includeAll = includeAll;
	}

	@Override
	public void onStart(BaseTask task)
	{
		StringBuffer sb = new StringBuffer();
		long unsyncedCount = 0;
		SyncRequestBuilder.appendEnvelopeHeader(sb);
		sb.append("<wac-command request=\"1\" basemodifytime=\"");
		// The modify time is queried for this month rather than the global base time.
		// branchTag carries FrameManager.sourceType.
		sb.append(UserInfo.queryModifyTime(year, month, false));
		sb.append("\" branchTag=\""+ FrameManager.sourceType + "\">");

		// includeAll reaches only the OutgoInfo export; the other four exports take just the
		// month.
		unsyncedCount+= OutgoInfo.appendMonthXml(year, month, sb, includeAll);
		unsyncedCount+= IncomeRecord.appendByMonth(year, month, sb);
		unsyncedCount+= TransferInfo.appendSyncXml(year, month, sb);
		unsyncedCount+= Note.writeXmlForMonth(year, month, sb);		
		unsyncedCount+= Budget.writeXmlForMonth(year, month, sb);
		
		sb.append("</wac-command></wac>");

		// Zero records means no request: the task is failed and its content stays unset.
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
