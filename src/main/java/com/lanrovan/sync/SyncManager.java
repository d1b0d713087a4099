/*
 * Queues sync work between the local income, outgo, transfer, note, budget and related tables and
 * a remote service, and reports progress and results. A single process-wide instance owns a
 * TaskManager queue. Public methods build XML request bodies after a shared envelope header and
 * wrap each in a TransferTask. Each transfer is queued, usually followed by the parser that takes
 * its response as payload. The package-private static helpers do the database side, writing uuids
 * and setting updatestatus flags, with idCache gathering outgo row ids between calls. Progress and
 * results go to an Android Handler and to registered SyncResultListeners.
 */
package com.lanrovan.sync;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Message;

import com.lanrovan.FrameManager;
import com.lanrovan.UserInfo;
import com.lanrovan.UserProfileDao;
import com.lanrovan.data.Attachment;
import com.lanrovan.data.DataRecord;
import com.lanrovan.data.NewsType;
import com.lanrovan.util.NetworkUtil;
import com.lanrovan.util.PasswordEncoder;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Implements ProgressListener so that the TaskManager, which is built with this instance, can
 * report progress and the final result back here.
 */
public final class SyncManager implements ProgressListener {
    /**
     * Maps a TYPE_ constant to a StringBuffer of "id," entries. The constructor creates the map
     * with a buffer only for TYPE_OUTGO, so addId and removeId do nothing for other keys. Because
     * the field is static but filled by the constructor, it stays null until getInstance first
     * runs; addId and removeId check for that.
     */
    static Hashtable idCache;
    /**
     * Type codes used as idCache keys; 9 is not among these public values.
     */
    public static final Integer TYPE_OUTGO = 1,
    			TYPE_INCOME = 2,
    			TYPE_TRANSFER = 3,
    			TYPE_NOTE = 4,
    			TYPE_BUDGET = 5,
    			TYPE_ATTACHMENT = 6,
    			TYPE_SCHEDULE = 7,
    			TYPE_SHORTCUT = 8,
                TYPE_LOAN = 10,
                TYPE_PAYBACK = 11;

	private static Integer TYPE_DEFAULT = 9;

    private static SyncManager sInstance;

    private Handler progressHandler;
    private TaskManager queue;
    private boolean enabled = true;
    /**
     * Read only by prepare and written by setOptions; the defaults false and true are the same
     * values reset restores.
     */
    private boolean forceData = false, showProgress = true;
    /**
     * listeners are notified once and then removed; tempListeners are notified on every result and
     * stay registered.
     */
    private ArrayList listeners, tempListeners;

    /**
     * Creates the queue with this as its progress listener and replaces the static idCache with a
     * new map holding one empty outgo buffer.
     */
    private SyncManager() {
        if (queue == null) {
            queue = new TaskManager(this);
            idCache = new Hashtable();
            idCache.put(TYPE_OUTGO, new StringBuffer());
            listeners = new ArrayList();
            tempListeners = new ArrayList();
        }
    }

    /**
     * Synchronized, so concurrent first calls still create only one instance.
     */
    public synchronized static SyncManager getInstance() {
        if (sInstance == null)
            sInstance = new SyncManager();

        return sInstance;
    }

    public static void removeId(Integer table, long id) {
        if (table != null && id > 0 && idCache != null) {
            StringBuffer buf = (StringBuffer) idCache.get(table);
            if (buf != null && buf.length() > 0) {
                // ids are stored as "id," entries; only match a whole entry
                String entry = id + ",";
                int idx = buf.indexOf(entry);
                // Skips matches that are the tail of a longer id. With buffer "112,12," and id 12,
                // indexOf finds index 1 inside "112,", the character before it is '1', so the
                // search resumes and finds index 4 after a comma, leaving "112,". A match at index
                // 0 needs no check, and when nothing matches, indexOf returns -1, the loop ends
                // and nothing is deleted.
                while (idx > 0 && buf.charAt(idx - 1) != ',')
                    idx = buf.indexOf(entry, idx + 1);
                if (idx >= 0)
                    buf.delete(idx, idx + entry.length());
            }
        }
    }

    /**
     * Queues a request 5 carrying the base modify time, then an ElementParser with a
     * LastModifyTask listener that receives the transfer's response as its payload. The transfer
     * is queued ahead of its parser.
     */
    private void requestSync(String prompt, boolean showProgress) {
        if (queue != null) {
            TransferTask task = new TransferTask();
            StringBuffer buf = new StringBuffer(100);
            SyncRequestBuilder.appendEnvelopeHeader(buf);
            buf.append("<wac-command request=\"5\" basemodifytime=\"");
            long modifyTime = UserInfo.getInstance().getBaseModifyTime(true);
            buf.append(modifyTime);
            // The default modify time is sent as a second attribute only when the stored base time
            // is zero or below.
            if (modifyTime <= 0)
                buf.append("\" defaultmodifytime=\"").append(UserInfo.getInstance().getDefaultModifyTime());
            buf.append("\"></wac-command></wac>");
            task.setContent(buf.toString());
            task.setReportEnabled(showProgress);
            // The prompt is attached only when progress is reported.
            if (showProgress)
                task.setInfo(prompt);
            queue.addTask(task);

            ElementParser parser = new ElementParser();
            parser.setReportEnabled(showProgress);
            parser.setListener(new LastModifyTask(this));
            queue.addTask(parser);
            task.setPayload(parser);
        }
    }

