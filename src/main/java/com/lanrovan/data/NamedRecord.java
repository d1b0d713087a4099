/*
 * Stores a named record (name, enabled flag, default flag, order number) in the table reported by
 * getTableName(), building SQL strings by hand and doubling single quotes through escapeSql.
 * Subclasses supply the existence query, id remapping and text formatting. importFromXml fills
 * fields from child elements, then maps the record onto a local id by uuid. save() then either
 * updates that id or inserts a row and reads back the table's largest id.
 */
package com.lanrovan.data;

import android.database.Cursor;
import android.util.Log;

import com.lanrovan.FrameManager;
import com.lanrovan.util.PinyinUtil;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * [名称记录]
 */

public abstract class NamedRecord extends XmlEntity {

	private String name = "";
	private boolean enabled = true;
	private boolean isDefault;
	private long orderNo;

	/**
	 * Called by importFromXml with the id of the row holding the old uuid and the id of the row
	 * already holding the imported uuid; either may be 0 when queryLongByUuid finds no row.
	 */
	protected abstract void replaceId(long oldId, long newId);
	
	public abstract void formatInto(StringBuffer sb);
	
	protected NamedRecord(String name) {
		super(name);
	}
	
	public void delete() {
		StringBuffer sbSQL = new StringBuffer("delete from ");
		sbSQL.append(getTableName());
		sbSQL.append(" where id = ");
		sbSQL.append(getRecordId());
		FrameManager.getInstance().getDatabase().execSQL(sbSQL.toString());
	}
	
