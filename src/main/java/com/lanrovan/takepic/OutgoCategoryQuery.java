/*
 * Totals the share money of non-deleted outgo records between two ymd values, grouped by main
 * type, and fills the inherited dataList with one label and formatted amount per group, largest
 * first. Each QueryInfo filter is added only when it is not -1. The keyword list is added only
 * when it is non-empty. Each row's main type id is kept in mainTypeIds at the same index, and
 * every amount is added to ratioTotal.
 */
package com.lanrovan.takepic;

import android.content.Context;
import android.database.Cursor;

import com.lanrovan.FrameManager;

import java.util.ArrayList;
import java.util.Hashtable;

// 类别统计
public final class OutgoCategoryQuery extends StatDataProvider {
	
	// 保存支出大类Id
	private long[] mainTypeIds = null;
	
	public OutgoCategoryQuery(Context aContext, ArrayList aList) {
		super(aContext, aList);
	}
	
	@Override
	public final boolean query(QueryInfo aInfo) {
		
		// 查询参数异常
		if (aInfo == null) {
			return false;
		}
		// A null aInfo returns before this point and leaves the previous results in place.
		// Otherwise they are reset before querying.
		reset();
		
		StringBuffer filter = new StringBuffer();
		filter.append(" where a.isdelete = 0 and a.ymd >= ");
		filter.append(aInfo.startTime);
		filter.append(" and a.ymd <= ");
		filter.append(aInfo.endTime);
		filter.append(" and b.outgoid = a.id and a.accountid = d.id ");
		
		// An account filter takes precedence over a money type filter. When accountId is set,
		// typeId is ignored.
		if (-1 != aInfo.accountId) {
			filter.append(" and a.accountid = " + aInfo.accountId);
		}
		else if (-1 != aInfo.typeId) {
			filter.append(" and d.moneytype = " + aInfo.typeId);
		}
		
		if (-1 != aInfo.memberId) {
			filter.append(" and a.projectid = " + aInfo.memberId);
		}
		if (-1 != aInfo.status) {
			filter.append(" and a.targetid = " + aInfo.status);
		}
		if (-1 != aInfo.sortId) {
			filter.append(" and a.reimburse = " + aInfo.sortId);
		}
		
		// keyword goes inside in(...) as it stands. For example, "3,7" gives b.memberid in (3,7).
		// It must not be null, since length() is called on it.
		if (aInfo.keyword.length() > 0) {
			filter.append(" and b.memberid in (" + aInfo.keyword + ")");
		}
		
		// 按照支出大类分组
		filter.append(" group by a.subtypeid/10000 order by sm DESC");
		
		// 生成sql
		filter.insert(0, "select c.name as nm, qtable.sm as sm, c.id as maintypeid " + 
			"from (select a.subtypeid/10000 as mt, sum(b.sharemoney) as sm from " + 
			"tbl_outgoinfo a, tbl_outgomemberinfo b, tbl_accountinfo d ");
		// The prefix inserted at position 0 opens a subquery, and this closes it as qtable around
		// the filters and grouping. It is then joined to the main type table for names. With
		// integer ids, subtypeid 30512 / 10000 groups under main type 3.
		filter.append(" ) qtable, tbl_outgomaintypeinfo c where c.id = qtable.mt");
		
		// 执行查询
		Cursor cur = null;
		try {
			cur = FrameManager.getInstance().getDatabase().rawQuery(filter.toString(), null);
			// moveToFirst returns false when there are no rows; then mainTypeIds and dataList are left
			// as reset left them.
			if (cur != null && cur.moveToFirst()) {
				
				// 记录条数
				int rowCount = cur.getCount();
				// Sized to the row count, so each row i has a slot in mainTypeIds.
				mainTypeIds = new long[rowCount];
				dataList.clear();
				
				for (int i = 0; i < rowCount; i++) {
					
					String name = cur.getString(cur.getColumnIndexOrThrow("nm"));
					long amount = cur.getLong(cur.getColumnIndexOrThrow("sm"));
					long mainTypeId = cur.getLong(cur.getColumnIndexOrThrow("maintypeid"));
					// The long sum becomes a double amount, which feeds both the displayed text
					// and ratioTotal.
					double value = AppUtil.toAmount(amount);
					ratioTotal += value;
					
					// 提取数据
					Hashtable row = new Hashtable();
					row.put("TAG_LABLE", name);
					row.put("TAG_FIRST", AppUtil.formatAmount(value, 2));
					// mainTypeIds[i] holds the main type id for dataList row i, so both must stay
					// index-aligned.
					mainTypeIds[i] = mainTypeId;
					dataList.add(row);
					
					// The loop runs exactly getCount times, so it stops at the last row.
					cur.moveToNext();
				}
			}
		}
		finally {
			// The cursor is closed even if a column lookup throws.
			if (cur != null) {
				cur.close();
			}
		}
		// Returns true whenever the query ran, including when it found no rows.
		return true;
	}
}
