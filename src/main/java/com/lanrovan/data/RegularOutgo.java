/*
 * Models a scheduled, recurring outgo in TBL_SCHEDULEOUTGOINFO and expands it into concrete rows
 * in TBL_OUTGOINFO. save checks the name and the referenced sub type, account and project, then
 * stores the schedule and its member shares through saveWithMembers. It next deletes the outgo
 * rows generated earlier for this schedule and inserts one outgo, with its member shares, for each
 * date the cycle yields between startDate and endDate. writeXml and fromXml move schedules to and
 * from an XML form in which sub type, account, project and target are referenced by uuid, and
 * setXmlField maps each tag back to a field.
 */
package com.lanrovan.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.Calendar;
import java.util.Date;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.lanrovan.FrameManager;
import com.lanrovan.sync.SyncManager;
import com.lanrovan.util.SimpleDate;

public final class RegularOutgo extends TransactionRecord {

	private String name;
	private long subTypeId;
	/**
	 * 0 repeats daily, 1 on weekdays and 2 monthly, as handled in save; any other value generates
	 * no outgo rows.
	 */
	private long cycle;
	/**
	 * Day of the month, used only when cycle is 2.
	 */
	private long occurDay;
	/**
	 * startDate and endDate are seconds since the epoch, and the range includes both ends.
	 */
	private long startDate;
	private long endDate;
	private boolean reimburse;

	public RegularOutgo() {
		this(true);
	}

	/**
	 * A preset instance takes the first sub type and a one-day range at today's midnight.
	 * Otherwise the sub type is 10001 and the dates stay 0, for objects that are filled from XML
	 * or used as a helper.
	 */
	private RegularOutgo(boolean preset) {
		super("TBL_SCHEDULEOUTGOINFO", preset);
		if (preset) {
			subTypeId = OutgoSubType.firstOutgoSubTypeId();
			SimpleDate sd = new SimpleDate(new Date());
			sd.hour = 0;
			sd.minute = 0;
			sd.second = 0;
			this.startDate = sd.toMillis() / 1000;
			this.endDate = startDate;
		} else {
			subTypeId = 10001;
		}
		cycle = 0;
		occurDay = 1;
	}

