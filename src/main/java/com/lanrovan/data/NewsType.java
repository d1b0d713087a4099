/*
 * Stores news categories from XML in TBL_NEWSTYPE and lists the uuids of the enabled ones. fromXml
 * builds a record whose r, s, w and at tags pass through setXmlField. save then updates the row
 * that resolveIdFromUuid matched, or inserts a new one.
 */
package com.lanrovan.data;

import android.database.Cursor;

import com.lanrovan.FrameManager;

import org.w3c.dom.Element;

/**
 * 逻辑	财富资讯分类数据管理<br>
 *
 */
public final class NewsType extends XmlRecord {
	//分类名称
	private String name = "";
	//显示排序
	private long orderNo = 0;
	//强制
	private long mandatory = 0;
	//分类启用标志
	private boolean enabled = true;

	/**
	 * 构造函数
	 */
	public NewsType() {
		super("TBL_NEWSTYPE");
	}

	/**
	 * 由xml构造
	 * @param xml	xml节点
	 * @return	对象
	 */
	public static NewsType fromXml(Element xml) {
		// Fields are filled only through parseInto and setXmlField.
		return (null == xml) ? null : (NewsType)XmlRecord.parseInto(xml, new NewsType());
	}

	/**
	 * 追加分类uuid串
	 * @param buffer	存放数据
	 */
	public static void appendUuids(StringBuffer buffer) {
		// Categories with enable 0 are skipped, and rows with a null uuid add nothing; every other
		// uuid becomes one wac-uuid element.
		String sqlStr = String.format("select * from TBL_NEWSTYPE where enable != 0");
		Cursor cursor = null;
		try {
			cursor = FrameManager.getInstance().getDatabase().rawQuery(sqlStr, null);
			if (null == cursor || !cursor.moveToFirst())
				return;
			do {
				String uuid = cursor.getString(cursor.getColumnIndexOrThrow("uuid"));
				if (null != uuid) {
					buffer.append("<wac-uuid>");
					buffer.append(uuid);
					buffer.append("</wac-uuid>");
				}
			} while (cursor.moveToNext());
		} finally {
			if (null != cursor)
				cursor.close();
		}
	}

	/**
	 * 由xml保存第一个key-value
	 * @param key	键
	 * @param value	值
	 */
	@Override
	protected final void setXmlField(String key, String value) {
		// Only these four tags set fields. enabled is not among them, so it keeps its initial
		// true. A non-numeric w or at value throws NumberFormatException.
		if (key != null && value != null) {
			if (key.equalsIgnoreCase("r"))
				setUuid(value);
			else if (key.equalsIgnoreCase("s"))
				name = value;
			else if (key.equalsIgnoreCase("w"))
				orderNo = Long.parseLong(value);
			else if (key.equalsIgnoreCase("at"))
				mandatory = Long.parseLong(value);
		}
	}

	/**
	 * 保存数据
	 */
	@Override
	public final void save() {
		// The UPDATE keys on the id that resolveIdFromUuid resolved. After an INSERT, the id is
		// taken as the table's largest.
		if (resolveIdFromUuid()) {
			String sqlStr = String.format("UPDATE %s SET name = '%s', mandatory = %d, uuid = '%s', orderno = %d, enable = %d WHERE id = %d",
					getTableName(), escapeSql(name), mandatory, escapeSql(getUuid()), orderNo, (enabled ? 1 : 0),
					getRecordId());
			FrameManager.getInstance().getDatabase().execSQL(sqlStr);
		} else {
			String sqlStr = String.format("INSERT INTO %s (name, mandatory, uuid, orderno, enable) VALUES ('%s', %d, '%s', %d, %d)",
					getTableName(), escapeSql(name), mandatory, escapeSql(getUuid()), orderNo, (enabled ? 1 : 0));
			FrameManager.getInstance().getDatabase().execSQL(sqlStr);
			setRecordId(maxId(getTableName()));
		}
	}
}
