/*
 * Keeps payback records in TBL_PAYBACK along with the ledger rows tied to each one. Records arrive
 * from XML through fromElement and setXmlField, which parse decimal amounts into cents and turn
 * account uuids into local ids. exportXml writes the reverse form for rows that have a uuid and
 * updatestatus 0. save writes the payback row inside one transaction and, for a record that is not
 * deleted, also writes a loan transfer and an income or outgo entry for the profit. delete and
 * resetProfit both finish through save, and deleteSubRecords clears the rows keyed by this
 * record's id.
 */
package com.lanrovan.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanrovan.FrameManager;
import com.lanrovan.sync.SyncManager;

import org.w3c.dom.Element;

public final class PaybackRecord extends XmlRecord {

    /**
     * Caches the outgo subtype id across all instances; 0 means it has not been looked up yet.
     */
    private static long cachedSubtypeId = 0;
    
    /**
     * Appends one bk element per row to the buffer and returns how many were written; a null
     * buffer returns 0. There is no catch here, so database errors reach the caller, but the
     * cursor is closed in finally.
     */
    public static int exportXml(final StringBuffer ary) {
        if (ary == null) {
            return 0;
        }
        
        int count = 0;
        Cursor c = null;
        try {
            SQLiteDatabase db = FrameManager.getInstance().getDatabase();
            
            c = db.rawQuery("select * from TBL_PAYBACK where  ( uuid IS NOT NULL AND uuid <> '' ) AND updatestatus = 0", null);
            if (c != null && c.moveToFirst()) {
                // The row count sets the loop length, and moveToNext at the end of each pass
                // advances the cursor.
                count = c.getCount();
                for (int i = 0 ; i < count ; i++) {
                    ary.append("<bk><r>");
                    ary.append(c.getString(c.getColumnIndexOrThrow("uuid")));
                    ary.append("</r><t>");
                    ary.append(c.getInt(c.getColumnIndexOrThrow("type")));
                    ary.append("</t><bl>");
                    ary.append(c.getLong(c.getColumnIndexOrThrow("date")));
                    ary.append("</bl><ab>");
                    // Money is stored as a long; it is converted back to an amount and written
                    // with two decimals, the reverse of the toCents parsing in setXmlField.
                    ary.append(DataUtils.formatDouble(DataUtils.toAmount(c.getLong(c.getColumnIndexOrThrow("money"))), 2));
                    ary.append("</ab><bj>");
                    // Account and debt ids are exported as the uuids of their TBL_ACCOUNTINFO
                    // rows; setXmlField turns bj and bi back into local ids.
                    ary.append(DataUtils.queryStringById("TBL_ACCOUNTINFO", "uuid", c.getInt(c.getColumnIndexOrThrow("accountid"))));
                    ary.append("</bj><bi>");
                    ary.append(DataUtils.queryStringById("TBL_ACCOUNTINFO", "uuid", c.getInt(c.getColumnIndexOrThrow("debtid"))));
                    ary.append("</bi><aq>");
                    // Only the comment is XML-escaped; the other values are numbers or the uuid.
                    ary.append(escapeXml(c.getString(c.getColumnIndexOrThrow("comment"))));
                    ary.append("</aq><al>");
                    ary.append(c.getInt(c.getColumnIndexOrThrow("isdelete")));
                    ary.append("</al><bm>");
                    ary.append(DataUtils.formatDouble(DataUtils.toAmount(c.getLong(c.getColumnIndexOrThrow("profit"))), 2));
                    ary.append("</bm></bk>");
                    
                    c.moveToNext();
                }
            }
        }
        finally {
            if (c != null) {
                c.close();
            }
        }
        
        return count;
    }
    
    /**
     * Owner type 2 is the same value save passes to saveLoanTransfer, so the loan transfer for
     * this payback is removed along with its income and outgo rows.
     */
    private void deleteSubRecords() {
        TransferInfo.deleteByOwner(2, getRecordId());
        
        SQLiteDatabase db = FrameManager.getInstance().getDatabase();
        String sql = "DELETE FROM TBL_OUTGOINFO WHERE paybackid = " + getRecordId();
        db.execSQL(sql);
        sql = "DELETE FROM TBL_INCOMEINFO WHERE paybackid = " + getRecordId();
        db.execSQL(sql);
    }
    
