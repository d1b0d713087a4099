package com.lanrovan.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.lanrovan.FrameManager;
import com.lanrovan.sync.SyncManager;
import com.lanrovan.util.PinyinUtil;

import java.util.Locale;

import org.w3c.dom.Element;

/**
 * Stores a trade target in TBL_TRADETARGET: a name with a pinyin copy, an enabled flag, an order
 * number, an update status, an optional source/sourceId pair and coordinates. XML is read through
 * setXmlField/fromXml and written by formatInto. exportPending uses formatInto to serialise every
 * row with updatestatus 0 and a non-empty uuid. Rows are loaded by id or by case-insensitive name
 * and written by save, which updates when the uuid resolves to an existing id and inserts
 * otherwise. delete keeps the row but disables it when the target has a uuid or is used by
 * transactions or schedules, and physically removes it otherwise. replaceId and buildExistenceSql
 * cover the same five tables that reference targetid.
 */
public final class TradeTarget extends NamedRecord {

    /**
     * Tags are the same ones formatInto writes, and unknown tags are ignored. Non-numeric text in
     * "w", "u", "bx", "bv" or "bw" throws NumberFormatException to the caller.
     */
    @Override
    protected final void setXmlField(String tag, String value) {
        if (tag == null || value == null)
            return;
        if (tag.equalsIgnoreCase("r")) {
            this.setUuid(value);
        } else if (tag.equalsIgnoreCase("s")) {
            this.setName(value);
        } else if (tag.equalsIgnoreCase("w")) {
            this.setOrderNo(Long.parseLong(value));
        } else if (tag.equalsIgnoreCase("u")) {
            // Any positive integer counts as enabled, so "1" and "2" both enable and "0" disables.
            this.setEnabled(Integer.parseInt(value) > 0);
        } else if (tag.equalsIgnoreCase("bx")) {
            source = Long.parseLong(value);
        } else if (tag.equalsIgnoreCase("by")) {
            setSourceId(value);
        } else if (tag.equalsIgnoreCase("bv")) {
            longitude = Double.parseDouble(value);
        } else if (tag.equalsIgnoreCase("bw")) {
            latitude = Double.parseDouble(value);
        }
    }

    /** 从XML节点数据创建对象： */
    public static TradeTarget fromXml(Element xmlEnt) {
        if (xmlEnt == null)
            return null;

        // The direct import of first-level children is tried first. XmlEntity.parseInto is the
        // fallback when that reports failure.
        TradeTarget target = new TradeTarget();
        // 先通过xmlEnt的第一级子节点来提取对象；如果没有拿到，则用旧方法来处理：
        if (target.importFromXml(xmlEnt))
            return target;
        return (TradeTarget) XmlEntity.parseInto(xmlEnt, target);
    }

    @Override
    public final void formatInto(StringBuffer xml) {
        xml.append("<g><r>");
        xml.append(getUuid());
        xml.append("</r>");
        xml.append("<s>");
        xml.append(escapeXml(getName()));
        xml.append("</s><w>");
        xml.append(getOrderNo());
        xml.append("</w><u>");
        xml.append(isEnabled() ? 1 : 0);
        xml.append("</u>");

		// The source pair is only written when source is non-zero, matching the rule that sourceId
		// matters only when a source is set.
		if (source != 0) {
			xml.append("<bx>");
			xml.append(source);
			xml.append("</bx>");

			xml.append("<by>");
			xml.append(getSourceId());
			xml.append("</by>");
		}

		// Coordinates are only written when both are non-zero, so a target whose latitude or
		// longitude is exactly 0 exports no position.
		if (longitude != 0 && latitude != 0) {
			xml.append("<bv>");
			xml.append(longitude);
			xml.append("</bv>");

			xml.append("<bw>");
			xml.append(latitude);
			xml.append("</bw>");
		}

        xml.append("<nameCheck>1</nameCheck>");

        xml.append("</g>");
    }

