/*
 * Maps quick-entry templates between TBL_SHORTCUTSINFO and the sync XML. writeAll exports every
 * row that has a uuid and updatestatus 0, joining the referenced tables so local ids go out as
 * uuids, and leaves empty any fields that do not fit the template's type. setXmlField does the
 * reverse and resolves uuids back to local ids. A change in <t> resets the type-dependent ids, so
 * <t> must be handled before the id elements or it overwrites them. save and delete follow a
 * delete, update or insert scheme keyed by the id resolved from the uuid.
 */
package com.lanrovan.data;

import android.database.Cursor;

import com.lanrovan.FrameManager;

import org.w3c.dom.Element;

/**
 * 快捷记账对象
 * 数据表: TBL_SHORTCUTSINFO
 * 
 *<bo>
 *	<r>id串-</r>
 *	<t>流水类型(0:支出流水 1:收入流水 2:转账)</t>
 *	<s>快捷记账的名字</s>
 *	<ac>一级科目ID</ac>
 *	<ao>成员名</ao>
 *	<af>账户名</af>
 *	<aw>转账的转入账户ID</aw>
 *	<ag>项目名</ag>
 *	<ah>交易对象名</ah>
 *	<ak>报销的流水ID</ak>
 *	<u>状态   1 使用  0 删除</u>
 *</bo>
 * 
 */
public final class ShortcutInfo extends XmlRecord
{
	
	/*--------------- constructors --------------*/
	
	public ShortcutInfo() {
		super("TBL_SHORTCUTSINFO");
		
		this.reimburse = 0;
		this.name = "";
		this.type = 0;
		try {
			// If any of these lookups throws, all four ids fall back to fixed values, including
			// any already assigned.
			this.typeId = DataRecord.firstOutgoSubTypeId();
			this.accountId = AccountInfo.selectedOrDefaultId(
					"TBL_OUTGOINFO");
			this.memberId = Member.getDefaultId();
			this.projectId = ProjectInfo.getDefaultId();
		} catch (Exception e) {
			this.typeId = 10001;
			this.accountId = 1;
			this.memberId = 1;
			this.projectId = 1;
		}
	}
	
	
	/*--------------- public methods --------------*/
	