	/**
	 * Exports only schedules that have a non-empty uuid and updatestatus 0, writing one <m>
	 * element per row. Returns how many rows were written, or 0 when there are none. The joins
	 * drop any schedule whose sub type, project or account row is missing.
	 */
	public static int writeXml(StringBuffer buffer) {
		String stmt = "select TBL_SCHEDULEOUTGOINFO.id as id, " +
		"TBL_SCHEDULEOUTGOINFO.uuid as uuid," +
		"TBL_SCHEDULEOUTGOINFO.name as name, " +
		"TBL_SCHEDULEOUTGOINFO.money as money, " +
		"TBL_OUTGOSUBTYPEINFO.uuid as stuuid, " +
		"TBL_SCHEDULEOUTGOINFO.cycle as cycle, " +
		"TBL_SCHEDULEOUTGOINFO.occurday as occurday, " +
		"TBL_ACCOUNTINFO.uuid as accuuid, " +
		"TBL_PROJECTINFO.uuid as prjuuid, " +
		"TBL_SCHEDULEOUTGOINFO.targetid as tgtid, " +
		"TBL_SCHEDULEOUTGOINFO.startdate as startdate, " +
		"TBL_SCHEDULEOUTGOINFO.enddate as enddate, " +
		"TBL_SCHEDULEOUTGOINFO.reimburse as reimburse, " +
		"TBL_SCHEDULEOUTGOINFO.isdelete as isdelete from " +
		"TBL_SCHEDULEOUTGOINFO, TBL_OUTGOSUBTYPEINFO, " +
		"TBL_PROJECTINFO, TBL_ACCOUNTINFO where " +
		"( TBL_SCHEDULEOUTGOINFO.uuid IS NOT NULL " +
		"AND " + "TBL_SCHEDULEOUTGOINFO.uuid <> '' ) " +
		"AND TBL_SCHEDULEOUTGOINFO.updatestatus = 0 AND " +
		"TBL_OUTGOSUBTYPEINFO.id = TBL_SCHEDULEOUTGOINFO.subtypeid AND " +
		"TBL_PROJECTINFO.id = TBL_SCHEDULEOUTGOINFO.projectid AND " +
		"TBL_ACCOUNTINFO.id = TBL_SCHEDULEOUTGOINFO.accountid " +
		"GROUP BY TBL_SCHEDULEOUTGOINFO.id";

		Cursor cur = null;
		int len = 0;
		try {
			cur = FrameManager.getInstance().getDatabase().rawQuery(stmt, null);
			if (cur == null) return 0;
			if (!cur.moveToFirst()) return 0;
			len = cur.getCount();
			// One non-preset instance is passed to MemberShare.appendSharesXml for every row; the
			// row's id selects the shares.
			RegularOutgo outgo = new RegularOutgo(false);
			for (int i = 0; i < len; ++i) {
				buffer.append("<m><r>");
				buffer.append(cur.getString(cur.getColumnIndexOrThrow("uuid")));
				buffer.append("</r><s>");
				buffer.append(escapeXml(cur.getString(cur.getColumnIndexOrThrow("name"))));
				buffer.append("</s><ab>");
				buffer.append(formatDouble(toAmount(cur.getLong(cur.getColumnIndexOrThrow("money"))), 2));
				buffer.append("</ab><ac>");
				buffer.append(cur.getString(cur.getColumnIndexOrThrow("stuuid")));
				buffer.append("</ac><ad>");
				int cycleType = cur.getInt(cur.getColumnIndexOrThrow("cycle"));
				buffer.append(cycleType);
				buffer.append("</ad>");
				// The occurrence day is written only for monthly schedules.
				if (cycleType == 2) {
					buffer.append("<ae>");
					buffer.append(cur.getInt(cur.getColumnIndexOrThrow("occurday")));
					buffer.append("</ae>");
				}
				buffer.append("<af>");
				buffer.append(cur.getString(cur.getColumnIndexOrThrow("accuuid")));
				buffer.append("</af><ag>");
				buffer.append(cur.getString(cur.getColumnIndexOrThrow("prjuuid")));
				buffer.append("</ag><ah>");
				long targetId = cur.getLong(cur.getColumnIndexOrThrow("tgtid"));
				// The target is written as its uuid, and the tag is left empty when no target is
				// set.
				if (targetId > 0) {
					buffer.append(DataRecord.queryStringById(
							"TBL_TRADETARGET", "uuid", (int)targetId));
				}
				buffer.append("</ah><ai>");
				buffer.append(cur.getLong(cur.getColumnIndexOrThrow("startdate")));
				buffer.append("</ai><aj>");
				buffer.append(cur.getLong(cur.getColumnIndexOrThrow("enddate")));
				buffer.append("</aj><ak>");
				buffer.append(cur.getInt(cur.getColumnIndexOrThrow("reimburse")));
				buffer.append("</ak><al>");
				buffer.append(cur.getInt(cur.getColumnIndexOrThrow("isdelete")));
				buffer.append("</al><am>");
				MemberShare.appendSharesXml(outgo,
						cur.getInt(cur.getColumnIndexOrThrow("id")), buffer);
				buffer.append("</am></m>");

				cur.moveToNext();
			}
		} finally {
			if (cur != null) cur.close();
		}
		return len;
	}

	/**
	 * Fields come from XmlEntity.parseInto, then each "an" element adds a member share; any
	 * exception makes the result null.
	 */
	public static RegularOutgo fromXml(Element root) {
		if (root == null) return null;

		RegularOutgo outgo = null;
		try {
			outgo = (RegularOutgo) XmlEntity.parseInto(root,
					new RegularOutgo(false));
			NodeList shares = root.getElementsByTagName("an");
			int count = shares.getLength();
			for (int i = 0; i < count; ++i) {
				MemberShare share = MemberShare.fromXml(
						(Element)shares.item(i), outgo);
				outgo.getMembers().add(share);
			}
		} catch (Exception e) {
			outgo = null;
		}

		return outgo;
	}

	@Override
	protected void loadFromCursor(Cursor dataCur) {
		if (dataCur == null) return;
		this.name = dataCur.getString(dataCur.getColumnIndexOrThrow("name"));
		this.subTypeId = dataCur.getLong(dataCur.getColumnIndexOrThrow("subtypeid"));
		this.cycle = dataCur.getLong(dataCur.getColumnIndexOrThrow("cycle"));
		this.occurDay = dataCur.getLong(dataCur.getColumnIndexOrThrow("occurday"));
		this.startDate = dataCur.getLong(dataCur.getColumnIndexOrThrow("startdate"));
		this.endDate = dataCur.getLong(dataCur.getColumnIndexOrThrow("enddate"));
		this.reimburse = (dataCur.getLong(dataCur.getColumnIndexOrThrow("reimburse")) > 0);
		super.loadFromCursor(dataCur);
	}

