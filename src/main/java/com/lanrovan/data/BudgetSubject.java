/*
 * Converts budget subject rows between TBL_BUDGET_SUBJECT and a compact XML form.
 * appendSubjectsXml reads every subject row of one budget, joined to its outgo type for a uuid,
 * and writes one bs element per row into the caller's buffer. fromXml goes the other way and
 * builds an unsaved instance from such an element. The XML carries no budget id, so setBudgetId
 * must be called before save. save inserts the row and then adopts the table's highest id as the
 * record id, or deletes when the amount is not positive.
 */
package com.lanrovan.data;

import android.database.Cursor;

import com.lanrovan.FrameManager;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 类BudgetSubject.java的实现描述：预算分类分行情实体类
 */
public final class BudgetSubject extends DataEntity {
	private BudgetSubject(String tableName) {
		super(tableName);
	}

	/**
	 * Appends one bs element per subject row of the given budget and returns how many were
	 * written; a null buffer throws before any query runs. The left join keeps subjects whose
	 * typeid matches no outgo type row.
	 */
	protected static int appendSubjectsXml(long budgetId, StringBuffer xml) {
		if (xml == null) {
			throw new NullPointerException("the buffer can not be null!");
		}
		String sql = String.format("select a.type as _type, a.money as _money, a.warnbl as _warnbl, b.uuid as _buuid from TBL_BUDGET_SUBJECT a " +
				"left join TBL_OUTGOMAINTYPEINFO b on a.typeid = b.id " +
				"where budgetid = %d ",
				budgetId);

		Cursor cursor = null;
		try {
			cursor = FrameManager.getInstance().getDatabase().rawQuery(sql, null);
			// No matching rows returns 0 and leaves the buffer untouched.
			if (cursor == null || !cursor.moveToFirst()) return 0;

			int count = cursor.getCount();
			do {
				xml.append("<bs>");

				xml.append("<bt>");
				xml.append(cursor.getLong(cursor.getColumnIndexOrThrow("_type")));
				xml.append("</bt>");

				xml.append("<bu>");
				// A subject whose type has no row writes an empty element, which fromXml skips.
				String buuid = cursor.getString(cursor.getColumnIndexOrThrow("_buuid"));
				if (buuid != null)
					xml.append(buuid);
				xml.append("</bu>");

				xml.append("<ab>");
				// The stored long amount goes through toAmount and is written with two decimals;
				// the warning balance below uses the same conversion.
				xml.append(formatDouble(toAmount(cursor.getLong(cursor.getColumnIndexOrThrow("_money"))), 2));
				xml.append("</ab>");

				xml.append("<x>");
				xml.append(formatDouble(toAmount(cursor.getLong(cursor.getColumnIndexOrThrow("_warnbl"))), 2));
				xml.append("</x>");

				// aa is always written empty, so fromXml skips it on import and parentId keeps its
				// default of 0.
				xml.append("<aa>");
				xml.append("</aa>");

				xml.append("</bs>");
			} while (cursor.moveToNext());

			return count;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	public static BudgetSubject fromXml(Element element) {
		if (element == null) return null;

		NodeList children = element.getChildNodes();
		if (children == null || children.getLength() == 0) return null;

		try {
			// Any parse failure, such as non-numeric text in bt or ab, lands in the catch below,
			// and the method returns null instead of a partial subject.
			BudgetSubject subject = new BudgetSubject("TBL_BUDGET_SUBJECT");
			int count = children.getLength();
			for (int i = 0; i < count; ++i) {
				Node node = children.item(i);
				if (node == null) continue;
				if (node.getNodeName() == null || !Element.class.isInstance(node)) continue;
				// Elements without a child node carry no value and are skipped, leaving that field
				// at its default.
				if (node.getFirstChild() == null) continue;

				String name = node.getNodeName();
				String value = XmlRecord.getNodeText(node);
				if (name == null || value == null) continue;

				if (name.equalsIgnoreCase("bt")) {
					subject.type = Long.parseLong(value);
				} else
				if (name.equalsIgnoreCase("bu")) {
					subject.typeId = queryLongByUuid("TBL_OUTGOMAINTYPEINFO", "id", value, 1);
				} else
				if (name.equalsIgnoreCase("ab")) {
					subject.money = toCents(Double.parseDouble(value));
					// The warning balance is set to a tenth of the amount, truncated; for a money
					// of 12345 the product 1234.5 becomes 1234. The x element is ignored, so this
					// value stands.
					subject.warnBalance = (long)(0.1f * subject.money);
				} else
				if (name.equalsIgnoreCase("x")) {
					// 提醒余额由预算金额计算，忽略XML中的值
				} else
				if (name.equalsIgnoreCase("aa")) {
					subject.parentId = Long.parseLong(value);
				}
			}

			return subject;
		} catch(Exception e) {
		}

		return null;
	}

	public final void setBudgetId(long budgetId) {
		this.budgetId = budgetId;
	}
	
	@Override
	public final void save() {
		// A non-positive amount means the subject is dropped rather than stored, so save deletes
		// by the current record id instead of inserting.
		if (money > 0) {
			String sql = String.format(
					"insert into %s(type, typeid, money, budgetid, warnbl, rmdflag, pid) " +
					"values(%d, %d, %d, %d, %d, %d, %d) ",
					"TBL_BUDGET_SUBJECT", type, typeId, money,
					budgetId, warnBalance, remindFlag, parentId);
			FrameManager.getInstance().getDatabase().execSQL(sql);
			// The new row's id is read back as the table's highest id, which relies on the insert
			// just made having the largest id.
			setRecordId(maxId(getTableName()));
		} else {
			delete();
		}
	}

	@Override
	public final void delete() {
		deleteById("TBL_BUDGET_SUBJECT", getRecordId());
	}

	// 预算类型
	private long type = 1;
	// 支出类型ID
	private long typeId;
	// 预算金额
	private long money;
	// 预算提醒余额
	private long warnBalance;
	// 是否提醒
	private long remindFlag;
	// 父类ID
	private long parentId = 0;
	// 预算ID
	private long budgetId;
}
