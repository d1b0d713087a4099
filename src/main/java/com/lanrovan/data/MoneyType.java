/*
 * Keeps named records with a short name, a flag, a uuid and an order number in TBL_MONEYTYPE,
 * built from XML and saved locally. fromXml hands a fresh instance to XmlEntity.parseInto, which
 * feeds element values through setXmlField, and save then updates or inserts the row. formatInto
 * writes nothing, buildExistenceSql returns null and replaceId does nothing, so this class writes
 * no XML for these records.
 */
package com.lanrovan.data;

import android.util.Log;

import com.lanrovan.FrameManager;

import org.w3c.dom.Element;

public final class MoneyType extends NamedRecord
{
    private String shortName = "";
    private String flag = "";

    public MoneyType()
    {
        super("TBL_MONEYTYPE");
    }

    public static MoneyType fromXml(Element rootNode)
    {
        if (rootNode == null) {
            return null;
        }

        return (MoneyType) XmlEntity.parseInto(rootNode, new MoneyType());
    }

    private static String sqlText(String value)
    {
        return value == null ? null : value.replace("'", "''");
    }

    @Override
    protected final String buildExistenceSql()
    {
        return null;
    }

    @Override
    protected final void replaceId(long oldId, long newId)
    {
        // Don't need to do anything.
    }

    /**
     * Maps r, s, w, az and ba to the uuid, name, order number, short name and flag. Any exception,
     * such as one from a non-numeric w, is printed and leaves the other fields unchanged.
     */
    @Override
    protected final void setXmlField(String key, String value)
    {
        if (key == null || value == null) {
            return;
        }
        try{
        	if (key.equalsIgnoreCase("r")) {
        		this.setUuid(value);
        	} 	
        	else if (key.equalsIgnoreCase("s")) {
        		this.setName(value);
        	}
        	else if (key.equalsIgnoreCase("w")) {
        		this.setOrderNo(Long.parseLong(value));
        	}
        	else if (key.equalsIgnoreCase("az")) {
        		this.shortName = value;
        	}
        	else if (key.equalsIgnoreCase("ba")) {
        		this.flag = value;
        	}
        }catch(Exception e)
        {
        	e.printStackTrace();
        }
    }

    @Override
    public final void formatInto(StringBuffer outXML)
    {
    }

    /**
     * Name, short name and flag must all be non-empty; the first empty one is logged and the
     * method returns without writing. When resolveIdFromUuid returns true, the row with the
     * current record id is updated. Otherwise a row is inserted and its id is taken from maxId.
     */
    @Override
    public final void save()
    {
        if (this.getName() == null || this.getName().length() <= 0) {
            Log.e("WAC_MoneyType", "Invalide name when save data");
            return;
        }

        if (this.shortName == null || this.shortName.length() <= 0) {
            Log.e("WAC_MoneyType", "Invalide shortname when save data");
            return;
        }

        if (this.flag == null || this.flag.length() <= 0) {
            Log.e("WAC_MoneyType", "Invalide flag when save data");
            return;
        }

        String sql;
        if (this.resolveIdFromUuid()) {

            sql = String
                    .format("UPDATE %s SET name = '%s', shortname = '%s', flag = '%s', uuid = '%s', orderno = %d WHERE id = %d",
                            this.getTableName(), escapeSql(this.getName()),
                            escapeSql(this.shortName),
                            escapeSql(this.flag),
                            sqlText(this.getUuid()),
                            this.getOrderNo(),
                            this.getRecordId());

        } else {

            sql = String.format("INSERT INTO %s (name, shortname, flag, uuid, orderno) VALUES ('%s', '%s', '%s', '%s', %d)",
                            this.getTableName(), escapeSql(this.getName()),
                            escapeSql(this.shortName),
                            escapeSql(this.flag),
                            sqlText(this.getUuid()),
                            this.getOrderNo());
        }

        FrameManager.getInstance().getDatabase().execSQL(sql);

        if (this.getRecordId() <= 0) {
            this.setRecordId(this.maxId(this.getTableName()));
        }
    }

}
