/*
 * Stores a recurring income rule in TBL_SCHEDULEINCOMEINFO and expands it into dated rows of
 * TBL_INCOMEINFO, with member shares in TBL_INCOMEMEMBERINFO. A rule comes from the public
 * constructor, from a cursor through loadFromCursor, or from XML through fromXml, which relies on
 * XmlRecord.parseInto calling setXmlField for each child and then adds the member shares. save
 * validates the rule and writes it and its shares through saveWithMembers. It then removes every
 * income row generated before and regenerates the rows across the start and end dates.
 * appendAllXml writes unsynced rules out as XML.
 */
package com.lanrovan.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.lanrovan.FrameManager;
import com.lanrovan.sync.SyncManager;
import com.lanrovan.util.SimpleDate;

import java.util.Date;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * 类ScheduleIncome.java的实现描述：定期收入实体类
 */
public final class ScheduleIncome extends TransactionRecord {
	/**
	 * Writes one n element per rule with a non-empty uuid and updatestatus 0 and returns the
	 * number written. The implicit joins drop any rule whose typeid, projectid or accountid has no
	 * matching row, and GROUP BY keeps one row per rule. The buffer is only touched once a row
	 * exists.
	 */
	public static int appendAllXml(StringBuffer xml) {
		int count = 0;
		Cursor cursor = null;
		try {
			String query = 
					"select TBL_SCHEDULEINCOMEINFO.id as id, " +
					"TBL_SCHEDULEINCOMEINFO.uuid as uuid, " +
					"TBL_SCHEDULEINCOMEINFO.name as name, " +
					"TBL_SCHEDULEINCOMEINFO.money as money, " +
					"TBL_INCOMEMAINTYPEINFO.uuid as typeuuid, " +
					"TBL_SCHEDULEINCOMEINFO.cycle as cycle, " +
					"TBL_SCHEDULEINCOMEINFO.occurday as occurday, " +
					"TBL_ACCOUNTINFO.uuid as accuuid, " +
					"TBL_PROJECTINFO.uuid as prjuuid, " +
					"TBL_SCHEDULEINCOMEINFO.targetid as tgtid, " +
					"TBL_SCHEDULEINCOMEINFO.startdate as startdate, " +
					"TBL_SCHEDULEINCOMEINFO.enddate as enddate, " +
					"TBL_SCHEDULEINCOMEINFO.isdelete as isdelete " +
					"from TBL_SCHEDULEINCOMEINFO, TBL_INCOMEMAINTYPEINFO, TBL_PROJECTINFO, TBL_ACCOUNTINFO " +
					"where ( TBL_SCHEDULEINCOMEINFO.uuid IS NOT NULL AND TBL_SCHEDULEINCOMEINFO.uuid <> '' ) " +
					"AND TBL_SCHEDULEINCOMEINFO.updatestatus = 0 " +
					"AND TBL_INCOMEMAINTYPEINFO.id = TBL_SCHEDULEINCOMEINFO.typeid " +
					"AND TBL_PROJECTINFO.id = TBL_SCHEDULEINCOMEINFO.projectid " +
					"AND TBL_ACCOUNTINFO.id = TBL_SCHEDULEINCOMEINFO.accountid " +
					"GROUP BY TBL_SCHEDULEINCOMEINFO.id";
			cursor = FrameManager.getInstance().getDatabase().rawQuery(query, null);
			if (cursor == null || !cursor.moveToFirst()) return count;

			ScheduleIncome item;

			count = cursor.getCount();
			// A single non-new instance is passed to MemberShare.appendSharesXml for every row;
			// the non-new constructor skips the date setup and the type lookup.
			item = new ScheduleIncome(false);
			for (int i = 0; i < count; ++i) {
				xml.append("<n>");

				xml.append("<r>");
				xml.append(cursor.getString(cursor.getColumnIndexOrThrow("uuid")));
				xml.append("</r>");

				xml.append("<s>");
				xml.append(escapeXml(cursor.getString(cursor.getColumnIndexOrThrow("name"))));
				xml.append("</s>");

				xml.append("<ab>");
				xml.append(formatDouble(toAmount(cursor.getLong(cursor.getColumnIndexOrThrow("money"))), 2));
				xml.append("</ab>");

				xml.append("<t>");
				xml.append(cursor.getString(cursor.getColumnIndexOrThrow("typeuuid")));
				xml.append("</t>");

				xml.append("<ad>");
				xml.append(cursor.getInt(cursor.getColumnIndexOrThrow("cycle")));
				xml.append("</ad>");

				xml.append("<ae>");
				xml.append(cursor.getInt(cursor.getColumnIndexOrThrow("occurday")));
				xml.append("</ae>");

				xml.append("<af>");
				xml.append(cursor.getString(cursor.getColumnIndexOrThrow("accuuid")));
				xml.append("</af>");

				xml.append("<ag>");
				xml.append(cursor.getString(cursor.getColumnIndexOrThrow("prjuuid")));
				xml.append("</ag>");

				long tgtid = cursor.getLong(cursor.getColumnIndexOrThrow("tgtid"));
				xml.append("<ah>");
				// A target id of 0 or less writes an empty ah element; otherwise the target's uuid
				// is looked up and written.
				if (tgtid > 0) {
					xml.append(queryStringById(
							"TBL_TRADETARGET",
							"uuid", 
							(int)tgtid));
				}
				xml.append("</ah>");

				xml.append("<ai>");
				// Dates are written as the raw stored second counts, the same form that
				// setXmlField reads back from ai and aj.
				xml.append(cursor.getLong(cursor.getColumnIndexOrThrow("startdate")));
				xml.append("</ai>");

				xml.append("<aj>");
				xml.append(cursor.getLong(cursor.getColumnIndexOrThrow("enddate")));
				xml.append("</aj>");

				xml.append("<al>");
				xml.append(cursor.getInt(cursor.getColumnIndexOrThrow("isdelete")));
				xml.append("</al>");

				xml.append("<am>");
				MemberShare.appendSharesXml(item, cursor.getInt(cursor.getColumnIndexOrThrow("id")), xml);
				xml.append("</am>");

				xml.append("</n>");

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
	 * 构造定期收入记录
	 */
	public ScheduleIncome() {
		this(true);
	}

	/**
	 * New records start and end at midnight today, in seconds, and take the first income type.
	 * Records built for parsing or export skip these lookups and keep dates at 0 and the type at 1
	 * until fields overwrite them.
	 */
	private ScheduleIncome(boolean newRecord) {
		super("TBL_SCHEDULEINCOMEINFO", newRecord);
		if (newRecord) {
			SimpleDate sd = new SimpleDate(new Date());
			sd.hour = 0;
			sd.minute = 0;
			sd.second = 0;
			startDate = sd.toMillis() / 1000;
			endDate = startDate;
			typeId = queryFirstId("TBL_INCOMEMAINTYPEINFO");
		} else {
			typeId = 1;
		}
		cycle = 0;
		occurDay = 1;
	}

	/**
	 * 从XML元素创建一条定期收入记录
	 * @param element XML元素
	 * @return 一条定期收入记录
	 */
	public static ScheduleIncome fromXml(Element element) {
		if (element == null) return null;

		try {
			// If parseInto returns null, the method still ends with null: directly when there are
			// no an elements, or through the catch when adding a share dereferences the null item.
			ScheduleIncome item = (ScheduleIncome)parseInto(element, new ScheduleIncome(false));

			// getElementsByTagName searches all descendants, so an elements nested anywhere below
			// the rule become shares.
			NodeList shares = element.getElementsByTagName("an");
			int shareCount = shares.getLength();
			for (int i = 0; i < shareCount; ++i) {
				item.getMembers().add(MemberShare.fromXml((Element)shares.item(i), item));
			}

			return item;
		} catch(Exception e) {
		}

		return null;
	}

	@Override
	public final String referenceTable() {
		return "TBL_SCHEDULEINCOMEMEMBERINFO";
	}

	@Override
	public final String referenceColumn() {
		return "scheduleincomeid";
	}

	@Override
	protected final void loadFromCursor(Cursor cursor) {
		if (cursor == null) return;

		name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
		typeId = cursor.getLong(cursor.getColumnIndexOrThrow("typeid"));
		cycle = cursor.getLong(cursor.getColumnIndexOrThrow("cycle"));
		occurDay = cursor.getLong(cursor.getColumnIndexOrThrow("occurday"));
		startDate = cursor.getLong(cursor.getColumnIndexOrThrow("startdate"));
		endDate = cursor.getLong(cursor.getColumnIndexOrThrow("enddate"));

		super.loadFromCursor(cursor);
	}

	@Override
	protected final void setXmlField(String name, String value) {
		if (name == null || value == null) return;

		// Unrecognised tags fall through to the base class. The numeric tags throw on bad text,
		// and parseInto converts that into a null record.
		if (name.equalsIgnoreCase("s")) {
			this.name = value;
		} else
		if (name.equalsIgnoreCase("t")) {
			typeId = queryLongByUuid("TBL_INCOMEMAINTYPEINFO", "id", value, 1);
		} else
		if (name.equalsIgnoreCase("ad")) {
			cycle = Long.parseLong(value);
		} else
		if (name.equalsIgnoreCase("ae")) {
			occurDay = Long.parseLong(value);
		} else
		if (name.equalsIgnoreCase("ai")) {
			startDate = Long.parseLong(value);
		} else
		if (name.equalsIgnoreCase("aj")) {
			endDate = Long.parseLong(value);
		} else {
			super.setXmlField(name, value);
		}
	}

	/**
	 * 保存记录
	 */
	@Override
	public final void save() {
		// Each failed check logs and returns before anything is written, so an invalid rule leaves
		// the database and its earlier generated rows unchanged.
		if (name == null || name.length() <= 0) {
			Log.e("WAC_RegularIncome", "Invalide name when save data");
			return;
		}
		if (!existsById("TBL_INCOMEMAINTYPEINFO", typeId)) {
			Log.e("WAC_RegularIncome", "Invalide income type when save data");
			return;
		}
		if (!existsById("TBL_ACCOUNTINFO", getAccountId())) {
			Log.e("WAC_RegularIncome", "Invalide account when save data");
			return;
		}
		if (!existsById("TBL_PROJECTINFO", getProjectId())) {
			Log.e("WAC_RegularIncome", "Invalide project when save data");
			return;
		}
		// Deleted rules skip the share-total check, because no income rows are generated for them.
		if (!isDeleted() && !membersMatchMoney()) {
			Log.e("WAC_RegularIncome", "Money conflict with member shares!");
			return;
		}

		if (!isXmlLoaded() && getRecordId() > 0) {
			SyncManager.removeId(SyncManager.TYPE_LOAN, getRecordId());
		}

		// The rule is saved first so getRecordId holds its id. Then every income row generated
		// earlier is removed, so editing the rule never leaves stale or duplicate rows.
		saveWithMembers();
		deleteGeneratedRows();

		if (!isDeleted() && getRecordId() > 0) {
			// 在起止日期内，为每个与发生日相符的日期生成收入记录
			switch ((int)cycle) {
			case 0:
				// Walks the range one day at a time in seconds; a day matches when the last two
				// decimal digits of its date number equal occurDay.
				for (long date = startDate; date <= endDate; date += 24 * 3600) {
					long ymd = SimpleDate.toDateNumber(date * 1000);
					if (ymd % 100 == occurDay) {
						SQLiteDatabase db = FrameManager.getInstance().getDatabase();

						String sql = String.format(
								"INSERT INTO TBL_INCOMEINFO (money, typeid, incomedate, accountid, projectid, comment, isdelete, updatestatus, scheduleincomeid, ymd, targetid) " +
								"VALUES (%d, %d, %d, %d, %d, '', 0, 1, %d, %d, %d)", 
								getMoney(), typeId, date, getAccountId(), getProjectId(), getRecordId(), ymd, getTargetId());

						try {
							// Each generated income and its share rows commit together, so a
							// failure cannot leave an income without its shares. The new income id
							// is read as the table's highest id inside the same transaction.
							db.beginTransaction();
							db.execSQL(sql);
							int incomeId = maxId("TBL_INCOMEINFO");
							int shareCount = getMembers().size();
							for (int i = 0; i < shareCount; ++i) {
								MemberShare share = getMembers().get(i);
								if (share != null) {
									db.execSQL(String.format(
											"INSERT INTO TBL_INCOMEMEMBERINFO (incomeid, memberid, sharemoney) VALUES (%d, %d, %d)",
											incomeId, share.getMemberId(), share.getShareMoney()));
								}
							}
							db.setTransactionSuccessful();
						} finally {
							db.endTransaction();
						}
						// After a match the loop jumps 27 days plus its own one-day step, 28 days
						// in all. For a start on day 5 with occurDay 5, the next check lands 28
						// days later, and daily stepping resumes until the next day 5.
						date += 27 * 24 * 3600;
					}
				}
				break;
			}
		}
	}

	@Override
	protected final String insertSql() {
		// The updatestatus column is written from isEnable. Text values pass through escapeSql,
		// while numbers go in directly.
		return String.format(
				"INSERT INTO %s " +
				"(name, money, typeid, cycle, occurday, accountid, projectid, startdate, enddate, isdelete, updatestatus, uuid, targetid) " +
				"VALUES ('%s', %d, %d, %d, %d, %d, %d, %d, %d, %d, %d, '%s', %d)", 
				getTableName(),
				escapeSql(name), getMoney(), typeId, cycle, occurDay, getAccountId(), 
				getProjectId(), startDate, endDate, isDeleted() ? 1 : 0, isEnable() ? 1 : 0, escapeSql(getUuid()), getTargetId());
	}

	@Override
	protected final String updateSql() {
		return String.format(
				"UPDATE %s " +
				"SET name = '%s', money = %d, typeid = %d, cycle = %d, occurday = %d, targetid = %d, accountid = %d, " +
				"projectid = %d, startdate = %d, enddate = %d, isdelete = %d, updatestatus = %d, uuid = '%s' WHERE id = %d", 
				getTableName(),
				escapeSql(name), getMoney(), typeId, cycle, occurDay, getTargetId(), getAccountId(), 
				getProjectId(), startDate, endDate, isDeleted() ? 1 : 0, isEnable() ? 1 : 0, escapeSql(getUuid()), getRecordId());
	}

	@Override
	protected final void deleteGeneratedRows() {
		// Share rows are deleted before the income rows because the subquery finds them through
		// the income rows' scheduleincomeid; in the reverse order the shares would be left behind.
		// A rule with no id yet deletes nothing.
		if (getRecordId() > 0) {
			String sql = "DELETE FROM TBL_INCOMEMEMBERINFO WHERE incomeid in (SELECT id FROM TBL_INCOMEINFO WHERE scheduleincomeid = " + getRecordId() + ")";
			FrameManager.getInstance().getDatabase().execSQL(sql);
			sql = "DELETE FROM TBL_INCOMEINFO WHERE scheduleincomeid = " + getRecordId();
			FrameManager.getInstance().getDatabase().execSQL(sql);
		}
	}

	// 定期收入名称
	private String name;
	// 定期收入类型
	private long typeId;
	// 周期
	private long cycle;
	// 发生日期
	private long occurDay;
	// 开始日期
	private long startDate;
	// 结束日期
	private long endDate;
}