    /**
     * Queues three transfer and parser pairs, or four when checkData is true, in a fixed order:
     * uuid check, basic modify, command modify and then command sync. No content is set here; each
     * transfer is instead given a target task built with this manager. Every call in this class
     * passes false, so the fourth pair is not queued from here.
     */
    private void uploadPending(boolean checkData, String prompt) {
        TransferTask task = new TransferTask();
        task.setInfo(prompt);
        // LocalCountTask is the only target here that is also handed the transfer it belongs to.
        task.setTarget(new LocalCountTask(this, task));
        UuidResultParser uuidParser = new UuidResultParser();
        uuidParser.setListener(new UuidCheckTask(this));
        task.setPayload(uuidParser);
        queue.addTask(task);
        queue.addTask(uuidParser);

        task = new TransferTask();
        task.setInfo(prompt);
        task.setTarget(new BasicModifyTask(this));
        ElementParser parser = new ElementParser();
        parser.setListener(new ExtraSyncTask(this));
        task.setPayload(parser);
        queue.addTask(task);
        queue.addTask(parser);

        task = new TransferTask();
        task.setInfo(prompt);
        task.setTarget(new CommandModifyTask(this));
        parser = new ElementParser();
        parser.setListener(new OutgoSubtypeResetTask(this));
        task.setPayload(parser);
        queue.addTask(task);
        queue.addTask(parser);

        if (checkData) {
            task = new TransferTask();
            task.setInfo(prompt);
            task.setTarget(new CommandSyncTask(this));
            parser = new ElementParser();
            parser.setListener(new ResetSyncTask(this));
            task.setPayload(parser);
            queue.addTask(task);
            queue.addTask(parser);
        }

    }

    /* package */static boolean saveUuids(ArrayList rows, ArrayList uuids) {
        // Pairs rows with uuids by index, so uuids must come in the order of the rows from
        // getRowsWithoutUuid. When either list is null or their sizes differ, nothing is written
        // and false is returned. Equal empty lists return true with no writes. Each row sets uuid
        // and updatestatus 0. The table name from its TABLE key goes into the SQL text, while uuid
        // and ID are bound. A null row is skipped but still uses up its uuid.
        if (rows != null && uuids != null && rows.size() == uuids.size()) {
            for (int i = 0, count = uuids.size(); i < count; i++) {
                Hashtable row = (Hashtable) rows.get(i);
                if (row != null) {
                    String sql = String.format("UPDATE %s SET uuid = ?, updatestatus = 0 WHERE id = ?",
                            row.get("TABLE"));
                    FrameManager.getInstance().getDatabase().execSQL(sql,
                            new Object[] { uuids.get(i), row.get("ID") });
                }
            }
            return true;
        }

        return false;
    }

    /**
     * 将指定月份内已上传的记录标记为已同步
     */
    /* package */static void syncRange(long year, long month) {
        // Year 2014 and month 3 give start 20140300 and end 20140399, so ymd values from 20140300
        // to 20140398, which covers every day of that month, fall in the range.
        long start = 10000 * year + 100 * month;
        long end = 99 + start;
        String range = " AND ymd >= " + start + " AND ymd < " + end;
        SQLiteDatabase db = FrameManager.getInstance().getDatabase();
        // Outgo rows are flagged by the cached id list rather than by the month range, so every
        // cached outgo id is flagged on the first call, whatever month it belongs to. Requires
        // getInstance to have run so that idCache and its outgo buffer exist.
        StringBuffer buf = (StringBuffer) idCache.get(TYPE_OUTGO);
        if ("TBL_OUTGOINFO".length() > 0 && buf.length() > 0) {
            // Drops the trailing comma, turning "5,7," into "5,7" for the IN list. The buffer is
            // then emptied so that the same ids are not flagged again by a later call.
            buf.deleteCharAt(buf.length() - 1);
            String sql = String.format("UPDATE %s SET updatestatus = 1 WHERE id in (%s)", "TBL_OUTGOINFO",
                    buf.toString());
            FrameManager.getInstance().getDatabase().execSQL(sql);
            buf.delete(0, buf.length());
        }
        // Income rows additionally need scheduleincomeid 0. Transfers and notes need only a
        // non-empty uuid and the ymd range, while budgets are matched on stymd instead of ymd.
        db.execSQL("UPDATE TBL_INCOMEINFO SET updatestatus = 1 where uuid IS NOT NULL AND uuid <> '' AND scheduleincomeid = 0"
                + range);
        db.execSQL("UPDATE TBL_TRANSFERINFO SET updatestatus = 1 where uuid IS NOT NULL AND uuid <> '' " + range);
        db.execSQL("UPDATE TBL_MYNOTE SET updatestatus = 1 where uuid IS NOT NULL AND uuid <> '' " + range);
        db.execSQL("UPDATE TBL_BUDGET SET updatestatus = 1 where uuid IS NOT NULL AND uuid <> '' AND stymd >= "
                + start + " AND stymd < " + end);
    }