    /**
     * 导出所有未同步的收款人和付款人到一个字符串中
     * @param tradeTargetsBuf 保存格式化完成的一个或多个收款人的XML的缓冲区
     */
    public static int exportPending(StringBuffer tradeTargetsBuf) {
        if (tradeTargetsBuf == null)
            return 0;

        Cursor c = null;
        try {
            // Pending means updatestatus 0 and a non-empty uuid. Rows without a uuid are never
            // exported here.
            String sql = "select * from TBL_TRADETARGET where updatestatus = 0 AND (uuid IS NOT NULL AND uuid <> '')";
            c = FrameManager.getInstance().getDatabase().rawQuery(sql, null);
            if (c == null)
                return 0;
            if (!c.moveToFirst())
                return 0;

            // The returned count is the number of rows formatted into the buffer.
            int result = c.getCount();

            // One instance is reused for every row. sourceId is only reassigned when source is
            // non-zero, but formatInto skips it in that case, so a stale value from an earlier row
            // is never written.
            TradeTarget target = new TradeTarget();
            String uuid;
            for (int i = 0; i < result; ++i) {
                target.setName(c.getString(c.getColumnIndexOrThrow("name")));
                target.setEnabled(c.getLong(c.getColumnIndexOrThrow("enable")) > 0L);
                uuid = c.getString(c.getColumnIndexOrThrow("uuid"));
                target.setUuid(uuid == null ? "" : uuid);
                target.setOrderNo(c.getLong(c.getColumnIndexOrThrow("orderno")));

                target.source = c.getLong(c.getColumnIndexOrThrow("source"));
				if (target.source != 0)
					target.setSourceId(c.getString(c.getColumnIndexOrThrow("sourceid")));

				target.longitude = c.getDouble(c.getColumnIndexOrThrow("lng"));
				target.latitude = c.getDouble(c.getColumnIndexOrThrow("lat"));

                target.formatInto(tradeTargetsBuf);
                c.moveToNext();
            }
            return result;

        } finally {
            if (c != null)
                c.close();
        }
    }

    public static TradeTarget findById(long id) {
        if (id <= 0)
            return null;

        Cursor c = null;
        try {
            c = FrameManager.getInstance().getDatabase().rawQuery(
                    "select * from TBL_TRADETARGET where id = " + id, null);
            if (c == null)
                return null;
            if (!c.moveToFirst())
                return null;

            TradeTarget target = new TradeTarget();
            target.setRecordId(id);
            target.setName(c.getString(c.getColumnIndexOrThrow("name")));
            target.setEnabled(c.getLong(c.getColumnIndexOrThrow("enable")) > 0L);
            target.setUuid(c.getString(c.getColumnIndexOrThrow("uuid")));
            target.setOrderNo(c.getLong(c.getColumnIndexOrThrow("orderno")));
            // Two separate flags are set: setEnabled comes from the enable column and setEnable
            // from updatestatus. save writes them back to those same columns.
            target.setEnable(c.getLong(c.getColumnIndexOrThrow("updatestatus")) > 0L);

            target.source = c.getLong(c.getColumnIndexOrThrow("source"));
			if (target.source != 0)
				target.setSourceId(c.getString(c.getColumnIndexOrThrow("sourceid")));

			target.longitude = c.getDouble(c.getColumnIndexOrThrow("lng"));
			target.latitude = c.getDouble(c.getColumnIndexOrThrow("lat"));

            return target;
        } catch (Exception e) {
            return null;
        } finally {
            if (c != null)
                c.close();
        }
    }

