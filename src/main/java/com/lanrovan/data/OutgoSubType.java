/*
 * Maps second-level outgo types between rows of TBL_OUTGOSUBTYPEINFO and a compact XML form for
 * import and export. A subtype's id carries its parent main type's id: id / 10000 gives the
 * parent. That rule drives id allocation in nextId, the parent lookups in loadById, and the
 * per-parent name checks. Reading goes through loadById, fromXml or exportAll, and writing goes
 * through save or delete. Saving a new record relies on parentId being set first, because nextId
 * allocates inside the parent's id block.
 */
package com.lanrovan.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.lanrovan.FrameManager;
import com.lanrovan.sync.SyncManager;
import com.lanrovan.util.PinyinUtil;

import java.util.Map;

import org.w3c.dom.Element;

public final class OutgoSubType extends NamedRecord {
   /**
    * Id of the owning main type, or -1 until it is set. loadById derives it from the record id,
    * setXmlField resolves it from the parent uuid, and callers can also use setParentId.
    */
   private long parentId;
   /**
    * Filled only by loadById, from the star column.
    */
   private boolean starred;
   /**
    * Filled only by loadById, from the refcount column.
    */
   private int refCount;
   
   public OutgoSubType() {
      super("TBL_OUTGOSUBTYPEINFO");
      this.parentId = -1;
      this.starred = false;
      this.refCount = 0;
   }
   
   /**
    * 从XML获取数据.
    * @param element 包含数据的XML.
    * @return 解析后构造的OutgoSubType类.
    */
   public static OutgoSubType fromXml(Element element) {
      // A null element yields null. Otherwise importFromXml is tried first, and
      // XmlEntity.parseInto is the fallback when it returns false.
      if (element != null) {
         OutgoSubType subType = new OutgoSubType();
         if (!subType.importFromXml(element)) {
            subType = (OutgoSubType)XmlEntity.parseInto(element, subType);
         }
         
         return subType;
      }
      
      return null;
   }
   
   /**
    * 导出全部二级支出类型.
    * @param builder 用来组成导出的XML字符串.
    * @return 导出记录的数目.
    */
   public static int exportAll(StringBuffer builder) {
      int count = 0;
      Cursor cursor = null;
      
      try {
         // Joins each subtype to its main type by dividing the subtype id by 10000. Only rows with
         // a non-empty uuid and updatestatus 0 are kept. GROUP BY keeps one row per subtype id.
         cursor = FrameManager.getInstance().getDatabase().rawQuery(
                  "select TBL_OUTGOSUBTYPEINFO.uuid as uuid, "
                  + "TBL_OUTGOSUBTYPEINFO.name as name, "
                  + "TBL_OUTGOSUBTYPEINFO.orderno as orderno, "
                  + "TBL_OUTGOSUBTYPEINFO.enable as enable, "
                  + "TBL_OUTGOMAINTYPEINFO.id as parentid, "
                  + "TBL_OUTGOMAINTYPEINFO.isdefault as isdefault"
                  + " from TBL_OUTGOSUBTYPEINFO, TBL_OUTGOMAINTYPEINFO"
                  + " where ( TBL_OUTGOSUBTYPEINFO.uuid IS NOT NULL AND TBL_OUTGOSUBTYPEINFO.uuid <> '' )"
                  + " AND TBL_OUTGOSUBTYPEINFO.updatestatus = 0"
                  + " AND TBL_OUTGOMAINTYPEINFO.id == TBL_OUTGOSUBTYPEINFO.id / 10000"
                  + " GROUP BY TBL_OUTGOSUBTYPEINFO.id", null);
         if (cursor != null && cursor.moveToFirst()) {
            // The returned count is the cursor's row count, taken before any XML is written.
            count = cursor.getCount();
            // One instance is reused for every row, so each field is overwritten before formatInto
            // runs. formatInto does not write the default flag.
            OutgoSubType subType = new OutgoSubType();
            int i = 0, n = count;
            while (i < n) {
               subType.setName(cursor.getString(cursor.getColumnIndexOrThrow("name")));
               subType.setEnabled(cursor.getLong(cursor.getColumnIndexOrThrow("enable")) > 0);
               subType.setDefault(cursor.getLong(cursor.getColumnIndexOrThrow("isdefault")) > 0);
               subType.setUuid(cursor.getString(cursor.getColumnIndexOrThrow("uuid")));
               subType.setOrderNo(cursor.getLong(cursor.getColumnIndexOrThrow("orderno")));
               subType.parentId = cursor.getLong(cursor.getColumnIndexOrThrow("parentid"));
               subType.formatInto(builder);
               
               cursor.moveToNext();
               ++i;
            }
         }
      } finally {
         if (cursor != null) {
            cursor.close();
         }
      }
         
      return count;
   }
   
