/*
 * Holds one member's share of a TransactionRecord's money. Each share is stored as a row in the
 * parent's referenceTable(), linked through the parent's referenceColumn(). Shares enter memory in
 * two ways: fromXml parses an element whose "ao" child is a member uuid and whose "ab" child is an
 * amount, and loadAllFor reads every row for the parent's record id into the parent's member list.
 * appendSharesXml writes the same shape back out, joining TBL_MEMBERINFO to turn member ids into
 * uuids. save only inserts, so callers such as TransactionRecord.saveWithMembers must delete the
 * old share rows first.
 */
package com.lanrovan.data;

import android.database.Cursor;
import android.util.Log;

import com.lanrovan.FrameManager;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 成员分摊
 */
public final class MemberShare extends DataEntity {

    /**
     * The table is taken from the parent's referenceTable(), so a share can only be saved
     * alongside the kind of record it belongs to.
     */
    public MemberShare(TransactionRecord parent) {
        this(parent.referenceTable());
        this.parent = parent;
    }

    /**
     * If the default member lookup throws, the share falls back to member id 1.
     */
    private MemberShare(String table) {
        super(table);
        try {
            memberId = Member.getDefaultId();
        } catch (Exception e) {
            memberId = 1L;
        }
    }

    /** 从Element中提取出成员信息并构造为一个实例 */
    public static MemberShare fromXml(Element xmlEnt, TransactionRecord parent) {
        if (xmlEnt == null || parent == null)
            return null;
        NodeList childList = xmlEnt.getChildNodes();
        // An element with no children yields null rather than an empty share.
        if (childList == null || childList.getLength() == 0)
            return null;

        try {
            MemberShare share = new MemberShare(parent);
            int length = childList.getLength();
            for (int j = 0; j < length; ++j) {
                Node node = childList.item(j);
                // Skips text and other non-element nodes and elements with no content, so
                // whitespace between tags is ignored.
                if (node == null || node.getNodeName() == null || !Element.class.isInstance(node) || node.getFirstChild() == null)
                    continue;

                String key = node.getNodeName();
                String text = XmlEntity.getNodeText(node);
                if (key == null || text == null)
                    continue;

                if (key.equalsIgnoreCase("ao")) {
                    // The uuid is resolved to a local member id, with 1 passed as the fallback.
                    share.memberId = queryLongByUuid("TBL_MEMBERINFO", "id", text, 1L);
                } else if (key.equalsIgnoreCase("ab")) {
                    // The amount is parsed as a double and stored through toCents. A malformed
                    // number reaches the catch below, and the whole share is dropped as null.
                    share.shareMoney = toCents(Double.parseDouble(text));
                }
            }
            return share;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 读取所有的成员信息
     */
    static void loadAllFor(TransactionRecord parent) {
        if (parent == null)
            return;

        // The list is cleared first, so reloading replaces the shares instead of appending
        // duplicates.
        parent.getMembers().clear();
        String query = String.format("select * from %s where %s = %d",
				parent.referenceTable(), parent.referenceColumn(), parent.getRecordId());
        Cursor c = null;
        try {
            c = FrameManager.getInstance().getDatabase().rawQuery(query, null);
            if (c == null)
                return;
            c.moveToFirst();

            // The loop runs getCount() times, so an empty result adds nothing even though
            // moveToFirst's result is not checked.
            int count = c.getCount();
            for (int i = 0; i < count; ++i) {
                MemberShare shareInfo = new MemberShare(parent);
                shareInfo.setRecordId(c.getLong(c.getColumnIndexOrThrow("id")));
                shareInfo.memberId = c.getLong(c.getColumnIndexOrThrow("memberid"));
                shareInfo.shareMoney = c.getLong(c.getColumnIndexOrThrow("sharemoney"));
                parent.getMembers().add(shareInfo);
                c.moveToNext();
            }
        } finally {
            if (c != null)
                c.close();
        }
    }

    /**
     *  xml格式：{@code <an><ao>成员uuid</ao><ab>分摊金额</ab></an>}
     */
    static void appendSharesXml(TransactionRecord parent, int recordId, StringBuffer buffer) {
        // The record id is passed in separately and is not read from parent. A non-positive id
        // writes nothing.
        if (parent == null || buffer == null || recordId <= 0)
            return;

        // The inner join leaves out any share whose memberid has no TBL_MEMBERINFO row, so such
        // shares never reach the XML.
        String sql = String.format(
			"select b.uuid as memuuid, a.sharemoney as sharemoney "
				+ "from %s a, TBL_MEMBERINFO b "
				+ "where a.%s = %d AND a.memberid = b.id",
			parent.referenceTable(), parent.referenceColumn(), recordId);
        Cursor c = null;
        try {
            c = FrameManager.getInstance().getDatabase().rawQuery(sql, null);

            if (c == null)
                return;
            if (!c.moveToFirst())
                return;

            final int count = c.getCount();
            for (int i = 0; i < count; ++i) {
                buffer.append("<an><ao>");
                buffer.append(c.getString(c.getColumnIndexOrThrow("memuuid")));
                buffer.append("</ao><ab>");
                // The stored long goes back through toAmount and is printed with two decimal
                // places, mirroring the toCents conversion in fromXml.
                buffer.append(
                    formatDouble(toAmount(c.getLong(c.getColumnIndexOrThrow("sharemoney"))), 2));
                buffer.append("</ab></an>");

                c.moveToNext();
            }
        } finally {
            if (c != null)
                c.close();
        }
    }

    public final long getMemberId() {
        return memberId;
    }

    public final void setMemberId(long newMemberId) {
        memberId = newMemberId;
    }

    public final long getShareMoney() {
        return shareMoney;
    }

    public final void setShareMoney(long moneyToShare) {
        shareMoney = moneyToShare;
    }

    @Override
    public final void save() {
        if (parent == null) {
            Log.e("WAC_MemberShareInfo", "no parent when save data");
            return;
        }
        // Refuses to store a share that points at a member id not present in TBL_MEMBERINFO.
        if (!existsById("TBL_MEMBERINFO", memberId)) {
            Log.e("WAC_MemberShareInfo", "Invalide member when save sharedata");
            return;
        }

        // Always inserts a new row. It never updates an existing one.
        String query = String.format("INSERT INTO %s (%s, memberid, sharemoney) VALUES (%d, %d, %d)",
                getTableName(), parent.referenceColumn(), parent.getRecordId(), memberId, shareMoney);
        FrameManager.getInstance().getDatabase().execSQL(query);

        // The record id becomes the table's highest id, which assumes the row just inserted got
        // the largest id.
        setRecordId(maxId(getTableName()));
    }

    private TransactionRecord parent;
    private long memberId;
    private long shareMoney;
}
