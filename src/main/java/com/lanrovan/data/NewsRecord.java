/*
 * Keeps one news item in TBL_NEWS. loadById builds a record from the row with a given id, and
 * fromElement builds one from XML labels through setXmlField. save updates the row that matches
 * the uuid or inserts a new one, and delete removes the row by id. The read flag is stored as
 * isread 0 or 1. It is filled from the database but never from XML.
 */
package com.lanrovan.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanrovan.FrameManager;

import org.w3c.dom.Element;

public final class NewsRecord extends XmlRecord {
	
	public NewsRecord() {
	    super("TBL_NEWS");
    }
	
	public static NewsRecord loadById(long id) {
		NewsRecord instance = null;
		// The id is a long, so it is concatenated as a plain number.
		String sql = "select * from TBL_NEWS where id = " + id;
		Cursor c = null;
		try {
			SQLiteDatabase db = FrameManager.getInstance().getDatabase();
			c = db.rawQuery(sql, null);
			if (c != null) {
				if (c.moveToFirst()) {
					instance = new NewsRecord();
					instance.setRecordId(id);
					instance.title = c.getString(c.getColumnIndexOrThrow("title"));
					instance.comments = c.getString(c.getColumnIndexOrThrow("comments"));
					instance.url = c.getString(c.getColumnIndexOrThrow("url"));
					instance.type = c.getLong(c.getColumnIndexOrThrow("type"));
					instance.endDate = c.getLong(c.getColumnIndexOrThrow("enddate"));
					instance.orderNo = c.getLong(c.getColumnIndexOrThrow("orderno"));
					// Any nonzero isread value counts as read.
					instance.read = 0 != c.getLong(c.getColumnIndexOrThrow("isread"));
				}
			}
		}
		catch (Exception e) {
			// Any failure gives null, including a missing column reported by
			// getColumnIndexOrThrow; the cursor is still closed in finally.
			instance = null;
		}
		finally {
			if (c != null) {
				c.close();
			}
		}
		return instance;
	}
	
	public final String getTitle() {
		return title;
	}
	
	public final String getComments() {
		return comments;
	}
	
	@Override
	public final void save() {
		// true means a row with this uuid already exists and is updated by the record id; false
		// means a new row is inserted.
		boolean update = resolveIdFromUuid();
		if (update) {
			String sql = String.format("UPDATE %s SET title = '%s', comments = '%s', url = '%s', uuid = '%s', type = %d, enddate = %d, orderno = %d, isread = %d WHERE id = %d",
					getTableName(),
					escapeSql(title),
					escapeSql(comments),
					escapeSql(url),
					escapeSql(getUuid()),
					type,
		            endDate,
		            orderNo,
		            read ? 1 : 0,
		            getRecordId());
			FrameManager.getInstance().getDatabase().execSQL(sql);
		} else {
			String sql = String.format("INSERT INTO %s (title, comments, url, uuid, type, enddate, orderno, isread) VALUES ('%s', '%s', '%s', '%s', %d, %d, %d, %d)",
					getTableName(),
					escapeSql(title),
					escapeSql(comments),
					escapeSql(url),
					escapeSql(getUuid()),
					type,
		            endDate,
		            orderNo,
		            read ? 1 : 0);
			FrameManager.getInstance().getDatabase().execSQL(sql);
			// The new row's id is taken as the table's largest id, so later calls such as delete
			// can use it.
			setRecordId(maxId(getTableName()));
		}
	}

	@Override
	public final void delete() {
		long id = getRecordId();
		// A record that was never saved or loaded has id 0 or less and deletes nothing.
		if (id > 0) {
			String sql = "DELETE FROM TBL_NEWS WHERE id = " + id;
			FrameManager.getInstance().getDatabase().execSQL(sql);
		}
	}

	@Override
	protected final void setXmlField(final String xmlLabel, final String value) {
		// If the label or the value is null, the field keeps its current value.
		if (xmlLabel == null || value == null) {
			return;
		}
		if (xmlLabel.equalsIgnoreCase("r")) {
			setUuid(value);
		}
		else if (xmlLabel.equalsIgnoreCase("au")) {
			title = value;
		}
		else if (xmlLabel.equalsIgnoreCase("aq")) {
			comments = value;
		}
		else if (xmlLabel.equalsIgnoreCase("av")) {
			url = value;
		}
		else if (xmlLabel.equalsIgnoreCase("w")) {
			// The numeric labels w, t and aj throw NumberFormatException on non-numeric text, and
			// nothing here catches it.
			orderNo = Long.parseLong(value);
		}
		else if (xmlLabel.equalsIgnoreCase("t")) {
			type = Long.parseLong(value);
		}
		else if (xmlLabel.equalsIgnoreCase("aj")) {
			endDate = Long.parseLong(value);
		}
	}
	
	public static NewsRecord fromElement(Element argXml) {
		if (argXml == null) {
			return null;
		}
		
		return (NewsRecord) XmlRecord.parseInto(argXml, new NewsRecord());
	}
	
	/**
	 * These defaults stay in place for any label the XML omits.
	 */
	private String title = "";
	private String url = "";
	private String comments = "";
	private long type = 0;
	private long orderNo = 0;
	private long endDate = 0;
	private boolean read = false;
}