   /**
    * 从数据库中获取二级支出类型
    * @param id 二级支出类型的ID.
    * @return 二级支出类型类.
    */
   public static OutgoSubType loadById(long id) {
      OutgoSubType result = null;
      // The id is concatenated straight into the SQL text.
      String sql = "select * from TBL_OUTGOSUBTYPEINFO where id = " + id;
      Cursor cursor = null;
      
      try {
         cursor = FrameManager.getInstance().getDatabase().rawQuery(sql, null);
         if (cursor != null) {
            if (cursor.moveToFirst()) {
               result = new OutgoSubType();
               result.setRecordId(id);
               result.setName(cursor.getString(cursor.getColumnIndexOrThrow("name")));
               result.setEnabled(cursor.getLong(cursor.getColumnIndexOrThrow("enable")) > 0);
               result.setDefault(cursor.getLong(cursor.getColumnIndexOrThrow("isdefault")) > 0);
               result.setUuid(cursor.getString(cursor.getColumnIndexOrThrow("uuid")));
               result.setOrderNo(cursor.getLong(cursor.getColumnIndexOrThrow("orderno")));
               // setEnable here takes updatestatus, while setEnabled above takes the enable
               // column; save writes each back to its own column.
               result.setEnable(cursor.getLong(cursor.getColumnIndexOrThrow("updatestatus")) > 0);
               result.starred = cursor.getInt(cursor.getColumnIndexOrThrow("star")) > 0;
               result.refCount = cursor.getInt(cursor.getColumnIndexOrThrow("refcount"));
               // The parent comes from the id block, for example id 30002 gives parent 3.
               result.parentId = id / 10000;
            }
         }
      } catch (Exception e) {
         // Any failure while reading yields null, the same result as a missing row.
         return null;
      } finally {
         if (cursor != null) {
            cursor.close();
         }
      }
      
      return result;
   }

   @Override
   protected final String buildExistenceSql() {
      long id = getRecordId();
      // Returns one row for each outgo, scheduled outgo or shortcut record that points at this
      // subtype id, with the same id filled into all three placeholders.
      final String format = "select id from TBL_OUTGOINFO where subtypeid = %d"
         + " union all select id from TBL_SCHEDULEOUTGOINFO where subtypeid = %d"
         + " union all select id from TBL_SHORTCUTSINFO where typeid = %d ";
      return String.format(format, id, id, id);
   }
   
   public final void setParentId(long id) {
      this.parentId = id;
   }
   
   @Override
   protected final void replaceId(long oldId, long newId) {
      // Repoints the same three referencing tables that buildExistenceSql checks from oldId to
      // newId.
      SQLiteDatabase db = FrameManager.getInstance().getDatabase();
      db.execSQL(String.format("update TBL_OUTGOINFO set subtypeid = %d where subtypeid = %d", newId, oldId));
      db.execSQL(String.format("update TBL_SCHEDULEOUTGOINFO set subtypeid = %d where subtypeid = %d", newId, oldId));
      db.execSQL(String.format("update TBL_SHORTCUTSINFO set typeid = %d where typeid = %d", newId, oldId));
   }