    public static TradeTarget findTargetByName(String name) {
        if (name == null || name.length() <= 0)
            return null;

        Cursor c = null;
        try {
            c = FrameManager.getInstance().getDatabase().rawQuery(
                    "select * from TBL_TRADETARGET where LOWER(name) = LOWER('" + escapeSql(name) + "')", null
            );
            if (c == null)
                return null;
            if (!c.moveToFirst())
                return null;

            TradeTarget target = new TradeTarget();
            // Walks the matching rows until it reaches an enabled one. If none is enabled, the
            // values of the last row are returned. Unlike findById, sourceId is read even when
            // source is 0.
            do {
                target.setRecordId(c.getInt(c.getColumnIndexOrThrow("id")));
                target.setName(c.getString(c.getColumnIndexOrThrow("name")));
                target.setEnabled(c.getLong(c.getColumnIndexOrThrow("enable")) > 0L);
                target.setUuid(c.getString(c.getColumnIndexOrThrow("uuid")));
                target.setOrderNo(c.getLong(c.getColumnIndexOrThrow("orderno")));
                target.setEnable(c.getLong(c.getColumnIndexOrThrow("updatestatus")) > 0L);

                target.source = c.getLong(c.getColumnIndexOrThrow("source"));
                target.setSourceId(c.getString(c.getColumnIndexOrThrow("sourceid")));

                target.longitude = c.getDouble(c.getColumnIndexOrThrow("lng"));
                target.latitude = c.getDouble(c.getColumnIndexOrThrow("lat"));
            } while (!target.isEnabled() && c.moveToNext());

            return target;
        } catch (Exception e) {
            return null;
        } finally {
            if (c != null)
                c.close();
        }
    }

    /**
     * Points every shortcut, schedule and transaction row that used oldId at newId, leaving no
     * reference to the old target.
     */
    @Override
    protected final void replaceId(long oldId, long newId) {
        SQLiteDatabase db = FrameManager.getInstance().getDatabase();
        db.execSQL(String.format("update TBL_SHORTCUTSINFO set targetid = %d where targetid = %d", newId, oldId));
        db.execSQL(String.format("update TBL_SCHEDULEOUTGOINFO set targetid = %d where targetid = %d", newId, oldId));
        db.execSQL(String.format("update TBL_SCHEDULEINCOMEINFO set targetid = %d where targetid = %d", newId, oldId));
        db.execSQL(String.format("update TBL_INCOMEINFO set targetid = %d where targetid = %d", newId, oldId));
        db.execSQL(String.format("update TBL_OUTGOINFO set targetid = %d where targetid = %d", newId, oldId));
    }

    /**
     * Returns an id from any of the five referencing tables. A non-empty result means the target
     * is still in use.
     */
    @Override
    protected final String buildExistenceSql() {
        long id = getRecordId();
        return String.format("select id from TBL_SHORTCUTSINFO where targetid = %d union all "
                + "select id from TBL_SCHEDULEOUTGOINFO where targetid = %d union all "
                + "select id from TBL_SCHEDULEINCOMEINFO where targetid = %d union all "
                + "select id from TBL_INCOMEINFO where targetid = %d union all "
                + "select id from TBL_OUTGOINFO where targetid = %d ",
                id, id, id, id, id);
    }

    /**
     * Saving without a name does nothing. For a stored record that was not loaded from XML, the
     * existing comment applies: its id is first dropped from SyncManager under the TYPE_SHORTCUT
     * type.
     */
    @Override
    public final void save() {
        // 名称作为必需的数据，此处先看有没有：
        if (getName() == null || getName().length() <= 0)
            return;

        // 如果对象是手机上面实际保存的数据，则其loadedFromXml必定无效；
        // 否则对象是与手机上面的数据做比较而得到的新数据：
        if (!isXmlLoaded() && getRecordId() > 0)
            SyncManager.removeId(SyncManager.TYPE_SHORTCUT, getRecordId());

        if (resolveIdFromUuid()) {
            // Locale.US keeps the decimal separator in %.10f a dot whatever the device locale. The
            // pinyin column is recomputed from the name on every save.
            String sql = String.format(Locale.US,
                "UPDATE %s SET name = '%s', pinyin = '%s', enable = %d, uuid = '%s', orderno = %d, updatestatus = %d, source = %d, sourceid = '%s', lng = %.10f, lat = %.10f WHERE id = %d",
                getTableName(),
                escapeSql(getName()),
				escapeSql(PinyinUtil.toPinyin(getName())),
                isEnabled() ? 1 : 0, escapeSql(String.valueOf(getUuid())),
				getOrderNo(), isEnable() ? 1 : 0,
				source, escapeSql(getSourceId() == null ? "" : getSourceId()),
				longitude, latitude,
				getRecordId());
            FrameManager.getInstance().getDatabase().execSQL(sql);
        } else {
            String sql = String.format(Locale.US,
                "INSERT INTO %s (uuid, name, pinyin, enable, orderno, updatestatus, source, sourceid, lng, lat) VALUES ('%s', '%s', '%s', %d, %d, %d, %d, '%s', %.10f, %.10f)",
                getTableName(), escapeSql(String.valueOf(getUuid())),
                escapeSql(getName()),
				escapeSql(PinyinUtil.toPinyin(getName())),
                isEnabled() ? 1 : 0,
				getOrderNo(), isEnable() ? 1 : 0,
				source, escapeSql(getSourceId() == null ? "" : getSourceId()),
				longitude, latitude
			);
            FrameManager.getInstance().getDatabase().execSQL(sql);
            // The new record id is taken as the table's highest id after the insert.
            setRecordId(maxId(getTableName()));
        }
    }

