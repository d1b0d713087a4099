/*
 * Stores files linked to a business row (biztype plus bizid) in TBL_ATTACHMENTS, and keeps a copy
 * of each file under attachmentDir on external storage. A new instance gets a generated target
 * path. setSourcePath names a device file, and save copies it to that path before writing the row,
 * so callers must set the source before saving. listByBiz and findById rebuild instances from
 * rows, choosing ImageRecord when ftype is 1. deleteByBiz, deleteById and remove delete the stored
 * file and then the row, while appendXml and setXmlField write and read the same ca/t/by elements
 * keyed by the row's uuid.
 */
package com.lanrovan.data;

import android.database.Cursor;
import android.os.Environment;
import android.util.Log;

import com.lanrovan.FrameManager;
import com.lanrovan.sync.SyncManager;
import com.lanrovan.util.ImageFileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

public class Attachment extends XmlEntity
{
    /**
     * Root for the copied files. ensureThumbnailDir builds its .thumbnail child with mkdirs, which
     * also creates this directory.
     */
    public static final String attachmentDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/lanrovan/.attachments";
    /**
     * Device file copied into filePath on the next save; it stays null unless setSourcePath
     * accepted a path.
     */
    private String sourcePath;
    private long   bizId;
    private int    bizType;
    /**
     * Stored in the ftype column. listByBiz and findById create an ImageRecord when it is 1 and a
     * plain Attachment for 0, 2 or 3.
     */
    private int    type = 0;
    private String filePath;
    private String fileName;
    /**
     * When true, an update of an existing row writes an empty uuid instead of getUuid().
     */
    private boolean clearUuid;
    
    /**
     * The random UUID names only the target file, giving attachmentDir + "/" + uuid + ".jpg". It
     * is not the record's uuid, which stays as set by setUuid or by XML.
     */
    protected Attachment()
    {
        super("TBL_ATTACHMENTS");
        String uuid = UUID.randomUUID().toString();
        if (uuid != null) {
            filePath = attachmentDir + "/" + uuid + ".jpg";
        } else {
            filePath = "";
        }
        fileName = "";
    }
    
    
    /**
     * Copies in 1024-byte chunks. Returns false when the source is missing, not a plain file or
     * unreadable, or when an IOException occurs while opening, reading or writing. Both streams
     * are closed in finally even after a failure, and an error while closing is only printed and
     * does not change the result. FileOutputStream creates or truncates the target, so its parent
     * directory must already exist.
     */
    private static boolean copyFile(File fromFile, File toFile)
    {
        if(!fromFile.exists() || !fromFile.isFile() || !fromFile.canRead())   
        {   
            return false;   
        }   

        FileInputStream fromStream = null;
        FileOutputStream toStream = null;   

        try
        {   
            fromStream = new FileInputStream(fromFile);
            toStream = new FileOutputStream(toFile);   
            byte[] buffer = new byte[1024];
            int count;   
            while((count = fromStream.read(buffer)) > 0)   
            {   
                toStream.write(buffer,0,count);   
            }   
            toStream.flush();   
        }   
        catch(IOException e)
        {   
            e.printStackTrace();   
            return false;   
        }   
        finally
        {   
            if(fromStream != null) 
            {
                try
                {
                    fromStream.close();
                }
                catch(IOException e)
                {
                    e.printStackTrace(); 
                }
            }

            if(toStream != null) 
            {
                try
                {
                    toStream.close();
                }
                catch(IOException e)
                {
                    e.printStackTrace();
                }
            }
        }   
        return true;   
    } 