    /**
     * Zeroes the profit and clears the enable flag, which save writes as updatestatus 0. A
     * non-positive id or a missing row does nothing. With profit 0, save writes a loan transfer
     * for the full money and no income or outgo row; for example, money 10000 gives a transfer of
     * 10000.
     */
    static void resetProfit(final long idRecord) {
        if (idRecord > 0) {
            PaybackRecord record = loadById(idRecord);
            if (record != null) {
                record.profit = 0;
                record.setEnable(false);
                record.save();
            }
        }
    }
    
    /**
     * Any failure, such as a missing column, gives null; the cursor is closed in finally.
     */
    private static PaybackRecord loadById(long id) {
        PaybackRecord instance = null;
        String sql = "select * from TBL_PAYBACK where id = " + id;
        Cursor c = null;
        try {
            SQLiteDatabase db = FrameManager.getInstance().getDatabase();
            c = db.rawQuery(sql, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    instance = new PaybackRecord();
                    instance.setRecordId(id);
                    
                    if (c != null) {
                        instance.type = c.getInt(c.getColumnIndexOrThrow("type"));
                        instance.date = c.getLong(c.getColumnIndexOrThrow("date"));
                        instance.money = c.getLong(c.getColumnIndexOrThrow("money"));
                        instance.profit = c.getLong(c.getColumnIndexOrThrow("profit"));
                        instance.accountId = c.getLong(c.getColumnIndexOrThrow("accountid"));
                        instance.debtId = c.getLong(c.getColumnIndexOrThrow("debtid"));
                        instance.setComment(c.getString(c.getColumnIndexOrThrow("comment")));
                        instance.isDeleted = c.getInt(c.getColumnIndexOrThrow("isdelete")) > 0;
                        // Any positive updatestatus sets the enable flag.
                        instance.setEnable(c.getLong(c.getColumnIndexOrThrow("updatestatus")) > 0);
                        instance.setUuid(c.getString(c.getColumnIndexOrThrow("uuid")));
                    }
                }
            }
        }
        catch (Exception e) {
            instance = null;
        }
        finally {
            if (c != null) {
                c.close();
            }
        }
        return instance;
    }
    
    /**
     * A null comment is stored as an empty string.
     */
    private void setComment(String comments) {
        this.comment = comments;
        if (this.comment == null) {
            this.comment = "";
        }
    }
    
    @Override
    protected final void setXmlField(final String xmlLabel, final String value) {
        if (xmlLabel == null || value == null) {
            return;
        }

        if (xmlLabel.equalsIgnoreCase("r")) {
            setUuid(value);
        }
        else if (xmlLabel.equalsIgnoreCase("ab")) {
        	// The decimal amount text is converted to a whole number of cents; the bm label for
        	// profit is handled the same way.
        	money = DataUtils.toCents(Double.parseDouble(value));
        }
        else if (xmlLabel.equalsIgnoreCase("bl")) {
            date = Long.parseLong(value);
        }
        else if (xmlLabel.equalsIgnoreCase("bj")) {
            accountId = DataUtils.queryLongByUuid("TBL_ACCOUNTINFO", "id", value, 1);
        }
        else if (xmlLabel.equalsIgnoreCase("bi")) {
            debtId = DataUtils.queryLongByUuid("TBL_ACCOUNTINFO", "id", value, 0);
        }
        else if (xmlLabel.equalsIgnoreCase("t")) {
            type = Integer.parseInt(value);
        }
        else if (xmlLabel.equalsIgnoreCase("aq")) {
            setComment(value);
        }
        else if (xmlLabel.equalsIgnoreCase("al")) {
            // Any positive al value marks the record as deleted.
            isDeleted = Long.parseLong(value) > 0;
        }
        else if (xmlLabel.equalsIgnoreCase("bm")) {
            profit = DataUtils.toCents(Double.parseDouble(value));
        }
    }
    
    public static PaybackRecord fromElement(Element argXml) {
        if (argXml == null) {
            return null;
        }
        
        return (PaybackRecord) XmlRecord.parseInto(argXml, new PaybackRecord());
    }
    
    @Override
    public final void save() {
    	// true means a row with this uuid exists and getRecordId() points at it.
    	boolean update = resolveIdFromUuid();
        
        // A deleted record with no matching local row is not inserted.
        if (!update && isDeleted) {
        	return;
        }
        
        // Only for a record that was not loaded from XML and already has an id, that id is removed
        // from SyncManager's TYPE_SCHEDULE entries.
        if (!isXmlLoaded() && getRecordId() > 0) {
            SyncManager.removeId(SyncManager.TYPE_SCHEDULE, getRecordId());
        }
        
        SQLiteDatabase db = FrameManager.getInstance().getDatabase();
        // The payback row and its dependent rows are written together. If any statement throws,
        // setTransactionSuccessful is skipped and endTransaction rolls everything back.
        try {
            db.beginTransaction();
        	if (update) {
	            String sql = String.format("UPDATE %s SET type = %d, money = %d, profit = %d, date = %d, comment = '%s', accountid = %d, debtid = %d, updatestatus = %d, ymd = %d, isdelete = %d WHERE id = %d",
	                    "TBL_PAYBACK",
	                    type,
	                    money,
	                    profit,
	                    date,
	                    escapeSql(comment),
	                    accountId,
	                    debtId,
	                    isEnable() ? 1 : 0,
	                    com.lanrovan.util.SimpleDate.toDateNumber(date * 1000L),
	                    isDeleted ? 1 : 0,
	                    getRecordId());
	            db.execSQL(sql);
	            
	            // A record marked deleted loses its transfer, income and outgo rows here, and the
	            // block below is skipped for it.
	            if (isDeleted) {
	            	deleteSubRecords();
	            }
        	}
        	else {
	            String sql = String.format("INSERT INTO %s (type, money, profit, date, accountid, debtid, updatestatus, ymd, isdelete, comment, uuid) VALUES (%d, %d, %d, %d, %d, %d, %d, %d, %d, '%s', '%s')",
	                    "TBL_PAYBACK",
	                    type,
	                    money,
	                    profit,
	                    date,
	                    accountId,
	                    debtId,
	                    isEnable() ? 1 : 0,
	                    com.lanrovan.util.SimpleDate.toDateNumber(date * 1000L),
	                    isDeleted ? 1 : 0,
	                    escapeSql(comment),
	                    escapeSql(getUuid()));
	            db.execSQL(sql);
	            // The id has to be set before the dependent rows below are tagged with
	            // getRecordId().
	            setRecordId(maxId(getTableName()));
            }
        	
        	if (!isDeleted) {
	        	// The transfer amount is money minus profit. Type 0 passes debtId before
	        	// accountId, and type 1 passes them the other way round. For example, money 10000
	        	// with profit 1500 moves 8500. Any other type writes no transfer.
	        	switch (type) {
	        	case 0:
	        	    TransferInfo.saveLoanTransfer(money - profit, date, debtId, accountId, 2, getRecordId());
	        		break;
	        	case 1:
                    TransferInfo.saveLoanTransfer(money - profit, date, accountId, debtId, 2, getRecordId());
	        		break;
	        	default:
	        	    break;
	        	}
	        	
	        	// Existing income and outgo rows for this payback are removed before new ones are
	        	// written, so repeated saves leave at most one of them.
	        	SQLiteDatabase subDb = FrameManager.getInstance().getDatabase();
	        	String sql = "DELETE FROM TBL_OUTGOINFO WHERE paybackid = " + getRecordId();
	        	subDb.execSQL(sql);
	        	sql = "DELETE FROM TBL_INCOMEINFO WHERE paybackid = " + getRecordId();
	        	subDb.execSQL(sql);
	        	// A zero profit writes neither an income nor an outgo row.
	        	if (profit != 0) {
                    long amount;
	        	    // For type 0, profit keeps its sign; for type 1 it is flipped. A positive
	        	    // result becomes income, a negative one becomes outgo of the same size. For
	        	    // example, type 1 with profit 300 gives amount -300 and an outgo of 300.
	        	    if (type == 0) {
	        	        amount = profit;
	        	    }
	        		else {
                        amount = profit * -1;
	        		}
	        	    if (amount > 0) {
	        	        sql = String.format("INSERT INTO TBL_INCOMEINFO (money, typeid, incomedate, accountid, projectid, comment, isdelete, updatestatus, paybackid, ymd) VALUES (%d, 6, %d, %d, 1, '', 0, 1, %d, %d)",
	        	                amount,
	        	                date,
	        	                accountId,
	        	                getRecordId(),
	        	                com.lanrovan.util.SimpleDate.toDateNumber(date * 1000L));
                        subDb.execSQL(sql);
                        
                        // latestId must read the income row inserted just above, so nothing may
                        // insert into TBL_INCOMEINFO between these two statements.
                        sql = String.format("INSERT INTO TBL_INCOMEMEMBERINFO (incomeid, memberid, sharemoney) VALUES (%d, %d, %d)",
                                DataUtils.latestId("TBL_INCOMEINFO"),
                                1,
                                amount);
                        subDb.execSQL(sql);
	        	    }
	        	    else {
                        // A negative amount is flipped to recorded positive outgo; for example,
                        // -300 becomes an outgo of 300.
                        amount = amount * -1;
                        
                        long subtypeId = 0;
                        // The subtype lookup runs only until it returns a positive id, which is
                        // then reused for later saves.
                        if (cachedSubtypeId > 0) {
                            subtypeId = cachedSubtypeId;
                        } else {
                            subtypeId = DataUtils.queryLongByUuid("TBL_OUTGOSUBTYPEINFO",
                                    "id",
                                    "1610",
                                    70009);
                            cachedSubtypeId = subtypeId;
                        }
	                    sql = String.format("INSERT INTO TBL_OUTGOINFO (money, subtypeid, outgodate, accountid, projectid, comment, isdelete, updatestatus, paybackid, ymd) VALUES (%d, %d, %d, %d, 1, '', 0, 1, %d, %d)",
	                            amount,
	                            subtypeId,
	                            date,
	                            accountId,
	                            getRecordId(),
	                            com.lanrovan.util.SimpleDate.toDateNumber(date * 1000L));
                        subDb.execSQL(sql);
	                    
                        // As with income, this share row takes its outgo id from the insert
                        // immediately above.
                        sql = String.format("INSERT INTO TBL_OUTGOMEMBERINFO (outgoid, memberid, sharemoney) VALUES (%d, %d, %d)",
                                DataUtils.latestId("TBL_OUTGOINFO"),
	                            1,
	                            amount);
                        subDb.execSQL(sql);
	        	    }
	        	}
        	}
        	db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }
    }

    @Override
    public final void delete() {
        final long id = getRecordId();
        // A record with no id deletes nothing.
        if (id > 0) {
            try {
                FrameManager.getInstance().getDatabase().beginTransaction();
                // A row without a uuid is removed outright. A row with a uuid is kept and
                // soft-deleted: isdelete becomes 1 and updatestatus 0, which is the set that
                // exportXml selects.
                if (getUuid() == null || getUuid().length() <= 0) {
                    deleteById("TBL_PAYBACK", getRecordId());
                } else {
                    isDeleted = true;
                    setEnable(false);
                    // save opens its own transaction, which nests inside the one begun above.
                    save();
                }
                // This also covers the branch without a uuid, where save is not called.
                deleteSubRecords();
                FrameManager.getInstance().getDatabase().setTransactionSuccessful();
            } finally {
                FrameManager.getInstance().getDatabase().endTransaction();
            }
        }
    }

    public PaybackRecord() {
        super("TBL_PAYBACK");
    }
    
    /**
     * The comment is kept non-null through setComment.
     */
    private String comment = "";
    private long date;
    /**
     * Money and profit hold whole cents, as produced by DataUtils.toCents.
     */
    private long money;
    private long profit;
    private boolean isDeleted;
    private long accountId;
    private long debtId;
    /**
     * type 0 or 1 chooses the direction of the loan transfer and the sign of the profit entry in
     * save.
     */
    private int type = 0;
}
