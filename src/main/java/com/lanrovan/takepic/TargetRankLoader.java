/*
 * query clears earlier rows and runs one grouped SQL over outgos, member shares and trade targets.
 * It appends one Hashtable per target to dataList while adding up ratioTotal.
 */
package com.lanrovan.takepic;

import android.content.Context;
import android.database.Cursor;

import com.lanrovan.FrameManager;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Sums the period's outgo shares by trade target, largest first, into rows shaped like
 * OutgoCategoryQuery's. Outgos without a trade target are left out.
 */
public final class TargetRankLoader extends StatDataProvider {

	public TargetRankLoader(Context aContext, ArrayList aList) {
		super(aContext, aList);
	}

	@Override
	public final boolean query(QueryInfo aInfo) {
		// A null request returns false and keeps the previous rows.
		if (aInfo == null) {
			return false;
		}
		reset();

		Cursor cur = null;
		try {
			cur = FrameManager.getInstance().getDatabase().rawQuery(
					"select c.name as nm, sum(b.sharemoney) as sm from tbl_outgoinfo a, tbl_outgomemberinfo b, tbl_tradetarget c"
					+ " where a.isdelete = 0 and a.ymd >= ? and a.ymd <= ? and b.outgoid = a.id and c.id = a.targetid"
					+ " group by a.targetid order by sm desc",
					new String[] { String.valueOf(aInfo.startTime), String.valueOf(aInfo.endTime) });
			while (cur.moveToNext()) {
				// Sums arrive as integers. toAmount converts each one before it is added to the
				// total and formatted with two decimals.
				double value = AppUtil.toAmount(cur.getLong(1));
				ratioTotal += value;

				Hashtable row = new Hashtable();
				row.put("TAG_LABLE", cur.getString(0));
				row.put("TAG_FIRST", AppUtil.formatAmount(value, 2));
				dataList.add(row);
			}
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
		return true;
	}
}
