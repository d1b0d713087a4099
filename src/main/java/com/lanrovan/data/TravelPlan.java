/*
 * Keeps travel plans in TBL_TRAVELPLANS in step with sync XML. fromXml either applies a uuid
 * rename to the database at once and returns null, or builds a plan from its tags through
 * setXmlField. save writes the plan in one transaction. For a deleted plan, it first removes or
 * marks the income and outgo rows linked to it by sourceid. delete only sets the flags and goes
 * through save.
 */
package com.lanrovan.data;

import android.database.sqlite.SQLiteDatabase;

import com.lanrovan.FrameManager;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class TravelPlan extends XmlRecord {
	/**
	 * Dates as ymd numbers; they stay 0 when their tags are empty.
	 */
	private long startYmd;
	private long endYmd;
	/**
	 * Both budgets are stored in cents, converted from the XML decimals by toCents.
	 */
	private long budgetReimburse;
	private long budgetOutgo;
	private String destination;
	private String comment;
	private boolean reimburse;
	private boolean deleted;
	private String name;
	
	public TravelPlan() {
		super("TBL_TRAVELPLANS");
	}
	public static TravelPlan fromXml(Element e) {
		if (e == null) return null;
		
		TravelPlan result = null;
		
		try	{
			NodeList nodes = e.getElementsByTagName("r");
			int len = nodes.getLength();
			boolean found = false;
			String oldUuid;
			String newUuid;
			Element node;
			
			// The first "r" element with a non-empty "old" attribute and non-empty text triggers
			// the rename. It uses bound parameters, and the loop stops there.
			for (int i = 0; i < len; i++) {
				node = (Element)nodes.item(i);
				if (node.hasAttributes()) {
					oldUuid = node.getAttribute("old");
					if (oldUuid != null && oldUuid.length() > 0) {
						newUuid = getNodeText(node);
						if (newUuid != null && newUuid.length() > 0) {
							found = true;
							FrameManager.getInstance().getDatabase().execSQL(
								String.format("update %s set uuid = ? where uuid = ?", "TBL_TRAVELPLANS"), new Object[] { newUuid, oldUuid });
							break;
						}
					}
				}
			}
			
			// After a rename, result stays null, so callers get no record to save.
			if (!found) result = (TravelPlan)parseInto(e, new TravelPlan());
		} catch (Exception ex) {
			result = null;
		}
		
		return result;
	}
	@Override
	protected final void setXmlField(String tag, String value) {
		if (tag == null || value == null) return;
		
		if (tag.equalsIgnoreCase("r")) {
			setUuid(value);
		} else if (tag.equalsIgnoreCase("s")) {
			name = value;
		} else if (tag.equalsIgnoreCase("ai")) {
			// An empty value leaves the earlier date unchanged instead of failing in parseLong.
			if (value != null && !value.equals("")) {
				startYmd = Long.parseLong(value);
			}
		} else if (tag.equalsIgnoreCase("aj")) {
			if (value != null && !value.equals("")) {
				endYmd = Long.parseLong(value);
			}
		} else if (tag.equalsIgnoreCase("ab")) {
			budgetReimburse = DataRecord.toCents(Double.parseDouble(value));
		} else if (tag.equalsIgnoreCase("ce")) {
			budgetOutgo = DataRecord.toCents(Double.parseDouble(value));
		} else if (tag.equalsIgnoreCase("cf")) {
			destination = value;
		} else if (tag.equalsIgnoreCase("aq")) {
			comment = value;
		} else if (tag.equalsIgnoreCase("ak")) {
			reimburse = "1".equals(value);
		} else if (tag.equalsIgnoreCase("al")) {
			deleted = "1".equals(value);
		}
	}
	
	@Override
	public final void save() {
		// A deleted plan for which resolveIdFromUuid returns false causes no database write at
		// all.
		if (!resolveIdFromUuid() && deleted) return;
		
	    SQLiteDatabase db = FrameManager.getInstance().getDatabase();
		try	{
			db.beginTransaction();
			
			if (deleted) {
				// Linked rows without a uuid are deleted outright. Rows that have one are marked
				// deleted with updatestatus 0, the state appendByMonth exports for income.
				db.execSQL(String.format("delete from %s where sourceid = %d and (uuid is null or uuid = '' )", "TBL_OUTGOINFO", getRecordId()));
				db.execSQL(String.format("delete from %s where sourceid = %d and (uuid is null or uuid = '' )", "TBL_INCOMEINFO", getRecordId()));
				db.execSQL(String.format("update %s set updatestatus = 0, isdelete = 1 where sourceid = %d and isdelete <> 1; ", "TBL_OUTGOINFO", getRecordId()));
				db.execSQL(String.format("update %s set updatestatus = 0, isdelete = 1 where sourceid = %d and isdelete <> 1; ", "TBL_INCOMEINFO", getRecordId()));
				
				// A plan without a uuid is removed rather than marked, and the transaction is
				// committed before returning.
				if (getUuid() == null || getUuid().length() == 0) {
					deleteById("TBL_TRAVELPLANS", getRecordId());
					db.setTransactionSuccessful();
					return;
				}
			}
	
			// Updates when a record id is known and inserts otherwise.
			db.execSQL(
				(getRecordId() > 0)
				? String.format("update %s set uuid = '%s', updatestatus = %d, isdelete = %d, name = '%s', startymd = %d, endymd = %d, destination = '%s', comment = '%s', budgetoutgo = %d, budgetreimburse = %d, reimburse = %d where id = %d"
						, "TBL_TRAVELPLANS", escapeSql(getUuid()), isEnable() ? 1 : 0, deleted ? 1 : 0, escapeSql(name), startYmd, endYmd, escapeSql(destination), escapeSql(comment)
						, budgetOutgo, budgetReimburse, reimburse ? 1 : 0, getRecordId())
				: String.format("insert into %s (uuid, updatestatus, isdelete, name, startymd, endymd, destination, comment, budgetoutgo, budgetreimburse, reimburse) values('%s', %d, %d, '%s', %d, %d, '%s', '%s', %d, %d, %d)"
						, "TBL_TRAVELPLANS", escapeSql(getUuid()), isEnable() ? 1 : 0, deleted ? 1 : 0, escapeSql(name), startYmd, endYmd, escapeSql(destination), escapeSql(comment)
						, budgetOutgo, budgetReimburse, reimburse ? 1 : 0));
			
			// After an insert, the new id is taken as the table's highest id, read inside the same
			// transaction.
			if (getRecordId() <= 0) setRecordId(maxId(getTableName()));
			
			db.setTransactionSuccessful();
		} finally {
			 // An exception before setTransactionSuccessful makes endTransaction roll back every
			 // statement above.
			 db.endTransaction();
		}
	}
	
	@Override
	public final void delete() {
		// Deletion runs through save's deleted branch. With enable false, updatestatus is written
		// as 0.
		deleted = true;
		setEnable(false);
		save();
	}
}