   /**
    * 从xml文件或xml片段中读取string数据
    * @param tag xml标签，标示这段数据的意义
    * @param content 具体的数据，包含在xml标签内
    */
   @Override
   protected final void setXmlField(final String tag, final String content) {
      if (tag == null || content == null) {
         return;
      }

      // Unknown tags are ignored. The w, u and v tags throw NumberFormatException on non-numeric
      // content.
      if (tag.equalsIgnoreCase("r")) { //uuid
         setUuid(content);
      } else if (tag.equalsIgnoreCase("s")) { //name
         setName(content);
      } else if (tag.equalsIgnoreCase("w")) { //排序号
         setOrderNo(Long.parseLong(content));
      } else if (tag.equalsIgnoreCase("u")) {   //是否可用
         setEnabled(Integer.parseInt(content) > 0);
      } else if (tag.equalsIgnoreCase("v")) { //是否默认
         setDefault(Integer.parseInt(content) > 0);
      } else if (tag.equalsIgnoreCase("aa")) { //一级支出类型的uuid
         // The parent arrives as a main type uuid and is turned back into a local id in
         // TBL_OUTGOMAINTYPEINFO.
         parentId = DataRecord.queryLongByUuid("TBL_OUTGOMAINTYPEINFO", "id", content, 1l);
      }
   }

   /**
    * 二级支出类型的xml格式.
    */
   @Override
   public final void formatInto(StringBuffer builder) {
      builder.append("<e>");
      builder.append("<r>").append(getUuid()).append("</r>");
      // Writes the parent's uuid rather than its id, matching what setXmlField reads back for aa.
      // The parent must exist, because the uuid is read from the result of loadById.
      builder.append("<aa>").append(OutgoMainType.loadById(parentId).getUuid()).append("</aa>");
      // Only the name is XML-escaped; the uuid and numbers are written as they are.
      builder.append("<s>").append(escapeXml(getName())).append("</s>");
      builder.append("<w>").append(getOrderNo()).append("</w>");
      builder.append("<u>").append(isEnabled() ? 1 : 0).append("</u>");
      builder.append("</e>");
   }
   
   /**
    * 检查是否存在重名的情况.
    * @param typeName 二级支出类型的名称.
    * @return 如果该名称已经存在，返回true，否则false.
    */
   @Override
   public final boolean isNameDuplicate(String typeName) {
      boolean result = false;

      if (typeName != null && typeName.length() > 0) {
         // The match ignores case and skips this record's own id. It is limited to the same
         // parent's id block and counts only rows with enable = 1.
         String sql = String.format("select * from %s where LOWER(name) = LOWER('%s') and id <> %d and id / 10000 = %d and enable = 1",
                  getTableName(), DataRecord.escapeSql(typeName), getRecordId(), parentId);

         Cursor cursor = null;
         try {
            cursor = FrameManager.getInstance().getDatabase().rawQuery(sql, null);
            if (cursor != null && cursor.moveToFirst()) {
               result = true;
            }
         } finally {
            if (cursor != null) {
               cursor.close();
            }
         }
      }
      
      return result;
   }

   /**
    * 获取新的二级支出类型ID.
    * @return 新的二级支出类型ID.
    */
   public final long nextId() {
      long id = 0;
      // Searches the parent's block [parent*10000, parent*10000+10000). For parent 3 with ids
      // 30001 to 30005, max is 30005 and the result is 30006.
      String sql = String.format("select max(id) from TBL_OUTGOSUBTYPEINFO where id >= %d AND id < %d",
    		  parentId * 10000, (parentId + 1) * 10000);
      
      Cursor cursor = null;
      try {
         cursor = FrameManager.getInstance().getDatabase().rawQuery(sql, null);
         if (cursor != null && cursor.moveToFirst()) {
            id = cursor.getLong(0);
         }
      } finally {
         if (cursor != null) {
            cursor.close();
         }
      }
      
      // With no rows, max(id) is SQL NULL and getLong returns 0, so the first id in the block is
      // parent*10000+1, for example 30001.
      if (0 == id) {
    	  id = parentId * 10000;
      }
      
      return id + 1;
   }
   
