/*
 * Reports and clears per-day usage counts kept in TBL_USESTATISTIC; an instance holds no behaviour
 * of its own because save does nothing. appendUsageXml writes one s element per day before today,
 * and hasWeekOfHistory checks whether the oldest recorded day is at least seven days back.
 * deleteExpired removes exactly the rows appendUsageXml selects, since both compare ymd with
 * today's date number. Calling deleteExpired before appendUsageXml therefore leaves nothing to
 * report.
 */
package com.lanrovan.data;

import android.database.Cursor;

import com.lanrovan.FrameManager;
import com.lanrovan.util.SimpleDate;

import java.util.Calendar;

/**
 * 使用次数记录
 * 
 */
public final class UseStatistic extends DataEntity {
	
	protected UseStatistic() {
		super("TBL_USESTATISTIC");
	}

	@Override
	public void save() {
	}

	/**
	 * 为XML追加使用次数统计
	 * 
	 * @param xmlBuffer XML缓冲
	 * @return 使用次数统计记录条数
	 */
	public static int appendUsageXml(StringBuffer xmlBuffer) {
		if (null == xmlBuffer) {
			throw new NullPointerException("the buffer can not be null!");
		}
		
		int count = 0;
		Cursor cursor = null;	
		try {
			// Only rows strictly before today's date number are sent; today's row is kept out.
			long ymd = SimpleDate.toDateNumber(System.currentTimeMillis());
			
			cursor = FrameManager.getInstance().getDatabase().rawQuery(
					String.format(
							"SELECT * FROM %s where %s < %d", "TBL_USESTATISTIC", "ymd", ymd), null);
			
			if (null == cursor) {
				return 0;
			}
			
			if (!cursor.moveToFirst()) {
				return 0;
			}
			
			count = cursor.getCount();
			
			
			// record = <s t="1" c="36" d="20090203"/>
			do {
				xmlBuffer.append("<s t=\"1\" c=\"");
				xmlBuffer.append(cursor.getLong(cursor
						.getColumnIndexOrThrow("usecount")));
				xmlBuffer.append("\" d=\"");
				xmlBuffer.append(cursor.getLong(cursor
						.getColumnIndexOrThrow("ymd")));
				xmlBuffer.append("\"/>");

			} while (cursor.moveToNext());
		} finally {
			if (null != cursor) {
				cursor.close();
			}
		}

		return count;
	}
	
	/**
	 * 判断是否有足够(7天)记录生成统计信息.
	 */
	public static boolean hasWeekOfHistory(){
		Cursor cursor = null;	
		try{
			cursor = FrameManager.getInstance().getDatabase().rawQuery(
					String.format(
							"SELECT min(%s) as %s FROM %s", "ymd", "ymd", "TBL_USESTATISTIC"),
					null);		
			// On an empty table min returns one null row, so isNull(0) keeps the result false.
			if(cursor != null && cursor.moveToFirst() && !cursor.isNull(0))
			{
				long start = SimpleDate.dateNumberToMillis(cursor.getLong(cursor
						.getColumnIndexOrThrow("ymd")));
				long now = SimpleDate.dateNumberToMillis(SimpleDate.toDateNumber(System.currentTimeMillis()));	
				
				Calendar c1 = Calendar.getInstance();
				c1.setTimeInMillis(start);
				
				Calendar c2 = Calendar.getInstance();
				c2.setTimeInMillis(now);
				
				long betweenDays = 0;
				// Days are counted by moving the older calendar forward one day at a time until it
				// reaches today. With the oldest row six days back the count is 6 and the result
				// false; with seven days back it is 7 and true.
				while (c1.before(c2)) {
					betweenDays++;
					c1.add(Calendar.DAY_OF_YEAR, 1);
				}
				
				if(betweenDays >=7 ) 
					return true;
			}
		} finally{
			if (null != cursor) {
				cursor.close();
			}
		}
		return false;
	}
	
	/**
	 * 清除今天之前的使用次数
	 *
	 */
	public static void deleteExpired(){
		long ymd = SimpleDate.toDateNumber(System.currentTimeMillis());
		
		FrameManager.getInstance().getDatabase().execSQL(
				String.format(
						"DELETE FROM %s WHERE %s < %d", "TBL_USESTATISTIC", "ymd", ymd));
	}

}
