/*
 * Reads account types from XML and stores them in TBL_ACCOUNTTYPE. fromElement hands a fresh
 * record to XmlRecord.parseInto. setXmlField maps the labels r, s and w to the uuid, the name and
 * the order number. save then updates the row that matches the uuid, or inserts a new one.
 */
package com.lanrovan.data;

import android.util.Log;

import com.lanrovan.FrameManager;

import org.w3c.dom.Element;

public final class AccountTypeRecord extends NamedRecord {
    
    public static AccountTypeRecord fromElement(Element xml) {
        if (xml == null) {
            return null;
        }
        
        return (AccountTypeRecord) XmlRecord.parseInto(xml, new AccountTypeRecord());
    }

    @Override
    protected final void replaceId(long oldId, long newId) {
    }

    @Override
    protected final void setXmlField(final String xmlLabel, final String value) {
    	// If the label or the value is null, the field keeps its current value.
    	if (xmlLabel == null || value == null) {
    		return;
    	}
    	
    	if (xmlLabel.equalsIgnoreCase("r")) {
    		setUuid(value);
    	}
    	else if (xmlLabel.equalsIgnoreCase("s")){
    		setName(value);
    	}
    	else if (xmlLabel.equalsIgnoreCase("w")){
    		// A non-numeric w value makes Long.parseLong throw a NumberFormatException, and
    		// nothing here catches it.
    		setOrderNo(Long.parseLong(value));
    	}
    }

    @Override
    public final void formatInto(final StringBuffer buffer) {
    }

    @Override
    public final void save() {
        // A null or empty name means nothing is written and the record id stays as it was.
        if (getName() == null || getName().length() <= 0) {
            Log.e("WAC_AccountType", "Invalide name when save account type");
            return;
        }
        
        // When resolveIdFromUuid reports an existing row, the update targets getRecordId() rather
        // than the uuid.
        if (resolveIdFromUuid()) {
            String sql = String.format("UPDATE %s SET name = '%s', uuid = '%s', orderno = %d WHERE id = %d",
                    getTableName(),
                    escapeSql(getName()),
                    escapeSql(getUuid()),
                    getOrderNo(),
                    getRecordId());
            FrameManager.getInstance().getDatabase().execSQL(sql);
        } else {
            String sql = String.format("INSERT INTO %s (name, uuid, orderno) VALUES ('%s', '%s', %d)",
                    getTableName(),
                    escapeSql(getName()),
                    escapeSql(getUuid()),
                    getOrderNo());
            FrameManager.getInstance().getDatabase().execSQL(sql);
            // The new id is taken to be the table's largest id, so this relies on the inserted row
            // getting the highest id.
            setRecordId(maxId(getTableName()));
        }
    }
    
    @Override
    protected final String buildExistenceSql() {
    	return null;
    }
    
    
    protected AccountTypeRecord() {
        super("TBL_ACCOUNTTYPE");
    }
}