    @Override
    public final void delete() {
        if (getRecordId() <= 0)
            return;

        boolean setIsDelete = false;
        if (getRecordId() > 0) {
            // Targets with a uuid, or referenced by transactions or schedules, are only marked
            // deleted. Only a local, unused target is removed outright.
            if (getUuid() != null && getUuid().length() > 0)
                setIsDelete = true;
            else if (isReferred("TBL_OUTGOINFO", "targetid")
                    || isReferred("TBL_INCOMEINFO", "targetid"))
                setIsDelete = true;
            else if (isReferred("TBL_SCHEDULEOUTGOINFO", "targetid")
                    || isReferred("TBL_SCHEDULEINCOMEINFO", "targetid"))
                setIsDelete = true;
        }
        if (setIsDelete) {
            // Both flags are cleared and saved, so the row gets enable 0 and updatestatus 0.
            // exportPending then picks it up and sends it with <u>0</u>.
            setEnabled(false);
            setEnable(false);
            save();
        } else {
            deleteById("TBL_TRADETARGET", getRecordId());
        }
    }

    /**
     * Counts rows in the given table whose field equals this record id. Blank arguments and query
     * errors both answer false, with errors logged.
     */
    private boolean isReferred(String dbTable, String field) {
        if (dbTable == null || dbTable.length() <= 0)
            return false;
        if (field == null || field.length() <= 0)
            return false;

        Cursor c = null;
        try {
            c = FrameManager.getInstance().getDatabase().rawQuery(
                    "" +
							"select count(*) from " + dbTable + " where " +
							field + " = " + getRecordId(), null
			);
            if (c == null)
                return false;
            if (!c.moveToFirst())
                return false;

            return c.getInt(0) > 0;
        } catch (Exception e) {
            Log.e("TradeTarget", "isReferredInTable e=" + e.getMessage());
            return false;
        } finally {
            if (c != null)
                c.close();
        }
    }

    /**
     * 通过收款人ID取得收款人名称
     */
    public static String nameOf(long id) {
		// The id is narrowed to int before the lookup.
		return queryStringById("TBL_TRADETARGET", "name", (int)id);
    }

    public final void setLatitude(double latitude) {
		this.latitude = latitude;
	}

    public final double getLatitude() {
		return this.latitude;
	}

    public final void setLongitude(double longitude) {
		this.longitude = longitude;
	}

    public final double getLongitude() {
		return this.longitude;
	}


    /** 构造函数，构造为空对象 */
    public TradeTarget() {
		// Every instance is bound to TBL_TRADETARGET.
		super("TBL_TRADETARGET");
	}

	/**
	 * A coordinate of 0 is treated as unset by formatInto.
	 */
	private double latitude;
    private double longitude;

   	public void setSource(long source) {
		this.source = source;
	}

	public long getSource() {
		return this.source;
	}

	public void setSourceId(String sourceId) {
		// null is normalised to an empty string, so getSourceId and the SQL written by save never
		// see null.
		this.sourceId = (sourceId != null ? sourceId : "");
	}

	public String getSourceId() {
		return this.sourceId != null ? this.sourceId : "";
	}

	/**
	 * A source of 0 means no source, and then sourceId is neither exported nor read by findById or
	 * exportPending.
	 */
	private long source = 0;
	private String sourceId = "";
}