	@Override
	protected void setXmlField(String tag, String val) {
		if (tag == null || val == null) return;

		if (tag.equalsIgnoreCase("s")) {
			name = val;
		} else if (tag.equalsIgnoreCase("ac")) {
			// Looks up the local sub type id from the uuid given in the XML.
			subTypeId = DataRecord.queryLongByUuid("TBL_OUTGOSUBTYPEINFO", "id", val, 10001);
		} else if (tag.equalsIgnoreCase("ad")) {
			// Non-numeric text throws NumberFormatException here, and the same holds for the other
			// numeric tags.
			cycle = Long.parseLong(val);
		} else if (tag.equalsIgnoreCase("ae")) {
			occurDay = Long.parseLong(val);
		} else if (tag.equalsIgnoreCase("ai")) {
			startDate = Long.parseLong(val);
		} else if (tag.equalsIgnoreCase("aj")) {
			endDate = Long.parseLong(val);
		} else if (tag.equalsIgnoreCase("ak")) {
			reimburse = (Long.parseLong(val) > 0);
		} else {
			super.setXmlField(tag, val);
		}
		return;
	}

	@Override
	public String referenceTable() {
		return "TBL_SCHEDULEOUTGOMEMBERINFO";
	}

	@Override
	public String referenceColumn() {
		return "scheduleoutgoid";
	}

	@Override
	protected String updateSql() {
		// updatestatus is written from isEnable(), and writeXml filters on that same column.
		return String.format("UPDATE %s SET name = '%s', money = %d, " +
				"subtypeid = %d, cycle = %d, occurday = %d, accountid = %d, " +
				"projectid = %d, startdate = %d, enddate = %d, " +
				"reimburse = %d, isdelete = %d, updatestatus = %d, " +
				"uuid = '%s', targetid = %d WHERE id = %d",
				getTableName(), escapeSql(name), getMoney(), subTypeId, cycle,
				occurDay, getAccountId(), getProjectId(), startDate, endDate,
				(reimburse ? 1 : 0), (isDeleted() ? 1 : 0),
				(isEnable() ? 1 : 0), escapeSql(String.valueOf(getUuid())),
				getTargetId(), getRecordId());
	}

	@Override
	protected String insertSql() {
		return String.format(
			"INSERT INTO %s (name, money, subtypeid, cycle, " +
			"occurday, accountid, projectid, startdate, enddate, " +
			"reimburse, isdelete, updatestatus, uuid, targetid) VALUES ('%s', " +
			"%d, %d, %d, %d, %d, %d, %d, %d, %d, %d, %d, '%s', " +
			"%d)", getTableName(), escapeSql(name), getMoney(),
			subTypeId, cycle, occurDay, getAccountId(), getProjectId(),
			startDate, endDate, (reimburse ? 1 : 0), (isDeleted() ? 1 : 0),
			(isEnable() ? 1 : 0), escapeSql(String.valueOf(getUuid())), getTargetId());
	}

	@Override
	protected void deleteGeneratedRows() {
		if (getRecordId() > 0) {
			// Member rows go first because their subquery finds them through the outgo rows that
			// are deleted next.
			String stmt = "DELETE FROM " + "TBL_OUTGOMEMBERINFO" +
			" WHERE " + "outgoid" + " in (SELECT id FROM " +
			"TBL_OUTGOINFO" + " WHERE " + "scheduleoutgoid" + " = " +
			getRecordId() + ")";
			FrameManager.getInstance().getDatabase().execSQL(stmt);
			stmt = "DELETE FROM " + "TBL_OUTGOINFO" + " WHERE " +
			"scheduleoutgoid" + " = " + getRecordId();
			FrameManager.getInstance().getDatabase().execSQL(stmt);
		}
	}

