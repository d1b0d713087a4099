/*
 * Manages main outgo categories in TBL_OUTGOMAINTYPEINFO, including their XML exchange and their
 * sub-categories in TBL_OUTGOSUBTYPEINFO. A sub-category belongs to a main category when its id
 * divided by 10000 equals the main id, so id 30005 sits under main id 3. delete, exists and
 * replaceId all find children by that rule. Merging one main category into another through
 * replaceId moves or merges each child through OutgoSubType.
 */
package com.lanrovan.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanrovan.FrameManager;

import org.w3c.dom.Element;

/**
 * 逻辑	支出主分类管理<br>
 *
 */
public final class OutgoMainType extends NamedRecord {
	/**
	 * 构造函数
	 */
	public OutgoMainType() {
		super("TBL_OUTGOMAINTYPEINFO");
	}

	/**
	 * 由xml构造
	 * @param xml	xml节点
	 * @return	对象
	 */
	public static OutgoMainType fromXml(Element xml) {
		OutgoMainType result;
		if (null == xml)
			result = null;
		else {
			result = new OutgoMainType();
			if (!result.importFromXml(xml))
				result = (OutgoMainType)XmlRecord.parseInto(xml, result);
		}
		return result;
	}

	/**
	 * 按id装载数据
	 * @param id	主分类id
	 * @return	数据对象
	 */
	public static OutgoMainType loadById(long id) {
		// Returns null when no row has this id or when reading the row throws. The updatestatus
		// column is loaded through setEnable, which is separate from setEnabled.
		String sqlStr = "select * from TBL_OUTGOMAINTYPEINFO where id = " + id;
		Cursor cursor = null;
		try {
			cursor = FrameManager.getInstance().getDatabase().rawQuery(sqlStr, null);
			if (null == cursor || cursor.getCount() <= 0)
				return null;
			cursor.moveToFirst();
			OutgoMainType item = new OutgoMainType();
			item.setRecordId(id);
			item.setName(cursor.getString(cursor.getColumnIndexOrThrow("name")));
			item.setEnabled(cursor.getLong(cursor.getColumnIndexOrThrow("enable")) > 0);
			item.setDefault(cursor.getLong(cursor.getColumnIndexOrThrow("isdefault")) > 0);
			item.setUuid(cursor.getString(cursor.getColumnIndexOrThrow("uuid")));
			item.setOrderNo(cursor.getLong(cursor.getColumnIndexOrThrow("orderno")));
			item.setEnable(cursor.getLong(cursor.getColumnIndexOrThrow("updatestatus")) > 0);
			return item;
		} catch (Exception e) {
			return null;
		} finally {
			if (null != cursor)
				cursor.close();
		}
	}

	/**
	 * 追加需要同步的纪录串
	 * @param buffer	存放纪录串
	 */
	public static int appendUnsynced(StringBuffer buffer) {
		int result;
		if (null == buffer)
			result = 0;
		else {
			Cursor cursor = null;
			try {
				// Exports rows with a non-empty uuid and updatestatus 0, formatting each through
				// one reused instance. Returns the row count, or 0 for a null buffer or when no
				// rows match.
				cursor = FrameManager.getInstance().getDatabase().rawQuery("select * from TBL_OUTGOMAINTYPEINFO where ( uuid IS NOT NULL AND uuid <> '' ) AND updatestatus = 0", null);
				if (null == cursor || !cursor.moveToFirst())
					result = 0;
				else {
					result = cursor.getCount();
					OutgoMainType record = new OutgoMainType();
					for (int i = 0; i < result; ++i) {
						record.setName(cursor.getString(cursor.getColumnIndexOrThrow("name")));
						record.setUuid(cursor.getString(cursor.getColumnIndexOrThrow("uuid")));
						record.setEnabled(cursor.getLong(cursor.getColumnIndexOrThrow("enable")) > 0);
						record.setDefault(cursor.getLong(cursor.getColumnIndexOrThrow("isdefault")) > 0);
						record.setOrderNo(cursor.getLong(cursor.getColumnIndexOrThrow("orderno")));
						record.formatInto(buffer);
						cursor.moveToNext();
					}
				}
			} finally {
				if (null != cursor)
					cursor.close();
			}
		}
		return result;
	}

	/**
	 * 生成判断是否存在字句
	 * @return	sql字句
	 */
	@Override
	protected final String buildExistenceSql() {
		long id = getRecordId();
		// Any budget subject whose typeid equals this id counts as a reference.
		return String.format("select * from TBL_BUDGET_SUBJECT a where a.typeid = %d", id);
	}

