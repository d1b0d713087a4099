/*
 * Queries the enabled subtypes for a chosen main type from the shared database, stores the cursor
 * in PhotoEditFragment's subCursor and then asks the fragment to bind it. The cursor must be in
 * place before bindSubTypes runs.
 */
package com.lanrovan.takepic;

import com.lanrovan.FrameManager;

final class SubtypeQueryCallback
    implements IdCallback
{
    private PhotoEditFragment owner;
    SubtypeQueryCallback(PhotoEditFragment host)
    {
        this.owner = host;
    }

    /**
     * A main type id of 0 or less builds the first 16 enabled subtypes across all main types; a
     * positive one lists only that main type's subtypes.
     */
    public final void onIdSelected(long mainTypeId)
    {
    	String sql = "";
        // A subtype id carries its main type in the ten-thousands, so integer division links them:
        // 30005 / 10000 = 3. Each CASE yields 0 or NULL, and SQLite puts NULL last under DESC, so
        // at equal REFCOUNT the listed ids come first, then main types 2 and 6, then ORDERNO.
        if(mainTypeId <= 0L)
        	sql = "SELECT A.ID AS _ID, A.NAME AS _NAME FROM TBL_OUTGOSUBTYPEINFO A " +
    		 "LEFT JOIN TBL_OUTGOMAINTYPEINFO B ON A.ID / 10000 = B.ID " +
        	 "WHERE A.ENABLE = 1 AND B.ENABLE = 1 " +
    		 "ORDER BY A.REFCOUNT DESC, " +
    		 "(CASE WHEN _ID IN (10001, 10002, 10003, 20001, 10005, 10008, 30001, 30003, 30005, 30006, 30007, 60011, 30002, 30004, 40002, 40005) THEN 0 END) DESC, " +
    		 "(CASE WHEN _ID / 10000 = 2 THEN 0 END) DESC, " +	
    		 "(CASE WHEN _ID / 10000 = 6 THEN 0 END) DESC, " +
    		 "A.ORDERNO ASC limit 0, 16";
        else
        	sql = "SELECT ID AS _ID, NAME AS _NAME FROM TBL_OUTGOSUBTYPEINFO " +
        			"WHERE ENABLE = 1 AND ID / 10000 = " + String.valueOf(mainTypeId) +
        			" ORDER BY ORDERNO ASC";
        this.owner.subCursor = FrameManager.getInstance().getDatabase().rawQuery(sql, null);
        this.owner.bindSubTypes(mainTypeId);
    }
}