	public static int writeAll(StringBuffer buf) {
		if (buf == null) {
			throw new NullPointerException("the buffer can not be null!");
		}
		
		int count = 0;
		Cursor cursor = null;
		try {
			// typeid is joined against both the outgo and the income tables, and the type decides
			// which of the two uuids is written.
			String sql = "select sc.uuid as scuuid" +
					", sc.type as sctype, " + 
					"sc.name as scname, " + 
					"sc.isdelete as scdelete, " +
					"sc.reimburse as screimburse, " +
					"ost.uuid as ostuuid, " + 
					"imt.uuid as imtuuid, " + 
					"mb.uuid as mbuuid, " + 
					"acc.uuid as accuuid, " + 
					"prj.uuid as prjuuid, " + 
					"tgt.uuid as tgtuuid, " + 
					"accin.uuid as accinuuid" +
					" from TBL_SHORTCUTSINFO sc" + 
					" left join TBL_OUTGOSUBTYPEINFO ost" +
					" on sc.typeid = ost.id" +
					" left join TBL_INCOMEMAINTYPEINFO imt" + 
					" on sc.typeid = imt.id" +
					" left join TBL_MEMBERINFO mb" + 
					" on sc.memberid = mb.id" +
					" left join TBL_ACCOUNTINFO acc" + 
					" on sc.accountid = acc.id" +
					" left join TBL_ACCOUNTINFO accin" + 
					" on sc.transferinaccount = accin.id" +
					" left join TBL_PROJECTINFO prj" + 
					" on sc.projectid = prj.id" +
					" left join TBL_TRADETARGET tgt" + 
					" on sc.targetid = tgt.id" +
					" where sc.uuid is not null and sc." + 
					"uuid <> '' and sc." + 	// 只生成uuid不为空的记录...
					"updatestatus = 0 ";
			cursor = FrameManager.getInstance().getDatabase().rawQuery(sql,
					null);
			if (cursor == null || !cursor.moveToFirst()) {
				return 0;
			}
			
			// The count is taken before the loop and equals the number of <bo> elements appended.
			count = cursor.getCount();
			int t;
			do {
				// The type is read first because it decides which optional elements are filled.
				t = cursor.getInt(cursor.getColumnIndexOrThrow("sctype"));
				
				// 写基本信息...
				buf.append("<bo>");
				buf.append("<r>");
				buf.append(cursor.getString(cursor.getColumnIndexOrThrow(
						"scuuid")));
				buf.append("</r><t>");
				buf.append(t);
				buf.append("</t><s>");
				buf.append(escapeXml(cursor.getString(
						cursor.getColumnIndexOrThrow("scname"))));
				buf.append("</s><ac>");
				// 0 支出 1 收入 2 转账	
				if (t == 0) {		// 支出流水
					buf.append(cursor.getString(
							cursor.getColumnIndexOrThrow("ostuuid")));
				} else if (t == 1) {	// 收入
					buf.append(cursor.getString(
							cursor.getColumnIndexOrThrow("imtuuid")));
				}
				buf.append("</ac><ao>");
				// Member and project are left empty for transfers, type 2.
				if (t != 2) {		// 非转账
					buf.append(cursor.getString(
							cursor.getColumnIndexOrThrow("mbuuid")));
				}
				buf.append("</ao><af>");
				buf.append(cursor.getString(
						cursor.getColumnIndexOrThrow("accuuid")));
				buf.append("</af><aw>");
				// <aw> is filled only for transfers.
				if (t == 2) {		// 转账
					buf.append(cursor.getString(
							cursor.getColumnIndexOrThrow("accinuuid")));
				}
				buf.append("</aw><ag>");
				if (t != 2) {		// 非转账
					buf.append(cursor.getString(
							cursor.getColumnIndexOrThrow("prjuuid")));
				}
				buf.append("</ag><ah>");
				String targetUuid = cursor.getString(
						cursor.getColumnIndexOrThrow("tgtuuid"));
				// A missing trade target gives an empty <ah> rather than appended text.
				if (targetUuid != null && t != 2) {		// 非转账
					buf.append(targetUuid);
				}
				buf.append("</ah><ak>");
				buf.append(cursor.getLong(cursor.getColumnIndexOrThrow(
						"screimburse")));
				buf.append("</ak><u>");
				// isdelete 1 becomes <u>0 and any other value becomes 1. setXmlField maps u <= 0
				// back to deleted.
				buf.append(cursor.getLong(cursor.getColumnIndexOrThrow(
						"scdelete")) == 1 ? 0 : 1);		// 注意取反!!
				buf.append("</u>");
				
				buf.append("</bo>");
			} while (cursor.moveToNext());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return count;
	}

	/**
	 * 从XML节点构造实例
	 * 
	 * @param e 节点对象
	 * @return 快捷记账对象实例
	 */
	public static ShortcutInfo fromXml(Element e) {
		if (e == null) {
			return null;
		}
		
		return (ShortcutInfo)XmlRecord.parseInto(e, new ShortcutInfo());
	}
	
	
	/*--------------- protected methods --------------*/
	
	/**
	 * 处理XML固定字符串
	 */
	@Override
	protected final void setXmlField(String tag, String value) {
		// Null tags or values are ignored, leaving the constructor defaults.
		if (tag == null || value == null) {
			return;
		}
		
		if (tag.equalsIgnoreCase("r")) {			// uuid
			this.setUuid(value);
		} else if (tag.equalsIgnoreCase("t")) {	// 流水类型(0:支出流水,1:收入流水,2:转账)
			int t = Integer.parseInt(value);
			// Only a change of type resets ids. A <t> equal to the current type, which is 0 by
			// default, keeps the ids already set.
			if (this.type != t) {		// 类型发生变化：重置一级科目以及账户
				this.type = t;
				// 0 支出 1 收入 2 转账	
				if (t == 0) {		// 支出流水
					this.typeId = DataRecord.firstOutgoSubTypeId();
					this.accountId = AccountInfo.selectedOrDefaultId(
							"TBL_OUTGOINFO");
				} else if (t == 1) {	// 收入
					this.typeId = DataRecord.queryFirstId(
							"TBL_INCOMEMAINTYPEINFO");
					this.accountId = AccountInfo.selectedOrDefaultId(
							"TBL_INCOMEINFO");
				} else if (t == 2) {	// 转账
					// Transfers clear category, member and project, and both accounts start from
					// AccountInfo.queryFirstIdByType(false).
					this.typeId = 0;
					this.memberId = 0;
					this.projectId = 0;
					this.accountId = AccountInfo.queryFirstIdByType(false);
					this.transferInAccountId = AccountInfo.queryFirstIdByType(
							false);
				}
			}
		} else if (tag.equalsIgnoreCase("s")) {	// 流水名称
			this.name = value;
		} else if (tag.equalsIgnoreCase("ac")) {	// 一级科目uuid
			// <ac> is read according to the current type, so it depends on <t> being handled
			// first. Unknown uuids fall back to 10001 for type 0 and 1 for type 1.
			switch (this.type) {
			case 0:		// 支出
				this.typeId = DataRecord.queryLongByUuid(
						"TBL_OUTGOSUBTYPEINFO", "id", 
						value, 10001);
				break;
			case 1:		// 收入
				this.typeId = DataRecord.queryLongByUuid(
						"TBL_INCOMEMAINTYPEINFO", "id", 
						value, 1);
				break;
			case 2:		// 转账
				break;
			default:
				break;
			}
		} else if (tag.equalsIgnoreCase("ao")) {	// 成员uuid
			this.memberId = DataRecord.queryLongByUuid(
					"TBL_MEMBERINFO", "id", value, 1);
		} else if (tag.equalsIgnoreCase("af")) {	// 账户uuid
			this.accountId = DataRecord.queryLongByUuid(
					"TBL_ACCOUNTINFO", "id", value, 1);
		} else if (tag.equalsIgnoreCase("aw")) {	// 转账 -- 转入账户uuid
			this.transferInAccountId = DataRecord.queryLongByUuid(
					"TBL_ACCOUNTINFO", "id", value, 1);
		} else if (tag.equalsIgnoreCase("ag")) {	// 项目uuid
			this.projectId = DataRecord.queryLongByUuid(
					"TBL_PROJECTINFO", "id", value, 1);
		} else if (tag.equalsIgnoreCase("ah")) {	// 交易对象uuid
			// An unknown target uuid falls back to 0, whereas the other references fall back to 1.
			this.targetId = DataRecord.queryLongByUuid(
					"TBL_TRADETARGET", "id", value, 0);
		} else if (tag.equalsIgnoreCase("ak")) {	// 报销的流水ID
			this.reimburse = Long.parseLong(value);
		} else if (tag.equalsIgnoreCase("u")) {	// 状态   1 使用  0 删除
			// A value of 0 or below marks the template deleted.
			this.isDeleted = (Long.parseLong(value) <= 0);
		}
	}

	@Override
	public final void save() {
		boolean exists = this.resolveIdFromUuid();
		// A deletion pushed through XML removes the row. A local deletion goes through the update
		// branch instead.
		if (this.isDeleted && this.isXmlLoaded()) { // 通过服务端推送数据删除
			if (exists) {	// 记录已经存在
				DataRecord.deleteById("TBL_SHORTCUTSINFO", this.getRecordId());
			}
		} else if (exists) {	// 更新
			// The first %s takes getTableName(). An update never changes the uuid.
			String sql = String.format("UPDATE %s SET " +
 				"name = '%s', " +
 				"type = %d, " +
 				"typeid = %d, " +
 				"memberid = %d, " +
 				"accountid = %d, " +
 				"projectid = %d, " +
 				"reimburse = %d, " +
 				"updatestatus = %d, " +
 				"isdelete = %d, " +
 				"targetid = %d, " +
 				"transferinaccount = %d " +
 				"WHERE id = %d", 
 				this.getTableName(),
 				escapeSql(this.name),
 				this.type,
 				this.typeId,
 				this.memberId,
 				this.accountId,
 				this.projectId,
 				this.reimburse,
 				this.isEnable() ? 1 : 0,
 				this.isDeleted ? 1 : 0,
 				this.targetId,
 				this.transferInAccountId,
 				this.getRecordId());
 		
 			FrameManager.getInstance().getDatabase().execSQL(sql);
		} else {		// 插入一条新记录
			// The insert writes updatestatus from isEnable and stores the uuid escaped.
			String sql = String.format("INSERT INTO %s " +
					"(" + 
					"name, " +
					"type, " +
					"typeid, " +
					"memberid, " +
					"accountid, " +
					"projectid, " +
					"reimburse, " +
					"updatestatus, " +
					"isdelete, " +
					"uuid, " +
					"targetid, " +
					"transferinaccount" +
					") " + 
					"VALUES " +
					"('%s', %d, %d, %d, %d, %d, %d, %d, %d, '%s', %d, %d)",
					this.getTableName(),
					escapeSql(this.name),
					this.type,
					this.typeId,
					this.memberId,
					this.accountId,
					this.projectId,
					this.reimburse,
					this.isEnable() ? 1 : 0,
					this.isDeleted ? 1 : 0,
					escapeSql(String.valueOf(this.getUuid())),
					this.targetId,
					this.transferInAccountId);
			FrameManager.getInstance().getDatabase().execSQL(sql);
			// The new id is read back as the table's highest id.
			this.setRecordId(maxId(getTableName()));
		}
	}
	
	@Override
	public final void delete() {
		// A template with a uuid is only marked deleted and disabled, so the deletion can be
		// written out; without a uuid the row is removed.
		if (this.getRecordId() > 0) {
			String uuid = getUuid();
			if (uuid != null && uuid.length() > 0) {
				// 标记为删除，需要同步状态到服务器
				this.isDeleted = true;
				this.setEnable(false);
				save();
			} else { // 直接删除数据
				DataRecord.deleteById("TBL_SHORTCUTSINFO", getRecordId());
			}
		}
	}

	/*--------------- attributes --------------*/
	
	private String name;				// 流水名
	private long reimburse;				// 报销流水id
	private boolean isDeleted;
	/**
	 * type is 0 by default and decides how <ac>, <ao>, <ag>, <ah> and <aw> are read and written.
	 */
	private int type;					// 流水类型 0:支出 1:收入 2:转账
	
	/**
	 * transferInAccountId is exported only for type 2.
	 */
	private long transferInAccountId;	// 转账的转入账户
	private long typeId;				// 一级科目
	private long memberId;				// 成员
	private long accountId;				// 账户
	private long projectId;				// 项目
	private long targetId;				// 交易对象
	
}
