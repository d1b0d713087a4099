/*
 * Maps one expense (outgo) record between its database row, generated SQL text and a tagged XML
 * sync format, extending TransactionRecord with subtype, date, reimbursement, location,
 * attachments and, when FrameManager.sourceType is 2, invoice and travel-plan source fields. Rows
 * are read through loadFromCursor (loadById), XML is read through setXmlField plus fromXml, and
 * save() checks the linked rows before writing through the base class with insertSql or updateSql.
 * appendMonthXml goes the other way, turning one month of unsynced rows into XML. The sourceType
 * flag is read on every path, so it must not change between loading and saving a record.
 */
package com.lanrovan.data;

import android.database.Cursor;
import android.util.Log;

import com.lanrovan.FrameManager;
import com.lanrovan.UserInfo;
import com.lanrovan.sync.SyncManager;
import com.lanrovan.util.SimpleDate;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class OutgoInfo extends TransactionRecord {
    /**
     * Id of the row in TBL_OUTGOSUBTYPEINFO; save() refuses to write when that row is absent.
     */
    private long subTypeId;
    /**
     * Expense time in seconds; it is multiplied by 1000 before being turned into the ymd date
     * number.
     */
    private long outgoDate;
    private long reimburse;
    private String comment;
    private long scheduleOutgoId;
    /**
     * Nonzero when the row is linked to a payback record; such rows are left out of monthly XML,
     * and delete() resets the payback instead of removing the row.
     */
    private long paybackId;
    private double longitude, latitude;
    private boolean haveInvoice;
    private long sourceId;
    /**
     * Holds the raw "cc" value when no travel plan matches it, so the reference is still written
     * to sourceuuid.
     */
    private String sourceUuid;
	/**
	 * Attachment objects for this outgo; on save, any of them that have no id or are flagged to
	 * clear their uuid are saved against this record.
	 */
	private ArrayList attachments;
    
    /**
     * genUuid true builds a new record with the first subtype and the current time; false is used
     * when filling from a row or XML and sets subtype 10001, the same default setXmlField uses
     * when a subtype uuid is not found.
     */
    private OutgoInfo(boolean genUuid) {
        super("TBL_OUTGOINFO", genUuid);
        reimburse = 0;
        attachments = new ArrayList();
        sourceUuid = "";
        if (genUuid) {
            subTypeId = OutgoSubType.firstOutgoSubTypeId();
            outgoDate = (new Date().getTime()) / 1000;
        } else {
            subTypeId = 10001L;
        }
        comment = "";
        scheduleOutgoId = 0;   
    }
    
    public OutgoInfo() {
        this(true);
    }
    
    @Override
    public final String referenceTable() {
        return "TBL_OUTGOMEMBERINFO";
    }

    @Override
    public final String referenceColumn() {
        return "outgoid";
    }
    
    @Override
    protected final void loadFromCursor(final Cursor cursor) {
        if (cursor == null) {
            return;
        }
        
        subTypeId = cursor.getLong(cursor.getColumnIndexOrThrow("subtypeid"));
        outgoDate = cursor.getLong(cursor.getColumnIndexOrThrow("outgodate"));
        reimburse = cursor.getLong(cursor.getColumnIndexOrThrow("reimburse"));
        comment = cursor.getString(cursor.getColumnIndexOrThrow("comment"));
        scheduleOutgoId = cursor.getLong(cursor.getColumnIndexOrThrow("scheduleoutgoid"));		
        
        longitude = cursor.getDouble(cursor.getColumnIndexOrThrow("lng"));
        latitude = cursor.getDouble(cursor.getColumnIndexOrThrow("lat"));
        paybackId = cursor.getLong(cursor.getColumnIndexOrThrow("paybackid"));
        
        if (FrameManager.sourceType == 2) {
        	haveInvoice = cursor.getInt(cursor.getColumnIndexOrThrow("haveinvoice")) == 1;
        	sourceId = cursor.getLong(cursor.getColumnIndexOrThrow("sourceid"));
        	sourceUuid = cursor.getString(cursor.getColumnIndexOrThrow("sourceuuid"));
        }

        // Runs after the outgo columns so the base class fills its shared fields from the same
        // row.
        super.loadFromCursor(cursor);
    }
    
    @Override
    protected final void setXmlField(final String key, final String value) {
        if (key == null || value == null) {
            return;
        }
        
        if (key.equalsIgnoreCase("ac")) {
            // The value is a subtype uuid; it becomes the matching local id, or 10001 when none
            // matches.
            subTypeId = DataEntity.queryLongByUuid("TBL_OUTGOSUBTYPEINFO", "id", value, 10001L);
        } else if (key.equalsIgnoreCase("ap")) {
            outgoDate = Long.parseLong(value);
        } else if (key.equalsIgnoreCase("aq")) {
            comment = value;
        } else if (key.equalsIgnoreCase("ak")) {
            reimburse = Long.parseLong(value); 
        } else if (key.equalsIgnoreCase("bv")) {
            longitude = Double.parseDouble(value);
        } else if (key.equalsIgnoreCase("bw")) {
            latitude = Double.parseDouble(value);
        } else if (key.equalsIgnoreCase("cc")) {
        	if (FrameManager.sourceType == 2) {
        		// A known travel-plan uuid becomes sourceId; otherwise sourceId is 0 and the uuid
        		// is kept in sourceUuid. Outside sourceType 2 the tag is dropped.
        		long planId = DataEntity.queryLongByUuid("TBL_TRAVELPLANS", "id", value, 0);
        		if (planId > 0)
        			sourceId = planId;
        		else {
        			sourceId = 0;
        			sourceUuid = value;
        		}
        	}
        } else if (key.equalsIgnoreCase("bz")) {
        	if (FrameManager.sourceType == 1)
        		attachments.clear();
        } else if (key.equalsIgnoreCase("cb")) {
        	if (FrameManager.sourceType == 2)
        		haveInvoice = value != null && "1".equals(value);
        } else {
            super.setXmlField(key, value);
        }
    }
    
    @Override
    protected final String insertSql() {
    	if (FrameManager.sourceType == 2) {
	        final String sql = "INSERT INTO %s (money, subtypeid, outgodate, accountid, projectid, reimburse, comment, isdelete, updatestatus, uuid, ymd, targetid, lat, lng,sourceid, haveinvoice, sourceuuid) VALUES (%d, %d, %d, %d, %d, %d, '%s', %d, %d, '%s', %d, %d, %.10f, %.10f, %d, %d, '%s')";
	        return String.format(Locale.US, sql, getTableName(), getMoney(), subTypeId, outgoDate, getAccountId(), getProjectId(), reimburse, escapeSql(comment), isDeleted() ? 1 : 0, isEnable() ? 1 : 0, escapeSql(getUuid()), SimpleDate.toDateNumber(outgoDate * 1000), getTargetId(), latitude, longitude,sourceId,haveInvoice?1:0,escapeSql(sourceUuid));
    	}
    	else {
	        final String sql = "INSERT INTO %s (money, subtypeid, outgodate, accountid, projectid, reimburse, comment, isdelete, updatestatus, uuid, ymd, targetid, lat, lng) VALUES (%d, %d, %d, %d, %d, %d, '%s', %d, %d, '%s', %d, %d, %.10f, %.10f)";
	        return String.format(Locale.US, sql, getTableName(), getMoney(), subTypeId, outgoDate, getAccountId(), getProjectId(), reimburse, escapeSql(comment), isDeleted() ? 1 : 0, isEnable() ? 1 : 0, escapeSql(getUuid()), SimpleDate.toDateNumber(outgoDate * 1000), getTargetId(), latitude, longitude);
    	}
    }
    
    @Override
    protected final String updateSql() {
    	if (FrameManager.sourceType == 2) {
	        final String sql = "UPDATE %s SET money = %d, subtypeid = %d, outgodate = %d, accountid = %d, projectid = %d, reimburse = %d, comment = '%s', isdelete = %d, updatestatus = %d, uuid = '%s', ymd = %d , targetid = %d, lat = %.10f, lng = %.10f, sourceid = %d, haveinvoice = %d, sourceuuid = '%s' WHERE id = %d";
	        return String.format(Locale.US, sql, getTableName(), getMoney(), subTypeId, outgoDate, getAccountId(), getProjectId(), reimburse, escapeSql(comment), isDeleted() ? 1 : 0, isEnable() ? 1 : 0, escapeSql(getUuid()), SimpleDate.toDateNumber(outgoDate * 1000), getTargetId(), latitude, longitude,sourceId,haveInvoice?1:0,escapeSql(sourceUuid), getRecordId());
    	}
    	else {
	        final String sql = "UPDATE %s SET money = %d, subtypeid = %d, outgodate = %d, accountid = %d, projectid = %d, reimburse = %d, comment = '%s', isdelete = %d, updatestatus = %d, uuid = '%s', ymd = %d , targetid = %d, lat = %.10f, lng = %.10f WHERE id = %d";
	        return String.format(Locale.US, sql, getTableName(), getMoney(), subTypeId, outgoDate, getAccountId(), getProjectId(), reimburse, escapeSql(comment), isDeleted() ? 1 : 0, isEnable() ? 1 : 0, escapeSql(getUuid()), SimpleDate.toDateNumber(outgoDate * 1000), getTargetId(), latitude, longitude, getRecordId());
    	}
    }
    
    @Override
    protected final void deleteGeneratedRows() {
    }

	/**
	 * Appends one <o> element per matching row to sb and returns how many were written; 0 when the
	 * query returns nothing. With delta true, a row also qualifies when any of its attachments
	 * (biztype 0) has updatestatus 0. GROUP BY o.id keeps that join from repeating a row.
	 */
	public static int appendMonthXml(long year, long month, final StringBuffer sb, boolean delta) {
		int count = 0;
		String sql = "select o.id as id, o.uuid as uuid, o.money as money, s.uuid as stuuid, o.outgodate as dt, a.uuid as accuuid, p.uuid as prjuuid, t.uuid as tgtuuid, o.reimburse as reimburse, o.comment as comment, o.lng as lng, o.lat as lat, o.isdelete as isdelete ";
		if(FrameManager.sourceType == 2)
			sql += ", o.haveinvoice as haveinvoice, o.sourceid as sourceid ";
		sql += "from TBL_OUTGOINFO o JOIN TBL_OUTGOSUBTYPEINFO s ON s.id = o.subtypeid "
				+ "JOIN TBL_PROJECTINFO p ON p.id = o.projectid "
				+ "JOIN TBL_ACCOUNTINFO a ON a.id = o.accountid "
				+ "LEFT JOIN TBL_TRADETARGET t ON t.id = o.targetid ";
        if (delta) {
            sql += "LEFT JOIN TBL_ATTACHMENTS m ON o.id = m.bizid AND m.biztype = 0 where o.uuid IS NOT NULL AND o.uuid <> '' AND (o.updatestatus = 0 OR m.updatestatus = 0) AND ";
        } else {
            sql += "where o.uuid IS NOT NULL AND o.uuid <> '' AND o.updatestatus = 0 AND ";
        }
		// Rows whose ymd lies between 10000*year+100*month and that value plus 99 are taken, so
		// year 1, month 2 selects ymd 10200 through 10299. Payback-linked and schedule-generated
		// rows are left out.
		sql += String.format("o.paybackid=0 AND o.scheduleoutgoid = 0 AND o.ymd >= %d AND o.ymd < %d GROUP BY o.id", 10000*year+100*month, 10000*year+100*month+99);


		Cursor cursor = null;

		try {
			cursor = FrameManager.getInstance().getDatabase().rawQuery(sql, null);

			if (cursor == null) {
				return count;
			}
			
			if (!cursor.moveToFirst()) {
				return count;
			}

			count = cursor.getCount();
			// One modify time is fetched per month and written as <ar> on every row.
			long modifyTime = (count > 0) ? UserInfo.queryModifyTime(year, month, false) : 0;
			// A single placeholder outgo is passed to every appendSharesXml call.
			OutgoInfo outgo = new OutgoInfo(false);

			for (int i = 0; i < count; ++i) {

				// Each exported id is recorded with SyncManager.
				SyncManager.addId(SyncManager.TYPE_OUTGO, cursor.getLong(cursor.getColumnIndexOrThrow("id")));
				sb.append("<o>")
				.append("<r>").append(cursor.getString(cursor.getColumnIndexOrThrow("uuid"))).append("</r>")
				.append("<ab>").append(formatDouble(toAmount(cursor.getLong(cursor.getColumnIndexOrThrow("money"))), 2)).append("</ab>")
				.append("<ac>").append(cursor.getString(cursor.getColumnIndexOrThrow("stuuid"))).append("</ac>")
				.append("<ap>").append(cursor.getLong(cursor.getColumnIndexOrThrow("dt"))).append("</ap>")
				.append("<af>").append(cursor.getString(cursor.getColumnIndexOrThrow("accuuid"))).append("</af>")
				.append("<ag>").append(cursor.getString(cursor.getColumnIndexOrThrow("prjuuid"))).append("</ag>")
				.append("<ah>");

				String targetUuid = cursor.getString(cursor.getColumnIndexOrThrow("tgtuuid"));
				// A null or empty target uuid, which the LEFT JOIN allows, gives an empty
				// <ah></ah>.
				if(targetUuid != null && targetUuid.length() > 0)
					sb.append(targetUuid);
				sb.append("</ah>");

				double lng = cursor.getDouble(cursor.getColumnIndexOrThrow("lng"));
				double lat = cursor.getDouble(cursor.getColumnIndexOrThrow("lat"));
				// Coordinates are written only when both are nonzero, so a point with either
				// coordinate exactly 0 is not exported.
				if (lng != 0 && lat != 0) {
				    sb.append("<bv>").append(lng).append("</bv>");
				    sb.append("<bw>").append(lat).append("</bw>");
				}
				sb.append("<ak>").append(cursor.getInt(cursor.getColumnIndexOrThrow("reimburse"))).append("</ak>")
						.append("<aq>").append(escapeXml(cursor.getString(cursor.getColumnIndexOrThrow("comment")))).append("</aq>")
						.append("<al>").append(cursor.getInt(cursor.getColumnIndexOrThrow("isdelete"))).append("</al>")
						.append("<am>");
				MemberShare.appendSharesXml(outgo, cursor.getInt(cursor.getColumnIndexOrThrow("id")), sb);

				sb.append("</am>")
				    .append("<ar>").append(modifyTime).append("</ar>");
				if (FrameManager.sourceType == 2) {
					sb
					.append("<cb>").append(cursor.getInt(cursor.getColumnIndexOrThrow("haveinvoice"))).append("</cb>")
					.append("<cc>");
					long id = cursor.getLong(cursor.getColumnIndexOrThrow("sourceid"));
					// sourceid 0 gives an empty <cc>; only positive ids are turned back into a
					// travel-plan uuid.
					if (id > 0)
						sb.append(DataEntity.queryStringById("TBL_TRAVELPLANS", "uuid", (int)id));
					sb.append("</cc>");
				}
				if (FrameManager.sourceType == 1) {
					sb.append("<bz>");
					Attachment.appendXml(0, cursor.getInt(cursor.getColumnIndexOrThrow("id")), sb);
					sb.append("</bz>");
				}
				sb.append("</o>");
				cursor.moveToNext();
			}

		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return count;  
	}    

	/**
	 * Returns null for a null element or when any step throws, including a failed cast or a share
	 * or attachment that fails to parse.
	 */
	public static OutgoInfo fromXml(Element element) {
		if (element == null) {
			return null;
		}

		OutgoInfo outgo = null;

		try {
			outgo = (OutgoInfo) XmlEntity.parseInto(element, new OutgoInfo(false));
			// getElementsByTagName searches every descendant, so each nested <an> becomes a member
			// share of this outgo.
			NodeList nodes = element.getElementsByTagName("an");

			for (int i = 0, n = nodes.getLength(); i < n; ++i) {
				MemberShare ms = MemberShare.fromXml((Element)nodes.item(i), outgo);
				outgo.getMembers().add(ms);
			}    
			if (FrameManager.sourceType == 1) {
				NodeList nodeList = element.getElementsByTagName("ca");
				if (nodeList != null) {
					for (int i = 0; i < nodeList.getLength(); ++i) {
						element = (Element) nodeList.item(i);
						Attachment attachment = (Attachment) Attachment.parseInto(element, new Attachment());
						// Marked so that deleteUnlinkedAttachments saves it against this outgo
						// even if it already has an id.
						attachment.setClearUuid(true);
						outgo.attachments.add(attachment);
					}
				}
			}

		} catch (Exception e) {
			outgo = null; }


		return outgo;
	}

	/**
	 * Returns null when no row has this id or when loading throws; the cursor is closed on every
	 * path.
	 */
	public static OutgoInfo loadById(long outgoId) {
		OutgoInfo outgoInfo = null;

        String sql = "select * from TBL_OUTGOINFO where id = " + outgoId;
        Cursor cursor = null;
		try {
			cursor = FrameManager.getInstance().getDatabase().rawQuery(sql, null);

			if (cursor == null) {
				return outgoInfo;
			}

			if (!cursor.moveToFirst()) {
				return outgoInfo;
			}

			outgoInfo = new OutgoInfo(false);
			// The id is set before loading because the row data and the attachment and member
			// queries that follow are all tied to this record.
			outgoInfo.setRecordId(outgoId);
			outgoInfo.loadFromCursor(cursor);
			outgoInfo.attachments = Attachment.listByBiz(0, outgoId);
			MemberShare.loadAllFor(outgoInfo);
		} catch (Exception e) {
			outgoInfo = null;
		} finally {
			if (null != cursor) {
				cursor.close();
			}
		}

		return outgoInfo;
	}

    public final void setSubTypeId(long subTypeId) {
        this.subTypeId = subTypeId;
    }

    public final long getSubTypeId() {
        return this.subTypeId;
    }
    
    public final void setOutgoDate(long date) {
        this.outgoDate = date;
    }

    public final long getOutgoDate() {
        return this.outgoDate;
    }

    public final void setComment(String comment) {
        this.comment = comment;
    }

    public final String getComment() {
        return this.comment;
    }
    
    public final void setLongitude(double longitude) {
        this.longitude = longitude;
    }
    
    public final void setLatitude(double latitude) {
        this.latitude = latitude;
    }
    
    public final void setAttachments(ArrayList attachments) {
        this.attachments = attachments;
    }
    
    public final ArrayList getAttachments() {
        return this.attachments;
    }
    
	/**
	 * Saves attachments that are new or flagged to clear their uuid, linking them to this record
	 * with biztype 0, then deletes every stored biztype 0 attachment for this record whose id is
	 * not in the list.
	 */
	private void deleteUnlinkedAttachments() {
		ArrayList attachs = this.attachments;

		StringBuffer ids = new StringBuffer();
		for (Iterator iter = attachs.iterator(); iter.hasNext();) {
			Attachment element = (Attachment) iter.next();

			if (element.getRecordId() <= 0 || element.isClearUuid()) 
			{
				element.setBizId(getRecordId());
				element.setBizType(0);
				element.save();
			}
			ids.append(element.getRecordId());
			// The list's last element is compared by reference, so ", " goes between ids but not
			// after the last one.
			if (element != attachs.get(attachs.size() - 1))
				ids.append(", ");
		}

		String sql = String.format("SELECT id FROM TBL_ATTACHMENTS WHERE biztype = %s AND bizid = %d AND ID NOT IN (%s)",
								   0, getRecordId(), ids);
		Cursor cursor = FrameManager.getInstance().getDatabase().rawQuery(sql, null);

		if (cursor != null && cursor.moveToFirst()) {
			do
			{
                Attachment.deleteById(cursor.getLong(0));
			}
			while (cursor.moveToNext());
		}
		if ( cursor != null )
			cursor.close();

	}
    

    @Override
    public final void save() {
        if (!existsById("TBL_OUTGOSUBTYPEINFO", subTypeId)) {
            Log.e("WAC_Outgo", "Invalide outgo sub type when save data");
        } else if (!existsById("TBL_ACCOUNTINFO", getAccountId())) {
            Log.e("WAC_Outgo", "Invalide account when save data");
        } else if (!existsById("TBL_PROJECTINFO", getProjectId())) {
            Log.e("WAC_Outgo", "Invalide project when save data");
        } else {
        	if (FrameManager.sourceType == 2) {
	            if (!existsById("TBL_TRAVELPLANS", sourceId)) {
	                Log.e("WAC_Outgo", "Invalide sourceid: " + sourceId + " when save data");
	            }
        	}
            
            // A live record is saved only when membersMatchMoney() holds; deleted records skip
            // that check.
            if (isDeleted() || membersMatchMoney()) {
                // An existing record that did not come from XML has its id removed from
                // SyncManager before saving.
                if (!isXmlLoaded() && getRecordId() > 0) {
                	SyncManager.removeId(SyncManager.TYPE_OUTGO, getRecordId());                 	
                }
                saveWithMembers();
                if (!isDeleted()) {
                    // Each save of a live record adds one to the subtype's refcount, and to the
                    // target's when a target is set, so saving the same record twice counts it
                    // twice.
                    String sql = "UPDATE TBL_OUTGOSUBTYPEINFO SET refcount = refcount+1 WHERE id = " + subTypeId;
                    FrameManager.getInstance().getDatabase().execSQL(sql);
                    if (getTargetId() > 0) {
                        sql = "UPDATE TBL_TRADETARGET SET refcount = refcount+1 WHERE id = " + getTargetId();
                        FrameManager.getInstance().getDatabase().execSQL(sql);
                    }
                }                
                // A deleted record loses all of its attachments; a live one keeps only those still
                // in its list.
                if(isDeleted())
                    Attachment.deleteByBiz(0, getRecordId());
                else
                    deleteUnlinkedAttachments();
            } else {
                Log.e("WAC_Outgo", "Money conflict with member shares!");
            }
        }
    }
    
    @Override
    public final void delete() {
        // For a payback-linked row, only PaybackRecord.resetProfit is called: the row and its
        // attachments are left in place.
        if (paybackId > 0) {
            PaybackRecord.resetProfit(paybackId);
        } else {
            super.delete();
            Attachment.deleteByBiz(0, getRecordId());
        }
    }
}
