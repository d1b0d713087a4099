/*
 * Stores one income entry in TBL_INCOMEINFO and moves it between the database, sync XML and SQL
 * text. XML import runs through fromXml, which hands each tag to setXmlField through parseInto and
 * then attaches member shares from "an" elements. Export runs through appendByMonth, which writes
 * one <p> element per unsynced row using the same tag letters that setXmlField reads. When
 * FrameManager.sourceType is 2, every query, load, parse and SQL builder also carries a
 * sourceid/sourceuuid pair that points into TBL_TRAVELPLANS. save writes only after its reference
 * and money checks pass.
 */
package com.lanrovan.data;

import android.database.Cursor;
import android.util.Log;

import com.lanrovan.FrameManager;
import com.lanrovan.UserInfo;
import com.lanrovan.util.SimpleDate;

import java.util.Date;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class IncomeRecord extends TransactionRecord {

	/**
	 * Id of a row in TBL_INCOMEMAINTYPEINFO; the XML tag "t" carries that row's uuid instead.
	 */
	private long typeId;
	/**
	 * Seconds since the epoch: it is set from milliseconds divided by 1000 and multiplied by 1000
	 * again before toDateNumber.
	 */
	private long incomeDate;
	/**
	 * Travel plan uuid kept when the "cc" value matches no local TBL_TRAVELPLANS row, so the link
	 * is not lost.
	 */
	private String sourceUuid;
	/**
	 * Id into TBL_TRAVELPLANS; it is only read or written when FrameManager.sourceType is 2.
	 */
	private long sourceId;
	/**
	 * A value above zero makes delete reset the payback instead of deleting this row, and
	 * appendByMonth skips such rows.
	 */
	private long paybackId;
	
	/**
	 * Loaded from the cursor but not written by insertSql or updateSql; appendByMonth exports only
	 * rows where it is 0.
	 */
	private long scheduleIncomeId;
	private String comment;
	
	public IncomeRecord() {
		this(true);
	}
	/**
	 * With isNew true, the record gets the first income type and the current time. With false,
	 * typeId is 1 and incomeDate stays 0, ready to be overwritten from a cursor or XML.
	 */
	private IncomeRecord(final boolean isNew) {
		super("TBL_INCOMEINFO", isNew);
		sourceUuid = "";
		
		if (isNew) {
			typeId = queryFirstId("TBL_INCOMEMAINTYPEINFO");
			incomeDate = (new Date()).getTime() / 1000L;
		} else {
			typeId = 1;
		}
		
		scheduleIncomeId = 0;
		comment = "";
	}
	/**
	 * Returns the number of rows appended, or 0 when buffer is null or the query finds nothing.
	 * The ymd window for year 2024 and month 3 runs from 20240300 up to but not including
	 * 20240399, which covers every day number of that month.
	 */
	public static int appendByMonth(final long year, final long month, final StringBuffer buffer) {
		if (buffer == null) return 0;
		
		// Only rows with a non-empty uuid, updatestatus 0, no payback and no schedule are
		// exported. The joins drop any row whose type, project or account id has no matching row.
		final String sql = "select TBL_INCOMEINFO.id as id, TBL_INCOMEINFO.uuid as uuid, TBL_INCOMEINFO.money as money, TBL_INCOMEMAINTYPEINFO.uuid as tuuid, "
			+ "TBL_INCOMEINFO.incomedate as dt, TBL_ACCOUNTINFO.uuid as accuuid, TBL_PROJECTINFO.uuid as prjuuid, TBL_INCOMEINFO.targetid as tgtid, "
			+ "TBL_INCOMEINFO.comment as comment, TBL_INCOMEINFO.isdelete as isdelete " + (FrameManager.sourceType == 2 ? ", TBL_INCOMEINFO.sourceid as sourceid " : "")
			+ "from TBL_INCOMEINFO, TBL_INCOMEMAINTYPEINFO, TBL_PROJECTINFO, "
			+ "TBL_ACCOUNTINFO where TBL_INCOMEINFO.uuid IS NOT NULL AND TBL_INCOMEINFO.uuid <> ''  AND TBL_INCOMEINFO.paybackid=0"
			+ " AND TBL_INCOMEINFO.ymd >= " + (10000L * year + 100L * month) + " AND TBL_INCOMEINFO.ymd < " + (10000L * year + 100L * month + 99L)
			+ " AND TBL_INCOMEINFO.updatestatus = 0 AND TBL_INCOMEINFO.scheduleincomeid = 0 AND TBL_INCOMEMAINTYPEINFO.id = TBL_INCOMEINFO.typeid "
			+ "AND TBL_PROJECTINFO.id = TBL_INCOMEINFO.projectid AND TBL_ACCOUNTINFO.id = TBL_INCOMEINFO.accountid"
			+ " GROUP BY TBL_INCOMEINFO.id";

	    int result = 0;
	    Cursor cur = null;
	    
	    try	{
	    	cur = FrameManager.getInstance().getDatabase().rawQuery(sql, null);
	    	// An early return here still passes through the finally block, so the cursor is
	    	// closed.
	    	if (cur == null || !cur.moveToFirst()) return 0;
	    	
	    	result = cur.getCount();
    		// One modify time is looked up per month and written into every <ar> element.
    		long userModifyTime = result > 0 ? UserInfo.queryModifyTime(year, month, false) : 0;
    		
	    	// Built with isNew false so it skips the type lookup and clock read. It is only
	    	// handed to MemberShare.
	    	IncomeRecord ir = new IncomeRecord(false);
	    	long rid;
	    	for (int i = 0; i < result; i++) {
	    		buffer.append("<p><r>");
	    		buffer.append(cur.getString(cur.getColumnIndexOrThrow("uuid")));
	    		buffer.append("</r><ab>");
	    		buffer.append(formatDouble(toAmount(cur.getLong(cur.getColumnIndexOrThrow("money"))), 2));
	    		buffer.append("</ab><t>");
	    		buffer.append(cur.getString(cur.getColumnIndexOrThrow("tuuid")));
	    		buffer.append("</t><ap>");
	    		buffer.append(cur.getInt(cur.getColumnIndexOrThrow("dt")));
	    		buffer.append("</ap><af>");
	    		buffer.append(cur.getString(cur.getColumnIndexOrThrow("accuuid")));
	    		buffer.append("</af><ag>");
	    		buffer.append(cur.getString(cur.getColumnIndexOrThrow("prjuuid")));
	    		buffer.append("</ag><ah>");
	    		rid = cur.getLong(cur.getColumnIndexOrThrow("tgtid"));
	    		// The <ah> element stays empty when there is no trade target.
	    		if (rid > 0)	buffer.append(DataRecord.queryStringById("TBL_TRADETARGET", "uuid", (int)rid));    			
	    		buffer.append("</ah><aq>");
	    		// Only the comment is XML-escaped; the other strings written here are uuids.
	    		buffer.append(escapeXml(cur.getString(cur.getColumnIndexOrThrow("comment"))));
	    		buffer.append("</aq><al>");
	    		buffer.append(cur.getInt(cur.getColumnIndexOrThrow("isdelete")));
	    		buffer.append("</al><am>");
	    		// Writes the member shares of this row's id into <am>; the same placeholder record
	    		// is passed for every row.
	    		MemberShare.appendSharesXml(ir, cur.getInt(cur.getColumnIndexOrThrow("id")), buffer);
	    		buffer.append("</am><ar>");
	    		buffer.append(userModifyTime);
	    		buffer.append("</ar>");
	    		
	    		// The <cc> element exists only when the select also returned the sourceid column.
	    		if (FrameManager.sourceType == 2) {
	    			buffer.append("<cc>");
	    			rid = cur.getLong(cur.getColumnIndexOrThrow("sourceid"));
	    			if (rid > 0) buffer.append(DataRecord.queryStringById("TBL_TRAVELPLANS", "uuid", (int)rid));	    			
	    			buffer.append("</cc>");
	    		}
	    		
	    		buffer.append("</p>");
	    		cur.moveToNext();
	    	}
	    } finally {
	    	if (cur != null) cur.close();
	    }
	    
	    return result;		
	}
	/**
	 * Returns null for a null element or when any step throws, so a partial record is never
	 * returned. getElementsByTagName matches "an" elements at any depth under e.
	 */
	public static IncomeRecord fromXml(final Element e) {
		IncomeRecord result = null;
		
		if (e == null) return null;
		
		try {
			result = (IncomeRecord)parseInto(e, new IncomeRecord(false));
						
			NodeList nodes = e.getElementsByTagName("an");
			int len = nodes.getLength();
			Element node;
			MemberShare ms;
			
			for (int i = 0; i < len; i++) {
				node = (Element)nodes.item(i);
				ms = MemberShare.fromXml(node, result);
				result.getMembers().add(ms);
			}
		} catch (Exception ex) {
			result = null;
		}
		
		return result;
	}
	@Override
	public final String referenceTable() {
		return "TBL_INCOMEMEMBERINFO";
	}	
	@Override
	protected final void loadFromCursor(final Cursor c) {
		if (c == null) return;
		
		// The own columns are read before the parent's load; sourceid is read only in source type
		// 2, so it need not exist otherwise.
		typeId = c.getLong(c.getColumnIndexOrThrow("typeid"));
		incomeDate = c.getLong(c.getColumnIndexOrThrow("incomedate"));
		comment = c.getString(c.getColumnIndexOrThrow("comment"));
		scheduleIncomeId = c.getLong(c.getColumnIndexOrThrow("scheduleincomeid"));
		paybackId = c.getLong(c.getColumnIndexOrThrow("paybackid"));
		
		if (FrameManager.sourceType == 2)	sourceId = c.getLong(c.getColumnIndexOrThrow("sourceid"));
		
		sourceUuid = c.getString(c.getColumnIndexOrThrow("sourceuuid"));
		
		super.loadFromCursor(c);
	}
	@Override
	protected final void setXmlField(final String tag, final String value) {
		if (tag == null || value == null) return;
		
		if (tag.equalsIgnoreCase("t")) {
			typeId = DataRecord.queryLongByUuid("TBL_INCOMEMAINTYPEINFO", "id", value, 1);
		} else if (tag.equalsIgnoreCase("ap")) {
			// The value is taken as seconds, the unit appendByMonth writes into <ap>.
			incomeDate = Long.parseLong(value);
		} else if (tag.equalsIgnoreCase("aq")) {
			comment = value;
		} else if (tag.equalsIgnoreCase("cc")) {
			long rid;
			if (FrameManager.sourceType == 2) {
				// A uuid that matches a local plan links by id. Otherwise sourceId becomes 0 and
				// the uuid is kept. The tag is ignored outside source type 2.
				rid = DataRecord.queryLongByUuid("TBL_TRAVELPLANS", "id", value, 0);
				if (rid > 0) {
					sourceId = rid;
				} else {
					sourceId = 0;
					sourceUuid = value;
				}
			}
		} else {
			super.setXmlField(tag, value);
		}
	}
	@Override
	public final String referenceColumn() {
		return "incomeid";
	}
	@Override
	public final void save() {
		// A failed check only logs and writes nothing. The share-versus-money check is skipped for
		// deleted records.
		if (!existsById("TBL_INCOMEMAINTYPEINFO", typeId)) {
			Log.e("WAC_Income", "Invalide income type when save data");
		} else if (!existsById("TBL_ACCOUNTINFO", getAccountId())) {
			Log.e("WAC_Income", "Invalide account when save data");
		} else if (!existsById("TBL_PROJECTINFO", getProjectId())) {
			Log.e("WAC_Income", "Invalide project when save data");
		} else if (!isDeleted() && !membersMatchMoney()) {
			Log.e("WAC_Income", "Money conflict with member shares!");
		} else {
			saveWithMembers();
			
			// The trade target's refcount is incremented on each save that passes the checks,
			// whether it inserts or updates.
			if (getTargetId() > 0) {
				String sql = "UPDATE TBL_TRADETARGET SET refcount = refcount+1 WHERE id = " + getTargetId();
				FrameManager.getInstance().getDatabase().execSQL(sql);
			}
		}		
	}
	@Override
	protected final String insertSql() {
		String sql;
		if (FrameManager.sourceType == 2) {
			// ymd is derived from incomeDate in milliseconds through toDateNumber; appendByMonth
			// compares it against the month window. updatestatus takes its value from isEnable.
			sql = String.format("INSERT INTO %s (money, typeid, incomedate, accountid, projectid, comment, isdelete, updatestatus, uuid, ymd, targetid, sourceid, sourceuuid) "
					+ "VALUES (%d, %d, %d, %d, %d, '%s', %d, %d, '%s', %d, %d, %d, '%s')", getTableName(), getMoney(), typeId, incomeDate, getAccountId(), getProjectId()
					, escapeSql(comment), isDeleted() ? 1 : 0, isEnable() ? 1 : 0, escapeSql(getUuid()), SimpleDate.toDateNumber(1000L * incomeDate), getTargetId()
					, sourceId, escapeSql(sourceUuid));
		} else {
			sql = String.format("INSERT INTO %s (money, typeid, incomedate, accountid, projectid, comment, isdelete, updatestatus, uuid, ymd, targetid) "
					+ "VALUES (%d, %d, %d, %d, %d, '%s', %d, %d, '%s', %d, %d)", getTableName(), getMoney(), typeId, incomeDate, getAccountId(), getProjectId()
					, escapeSql(comment), isDeleted() ? 1 : 0, isEnable() ? 1 : 0, escapeSql(getUuid()), SimpleDate.toDateNumber(1000L * incomeDate), getTargetId());
		}
		
		return sql;
	}
	@Override
	public final void delete() {
		// An income created by a payback is not deleted here; PaybackRecord.resetProfit takes over
		// instead.
		if (paybackId > 0) {
			PaybackRecord.resetProfit(paybackId);
		} else {
			super.delete();
		}
	}
	@Override
	protected final void deleteGeneratedRows() {	
		// nothing to do here
	}
	@Override
	protected final String updateSql() {
		String sql;
		
		// Sets the same columns as insertSql, keyed by the record id.
		if (FrameManager.sourceType == 2) {
			sql = String.format("UPDATE %s SET money = %d, typeid = %d, incomedate = %d, accountid = %d, projectid = %d, targetid = %d, comment = '%s', isdelete = %d"
					+ ", updatestatus = %d, uuid = '%s', ymd = %d, sourceid = %d, sourceuuid = '%s' WHERE id = %d", getTableName(), getMoney(), typeId, incomeDate
					, getAccountId(), getProjectId(), getTargetId(), escapeSql(comment), isDeleted() ? 1 : 0, isEnable() ? 1 : 0, escapeSql(getUuid()), SimpleDate.toDateNumber(1000L * incomeDate)
					, sourceId, escapeSql(sourceUuid), getRecordId());
		} else {
			sql = String.format("UPDATE %s SET money = %d, typeid = %d, incomedate = %d, accountid = %d, projectid = %d, targetid = %d, comment = '%s', isdelete = %d"
					+ ", updatestatus = %d, uuid = '%s', ymd = %d WHERE id = %d", getTableName(), getMoney(), typeId, incomeDate, getAccountId(), getProjectId()
					, getTargetId(), escapeSql(comment), isDeleted() ? 1 : 0, isEnable() ? 1 : 0, escapeSql(getUuid()), SimpleDate.toDateNumber(1000L * incomeDate), getRecordId());
		}
		
		return sql;
	}
}