    /**
     * Returns every row for the business key, in query order, as Attachment or ImageRecord
     * objects. An empty list comes back when bizId is zero or less or when no row matches. The
     * cursor is closed in finally on every path, including an exception from
     * getColumnIndexOrThrow.
     */
    public static ArrayList listByBiz(int bizType, long bizId)
    {           
        ArrayList<Attachment> result = new ArrayList<Attachment>();

        if (bizId <= 0) {
            return result;
        }

        String sql = String.format(
                "select * from %s where biztype = %d and bizid = %d",
                "TBL_ATTACHMENTS", bizType, bizId);
        Cursor cursor = null;
        try {
            cursor = FrameManager.getInstance().getDatabase().rawQuery(sql, null);
            if (cursor == null || !cursor.moveToFirst()) {
                return result;
            }
            do {
                Attachment attachment = null;

                int tmpType = cursor.getInt(cursor
                        .getColumnIndexOrThrow("ftype"));
                switch (tmpType) {
                case 1:
                    attachment = new ImageRecord();
                    break;
                case 0:
                case 2:
                case 3:
                    attachment = new Attachment();
                    break;
                }

                attachment.setRecordId(cursor.getInt(cursor
                        .getColumnIndexOrThrow("id")));
                attachment.setUuid(cursor.getString(cursor
                        .getColumnIndexOrThrow("uuid")));
                // Any non-zero updatestatus counts as enabled; save writes it back as 1 or 0.
                attachment.setEnable(cursor.getInt(cursor
                        .getColumnIndexOrThrow("updatestatus")) != 0);

                attachment.type = cursor.getInt(cursor
                        .getColumnIndexOrThrow("ftype"));
                attachment.bizType = cursor.getInt(cursor
                        .getColumnIndexOrThrow("biztype"));
                attachment.bizId = cursor.getLong(cursor
                        .getColumnIndexOrThrow("bizid"));
                // setFilePath and setFileName skip null column values, so the generated path and
                // the empty name survive a null.
                attachment.setFilePath(cursor.getString(cursor
                        .getColumnIndexOrThrow("filepath")));
                attachment.setFileName(cursor.getString(cursor
                        .getColumnIndexOrThrow("filename")));

                result.add(attachment);
            } while (cursor.moveToNext());
            return result;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Appends one <ca><t>ftype</t><by>uuid</by></ca> element for each row of the business key
     * whose uuid is non-empty. For ftype 1 and uuid abc it adds <ca><t>1</t><by>abc</by></ca>.
     * Nothing is appended for a null buffer, a bizID of zero or less, or no matching rows.
     */
    static void appendXml(int bizType, int bizID, StringBuffer outXML)
    {
        if (outXML == null || bizID <= 0) {
            return;
        }

        String sql = String
                .format("SELECT uuid, ftype FROM TBL_ATTACHMENTS WHERE biztype = %s AND bizid = %d AND uuid IS NOT NULL AND uuid <> ''",
                        bizType, bizID);
        Cursor cursor = null;
        try {
            cursor = FrameManager.getInstance().getDatabase().rawQuery(sql, null);
            if (cursor == null || !cursor.moveToFirst()) {
                return;
            }
            // Walks exactly getCount() rows and moves the cursor after each one.
            for (int i = 0; i < cursor.getCount(); ++i) {
                outXML.append("<ca><t>");
                outXML.append(cursor.getInt(cursor.getColumnIndexOrThrow("ftype")));
                outXML.append("</t><by>");
                outXML.append(cursor.getString(cursor.getColumnIndexOrThrow("uuid")));
                outXML.append("</by></ca>");

                cursor.moveToNext();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Loads one row by primary key and picks the subclass the same way listByBiz does. Returns
     * null when id is zero or less or when no row has that id.
     */
    public static Attachment findById(long id) 
    {
        Attachment attachment = null;
        if (id <= 0) {
            return attachment;
        }

        String sql = String.format("select * from %s where id = %d",
                "TBL_ATTACHMENTS", id);

        Cursor cursor = null;
        try {
            cursor = FrameManager.getInstance().getDatabase().rawQuery(sql, null);
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }

            int tmpType = cursor.getInt(cursor
                    .getColumnIndexOrThrow("ftype"));
            switch (tmpType) {
            case 1:
                attachment = new ImageRecord();
                break;
            case 0:
            case 2:
            case 3:
                attachment = new Attachment();
                break;
            }

            attachment.setRecordId(cursor.getInt(cursor
                    .getColumnIndexOrThrow("id")));
            attachment.setUuid(cursor.getString(cursor
                    .getColumnIndexOrThrow("uuid")));
            attachment.setEnable(cursor.getInt(cursor
                    .getColumnIndexOrThrow("updatestatus")) != 0);
            attachment.type = cursor.getInt(cursor
                    .getColumnIndexOrThrow("ftype"));
            attachment.bizType = cursor.getInt(cursor
                    .getColumnIndexOrThrow("biztype"));
            attachment.bizId = cursor.getLong(cursor
                    .getColumnIndexOrThrow("bizid"));
            attachment.setFilePath(cursor.getString(cursor
                    .getColumnIndexOrThrow("filepath")));
            attachment.setFileName(cursor.getString(cursor
                    .getColumnIndexOrThrow("filename")));

            return attachment;

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Deletes each attachment of the business key through deleteById, so each file goes with its
     * row. Returns false when bizId is not positive, when no row matches, or at the first failed
     * delete; rows deleted before that failure stay deleted. True means at least one row existed
     * and all were removed.
     */
    public static boolean deleteByBiz(int bizType, long bizId)
    {           
        boolean result = false;

        if (bizId <= 0) {
            return result;
        }

        String sql = String.format(
                "select id from %s where biztype = %d and bizid = %d",
                "TBL_ATTACHMENTS", bizType, bizId);
        Cursor cursor = null;
        try {
            cursor = FrameManager.getInstance().getDatabase().rawQuery(sql, null);
            if (cursor == null || !cursor.moveToFirst()) {
                return result;
            }
            do {
                // Column 0 is id, the only column selected.
                long recId = cursor.getLong(0);
                if (!deleteById(recId)) {
                    return false;
                }
            } while (cursor.moveToNext());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return true;
    }

    /**
     * Reloads the row so remove() sees the stored file path. Returns false for a non-positive id,
     * a missing row, or a failed delete.
     */
    public static boolean deleteById(long id)
    {
        if (id <= 0) {
            return false;
        }

        Attachment attach = findById(id);
        return attach != null && attach.remove();
    }


    /**
     * Doubles single quotes so the text can sit inside a quoted SQL literal, turning it's into
     * it''s; null stays null.
     */
    private static String sqlText(String value)
    {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Ignores null so filePath keeps its generated value and save can call replace on it.
     */
    private void setFilePath(String filePath)
    {
        if (filePath != null) {
            this.filePath = filePath;
        }
    }

    /**
     * Returns false when external storage is not mounted. Otherwise returns true if the .thumbnail
     * directory already exists, or the result of mkdirs, which also creates any missing parents.
     */
    public static boolean ensureThumbnailDir()
    {
        if (!Environment.getExternalStorageState().equalsIgnoreCase(
                Environment.MEDIA_MOUNTED)) {
            return false;
        }

        File dir = new File(Environment.getExternalStorageDirectory()
                .getAbsolutePath() + "/lanrovan/.attachments/.thumbnail");
        if (dir.exists()) {
            return true;
        }

        return dir.mkdirs();
    }

    /**
     * A directory that does not exist counts as deleted; otherwise the result of
     * ImageFileUtils.deleteDir is returned.
     */
    public static boolean deleteAttachmentDir()
    {
        File dir = new File(attachmentDir);
        if (!dir.exists()) {
            return true;
        }
        return ImageFileUtils.deleteDir(dir);
    }

    protected final void setType(int type)
    {
        this.type = type;
    }

    public final void setBizId(long bizId)
    {
        this.bizId = bizId;
    }


    public final void setFileName(String fileName)
    {
        if (fileName != null) {
            this.fileName = fileName;
        }
    }

    /**
     * Handles the t and by elements that appendXml writes. Other keys, and a null key or value,
     * are ignored, and a non-numeric t value makes parseInt throw.
     */
    @Override
    protected final void setXmlField(String key, String value)
    {
        if (key == null || value == null) {
            return;
        }

        if (key.equalsIgnoreCase("t")) {
            this.type = Integer.parseInt(value);
            return;
        }

        if (key.equalsIgnoreCase("by")) {
            this.setUuid(value);
            // Maps the incoming uuid to an existing local row, if there is one, so a later save
            // updates that row instead of inserting a second one. With no match the record id is
            // left as it was.
            long localId = DataEntity.queryLongByUuid("TBL_ATTACHMENTS", "id", value, 0L);
            if (localId > 0) {
                this.setRecordId(localId);
            }
            return;
        }
    }

    protected final void setClearUuid(boolean clearUuid)
    {
        this.clearUuid = clearUuid;
    }
    
    public final void setBizType(int bizType)
    {
    	this.bizType = bizType;
    }

    /**
     * Accepts the path only when it exists and the target filePath does not exist yet, so a file
     * already copied for this attachment is never overwritten. Both rejected cases log an error
     * and return false.
     */
    public final boolean setSourcePath(String path)
    {
        if (path == null || !new File(path).exists()) {
            Log.e("Attachment", "Can't set an file not exist in device!!");
            return false;
        }

        if (filePath == null || new File(filePath).exists()) {
            Log.e("Attachment", "Don't replace exist attachment file!!");
            return false;
        }

        if (path != null) {
            sourcePath = path;
        }
        return true;
    }

    @Override
    public final void save()
    {
        // Nothing is written when bizId is not positive or when copying the source file fails, so
        // a row is only written after its file copy succeeded.
        if (bizId <= 0) {
            Log.e("WAC_Attachment", "Save attachment with illegal bizID = " + bizId);
            return;
        }

        if (!copySourceIfNeeded()) {
            Log.e("WAC_Attachment", "Save attachment failed which path = " + filePath);
            return;
        }

        // For a record that already has an id and was not loaded from XML, the id is passed to
        // SyncManager.removeId under TYPE_PAYBACK before the row is rewritten.
        if (!this.isXmlLoaded() && this.getRecordId() > 0) {
            SyncManager.removeId(SyncManager.TYPE_PAYBACK, this.getRecordId());
        }

        String sql;
        // A positive record id means the row exists and is updated by id; otherwise a new row is
        // inserted.
        if (this.getRecordId() > 0) {
            if (this.clearUuid) {
                sql = String
                        .format("UPDATE %s SET ftype = %d, biztype = %d, bizid = %d, filepath = '%s', filename = '%s', uuid = '', updatestatus = %d WHERE id = %d",
                                "TBL_ATTACHMENTS", this.type, this.bizType,
                                this.bizId, this.filePath.replace("'", "''"), this.fileName.replace("'", "''"),
                                this.isEnable() ? 1 : 0, this.getRecordId());
            } else {

                sql = String
                        .format("UPDATE %s SET ftype = %d, biztype = %d, bizid = %d, filepath = '%s', filename = '%s', uuid = '%s', updatestatus = %d WHERE id = %d",
                                "TBL_ATTACHMENTS", this.type, this.bizType,
                                this.bizId, this.filePath.replace("'", "''"), this.fileName.replace("'", "''"),
                                sqlText(this.getUuid()), this.isEnable() ? 1 : 0,
                                this.getRecordId());
            }
        } else {
            sql = String
                    .format("INSERT INTO %s (ftype, biztype, bizid, filepath, filename, uuid, updatestatus) VALUES (%d, %d, %d, '%s', '%s', '%s', %d)",
                            "TBL_ATTACHMENTS", this.type, this.bizType,
                            this.bizId, this.filePath.replace("'", "''"), this.fileName.replace("'", "''"),
                            sqlText(this.getUuid()), this.isEnable() ? 1 : 0);
        }
        FrameManager.getInstance().getDatabase().execSQL(sql);

        // After an insert, the new id is taken to be the table's largest id, read through maxId.
        if (this.getRecordId() <= 0) {
            this.setRecordId(this.maxId(this.getTableName()));
        }
    }

    /**
     * Copies only when a source path was set; with none, nothing is done and true is returned.
     * ensureThumbnailDir runs first because its mkdirs also creates attachmentDir, the parent of
     * the target file.
     */
    protected boolean copySourceIfNeeded()
    {
        if (sourcePath != null && sourcePath.length() != 0) {

            if (!ensureThumbnailDir()) {
                return false;
            }

            return copyFile(new File(sourcePath), new File(filePath));
        }

        return true;
    }

    /**
     * An unsaved record or an already missing file counts as success, so remove() can still delete
     * the row.
     */
    protected boolean deleteFile()
    {
        File file = new File(filePath);
        if (this.getRecordId() <= 0 || !file.exists()) {
            return true;
        }
        return file.delete();
    }

    public final int getType()
    {
        return type;
    }

    public final long getBizId()
    {
        return bizId;
    }

    public final String getFilePath()
    {
        return filePath;
    }


    public final String getFileName()
    {
        return fileName;
    }

    public final boolean isClearUuid()
    {
        return clearUuid;
    }
    
    /**
     * The file is deleted before the row, so a failed file delete leaves the row in place and
     * returns false.
     */
    public final boolean remove()
    {
        if (!deleteFile()) {
            Log.e("WAC_Attachment", "Remove attachment failed!!");
            return false;
        }

        String sql = String.format("DELETE FROM TBL_ATTACHMENTS where id = %d", this.getRecordId());
        FrameManager.getInstance().getDatabase().execSQL(sql);

        return true;
    }
}
