package com.lanrovan.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanrovan.FrameManager;

import java.util.ArrayList;

/**
 * Base class for money records: an amount held as a long, account, project and target ids, a
 * deleted flag and a list of MemberShare. Subclasses name the share table and link column and
 * supply the update and insert SQL and the cleanup of generated rows. saveWithMembers writes the
 * record and then replaces all its share rows inside one database transaction. delete marks
 * records that have a uuid as deleted and resaves them, and removes other records together with
 * their shares. setMoney keeps a lone share equal to the amount.
 */
public abstract class TransactionRecord extends XmlEntity {
    /**
     * New records start from the selected or default account and project, falling back to 1 if
     * either lookup throws. Loaded records start at 1 until loadFromCursor or XML overwrite them.
     */
    protected TransactionRecord(String table, boolean isNew) {
        super(table);
        if (isNew)
            try {
                accountId = AccountInfo.selectedOrDefaultId(table);
                projectId = ProjectInfo.getDefaultId();
            } catch (Exception e) {
                accountId = 1L;
                projectId = 1L;
            }
        else {
            accountId = 1L;
            projectId = 1L;
        }
    }

    public abstract String referenceTable();
    public abstract String referenceColumn();

    /**
     * The cursor must already sit on a row. setMoney runs before the members are loaded, so it
     * does not touch any shares here.
     */
    protected void loadFromCursor(Cursor c) {
        if (c == null)
            return;

        this.setMoney(c.getLong(c.getColumnIndexOrThrow("money")));
        accountId = c.getLong(c.getColumnIndexOrThrow("accountid"));
        projectId = c.getLong(c.getColumnIndexOrThrow("projectid"));
        targetId = c.getLong(c.getColumnIndexOrThrow("targetid"));
        deleted = c.getLong(c.getColumnIndexOrThrow("isdelete")) > 0L;

        this.setEnable(c.getLong(c.getColumnIndexOrThrow("updatestatus")) > 0L);
        this.setUuid(c.getString(c.getColumnIndexOrThrow("uuid")));
    }

    @Override
    protected void setXmlField(String key, String value) {
        if (key == null || value == null)
            return;
        if (key.equalsIgnoreCase("r")) {
            this.setUuid(value);
        } else if (key.equalsIgnoreCase("ab")) {
            this.setMoney(toCents(Double.parseDouble(value)));
        } else if (key.equalsIgnoreCase("af")) {
            accountId = queryLongByUuid("TBL_ACCOUNTINFO", "id", value, 1L);
        } else if (key.equalsIgnoreCase("ag")) {
            projectId = queryLongByUuid("TBL_PROJECTINFO", "id", value, 1L);
        } else if (key.equalsIgnoreCase("ah")) {
            // An unknown target uuid falls back to 0, meaning no target, while account and project
            // fall back to 1.
            targetId = queryLongByUuid("TBL_TRADETARGET", "id", value, 0L);
        } else if (key.equalsIgnoreCase("al")) {
            deleted = Long.parseLong(value) > 0;
        }
    }

    /**
     * Example: money 1000 with shares 600 and 400 sums to 1000, so the answer is true. An empty
     * share list is always false.
     */
    protected final boolean membersMatchMoney() {
        if (members == null || members.size() <= 0)
            return false;
        long shared = 0;
        for (int i=0; i<members.size(); ++i) {
            shared += members.get(i).getShareMoney();
        }
        return money == shared;
    }

    protected final void saveWithMembers() {
        SQLiteDatabase db = FrameManager.getInstance().getDatabase();

        // True means the uuid matched an existing row, so this is an update.
        boolean updateOrInsert = this.resolveIdFromUuid();
        if (!updateOrInsert && deleted)
            return; // 是已知的要删除的流水。没有理由还在这里写数据库啊！

        try {
            db.beginTransaction();

            if (updateOrInsert)
                db.execSQL(updateSql());
            else {
                db.execSQL(insertSql());
                setRecordId(maxId(getTableName()));
            }

            // Runs after the insert has set the new record id. All old share rows are removed, so
            // the saved shares replace them instead of merging.
            String sql = String.format("DELETE FROM %s WHERE %s = %d",
                    referenceTable(), referenceColumn(), getRecordId());
            FrameManager.getInstance().getDatabase().execSQL(sql);

            for (int i=0; i<members.size(); i++) {
                // Shares with no member or a non-positive amount stay in the list but are not
                // written to the database.
                if (members.get(i).getMemberId() <= 0L
                        || members.get(i).getShareMoney() <= 0)
                    continue;
                members.get(i).save();
            }

            db.setTransactionSuccessful();
        }
        finally {
            // Without setTransactionSuccessful, an exception rolls back the record write and the
            // share changes together.
            db.endTransaction();
        }
    }

    protected abstract String updateSql();
    protected abstract String insertSql();
    protected abstract void deleteGeneratedRows();
    @Override
    public void delete() {
        if (getRecordId() <= 0)
            return;

        // Generated rows are cleared before either branch, and again after a hard delete.
        deleteGeneratedRows();
        // A record with a uuid is kept and marked deleted with its update status cleared, then
        // resaved. Records without a uuid lose their share rows first and then the record row.
        if (getUuid() != null && getUuid().length() > 0) {
            deleted = true;
            setEnable(false);
            save();
        } else {
            // 从数据库删除本条流水
            FrameManager.getInstance().getDatabase()
                    .execSQL(String.format("DELETE FROM %s WHERE %s = %d",
                            referenceTable(), referenceColumn(), getRecordId()));
            members.clear();
            FrameManager.getInstance().getDatabase()
                    .execSQL(String.format("DELETE FROM %s WHERE id = %d",
                            getTableName(), getRecordId()));
            deleteGeneratedRows();
        }
    }

    public final void setTargetId(long newTargetId) {
        targetId = newTargetId;
    }

    public final void setProjectId(long newProjectId) {
        projectId = newProjectId;
    }

    public final long getMoney() {
        return money;
    }

    public final long getAccountId() {
        return accountId;
    }

    public final void setAccountId(long newAccountId) {
        this.accountId = newAccountId;
    }

    public final long getProjectId() {
        return projectId;
    }

    public final long getTargetId() {
        return targetId;
    }

    public final ArrayList<MemberShare> getMembers() {
        return members;
    }

    public final void setMoney(long newMoney) {
        money = newMoney;
        // A single share follows the amount. With two or more shares, their amounts are left as
        // they are.
        if (members.size() == 1)
            members.get(0).setShareMoney(newMoney);
    }

    public final boolean isDeleted() {
        return deleted;
    }

    private long accountId;
    private long projectId;
    private long targetId = 0L;
    private long money = 0L;
    private ArrayList<MemberShare> members = new ArrayList<MemberShare>();
    private boolean deleted;
}