    /**
     * Appends "id," to the table's buffer. A null table, an id of zero or below, or a table
     * without a buffer is ignored. Duplicates are appended again, and removeId takes out only one
     * entry at a time.
     */
    public static void addId(Integer table, long id) {
        if (table != null && id > 0 && idCache != null) {
            StringBuffer buf = (StringBuffer) idCache.get(table);
            if (buf != null)
                buf.append(id).append(",");
        }
    }

    /**
     * Queues a prefer request carrying 1 or 0, with a plain XmlResponseTask as payload. Username
     * and password are set to null here, while the login path passes real credentials. Every call
     * in this class passes true.
     */
    private void requestSyncFlag(boolean sync) {
        long value = sync ? 1 : 0;
        TransferTask task = new TransferTask();
        task.setContent(SyncRequestBuilder.buildPreferRequest(value));
        task.setUsername(null);
        task.setPassword(null);
        queue.addTask(task);
        XmlResponseTask xml = new XmlResponseTask();
        queue.addTask(xml);
        task.setPayload(xml);
    }

    /**
     * Request 6 sends the news base modify time, platform, app version, resolution 1 and the uuids
     * of the news types, and the reply goes to a NewsSyncTask.
     */
    private void sendClientInfo(boolean showProgress) {
        if (queue != null) {
            TransferTask task = new TransferTask();
            StringBuffer buf = new StringBuffer(256);
            SyncRequestBuilder.appendEnvelopeHeader(buf);
            buf.append("<wac-command request=\"6\" basemodifytime=\"");
            buf.append(UserInfo.getInstance().getNewsBaseModifyTime());
            buf.append("\"><wac-system>").append(FrameManager.platform);
            buf.append("</wac-system><wac-version>").append(UserInfo.getInstance().getAppVersion());
            buf.append("</wac-version><wac-resolution>1</wac-resolution><wac-newstype>");
            NewsType.appendUuids(buf);
            buf.append("</wac-newstype></wac-command></wac>");
            task.setContent(buf.toString());
            task.setReportEnabled(showProgress);
            queue.addTask(task);

            NewsSyncTask xml = new NewsSyncTask();
            xml.setReportEnabled(showProgress);
            queue.addTask(xml);
            task.setPayload(xml);
        }
    }

    /* package */static void onExtraSyncDone() {
        // Sets updatestatus 1 on rows with a non-empty uuid in six tables: accounts, income and
        // outgo main types, members, projects and trade targets.
        FrameManager.getInstance().getDatabase()
                .execSQL("UPDATE TBL_ACCOUNTINFO SET updatestatus = 1 where uuid IS NOT NULL AND uuid <> ''");
        FrameManager.getInstance()
                .getDatabase()
                .execSQL("UPDATE TBL_INCOMEMAINTYPEINFO SET updatestatus = 1 where uuid IS NOT NULL AND uuid <> ''");
        FrameManager.getInstance()
                .getDatabase()
                .execSQL("UPDATE TBL_OUTGOMAINTYPEINFO SET updatestatus = 1 where uuid IS NOT NULL AND uuid <> ''");
        FrameManager.getInstance().getDatabase()
                .execSQL("UPDATE TBL_MEMBERINFO SET updatestatus = 1 where uuid IS NOT NULL AND uuid <> ''");
        FrameManager.getInstance().getDatabase()
                .execSQL("UPDATE TBL_PROJECTINFO SET updatestatus = 1 where uuid IS NOT NULL AND uuid <> ''");
        FrameManager.getInstance().getDatabase()
                .execSQL("UPDATE TBL_TRADETARGET SET updatestatus = 1 where uuid IS NOT NULL AND uuid <> ''");
    }

    /* package */static void onSyncStepSucceeded() {
        // Stores the current time in seconds, since milliseconds are divided by 1000, under
        // DataBackupInterval.
        UserProfileDao.setLongProperty("DataBackupInterval", new Date().getTime() / 1000);
    }

