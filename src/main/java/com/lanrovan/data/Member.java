/*
 * Maps a member between TBL_MEMBERINFO and a short XML element named b. fromXml first tries
 * importFromXml and otherwise fills a new instance through XmlRecord.parseInto, which feeds each
 * child element to setXmlField. appendUnsynced runs the other direction and writes every member
 * with a non-empty uuid and updatestatus 0 through formatInto. buildExistenceSql and replaceId
 * list the same six tables that hold a memberid, which keeps the reference check and the id
 * remapping in step.
 */
package com.lanrovan.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanrovan.FrameManager;
import com.lanrovan.UserProfileDao;
import com.lanrovan.sync.SyncManager;

import org.w3c.dom.Element;

/**
 * 成员
 */
public final class Member extends NamedRecord {
	public Member() {
		super("TBL_MEMBERINFO");
	}

	/**
	 * parseInto returns null when the element has no children or a field fails to parse, so the
	 * result may be null even for a non-null node.
	 */
	public static Member fromXml(Element node) {
		if (node == null) return null;

		Member member = new Member();
		if (member.importFromXml(node)) {
			return member;
		}
		member = (Member)parseInto(node, member);
		return member;
	}

	/**
	 * A null buffer returns 0 before any query runs.
	 */
	public static int appendUnsynced(StringBuffer xml) {
		if (xml == null) return 0;

		int count = 0;
		Cursor cursor = null;
		try {
			cursor = FrameManager.getInstance().getDatabase().rawQuery(
					"select * from TBL_MEMBERINFO where ( uuid IS NOT NULL AND uuid <> '' )" +
					" AND updatestatus = 0", null);
			if (cursor == null || !cursor.moveToFirst()) return count;

			count = cursor.getCount();
			// One Member instance is reused for every row. Each field that formatInto writes is
			// overwritten before the call, so no value carries over from the previous row.
			Member item = new Member();
			for (int i = 0; i < count; ++i) {
				item.setName(cursor.getString(cursor.getColumnIndexOrThrow("name")));
				item.setEnabled(cursor.getLong(cursor.getColumnIndexOrThrow("enable")) > 0);
				item.setDefault(cursor.getLong(cursor.getColumnIndexOrThrow("isdefault")) > 0);
				item.setUuid(cursor.getString(cursor.getColumnIndexOrThrow("uuid")));
				item.setOrderNo(cursor.getLong(cursor.getColumnIndexOrThrow("orderno")));
				item.formatInto(xml);
				// The loop is bounded by getCount, so the return value of moveToNext is not
				// needed.
				cursor.moveToNext();
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return count;
	}

	/**
	 * 取默认成员ID
	 * @return 成员ID
	 */
	public static long getDefaultId() {
		// The stored preference defaults to 1. If existsEnabled rejects that id, queryFirstId
		// supplies the fallback.
		long id = UserProfileDao.getLongProperty("memberDefault", 1);
		if (!existsEnabled("TBL_MEMBERINFO", id)) {
			id = queryFirstId("TBL_MEMBERINFO");
		}
		return id;
	}

	@Override
	protected final String buildExistenceSql() {
		long memberId = getRecordId();
		// Each of the six union parts returns the ids of rows pointing at this member, so any
		// result row means the member is still referenced.
		String sql =
				String.format(
						"select id from TBL_BUDGETINFO where memberid = %d " +
						"union all select id from TBL_SHORTCUTSINFO where memberid = %d " +
						"union all select id from TBL_SCHEDULEOUTGOMEMBERINFO where memberid = %d " +
						"union all select id from TBL_OUTGOMEMBERINFO where memberid = %d " +
						"union all select id from TBL_INCOMEMEMBERINFO where memberid = %d " +
						"union all select id from TBL_SCHEDULEINCOMEMEMBERINFO where memberid = %d ",
						memberId, memberId, memberId, memberId, memberId, memberId);
		return sql;
	}

	@Override
	protected final void replaceId(long oldId, long newId) {
		SQLiteDatabase db = FrameManager.getInstance().getDatabase();
		// Repoints every memberid reference in the six tables from oldId to newId; the table list
		// matches buildExistenceSql.
		db.execSQL(String.format("update TBL_BUDGETINFO set memberid = %d where memberid = %d", newId, oldId));
		db.execSQL(String.format("update TBL_SHORTCUTSINFO set memberid = %d where memberid = %d", newId, oldId));
		db.execSQL(String.format("update TBL_SCHEDULEOUTGOMEMBERINFO set memberid = %d where memberid = %d", newId, oldId));
		db.execSQL(String.format("update TBL_OUTGOMEMBERINFO set memberid = %d where memberid = %d", newId, oldId));
		db.execSQL(String.format("update TBL_INCOMEMEMBERINFO set memberid = %d where memberid = %d", newId, oldId));
		db.execSQL(String.format("update TBL_SCHEDULEINCOMEMEMBERINFO set memberid = %d where memberid = %d", newId, oldId));
	}

	@Override
	protected final void setXmlField(String name, String value) {
		if (name == null || value == null) return;

		// Tags map as r to uuid, s to name, w to order number, u to enabled and v to default; u
		// and v count as true when greater than 0. Non-numeric w, u or v throws, and parseInto
		// turns that into a null result.
		if (name.equalsIgnoreCase("r")) {
			setUuid(value); 
		} else
		if (name.equalsIgnoreCase("s")) {
			setName(value);
		} else
		if (name.equalsIgnoreCase("w")) {
			setOrderNo(Long.parseLong(value));
		} else
		if (name.equalsIgnoreCase("u")) {
			setEnabled(Integer.parseInt(value) > 0);
		} else
		if (name.equalsIgnoreCase("v")) {
			setDefault(Integer.parseInt(value) > 0);
		}
	}

	@Override
	public final void formatInto(StringBuffer xml) {
		if (xml == null) return;

		xml.append("<b>");

		xml.append("<r>");
		// The uuid is written unescaped while the name goes through escapeXml; the default flag
		// read from v is not written back out.
		xml.append(getUuid());
		xml.append("</r>");

		xml.append("<s>");
		xml.append(escapeXml(getName()));
		xml.append("</s>");

		xml.append("<w>");
		xml.append(getOrderNo());
		xml.append("</w>");

		xml.append("<u>");
		xml.append(isEnabled() ? 1 : 0);
		xml.append("</u>");

		xml.append("</b>");
	}

	@Override
	public final void save() {
		// 仅处理非XML导入的已有记录
		if (!isXmlLoaded() && getRecordId() > 0) {
			SyncManager.removeId(
					SyncManager.TYPE_NOTE, getRecordId());
		}

		super.save();
	}
}