   @Override
   public final Map findByName(String typeName) {
      Map map = null;
      if (typeName != null && typeName.length() > 0) {
         // Unlike isNameDuplicate, this match includes disabled rows and this record itself. A
         // null or empty name gives a null map.
         String sql = String.format("select * from %s where LOWER(name) = LOWER('%s') and id / 10000 = %d ",
                  getTableName(), DataRecord.escapeSql(typeName), parentId);
         
         map = queryMap(sql);
      }
      
      return map;
   }
   
   public final long findIdByName(long parentTypeId) {
      // Uses this object's name against the given parent, not against the parentId field.
      String sql = String.format("select * from %s where LOWER(name) = LOWER('%s') and id / 10000 = %d",
               getTableName(), DataRecord.escapeSql(getName()), parentTypeId);
      
      Cursor cursor = null;
      try {
         cursor = FrameManager.getInstance().getDatabase().rawQuery(sql, null);
         if (cursor != null && cursor.moveToFirst()) {
             // Returns the first column of the first match, or 0 when nothing matches.
             return cursor.getLong(0);
         }
         
         return 0;
      } finally {
         if (cursor != null) {
            cursor.close();
         }
      }
   }
   
   @Override
   public final void save() {
      // A null or empty name is only logged; nothing is written.
      if (getName() == null || getName().length() <= 0) {
         Log.e("WAC_OutgoSubType", "Invalidate name when save data.");
         return;
      }

      // A record with an id that was not loaded from XML has that id removed from SyncManager's
      // TYPE_BUDGET set before it is written.
      if (!isXmlLoaded() && getRecordId() > 0) {
         SyncManager.removeId(SyncManager.TYPE_BUDGET, getRecordId());
      }

      String sql = null;
      // When resolveIdFromUuid returns true the row is updated in place. Otherwise a fresh id is
      // taken from the parent's block and a new row is inserted.
      if (resolveIdFromUuid()) {
         sql = String.format("UPDATE %s SET name = '%s', pinyin = '%s', enable = %d, "
                  + "isdefault = %d, uuid = '%s', orderno = %d, updatestatus = %d WHERE id = %d", 
                  getTableName(), escapeSql(getName()), escapeSql(PinyinUtil.toPinyin(getName())), isEnabled() ? 1 : 0,
                  isDefault() ? 1 : 0, escapedUuid(), getOrderNo(), isEnable() ? 1 : 0, getRecordId());
      } else {
          // nextId depends on parentId, so with the initial -1 the new id falls in the block below
          // zero.
          setRecordId(nextId());
         
         sql = String.format("INSERT INTO %s (id, uuid, name, pinyin, enable, orderno, isdefault, updatestatus) VALUES (%d, '%s', '%s', '%s', %d, %d, %d, %d)", 
                  getTableName(), getRecordId(), escapedUuid(), escapeSql(getName()), escapeSql(PinyinUtil.toPinyin(getName())),
                  isEnabled() ? 1 : 0, getOrderNo(), isDefault() ? 1 : 0, isEnable() ? 1 : 0);
      }
      
      FrameManager.getInstance().getDatabase().execSQL(sql);
   }
   
   private String escapedUuid() {
      String uuid = getUuid();
      // A null uuid is passed through, and String.format renders it as the text null inside the
      // quotes.
      return uuid == null ? null : escapeSql(uuid);
   }
   
   @Override
   public final void delete() {
      // Removes only the subtype row. Rows in the tables named by buildExistenceSql still hold its
      // id.
      String sql = String.format("delete from TBL_OUTGOSUBTYPEINFO where id = %d", getRecordId());
      FrameManager.getInstance().getDatabase().execSQL(sql);
   }
}