	@Override
	public void save() {
		// Each failed check is logged and the save stops, with nothing written.
		if (name == null || name.length() <= 0) {
			Log.e("WAC_RegularOutgo", "Invalide name when save data");
			return;
		}
		if (!existsById("TBL_OUTGOSUBTYPEINFO", subTypeId)) {
			Log.e("WAC_RegularOutgo", "Invalide outgo sub type when save data");
			return;
		}
		if (!existsById("TBL_ACCOUNTINFO", getAccountId())) {
			Log.e("WAC_RegularOutgo", "Invalide account when save data");
			return;
		}
		if (!existsById("TBL_PROJECTINFO", getProjectId())) {
			Log.e("WAC_RegularOutgo", "Invalide project when save data");
			return;
		}
		// Validate the total member shares:
		if (!isDeleted() && !membersMatchMoney()) {
			Log.e("WAC_RegularOutgo", "Money conflict with member shares!");
			return;
		}

		// For an existing record that was not loaded from XML, its id is removed from SyncManager
		// under TYPE_LOAN before saving.
		if (!isXmlLoaded() && getRecordId() > 0) {
			SyncManager.removeId(SyncManager.TYPE_LOAN, getRecordId());
		}

		// save regular outgo:
		saveWithMembers();

		// Old generated rows are cleared on every save that passes the checks, so changing the
		// dates or cycle replaces the whole expansion, and a deleted schedule ends with none.
		deleteGeneratedRows();

		// Add outgoes:
		if (isDeleted() || getRecordId() <= 0) return;
		long d = startDate;
		switch ((int)cycle) {
		case 0:
			// Every day:
			while (d <= endDate) {
				insertOccurrence(d);
				d += 24 * 3600;
			}
			break;
		case 1:
			// Weekdays only:
			while (d <= endDate) {
				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(d * 1000);
				int weekday = cal.get(Calendar.DAY_OF_WEEK);
				if (weekday != Calendar.SATURDAY && weekday != Calendar.SUNDAY) {
					insertOccurrence(d);
					// After a Friday, the two extra days plus the day added below reach Monday, so
					// Saturday and Sunday are skipped. A start on a weekend steps one day at a
					// time until Monday.
					if (weekday == Calendar.FRIDAY) d += 2 * 24 * 3600;
				}
				d += 24 * 3600;
			}
			break;
		case 2:
			// Every month:
			while (d <= endDate) {
				// The last two decimal digits of the date number are compared with occurDay. After
				// a match the loop jumps 28 days and then scans day by day, so a month without
				// that day, such as the 31st in a 30-day month, gets no outgo.
				long day = SimpleDate.toDateNumber(d * 1000) % 100;
				if (day == occurDay) {
					insertOccurrence(d);
					d += 27 * 24 * 3600;
				}
				d += 24 * 3600;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Each generated outgo gets updatestatus 1, isdelete 0 and an empty comment, is linked back
	 * through scheduleoutgoid, and has as ymd the date number of occurDate.
	 */
	private void insertOccurrence(long occurDate) {
		String stmt = String.format("INSERT INTO TBL_OUTGOINFO (money, subtypeid, outgodate, " +
				"accountid, projectid, reimburse, comment, isdelete, updatestatus, " +
				"scheduleoutgoid, ymd, targetid) VALUES " + "(%d, %d, %d, %d, %d, %d, " +
				"'', 0, 1, %d, %d, %d)", getMoney(), subTypeId,
				occurDate, getAccountId(), getProjectId(), reimburse ? 1 : 0,
				getRecordId(), SimpleDate.toDateNumber(occurDate * 1000), getTargetId());
		SQLiteDatabase db = FrameManager.getInstance().getDatabase();

		try {
			db.beginTransaction();
			db.execSQL(stmt);
			// The new outgo's id is taken as the table's highest id, inside the same transaction
			// as its insert.
			int outgoId = DataRecord.maxId("TBL_OUTGOINFO");
			// Save all member shares for the new outgo:
			int size = getMembers().size();
			for (int i = 0; i < size; ++i) {
				MemberShare share = getMembers().get(i);
				if (share == null) continue;
				stmt = String.format("INSERT INTO TBL_OUTGOMEMBERINFO (outgoid, memberid, sharemoney) " +
						"VALUES (%d, %d, %d)", outgoId,
						share.getMemberId(), share.getShareMoney());
				db.execSQL(stmt);
			}
			// Without this call endTransaction rolls back, so an exception leaves neither the
			// outgo nor any of its shares.
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
}
