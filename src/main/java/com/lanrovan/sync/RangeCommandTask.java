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
	private long start;
	private long end;
	private boolean includeAll;
	RangeCommandTask(SyncManager manager, long start, long end, boolean includeAll)
	{
		this.manager = manager;
		this.start = start;
		this.end = end;
		this.includeAll = includeAll;
	}

	@Override
	public void onStart(BaseTask task)
	{
		StringBuffer sb = new StringBuffer();
		long unsyncedCount = 0;
		SyncRequestBuilder.appendEnvelopeHeader(sb);
		sb.append("<wac-command request=\"1\" basemodifytime=\"");
		// The modify time is queried for this start..end range rather than the global base time.
		// branchTag carries FrameManager.sourceType.
		sb.append(UserInfo.queryModifyTime(start, end, false));
		sb.append("\" branchTag=\""+ FrameManager.sourceType + "\">");

		// includeAll reaches only the OutgoInfo export; the other four exports take just the
		// range.
		unsyncedCount+= OutgoInfo.appendMonthXml(start, end, sb, includeAll);
		unsyncedCount+= IncomeRecord.appendByMonth(start, end, sb);
		unsyncedCount+= TransferInfo.appendSyncXml(start, end, sb);
		unsyncedCount+= Note.writeXmlForMonth(start, end, sb);		
		unsyncedCount+= Budget.writeXmlForMonth(start, end, sb);
		
		sb.append("</wac-command></wac>");

		// An empty range marks the task failed and sets no content.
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
