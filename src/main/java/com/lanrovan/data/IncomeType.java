/*
 * Keeps income categories in TBL_INCOMEMAINTYPEINFO and exchanges them with sync XML as <c>
 * elements. fromXml first tries importFromXml and falls back to the tag-by-tag path through
 * parseInto and setXmlField. appendUnsynced writes every category that has a uuid and updatestatus
 * 0 through formatInto. buildExistenceSql and replaceId cover the three tables that refer to a
 * category by typeid.
 */
package com.lanrovan.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanrovan.FrameManager;

import org.w3c.dom.Element;

public final class IncomeType extends NamedRecord {

	public IncomeType() {
		super("TBL_INCOMEMAINTYPEINFO");
	}	
	public static IncomeType fromXml(Element e) {
		if (e == null) return null;
		IncomeType result = new IncomeType();
		
		// When importFromXml returns true, its result is used as is and tag parsing is skipped.
		if (result.importFromXml(e)) return result;
		
		return (IncomeType)parseInto(e, result);
	}	
	public static int appendUnsynced(final StringBuffer buffer) {
		if (buffer == null) return 0;
	    
	    int count = 0;
	    Cursor cur = null;
	    
	    try {
	    	cur = FrameManager.getInstance().getDatabase().rawQuery(
	    		"select * from TBL_INCOMEMAINTYPEINFO where ( uuid IS NOT NULL AND uuid <> '' ) AND updatestatus = 0", null);
	    	if (cur != null && cur.moveToFirst()) {	    	
	    		count = cur.getCount();
	
	    		// One instance is reused for every row; each of its fields is overwritten before
	    		// formatInto, so no value carries over to the next row. The record id is never set
	    		// here.
	    		IncomeType it = new IncomeType();
	    		for (int i = 0; i < count; i++) {
	    			it.setName(cur.getString(cur.getColumnIndexOrThrow("name")));
	    			it.setUuid(cur.getString(cur.getColumnIndexOrThrow("uuid")));
	    			it.setEnabled(cur.getLong(cur.getColumnIndexOrThrow("enable")) > 0);
	    			it.setDefault(cur.getLong(cur.getColumnIndexOrThrow("isdefault")) > 0);
	    			it.setOrderNo(cur.getLong(cur.getColumnIndexOrThrow("orderno")));
	    			it.formatInto(buffer);
	    			cur.moveToNext();
	    		}
	    	}
	    } finally {
	    	if (cur != null) cur.close();
	    }
	    
	    return count;
	}
	@Override
	protected final String buildExistenceSql() {
		long recordId = getRecordId();
		// Lists rows in income, scheduled income and shortcuts that use this category; any result
		// means the category is in use.
		return String.format("select id from TBL_INCOMEINFO where typeid = %d union all select id from TBL_SCHEDULEINCOMEINFO where typeid = %d union all select id from TBL_SHORTCUTSINFO where typeid = %d "
				, recordId, recordId, recordId);
	}
	@Override
	protected final void replaceId(long srcId, long destId) {
	    SQLiteDatabase db = FrameManager.getInstance().getDatabase();
	    
		// Moves every reference in all three tables from srcId to destId, the same tables that
		// buildExistenceSql checks.
		db.execSQL(String.format("update TBL_INCOMEINFO set typeid = %d where typeid = %d", destId, srcId));
		db.execSQL(String.format("update TBL_SCHEDULEINCOMEINFO set typeid = %d where typeid = %d", destId, srcId));
		db.execSQL(String.format("update TBL_SHORTCUTSINFO set typeid = %d where typeid = %d", destId, srcId));
	}
	@Override
	protected final void setXmlField(String tag, String value) {
	    if (tag == null || value == null) return;
	    
		// Unknown tags are ignored and not passed to the parent. "v" (default) is parsed even
		// though formatInto never writes it.
		if (tag.equalsIgnoreCase("r")) {
			setUuid(value);
		} else if (tag.equalsIgnoreCase("s")) {
			setName(value);
		} else if (tag.equalsIgnoreCase("w")) {
			setOrderNo(Long.parseLong(value));
		} else if (tag.equalsIgnoreCase("u")) {
			setEnabled(Integer.parseInt(value) > 0);
		} else if (tag.equalsIgnoreCase("v")) {
			setDefault(Integer.parseInt(value) > 0);
		}
	}
	@Override
	public final void formatInto(final StringBuffer buffer) {	
       // Writes uuid, escaped name, order number and enabled as 1 or 0; the default flag is not
       // written.
       buffer.append("<c><r>");
		buffer.append(getUuid());
		buffer.append("</r><s>");
       buffer.append(escapeXml(getName()));
		buffer.append("</s><w>");
		buffer.append(getOrderNo());
		buffer.append("</w><u>");
		buffer.append(isEnabled()? 1 : 0);
		buffer.append("</u></c>");
	}
}
