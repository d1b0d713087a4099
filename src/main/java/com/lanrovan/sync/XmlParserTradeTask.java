/*
 * Turns tagged XML elements into data records and, when the task succeeds, saves the last modify
 * time for its year and month.
 */
package com.lanrovan.sync;

import android.util.Log;

import com.lanrovan.FrameManager;
import com.lanrovan.UserInfo;
import com.lanrovan.data.Budget;
import com.lanrovan.data.IncomeRecord;
import com.lanrovan.data.Note;
import com.lanrovan.data.OutgoInfo;
import com.lanrovan.data.TransferInfo;
import com.lanrovan.data.TravelPlan;
import com.lanrovan.data.XmlRecord;

import org.w3c.dom.Element;

public final class XmlParserTradeTask extends SyncHandler {

	private long month;
	private long year;

	/**
	 * Tags match in any case. "o", "p" and "cd" always parse. "q", "bn" and "bp" parse only when
	 * FrameManager.sourceType is 0, and "ids-rectify" is parsed as "bp" by recursion under the
	 * same check. A null argument or an unknown tag gives null.
	 */
	@Override
    protected final XmlRecord parseRecord(String tag, Element e) {
		XmlRecord record = null;

		if (tag==null || e==null)
			return record;

		if (tag.equalsIgnoreCase("o"))
			record = OutgoInfo.fromXml(e);
		else if (tag.equalsIgnoreCase("p"))
			record = IncomeRecord.fromXml(e);
        else if (tag.equalsIgnoreCase("cd"))
            record = TravelPlan.fromXml(e);
		if (record==null && FrameManager.sourceType==0) {
			if (tag.equalsIgnoreCase("q"))
				record = TransferInfo.fromXml(e);
			else if (tag.equalsIgnoreCase("bn"))
				record = Note.fromXml(e);
			else if (tag.equalsIgnoreCase("bp"))
				record = Budget.fromXml(e);
			else if (tag.equalsIgnoreCase("ids-rectify")) {
				record = parseRecord("bp", e);
			}
		}

		return record;
	}

    public final void setYear(long year) {
		this.year = year;
	}

	@Override
    protected final void onFinish() {
		// The year and month default to 0 unless set before the task finishes. A failed save is
		// only logged and does not change result.
		if (result.success) {
			try{
				UserInfo.saveModifyTime(this.year, this.month, result.lastModifyTime);
			} catch (Exception e) {
				if (e.getMessage() != null)
					Log.e("XmlParserTradeTask", "postAction exception: " + e.getMessage());
			}
		}

		super.onFinish();
	}

	public final void setMonth(long month) {
		this.month = month;
	}
}