	/**
	 * The table name and id go into the query unchecked; true only when some row with that id has
	 * enable = 1.
	 */
	public static boolean existsEnabled(String tableName, long id) {
		Cursor cursor = null;
		try {
			String sql = String.format("select * from %s where id = %d and enable = 1", tableName, id);
			cursor = FrameManager.getInstance().getDatabase().rawQuery(sql, null);
			if (cursor != null && cursor.moveToFirst()) {
				return true;
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return false;
	}
	
	/**
	 * Reads only the first row and stores enable and id as decimal strings; returns null when no
	 * row matches, and getColumnIndexOrThrow throws if the query lacks enable, id or name.
	 */
	protected static Map queryMap(String sql) {
		Cursor cursor = null;
		try {
			cursor = FrameManager.getInstance().getDatabase().rawQuery(sql, null);
			if (cursor != null && cursor.moveToFirst()) {
				Map map = new HashMap(3);
				map.put("enable", Long.toString(cursor.getLong(cursor.getColumnIndexOrThrow("enable"))));
				map.put("id", Long.toString(cursor.getLong(cursor.getColumnIndexOrThrow("id"))));
				map.put("name", cursor.getString(cursor.getColumnIndexOrThrow("name")));
				return map;
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return null;
	}
	
	/**
	 * A null result makes exists() return false without querying.
	 */
	protected abstract String buildExistenceSql();
	
	/**
	 * The name comparison ignores case, and the record's own id is excluded, so keeping its
	 * current name is not a duplicate; disabled rows and a null or empty name give false.
	 */
	public boolean isNameDuplicate(String name) {
		boolean result = false;
		if (name != null && name.length() > 0) {
			Cursor cursor = null;
			try {
				StringBuffer sbSQL = new StringBuffer("select * from ");
				sbSQL.append(getTableName());
				sbSQL.append(" where LOWER(name) = LOWER('");
				sbSQL.append(escapeSql(name));
				sbSQL.append("') and id <> ");
				sbSQL.append(getRecordId());
				sbSQL.append(" and enable = 1");

				cursor = FrameManager.getInstance().getDatabase().rawQuery(sbSQL.toString(), null);

				if (cursor != null && cursor.moveToFirst()) {
					result = true;
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return result;
	}

	/**
	 * Unlike isNameDuplicate, this also matches disabled rows and the record itself.
	 */
	public Map findByName(String name) {
		if (name != null && name.length() > 0) {
			StringBuffer sbSQL = new StringBuffer("select * from ");
			sbSQL.append(getTableName());
			sbSQL.append(" where LOWER(name) = LOWER('");
			sbSQL.append(escapeSql(name));
			sbSQL.append("') ");

			return queryMap(sbSQL.toString());
		}
		return null;
	}

	public boolean exists() {
		String sql = buildExistenceSql();
		if (sql == null) {
			return false;
		}
		Cursor cursor = null;
		try {
			cursor = FrameManager.getInstance().getDatabase().rawQuery(sql, null);
			if (cursor != null && cursor.moveToFirst()) {
				return true;
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return false;
	}
	
	@Override
	public final boolean importFromXml(Element elem) {
		boolean result = false;
		if (elem == null) {
			// A null element counts as a successful import.
			return true;
		}
		String strOldUuid = elem.getAttribute(ORG_FIELD_NAME);
		// Without the ORG_FIELD_NAME attribute nothing is read and false is returned.
		if (strOldUuid != null && strOldUuid.length() > 0) {
			NodeList list = elem.getChildNodes();
			Node child = null;
			for (int i = 0; i < list.getLength(); i++) {
				child = list.item(i);
				// Only element children with content reach setXmlField, so empty tags leave fields
				// unchanged.
				if (child != null && child.getNodeName() != null && Element.class.isInstance(child) && child.getFirstChild() != null) {
					String tag = child.getNodeName();
					String value = getNodeText(child);
					setXmlField(tag, value);
				}
			}

			String uuid = getUuid();
			Cursor cursor = null;
			long recId = 0;
			try {
				final String tableName = getTableName();
				cursor = FrameManager.getInstance().getDatabase().rawQuery(String.format("select * from %s where uuid = '%s' ", tableName, escapeSql(uuid)), null);
				// Example: the old uuid A has row id 3 and the imported uuid B already has row 7,
				// so replaceId(3, 7) runs, A's row is deleted and the record takes id 7; otherwise
				// it keeps the id of A's row.
				if (cursor != null && cursor.moveToFirst() && !strOldUuid.equals(uuid)) {
					recId = queryLongByUuid(tableName, "id", uuid, 0);
					//	The new uuid already exists locally; replace the old record's id with it
					replaceId(queryLongByUuid(tableName, "id", strOldUuid, 0), recId);
					FrameManager.getInstance().getDatabase().execSQL(String.format("delete from %s where uuid = '%s'", tableName, escapeSql(strOldUuid)));
				} else {
					recId = queryLongByUuid(tableName, "id", strOldUuid, 0);
				}
				// An id of 0 means no row was found, so the current record id is left as it was.
				if (recId > 0) {
					setRecordId(recId);
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			result = true;
		}
		return result;
	}

	/**
	 * Names the attribute whose uuid is looked up locally and compared with the imported uuid.
	 */
	static final String ORG_FIELD_NAME = "old";

	public final void setName(String name) {
		this.name = name;
	}

	public final String getName() {
		return name;
	}

	public final boolean isEnabled() {
		return enabled;
	}

	public final void setEnabled(boolean b) {
		enabled = b;
	}

	public final boolean isDefault() {
		return isDefault;
	}

	public final void setDefault(boolean b) {
		isDefault = b;
	}

	public final long getOrderNo() {
		return orderNo;
	}

	public final void setOrderNo(long orderNo) {
		this.orderNo = orderNo;
	}

	@Override
	public void save() {
		String sql = null;
		// An empty name is logged and nothing is written.
		if (name == null || name.length() <= 0) {
			Log.e(getClass().getName(), "Invalidate name when save data.");
			return;
		}
		// When resolveIdFromUuid() is true the row at getRecordId() is updated, otherwise a row is
		// inserted; updatestatus comes from isEnable(), not from the enabled field.
		if (resolveIdFromUuid()) {
			sql = String.format("UPDATE %s SET name = '%s', enable = %d, isdefault = %d, uuid = '%s', orderno = %d, updatestatus = %d, pinyin = '%s' WHERE id = %d", getTableName(), escapeSql(name),
					enabled ? 1 : 0, isDefault ? 1 : 0, escapeSql(getUuid()), orderNo, isEnable() ? 1 : 0, escapeSql(PinyinUtil.toPinyin(name)), getRecordId());
			FrameManager.getInstance().getDatabase().execSQL(sql);
		} else {
			sql = String.format("INSERT INTO %s (uuid, name, enable, orderno, isdefault, updatestatus, pinyin) VALUES ('%s', '%s', %d, %d, %d, %d, '%s')", getTableName(), escapeSql(getUuid()), escapeSql(name), enabled ? 1 : 0, orderNo, isDefault ? 1 : 0,
					isEnable() ? 1 : 0, escapeSql(PinyinUtil.toPinyin(name)));
			FrameManager.getInstance().getDatabase().execSQL(sql);
			// Relies on the inserted row having the largest id; maxId gives -1 for an empty table
			// name.
			setRecordId(maxId(getTableName()));
		}
	}

}
