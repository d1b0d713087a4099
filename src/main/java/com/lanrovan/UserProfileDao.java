/*
 * Reads and writes name-value rows of TBL_USERPROFILE in FrameManager's database. Readers return a
 * fallback on any error. Writers check for an existing row and then update or insert, letting
 * exceptions reach the caller. The property name is formatted into the SQL text, while setProperty
 * binds its value. setLongProperty stores the number as quoted text, which getLongProperty parses
 * back.
 */
package com.lanrovan;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public final class UserProfileDao {
	/**
	 * Only the first matching row is read. A missing row, a stored NULL or non-numeric text leaves
	 * defaultValue, because Long.parseLong throws before anything is assigned.
	 */
	public static long getLongProperty(final String propName, final long defaultValue) {
		SQLiteDatabase database = null;
		Cursor cursor = null;

		long value = defaultValue;
		try {
			database = FrameManager.getInstance().getDatabase();
			final String sql = String.format("select propertyvalue from TBL_USERPROFILE where propertyname = '%s'", propName);
			cursor = database.rawQuery(sql, null);
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				value = Long.parseLong(cursor.getString(cursor.getColumnIndexOrThrow("propertyvalue")));
			}
		} catch(Exception exception) {
			// 读取失败时返回默认值
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return value;
	}
	
	/**
	 * Returns an empty string for a missing row or an error; a stored NULL comes back from the
	 * cursor as null.
	 */
	public static String getProperty(final String propName) {
		SQLiteDatabase database = null;
		Cursor cursor = null;
		
		String value = "";
		try {
			database = FrameManager.getInstance().getDatabase();
			final String sql = String.format("select propertyvalue from TBL_USERPROFILE where propertyname = '%s'", propName);
			cursor = database.rawQuery(sql, null);
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				value = cursor.getString(cursor.getColumnIndexOrThrow("propertyvalue"));
			}
		} catch(Exception exception) {
			// 读取失败时返回空字符串
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return value;
	}

	public static void setProperty(final String propName, final String propValue) {
		SQLiteDatabase database = null;
		Cursor cursor = null;
		boolean exists = false;
		
		try {
			database = FrameManager.getInstance().getDatabase();
			cursor = database.rawQuery(String.format("select propertyvalue from TBL_USERPROFILE where propertyname = '%s'", propName), null);
			if (cursor != null && cursor.getCount() > 0) {
				exists = true;
			}
			if (exists) {
				final String sql = String.format("update TBL_USERPROFILE set propertyvalue = ? where propertyname = '%s'", propName);
				// String.valueOf turns a null propValue into the text null.
				database.execSQL(sql, new Object[] { String.valueOf(propValue) });
			} else {
				final String sql = String.format("insert into TBL_USERPROFILE (propertyname, propertyvalue) VALUES ('%s', ?)", propName);
				database.execSQL(sql, new Object[] { String.valueOf(propValue) });
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
	
	/**
	 * Writes the number as quoted text, so 42 becomes '42', which matches what getLongProperty
	 * parses. A null database throws out of this method.
	 */
	public static void setLongProperty(final String propName, final long propValue) {
		SQLiteDatabase database = null;
		Cursor cursor = null;
		boolean exists = false;
		
		try {
			database = FrameManager.getInstance().getDatabase();
			cursor = database.rawQuery(String.format("select propertyvalue from TBL_USERPROFILE where propertyname = '%s'", propName), null);
			if (cursor != null && cursor.getCount() > 0) {
				exists = true;
			}
			if (exists) {
				final String sql = String.format("update TBL_USERPROFILE set propertyvalue = '%d' where propertyname = '%s'", propValue, propName);
				database.execSQL(sql);
			} else {
				final String sql = String.format("insert into TBL_USERPROFILE (propertyname, propertyvalue) VALUES ('%s', '%d')", propName, propValue);
				database.execSQL(sql);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
}
