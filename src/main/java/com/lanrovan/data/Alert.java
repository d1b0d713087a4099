/*
 * Stores reminder rows in TBL_ALERT and works out when each one next fires. computeNextDay derives
 * nextDay, in seconds since the epoch, from type and day. save writes the fields with an UPDATE
 * when the record already has an id, or with an INSERT otherwise, after which the new id is read
 * back as the table's highest id. findById and findByDestAndStyle build a SELECT and hand it to
 * queryFirst, which turns the first matching row into an Alert.
 */
package com.lanrovan.data;

import android.database.Cursor;
import android.util.Log;

import java.util.Date;

import com.lanrovan.FrameManager;
import com.lanrovan.util.SimpleDate;

public final class Alert extends DataRecord {

	/**
	 * In computeNextDay, type 0 is a one-time alert and type 2 a monthly alert; any other value
	 * leaves nextDay unchanged.
	 */
	private int type = 0;
	private int alertStyle = 0;
	/**
	 * For type 0 this is how many days before the expected date to fire; for type 2 it is the day
	 * of the month, with 0 meaning the last day.
	 */
	private int day = 0;

	/**
	 * Midnight of the next firing day, in seconds since the epoch.
	 */
	private long nextDay = 0;
	private String comment = "";
	private long destId = 0;
	private boolean isRead = false;

	public Alert() {
		super("TBL_ALERT");
	}

	public int getType() { return type; }

	public void setType(int type) { this.type = type; }

	public void setDestId(long id) {destId = id;}

	public int getDay() { return day; }

	public void setDay(int day) { this.day = day; }

	/**
	 * Set the style of an alert.
	 * @param style The alert style.
	 */
	public void setAlertStyle(int style) { alertStyle = style; }

	/**
	 * Returns false only for a one-time alert whose expectDate (in seconds) is negative. Example
	 * for type 0: day = 3 with expectDate at noon on the 10th gives midnight on the 7th. Example
	 * for type 2 with day = 15: on the 20th the result moves to the 15th of next month, while on
	 * the 10th it stays on this month's 15th.
	 */
	final boolean computeNextDay(long expectDate) {
		boolean valid = true;
		if (type == 0 && expectDate < 0) {
			Log.d("Alert", "Type = TYPE_ONCE but expectDate illegal! valuse = " + expectDate);
			valid = false;
		} else {
			if (type == 0) {
				expectDate -= ((long)day * (long)(3600 * 24));
				SimpleDate sd = new SimpleDate(expectDate * 1000);
				sd.hour = 0;
				sd.minute = 0;
				sd.second = 0;
				nextDay = sd.toMillis() / 1000;
			} else if (type == 2) { // monthly
				Date date = new Date();
				SimpleDate sd = new SimpleDate(date);
				// Midnight on the first of next month, minus one day, lands on the last day of the
				// current month.
				if (day == 0) { // last day of a month
					sd.nextMonth();
					sd.day = 1;
					sd.hour = 0;
					sd.minute = 0;
					sd.second = 0;
					nextDay = sd.toMillis() / 1000;
					nextDay -= 24 * 3600;
				} else { // specified day of a month
					if (sd.day > day) sd.nextMonth();
					sd.day = day;
					sd.hour = 0;
					sd.minute = 0;
					sd.second = 0;
					nextDay = sd.toMillis() / 1000;
				}
			}
			Log.d("Alert", String.valueOf(SimpleDate.toDateNumber(nextDay * 1000)));
		}
		return valid;
	}

	@Override
	public void save() {
		if (getRecordId() > 0) {
			String sql = String.format("UPDATE %s SET type = %d, alertstyle = %d, "+
					"day = %d, nextday = %d, destid = %d, comment = '%s', " +
					"isread = %d WHERE id = %d", "TBL_ALERT", type, alertStyle,
					day, nextDay, destId, escapeSql(comment),
					isRead ? 1 : 0, getRecordId());
			FrameManager.getInstance().getDatabase().execSQL(sql);
		} else {
			String sql = String.format("INSERT INTO %s (type, alertstyle, day, nextday, " +
					"destid, comment, isread) VALUES (%d, %d, " +
					"%d, %d, %d, '%s', %d)", "TBL_ALERT", type, alertStyle, day,
					nextDay, destId, escapeSql(comment), isRead ? 1 : 0);
			FrameManager.getInstance().getDatabase().execSQL(sql);
			// The inserted row's id is taken as the largest id in the table, so no other insert
			// may come between the two statements.
			setRecordId(DataRecord.maxId(getTableName()));
		}
	}

	@Override
	public void delete() {
		deleteById(getRecordId());
	}

	static void deleteById(long id) {
		if (id > 0) {
			FrameManager.getInstance().getDatabase().execSQL("DELETE FROM TBL_ALERT WHERE id = " + id);
		}
	}

	public static Alert findById(long id) {
		if (id <= 0) return null;
		return queryFirst(String.format("select * from %s where id = %d", "TBL_ALERT", id));
	}

	public static Alert findByDestAndStyle(long destid, int style) {
		if (destid <= 0) return null;
		return queryFirst(String.format("select * from %s where destid = %d and alertstyle = %d",
				"TBL_ALERT", destid, style));
	}

	/**
	 * Reads only the first row; no match gives null, any exception is logged and gives null, and
	 * the cursor is closed on every path.
	 */
	private static Alert queryFirst(String query) {
		if (query == null) return null;
		Alert alert = null;
		Cursor cur = null;
		try {
			cur = FrameManager.getInstance().getDatabase().rawQuery(query, null);
			if (cur == null) return null;
			if (!cur.moveToFirst()) return null;

			alert = new Alert();
			if (cur != null) {
				alert.setRecordId(cur.getLong(cur.getColumnIndexOrThrow("id")));
				alert.type = cur.getInt(cur.getColumnIndexOrThrow("type"));
				alert.alertStyle = cur.getInt(cur.getColumnIndexOrThrow("alertstyle"));
				alert.day = cur.getInt(cur.getColumnIndexOrThrow("day"));
				alert.nextDay = cur.getLong(cur.getColumnIndexOrThrow("nextday"));
				alert.destId = cur.getLong(cur.getColumnIndexOrThrow("destid"));
				alert.comment = cur.getString(cur.getColumnIndexOrThrow("comment"));
				alert.isRead = cur.getInt(cur.getColumnIndex("isread")) == 1;
			}
		}catch (Exception e) {
			Log.e("Alert", "findFirstAlert exception: " + e.getMessage());
			return null;
		}finally {
			if (cur != null) cur.close();
		}

		return alert;
	}

	public final long getNextDay() {
		return nextDay;
	}
}