	/**
	 * 按新id替换记录中的旧id
	 * @param oldId	旧id
	 * @param newId	新id
	 */
	@Override
	protected final void replaceId(long oldId, long newId) {
		SQLiteDatabase database = FrameManager.getInstance().getDatabase();
		// Budget subjects of the old category are deleted, not moved to newId.
		database.execSQL(String.format("delete from TBL_BUDGET_SUBJECT where typeid = %d", oldId));

		Cursor cursor = null;
		try {
			// The row count is read once before the loop, which then steps the cursor one row per
			// pass.
			cursor = database.rawQuery(String.format("select * from TBL_OUTGOSUBTYPEINFO where id / 10000 = %d", oldId), null);
			if (null == cursor || !cursor.moveToFirst())
				return;
			int num = cursor.getCount();
			int index = 1;
			while (index <= num) {
				//从子类中装载数据
				OutgoSubType item = OutgoSubType.loadById(cursor.getLong(0));
				long itemOldId = item.getRecordId();
				//子类在新父类下已存在就替换引用后删除
				long itemNewId = item.findIdByName(newId);
				// A child whose name already exists under newId has its references pointed at that
				// sibling and is then deleted, so the two merge.
				if (itemNewId > 0) {
					item.replaceId(itemOldId, itemNewId);
					item.delete();
				//若不存在则先重新指定父类id，再重新指定子类id
				} else {
					// Otherwise the parent is set before nextId is asked for an id. The row's id
					// is rewritten before references are repointed to it.
					item.setParentId(newId);
					itemNewId = item.nextId();
					FrameManager.getInstance().getDatabase().execSQL(String.format("update TBL_OUTGOSUBTYPEINFO set id = %d where id = %d", itemNewId, itemOldId));
					item.replaceId(itemOldId, itemNewId);
				}
				cursor.moveToNext();
				++index;
			}
		} finally {
			if (null != cursor)
				cursor.close();
		}
	}

	/**
	 * 保存xml中第一个字串
	 * @param key	关键字
	 * @param value	值
	 */
	@Override
	protected final void setXmlField(String key, String value) {
		if (key != null && value != null) {
			if (key.equalsIgnoreCase("r"))
				setUuid(value);
			else if (key.equalsIgnoreCase("s"))
				setName(value);
			else if (key.equalsIgnoreCase("w"))
				setOrderNo(Long.parseLong(value));
			else if (key.equalsIgnoreCase("u"))
				setEnabled(Integer.parseInt(value) > 0);
			else if (key.equalsIgnoreCase("v"))
				setDefault(Integer.parseInt(value) > 0);
		}
	}

	/**
	 * 将数据按xml格式化
	 * @param buffer	存放xml
	 */
	@Override
	public final void formatInto(StringBuffer buffer) {
		// Writes one d element holding the r, s, w and u values, with the name XML-escaped.
		buffer.append("<d><r>");
		buffer.append(getUuid());
		buffer.append("</r><s>");
		buffer.append(escapeXml(getName()));
		buffer.append("</s><w>");
		buffer.append(getOrderNo());
		buffer.append("</w><u>");
		buffer.append(isEnabled() ? 1 : 0);
		buffer.append("</u></d>");
	}

	/**
	 * 删除数据
	 */
	@Override
	public final void delete() {
		// After the base delete runs, the children are removed by the id/10000 rule.
		super.delete();
		FrameManager.getInstance().getDatabase().execSQL(String.format("delete from TBL_OUTGOSUBTYPEINFO where id / 10000 = %d ", getRecordId()));
	}

	/**
	 * 判断数据是否存在
	 * @return	true -- 存在 | false -- 不存在
	 */
	@Override
	public final boolean exists() {
		// The category counts as existing as soon as any child passes OutgoSubType.exists. The
		// base check runs only when no child does.
		String sql = String.format("select * from TBL_OUTGOSUBTYPEINFO where id / 10000 = %d ", getRecordId());
		Cursor cursor = null;
		try {
			cursor = FrameManager.getInstance().getDatabase().rawQuery(sql, null);
			if (null != cursor && cursor.moveToFirst()) {
				do {
					OutgoSubType item = OutgoSubType.loadById(cursor.getLong(0));
					if (item.exists())
						//存在子类就返回存在
						return true;
				} while (cursor.moveToNext());
			}
		} finally {
			if (null != cursor)
				cursor.close();
		}
		return super.exists();
	}
}
