/*
 * Manages rows of TBL_PROJECTINFO that five other tables reference through their projectid column.
 * fromXml first tries importFromXml and falls back to XmlEntity.parseInto, which passes element
 * values to setXmlField. appendUnsyncedXml goes the other way and turns stored rows back into f
 * elements through formatInto. buildExistenceSql and replaceId cover the same five referencing
 * tables, and save drops the record from sync tracking before delegating to the inherited save.
 */
package com.lanrovan.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanrovan.FrameManager;
import com.lanrovan.UserProfileDao;
import com.lanrovan.sync.SyncManager;

import org.w3c.dom.Element;

public final class ProjectInfo extends NamedRecord
{
    public ProjectInfo()
    {
        super("TBL_PROJECTINFO");
    }

    public static ProjectInfo fromXml(Element rootNode)
    {
        if (rootNode == null) {

            return null;
        } else {

            ProjectInfo project = new ProjectInfo();
            if (project.importFromXml(rootNode)) {
                return project;
            }
            project = (ProjectInfo) XmlEntity.parseInto(rootNode, project);
            return project;
        }
    }

    /**
     * Selects rows with a non-empty uuid and updatestatus 0, copies each into one reused instance
     * and appends its f element. Returns the number of rows, or 0 when none match. Each field that
     * formatInto writes is set again for every row, so no value carries over from one row to the
     * next.
     */
    public static int appendUnsyncedXml(StringBuffer outXML)
    {
        String sql = "select * from TBL_PROJECTINFO where ( uuid IS NOT NULL AND uuid <> '' ) AND updatestatus = 0";
        int count = 0;
        Cursor cursor = null;
        try{
            cursor = FrameManager.getInstance().getDatabase().rawQuery(sql, null);
            if (cursor == null || !cursor.moveToFirst()) {
                return 0;
            }
            count = cursor.getCount();
            ProjectInfo project = new ProjectInfo();
            for (int i = 0; i < count; ++i) {
                project.setName(cursor.getString(cursor.getColumnIndexOrThrow("name")));
                project.setEnabled(cursor.getLong(cursor.getColumnIndexOrThrow("enable")) > 0);
                project.setDefault(cursor.getLong(cursor.getColumnIndexOrThrow("isdefault")) > 0);
                project.setUuid(cursor.getString(cursor.getColumnIndexOrThrow("uuid")));
                project.setOrderNo(cursor.getLong(cursor.getColumnIndexOrThrow("orderno")));

                project.formatInto(outXML);

                cursor.moveToNext();
            }
        }finally{
            if(cursor != null){
                cursor.close();
            }
        }

        return count;
    }

    /**
     * Uses the prjDefault profile property, or 1 when it is unset, if existsEnabled confirms that
     * id. Otherwise it falls back to DataEntity.queryFirstId on the table.
     */
    public static long getDefaultId()
    {
        long defPrjId = UserProfileDao.getLongProperty(
                "prjDefault", 1L);
        if (!existsEnabled("TBL_PROJECTINFO", defPrjId)) {
            defPrjId = DataEntity.queryFirstId("TBL_PROJECTINFO");
        }

        return defPrjId;
    }

    /**
     * Builds one union of id lists from the five tables that hold a projectid, each filtered by
     * this record's id.
     */
    @Override
    protected final String buildExistenceSql()
    {
        long id = this.getRecordId();

        return String
                .format("select id from TBL_SHORTCUTSINFO where projectid = %d union all select id from TBL_SCHEDULEOUTGOINFO where projectid = %d union all select id from TBL_SCHEDULEINCOMEINFO where projectid = %d union all select id from TBL_INCOMEINFO where projectid = %d union all select id from TBL_OUTGOINFO where projectid = %d ",
                        id, id, id, id, id);

    }

    /**
     * Points every projectid equal to oldId at newId in the same five tables that
     * buildExistenceSql checks, one statement per table.
     */
    @Override
    protected final void replaceId(long oldId, long newId)
    {
        SQLiteDatabase db = FrameManager.getInstance().getDatabase();

        String sql = String
                .format("update TBL_SHORTCUTSINFO set projectid = %d where projectid = %d",
                        newId, oldId);
        db.execSQL(sql);

        sql = String
                .format("update TBL_SCHEDULEOUTGOINFO set projectid = %d where projectid = %d",
                        newId, oldId);
        db.execSQL(sql);

        sql = String
                .format("update TBL_SCHEDULEINCOMEINFO set projectid = %d where projectid = %d",
                        newId, oldId);
        db.execSQL(sql);

        sql = String
                .format("update TBL_INCOMEINFO set projectid = %d where projectid = %d",
                        newId, oldId);
        db.execSQL(sql);

        sql = String
                .format("update TBL_OUTGOINFO set projectid = %d where projectid = %d",
                        newId, oldId);
        db.execSQL(sql);
    }

    /**
     * Accepts r, s, w, u and v, where u and v count as true when greater than 0. A non-numeric w,
     * u or v makes the parse throw.
     */
    @Override
    protected final void setXmlField(String key, String value)
    {
        if (key == null || value == null) {
            return;
        }

        if (key.equalsIgnoreCase("r")) {
            this.setUuid(value);
        } else if (key.equalsIgnoreCase("s")) {
            this.setName(value);
        } else if (key.equalsIgnoreCase("w")) {
            this.setOrderNo(Long.parseLong(value));
        } else if (key.equalsIgnoreCase("u")) {
            this.setEnabled(Integer.parseInt(value) > 0);
        } else if (key.equalsIgnoreCase("v")) {
            this.setDefault(Integer.parseInt(value) > 0);
        }
    }

    /**
     * Writes r, s, w and u but not the default flag. For uuid a1, name Home, order 3 and enabled,
     * it produces <f><r>a1</r><s>Home</s><w>3</w><u>1</u></f>, provided escapeXml leaves plain
     * text as it is.
     */
    @Override
    public final void formatInto(StringBuffer outXML)
    {
        outXML.append("<f>");

        outXML.append("<r>");
        outXML.append(this.getUuid());
        outXML.append("</r>");

        outXML.append("<s>");
        outXML.append(escapeXml(this.getName()));
        outXML.append("</s>");

        outXML.append("<w>");
        outXML.append(this.getOrderNo());
        outXML.append("</w>");

        outXML.append("<u>");
        outXML.append(this.isEnabled() ? 1 : 0);
        outXML.append("</u>");

        outXML.append("</f>");
    }

    @Override
    public final void save()
    {
        
    	// Before the inherited save runs, a record that has an id and was not loaded from XML is
    	// passed to SyncManager.removeId under TYPE_TRANSFER.
    	if (!this.isXmlLoaded() && this.getRecordId() > 0)
    		SyncManager.removeId(SyncManager.TYPE_TRANSFER, this.getRecordId());

        super.save();
    }

}