    /**
     * 清空所有附加数据同步标志
     */
    /* package */static void onResetSyncDone() {
        // Sets updatestatus 1 on rows with a non-empty uuid in the scheduled outgo, scheduled
        // income, loan, payback and shortcut tables.
        FrameManager.getInstance()
                .getDatabase()
                .execSQL("UPDATE TBL_SCHEDULEOUTGOINFO SET updatestatus = 1 where uuid IS NOT NULL AND uuid <> ''");
        FrameManager.getInstance()
                .getDatabase()
                .execSQL("UPDATE TBL_SCHEDULEINCOMEINFO SET updatestatus = 1 where uuid IS NOT NULL AND uuid <> ''");
        FrameManager.getInstance().getDatabase()
                .execSQL("UPDATE TBL_LOAN SET updatestatus = 1 where uuid IS NOT NULL AND uuid <> ''");
        FrameManager.getInstance().getDatabase()
                .execSQL("UPDATE TBL_PAYBACK SET updatestatus = 1 where uuid IS NOT NULL AND uuid <> ''");
        FrameManager.getInstance().getDatabase()
                .execSQL("UPDATE TBL_SHORTCUTSINFO SET updatestatus = 1 where uuid IS NOT NULL AND uuid <> ''");
    }

    /* package */static ArrayList getRowsWithoutUuid() {
        // Returns null, never an empty list, when the query gives no cursor or no rows. The
        // finally block closes the cursor on those early returns as well. Rows keep the UNION
        // order of getUnuploadedSql, and saveUuids matches uuids to them by position.
        String sql = getUnuploadedSql();
        Cursor cursor = null;

        try {
            cursor = FrameManager.getInstance().getDatabase().rawQuery(sql, null);
            if (cursor == null)
                return null;
            if (!cursor.moveToFirst())
                return null;

            int count = cursor.getCount();
            ArrayList rows = new ArrayList(count);
            for (int i = 0; i < count; i++) {
                Hashtable item = new Hashtable();
                item.put("TABLE", cursor.getString(cursor.getColumnIndexOrThrow("tableName")));
                // The id is stored as a String, which saveUuids later binds as it is.
                item.put("ID", String.valueOf(cursor.getLong(cursor.getColumnIndexOrThrow("id"))));
                rows.add(item);

                cursor.moveToNext();
            }
            return rows;
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /* package */static String getUnuploadedSql() {
        // Builds one UNION ALL query that returns the table name as a literal plus the id of each
        // row whose uuid is null or empty. Outgo and income skip rows tied to a payback or
        // schedule, and transfers are limited to type 0.
        StringBuffer buf = new StringBuffer(512);
        buf.append(String.format(
                "select '%s' as tableName, id from %s where ( uuid IS NULL OR uuid = '' ) ",
                "TBL_ACCOUNTINFO", "TBL_ACCOUNTINFO"));
        buf.append(String
                .format(" UNION ALL select '%s' as tableName, id from %s where ( uuid IS NULL OR uuid = '' ) ",
                        "TBL_INCOMEMAINTYPEINFO", "TBL_INCOMEMAINTYPEINFO"));
        buf.append(String
                .format(" UNION ALL select '%s' as tableName, id from %s where ( uuid IS NULL OR uuid = '' ) ",
                        "TBL_OUTGOMAINTYPEINFO", "TBL_OUTGOMAINTYPEINFO"));
        buf.append(String
                .format(" UNION ALL select '%s' as tableName, id from %s where ( uuid IS NULL OR uuid = '' ) ",
                        "TBL_OUTGOSUBTYPEINFO", "TBL_OUTGOSUBTYPEINFO"));
        buf.append(String.format(
                " UNION ALL select '%s' as tableName, id from %s where ( uuid IS NULL OR uuid = '' ) ",
                "TBL_MEMBERINFO", "TBL_MEMBERINFO"));
        buf.append(String
                .format(" UNION ALL select '%s' as tableName, id from %s where ( uuid IS NULL OR uuid = '' ) ",
                        "TBL_PROJECTINFO", "TBL_PROJECTINFO"));
        buf.append(String.format(
                " UNION ALL select '%s' as tableName, id from %s where ( uuid IS NULL OR uuid = '' ) ",
                "TBL_TRADETARGET", "TBL_TRADETARGET"));
        buf.append(String
                .format(" UNION ALL select '%s' as tableName, id from %s where ( uuid IS NULL OR uuid = '' ) ",
                        "TBL_SCHEDULEINCOMEINFO", "TBL_SCHEDULEINCOMEINFO"));
        buf.append(String
                .format(" UNION ALL select '%s' as tableName, id from %s where ( uuid IS NULL OR uuid = '' ) ",
                        "TBL_SCHEDULEOUTGOINFO", "TBL_SCHEDULEOUTGOINFO"));
        buf.append(String
                .format(" UNION ALL select '%s' as tableName, id from %s where ( uuid IS NULL OR uuid = '' ) ",
                        "TBL_LOAN", "TBL_LOAN"));
        buf.append(String
                .format(" UNION ALL select '%s' as tableName, id from %s where ( uuid IS NULL OR uuid = '' ) ",
                        "TBL_PAYBACK", "TBL_PAYBACK"));
        buf.append(String
                .format(" UNION ALL select '%s' as tableName, id from %s where ( uuid IS NULL OR uuid = '' ) ",
                        "TBL_SHORTCUTSINFO", "TBL_SHORTCUTSINFO"));
        buf.append(String
                .format(" UNION ALL select '%s' as tableName, id from TBL_OUTGOINFO where ( uuid IS NULL OR uuid = '' ) AND paybackid = 0 AND scheduleoutgoid = 0 ",
                        "TBL_OUTGOINFO"));
        buf.append(String
                .format(" UNION ALL select '%s' as tableName, id from TBL_INCOMEINFO where ( uuid IS NULL OR uuid = '' ) AND paybackid = 0 AND scheduleincomeid = 0 ",
                        "TBL_INCOMEINFO"));
        buf.append(String
                .format(" UNION ALL select '%s' as tableName, id from TBL_TRANSFERINFO where ( uuid IS NULL OR uuid = '' ) AND type = 0 ",
                        "TBL_TRANSFERINFO"));
        buf.append(String.format(
                " UNION ALL select '%s' as tableName, id from %s where ( uuid IS NULL OR uuid = '' ) ",
                "TBL_MYNOTE", "TBL_MYNOTE"));
        buf.append(String.format(
                " UNION ALL select '%s' as tableName, id from %s where ( uuid IS NULL OR uuid = '' ) ",
                "TBL_BUDGET", "TBL_BUDGET"));

        // Attachments are included only when sourceType is 1, the same condition syncAll requires
        // for fullSync.
        if (FrameManager.sourceType == 1)
            buf.append(" UNION ALL SELECT 'TBL_ATTACHMENTS' AS TABLENAME, ID FROM TBL_ATTACHMENTS WHERE ( UUID IS NULL OR UUID = '') ");
        return buf.toString();
    }

    @Override
    public void onProgress(int current, int total) {
        if (progressHandler != null) {
            // For current 3 and total 4 the value is 75. With current above 0 and total 0, the float
            // quotient is Infinity and is dropped. For 0/0 the quotient is NaN, which passes the
            // check below and arrives as 0.
            float value = (((float) current) / total) * 100;
            // Values of 100 or more are held back here, so the 100 message comes only from
            // onResult.
            if (!(value >= 100)) {
                Message msg = progressHandler.obtainMessage();
                msg.arg1 = (int) value;
                msg.sendToTarget();
            }
        }
    }

    /**
     * Queues, in order: the sync flag, requestSync and uploadPending without progress, client
     * info, and then a request 2 for a single month with up to 99999 records since that month's
     * stored modify time. The reply parser gets the year and month but no listener, unlike the
     * month pairs in syncAll.
     */
    public void synchronize(long year, long month) {
        requestSyncFlag(true);
        requestSync("", false);
        uploadPending(false, "");
        sendClientInfo(false);
        if (queue != null) {
            TransferTask task = new TransferTask();
            StringBuffer buf = new StringBuffer();
            SyncRequestBuilder.appendEnvelopeHeader(buf);
            buf.append("<wac-command request=\"2\" startline=\"0\" maxrecord=\"99999\"")
                    .append(" acceptBranchTags=\"" + FrameManager.sourceType + "\">")
                    .append("<wac-data year=\"").append(year).append("\" month=\"").append(month)
                    .append("\" lastmodifytime=\"").append(UserInfo.queryModifyTime(year, month, true))
                    .append("\"/></wac-command></wac>");
            task.setContent(buf.toString());
            task.setInfo("");
            queue.addTask(task);

            XmlParserTradeTask xml = new XmlParserTradeTask();
            xml.setYear(year);
            xml.setMonth(month);
            queue.addTask(xml);
            task.setPayload(xml);
        }
    }

    /**
     * The handler receives percentages in arg1. onResult clears it after sending 100, so it sees
     * at most one completion message.
     */
    public void setProgressHandler(Handler handler) {
        this.progressHandler = handler;
    }

    @Override
    public void onResult(ResultInfo result) {
        if (progressHandler != null) {
            Message msg = progressHandler.obtainMessage();
            msg.arg1 = 100;
            msg.sendToTarget();

            progressHandler = null;
        }

        synchronized (this) {
            ArrayList list = new ArrayList(listeners);
            for (int i = 0, count = list.size(); i < count; i++) {
                SyncResultListener listener = (SyncResultListener) list.get(i);
                listener.onResult(result);

                removeListener(listener);
            }

            list = new ArrayList(tempListeners);
            for (Iterator iterator = list.iterator(); iterator.hasNext();) {
                SyncResultListener listener = (SyncResultListener) iterator.next();
                listener.onResult(result);
            }
        }
    }

    public void addListener(SyncResultListener listener) {
        // A null listener is ignored; otherwise it is registered as a plain, one-shot listener.
        if (listener != null)
            addListener(listener, false);
    }

    /**
     * Duplicates are judged by class, not by instance. A second plain listener of a class already
     * in the list is dropped without notice; a temporary one takes the place of the one before it,
     * so the view that registered last (the tab on screen) is the one refreshed. The two lists are
     * checked separately.
     */
    public void addListener(SyncResultListener listener, boolean temporary) {
        if (listener != null) {
            synchronized (this) {
                // Iterating a copy lets tempListeners.remove run inside the loop without breaking
                // the iterator. Example: if tempListeners holds an instance of class A, adding a
                // new A removes the old one and then appends the new one.
                ArrayList list = temporary ? new ArrayList(tempListeners) : new ArrayList(listeners);
                for (Iterator iterator = list.iterator(); iterator.hasNext();) {
                    SyncResultListener existing = (SyncResultListener) iterator.next();
                    if (existing.getClass().equals(listener.getClass())) {
                        if (!temporary)
                            return;
                        tempListeners.remove(existing);
                    }
                }

                if (temporary)
                    tempListeners.add(listener);
                else
                    listeners.add(listener);
            }
        }
    }

    public void removeListener(SyncResultListener listener) {
        if (listener != null) {
            synchronized (this) {
                // A listener found in listeners is removed only there; tempListeners is tried only
                // when that removal fails.
                if (listeners.remove(listener))
                    ;
                else
                    tempListeners.remove(listener);
            }
        }
    }

    /**
     * Request 1 with the base modify time. The caller's content is inserted as given, unlike
     * feedback text, which goes through escapeXml. The reply parser has no listener.
     */
    public void sendRawCommand(String content) {
        TransferTask task = new TransferTask();
        StringBuffer buf = new StringBuffer();
        SyncRequestBuilder.appendEnvelopeHeader(buf);
        buf.append("<wac-command request=\"1\" basemodifytime=\"")
                .append(UserInfo.getInstance().getBaseModifyTime(false)).append("\">");
        buf.append(content).append("</wac-command></wac>");

        task.setContent(buf.toString());
        ElementParser parser = new ElementParser();
        task.setPayload(parser);
        queue.addTask(task);
        queue.addTask(parser);
    }

    /**
     * Request 14 for an O-type item in size 190_X, with transfer mode 2. After the task is queued,
     * the attachment row id is looked up by uuid and its Attachment is set as a target after the
     * caller's listener.
     */
    public void downloadThumbnail(String uuid, TaskListener target) {
        TransferTask task = new TransferTask();
        StringBuffer buf = new StringBuffer(256);
        SyncRequestBuilder.appendEnvelopeHeader(buf);
        buf.append("<wac-command branchTag=\"").append(FrameManager.sourceType)
                .append("\" acceptBranchTags=\"").append(FrameManager.sourceType)
                .append("\" request=\"14\">").append("<wac-btype>O</wac-btype><wac-id>")
                .append(uuid).append("</wac-id>").append("<wac-size>190_X</wac-size>")
                .append("</wac-command></wac>");
        task.setContent(buf.toString());
        task.setMode(2);
        task.setTarget(target);
        queue.addTask(task);

        long id = DataRecord.queryLongByUuid("TBL_ATTACHMENTS", "id", uuid, 0);
        task.setTarget(Attachment.findById(id));
        XmlResponseTask xml = new XmlResponseTask();
        queue.addTask(xml);
        task.setPayload(xml);
    }

    /**
     * Same as downloadThumbnail, but without a size element and with mode 1 and a prompt.
     */
    public void downloadAttachment(String prompt, String uuid, TaskListener target) {
        TransferTask task = new TransferTask();
        StringBuffer buf = new StringBuffer(256);
        SyncRequestBuilder.appendEnvelopeHeader(buf);
        buf.append("<wac-command branchTag=\"").append(FrameManager.sourceType)
                .append("\" acceptBranchTags=\"").append(FrameManager.sourceType)
                .append("\" request=\"14\">").append("<wac-btype>O</wac-btype><wac-id>")
                .append(uuid).append("</wac-id>")
                .append("</wac-command></wac>");
        task.setContent(buf.toString());
        task.setMode(1);
        task.setInfo(prompt);
        task.setTarget(target);
        queue.addTask(task);

        long id = DataRecord.queryLongByUuid("TBL_ATTACHMENTS", "id", uuid, 0);
        task.setTarget(Attachment.findById(id));
        XmlResponseTask xml = new XmlResponseTask();
        queue.addTask(xml);
        task.setPayload(xml);
    }

    /**
     * Request 9. The transfer is anonymous unless the account is unbound. Account and password are
     * sent only when both are non-null, while the email is always sent, escaped. The device id is
     * added only when present.
     */
    public void requestRegistration(String prompt, String account, String password, String email,
            boolean deviceInfo) {
        TransferTask task = new TransferTask();
        if (!UserInfo.getInstance().isAccountUnbound())
            task.setAnonymous(true);
        StringBuffer buf = new StringBuffer(256);
        SyncRequestBuilder.appendEnvelopeHeader(buf);
        buf.append("<wac-command request=\"").append(9).append("\">");
        if (account != null && password != null) {
            buf.append("<wac-account>");
            buf.append(SyncRequestBuilder.escapeXml(account));
            buf.append("</wac-account><wac-pwd>");
            buf.append(SyncRequestBuilder.escapeXml(password));
            buf.append("</wac-pwd>");
        }
        buf.append("<wac-email>");
        buf.append(SyncRequestBuilder.escapeXml(email));
        buf.append("</wac-email>");
        String deviceId = UserInfo.getInstance().getDeviceId2();
        if (deviceId != null) {
            buf.append("<wac-imei>").append(deviceId).append("</wac-imei>");
        }
        buf.append("</wac-command></wac>");
        task.setContent(buf.toString());
        task.setInfo(prompt);
        queue.addTask(task);

        XmlResponseTask xml = new XmlResponseTask();
        queue.addTask(xml);
        task.setPayload(xml);

        // With deviceInfo, a prefer request with value 1 and the new credentials follows, with no
        // parser attached.
        if (deviceInfo) {
            task = new TransferTask();
            task.setContent(SyncRequestBuilder.buildPreferRequest(1));
            task.setUsername(account);
            task.setPassword(password);
            queue.addTask(task);
        }
    }

    /**
     * Login is a count request 0 sent with the given credentials, and its reply goes to an
     * XmlResponseTask.
     */
    public void requestLogin(String account, String password, boolean deviceInfo) {
        TransferTask task = new TransferTask();
        task.setUsername(account);
        task.setPassword(password);
        task.setContent(SyncRequestBuilder.buildCountRequest(0));
        queue.addTask(task);

        XmlResponseTask xml = new XmlResponseTask();
        queue.addTask(xml);
        task.setPayload(xml);

        if (deviceInfo) {
            task = new TransferTask();
            task.setContent(SyncRequestBuilder.buildPreferRequest(1));
            task.setUsername(account);
            task.setPassword(password);
            queue.addTask(task);
        }
    }

    /**
     * Anonymous request 4 with resolution 4. The VersionParser is given the caller's list to fill,
     * and here the payload is set before the pair is queued.
     */
    public void requestVersions(ArrayList list, String prompt) {
        TransferTask task = new TransferTask();
        task.setAnonymous(true);
        if (prompt != null)
            task.setInfo(prompt);
        StringBuffer buf = new StringBuffer(100);
        SyncRequestBuilder.appendEnvelopeHeader(buf);
        buf.append("<wac-command request=\"4\"><wac-system>").append(FrameManager.platform);
        buf.append("</wac-system><wac-version>").append(UserInfo.getInstance().getAppVersion());
        buf.append("</wac-version><wac-resolution>").append(4).append("</wac-resolution>");
        buf.append("</wac-command></wac>");
        task.setContent(buf.toString());

        VersionParser xml = new VersionParser();
        xml.setVersions(list);
        task.setPayload(xml);
        queue.addTask(task);
        queue.addTask(xml);
    }

    public void startSync(boolean forceData) {
        syncAll(forceData, true);
    }

    public void syncAll(boolean forceData, boolean showProgress) {
        // A full sync needs sourceType 1, plus either forceData or a Wi-Fi connection.
        boolean fullSync = (forceData || NetworkUtil.isWifiConnected()) && FrameManager.sourceType == 1;
        requestSyncFlag(true);
        uploadPending(false, "");
        // showProgress decides whether these two requests are queued at all; both are queued
        // without progress reporting.
        if (showProgress) {
            requestSync("", false);
            sendClientInfo(false);
        }
        Cursor cursor = null;
        try {
            // Finds each distinct month holding rows with updatestatus 0, using the same
            // exclusions as getUnuploadedSql but ignoring uuid. Integer division turns ymd
            // 20140315 into 201403. Budgets use stymd.
            cursor = FrameManager
                    .getInstance()
                    .getDatabase()
                    .rawQuery(
                            "select distinct ymd / 100 as _ym from (select ymd from TBL_OUTGOINFO where updatestatus = 0 AND scheduleoutgoid = 0 AND paybackid = 0 UNION ALL select ymd from TBL_INCOMEINFO where updatestatus = 0 AND scheduleincomeid = 0 AND paybackid = 0 UNION ALL select ymd from TBL_TRANSFERINFO where updatestatus = 0 AND type = 0 UNION ALL select ymd from TBL_MYNOTE where updatestatus = 0 UNION ALL select stymd from TBL_BUDGET where updatestatus = 0 )",
                            null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        long ym = cursor.getLong(cursor.getColumnIndexOrThrow("_ym"));
                        // 201403 splits into year 2014 and month 3, matching what
                        // syncRange expects.
                        long year = ym / 100, month = ym % 100;
                        if (queue != null) {
                            TransferTask task = new TransferTask();
                            task.setInfo("");
                            task.setYear(year);
                            task.setMonth(month);
                            // One transfer and parser pair is queued per month. The command target
                            // also receives fullSync, while the parser's RangeSyncTask receives
                            // only the year and month.
                            task.setTarget(new RangeCommandTask(this, year, month, fullSync));
                            XmlParserTradeTask xml = new XmlParserTradeTask();
                            xml.setListener(new RangeSyncTask(this, year, month));
                            xml.setYear(year);
                            xml.setMonth(month);
                            task.setPayload(xml);
                            queue.addTask(task);
                            queue.addTask(xml);
                        }
                    } while (cursor.moveToNext());
                }
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }

        // The attachment upload is queued after every month pair.
        if (fullSync) {
            SendAttachmentTask task = new SendAttachmentTask();
            queue.addTask(task);
        }
    }

    public void startFullSync() {
        // Calls syncAll exactly as startSync(false) does, so fullSync still depends on Wi-Fi.
        syncAll(false, true);
    }

    /**
     * Request 7 sends platform, version, resolution 1 and the escaped feedback text, and the reply
     * goes to an XmlResponseTask.
     */
    public void sendFeedback(String content) {
        TransferTask task = new TransferTask();
        StringBuffer buf = new StringBuffer(256);
        SyncRequestBuilder.appendEnvelopeHeader(buf);
        buf.append("<wac-command request=\"").append(7);
        buf.append("\" basemodifytime=\"").append(UserInfo.getInstance().getBaseModifyTime(false))
                .append("\">");
        buf.append("<wac-system>").append(FrameManager.platform);
        buf.append("</wac-system><wac-version>").append(UserInfo.getInstance().getAppVersion());
        buf.append("</wac-version><wac-resolution>").append(1).append("</wac-resolution>");
        buf.append("<wac-feedback>");
        buf.append(SyncRequestBuilder.escapeXml(content));
        buf.append("</wac-feedback >");
        buf.append("</wac-command></wac>");
        task.setContent(buf.toString());

        XmlResponseTask xml = new XmlResponseTask();
        task.setPayload(xml);
        queue.addTask(task);
        queue.addTask(xml);
    }

    public void requestResync() {
        // Queues only an AppVersionTask bound to this manager, with no transfer of its own.
        AppVersionTask task = new AppVersionTask(this);
        queue.addTask(task);
    }

    public void requestDeviceInfo() {
        // Anonymous request 11 with resolution 4 and, when present, the device id.
        TransferTask task = new TransferTask();
        task.setAnonymous(true);
        StringBuffer buf = new StringBuffer(100);
        SyncRequestBuilder.appendEnvelopeHeader(buf);
        buf.append("<wac-command request=\"").append(11).append("\">");
        buf.append("<wac-resolution>").append(4).append("</wac-resolution>");
        String deviceId = UserInfo.getInstance().getDeviceId2();
        if (deviceId != null) {
            buf.append("<wac-imei>").append(deviceId).append("</wac-imei>");
        }
        buf.append("</wac-command></wac>");
        task.setContent(buf.toString());
        queue.addTask(task);

        XmlResponseTask xml = new XmlResponseTask();
        task.setPayload(xml);
        queue.addTask(xml);
    }

    public boolean isRunning() {
        // Reports false when no queue exists.
        return queue == null ? false : queue.isRunning();
    }

    /**
     * True while a task is running, or once the tasks waiting in the queue have been started.
     */
    public boolean startIfIdle() {
        if (queue.isRunning())
            return true;
        return queue.start();
    }

    public boolean start() {
        // Unlike startIfIdle, this asks the queue to start without first checking whether it is
        // already running.
        return queue.start();
    }

    /**
     * Options of the sync that prepare() queues: forceData and showProgress as in syncAll.
     */
    public void setOptions(boolean forceData, boolean showProgress) {
        this.forceData = forceData;
        this.showProgress = showProgress;
    }

    public void prepare() {
        // Uses the options last passed to setOptions, which are false and true until changed.
        syncAll(forceData, showProgress);
    }

    /**
     * Queues the standard sync with the default options.
     */
    public void reset() {
        setOptions(false, true);
        prepare();
    }

    /**
     * Login with the password as typed; it goes out encoded, as stored and sent later.
     */
    public void setAccount(String account, String password, boolean deviceInfo) {
        requestLogin(account, PasswordEncoder.encode(password), deviceInfo);
    }

    public void setRegisterInfo(String prompt, String account, String password, String email,
            boolean deviceInfo) {
        // The password is encoded before registration, as in setAccount.
        requestRegistration(prompt, account, PasswordEncoder.encode(password), email, deviceInfo);
    }

    public void setListener(SyncResultListener listener) {
        // Registers a one-shot listener, the same as addListener.
        addListener(listener);
    }

    public void requestMonth(long year, long month) {
        // Same as synchronize for the given year and month.
        synchronize(year, month);
    }
}
