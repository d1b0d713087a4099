/*
 * Maps budget records between the TBL_BUDGET table and the sync XML. writeXmlForMonth reads the
 * rows of one month and appends one <bp> element per row, with BudgetSubject writing the nested
 * subject list. fromXml either applies a uuid migration directly to the table or builds an
 * instance whose fields are filled through setXmlField. save works inside one transaction: it
 * resolves an existing row by uuid or by period, rewrites the child subject rows, and then updates
 * or inserts the budget row. delete reuses save by zeroing the amount, which save turns into the
 * deleted flag. The warning amount is only assigned by setMoney.
 */
package com.lanrovan.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanrovan.FrameManager;
import com.lanrovan.UserInfo;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * 预算
 * 数据表:	TBL_BUDGET
 * 
 * <bp>
 * 	<r>预算uuid</r>
 * 	<s>预算主科目UUID(暂时没用)</s>
 * 	<ai>起始日</ai>
 * 	<aj>结束日</aj>
 * 	<ab>预算金额</ab>
 * 	<z>币种uuid</z>
 * 	<x>预警金额</x>
 * 	<aq>(暂时没用)</aq>
 * 	<bq>统计标记 default: 1</bq>
 * 	<ad>预算类型 1 周期预算 0 一次性 default: 1</ad>
 * 	<ba>预算规则类型</ba>
 * 	<al>是否删除 1 已删除  0 未删除</al>
 *	<br>
 *		<bs></bs>
 *	</br>
 * </bp>
 * 
 */
public final class Budget extends XmlRecord {
	
	/*---------------- constructors------------------*/
	
	private Budget(String dataTableName) {
		// These defaults are currency id 1, statistics tag 1 and a cycle budget. Any field absent
		// from the XML keeps them, while genflag, money and both dates start at zero.
		super(dataTableName);
		this.moneyTypeId = 1;
		this.tag = 1;
		this.isCycle = true;		// 默认周期预算
		this.subjects = new ArrayList();
	}
	
	
	/*---------------- public methods------------------*/
	
	/**
	 * 按月生成预算的XML数据, 供同步使用
	 * 
	 * @param year
	 * @param month
	 * @param buf 结果XML数据
	 * @return 预算记录条数
	 */
	public static int writeXmlForMonth(long year, long month,
			StringBuffer buf)
	{
		// A null buffer is rejected before any query runs.
		if (buf == null) {
			throw new NullPointerException("the buffer can not be null!");
		}
		
		int result = 0;
		Cursor cursor = null;
		try {
			// The date bounds are yyyymmdd-style numbers. For month 5 of year Y, stymd must be at
			// least Y*10000+500 and enymd below Y*10000+599. Only rows with a non-empty uuid and
			// updatestatus 0 are exported.
			String sql = "select a.id as _id, a.name as _name, " +
				"a.stymd as _stymd, a.enymd as _enymd, " +
				"a.money as _money, a.mtid as _mtid, " +
				"a.genflag as _genflag, a.cycle as _cycle, " +
				"a.isdelete as _isdelete, a.tag as _tag, " +
				"a.warnbl as _warnbl, a.uuid as _auuid, " +
				"b.uuid as _buuid from TBL_BUDGET a " +
				"left join TBL_MONEYTYPE b on a.mtid = b.id " +
				"where a.uuid is not null and " +
				"a.uuid <> '' and " + 	// 只生成uuid不为空的记录...
				"a.updatestatus = 0  and a.stymd >= " + 
				(year * 10000 + month * 100) +
				" and a.enymd < " + 
				(year * 10000 + month * 100 + 99);
			// The left join keeps budgets whose mtid has no TBL_MONEYTYPE row; for those, _buuid
			// is null.
			cursor = FrameManager.getInstance().getDatabase().rawQuery(sql,
					null);
			// An empty result returns 0 and leaves buf untouched.
			if (cursor == null || !cursor.moveToFirst()) {
				return 0;
			}
			
			// 通过游标对象获取查询结果...
			result = cursor.getCount();
			do {
				buf.append("<bp>");
				buf.append("<r>");
				buf.append(cursor.getString(cursor.getColumnIndexOrThrow(
						"_auuid")));
				buf.append("</r><ai>");
				buf.append(cursor.getLong(cursor.getColumnIndexOrThrow(
						"_stymd")));
				buf.append("</ai><aj>");
				buf.append(cursor.getLong(cursor.getColumnIndexOrThrow(
						"_enymd")));
				buf.append("</aj><ab>");
				// Stored long amounts pass through toAmount and are formatted to two decimals. <x>
				// takes the same path with warnbl.
				buf.append(formatDouble(toAmount(cursor.getLong(
						cursor.getColumnIndexOrThrow("_money"))),
						2));
				buf.append("</ab><z>");
				buf.append(cursor.getString(cursor.getColumnIndexOrThrow(
						"_buuid")));
				buf.append("</z><x>");
				buf.append(formatDouble(toAmount(cursor.getLong(
						cursor.getColumnIndexOrThrow("_warnbl"))),
						2));
				buf.append("</x><aq>");		// 暂时空下来!!
				buf.append("</aq><bq>");
				buf.append(cursor.getLong(cursor.getColumnIndexOrThrow("_tag")));
				buf.append("</bq><ad>");
				// The raw cycle column is written here, and setXmlField reads it back as a cycle
				// budget only when it equals 1.
				buf.append(cursor.getLong(cursor.getColumnIndexOrThrow(
						"_cycle")));
				buf.append("</ad><ba>");
				buf.append(cursor.getLong(cursor.getColumnIndexOrThrow(
						"_genflag")));
				buf.append("</ba><al>");
				buf.append(cursor.getLong(cursor.getColumnIndexOrThrow(
						"_isdelete")));
				buf.append("</al><br>");
				
				// Subject XML for this row's local id is nested inside <br>. fromXml later
				// collects the nested bs elements.
				BudgetSubject.appendSubjectsXml(cursor.getLong(
						cursor.getColumnIndexOrThrow("_id")), buf);
				
				buf.append("</br>");
				buf.append("</bp>");
			} while (cursor.moveToNext());
		} finally {
			// This close also runs on the early return of 0.
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * 从XML节点构造实例
	 * 
	 * @param e 节点对象
	 * @return 预算对象实例; 发生uuid迁移或解析失败时返回null
	 */
	public static Budget fromXml(Element e) {
		if (e == null) {
			return null;
		}
		
		Budget result = null;
		try {
			// getElementsByTagName searches all descendants, so <r> elements nested in subject
			// elements are checked as well.
			NodeList uuidNodes = e.getElementsByTagName("r");
			int n = uuidNodes.getLength();
			Element child;
			boolean merged = false;		// uuid 迁移标志...
			for (int i = 0; i < n; ++i) {
				child = (Element) uuidNodes.item(i);
				// An element without attributes cannot carry old, so it is skipped.
				if (!child.hasAttributes()) {
					continue;
				}
				
				String oldUuid = child.getAttribute("old"); // uuid
				if (oldUuid == null || oldUuid.length() <= 0) {
					continue;
				}
			
				String newUuid = getNodeText(child);		// 新的...
				if (newUuid != null && newUuid.length() > 0) {  // 将id用新的uuid来处理
					// 更新数据库记录的uuid...
					FrameManager.getInstance().getDatabase().execSQL(
							"update TBL_BUDGET set uuid = ? where uuid = ?",
							new Object[] { newUuid, oldUuid });
					
					merged = true;
					// Only the first migration found is applied, and the caller then receives null
					// for this element.
					break;
				}
			}
			
			if (merged) {		// uuid迁移...
				return null;
			}
			
			// parseInto fills a fresh Budget, whose setXmlField override handles each field tag.
			result = (Budget) XmlRecord.parseInto(e, new Budget("TBL_BUDGET"));
		
			// 读取子预算...
			NodeList subjects = e.getElementsByTagName("bs");
			int num = subjects.getLength();
			BudgetSubject subject;
			for (int i = 0; i < num; ++i) {
				subject = BudgetSubject.fromXml((Element)subjects.item(i));
				result.subjects.add(subject);
			}
			
		} catch (Exception ex) {
			result = null;
		}
		return result;
	}
	
	
	/*---------------- protected methods------------------*/
	
	/**
	 * 处理XML节点字符串值
	 */
	@Override
	protected final void setXmlField(String key, String value) {
		// Null keys or values are ignored, leaving the constructor defaults in place.
		if (key == null || value == null) {
			return;
		}
		
		// Tags match case-insensitively, and unknown tags fall through without effect.
		if (key.equalsIgnoreCase("r")) {			// uuid
			setUuid(value);
		} else if (key.equalsIgnoreCase("s")) {	// 预算主科目UUID--暂时没用...
		} else if (key.equalsIgnoreCase("ai")) {	// 起始日
			this.stymd = Long.parseLong(value);
		} else if (key.equalsIgnoreCase("aj")) {	// 结束日
			this.enymd = Long.parseLong(value);
		} else if (key.equalsIgnoreCase("ab")) {	// 预算金额
			// The decimal text becomes cents through toCents, and setMoney also recomputes warnbl.
			// A parse failure propagates to fromXml, which returns null.
			setMoney(DataRecord.toCents(Double.parseDouble(value)));
		} else if (key.equalsIgnoreCase("z")) {	// 币种
			// An unknown currency uuid falls back to id 1.
			this.moneyTypeId = DataRecord.queryLongByUuid("TBL_MONEYTYPE",
					"id", value, 1);
		} else if (key.equalsIgnoreCase("x")) {	// 预警金额, 由预算金额计算
		} else if (key.equalsIgnoreCase("aq")) {	// 暂时没用
		} else if (key.equalsIgnoreCase("bq")) {	// 统计标记
			this.tag = Long.parseLong(value);
		} else if (key.equalsIgnoreCase("ad")) {	// 预算类型 1 周期预算 0 一次性 default: 1
			// Any value other than 1 makes a one-off budget.
			this.isCycle = (Long.parseLong(value) == 1);
		} else if (key.equalsIgnoreCase("ba")) {	// 预算规则类型
			this.genflag = Long.parseLong(value);
		} else if (key.equalsIgnoreCase("al")) {	// 是否删除 1 已删除  0 未删除
			this.isDeleted = (Long.parseLong(value) == 1);
		}
	}

	// 保存以及修改记录...
	@Override
	public final void save() {
		// resolveIdFromUuid may set the record id as a side effect. It must therefore run before
		// the id is used in the rmdflag updates and in deleteSubjects.
		boolean exists = resolveIdFromUuid();
		boolean xmlload = this.isXmlLoaded();
		
		final SQLiteDatabase db = FrameManager.getInstance().getDatabase();
		try {
			// Every statement through setTransactionSuccessful, including each subject save,
			// commits or rolls back together. If an exception is thrown, endTransaction rolls the
			// work back.
			db.beginTransaction();
			if (!xmlload) {
				// 本地新建的预算记录 genflag 置 1...
				this.genflag = 1;
				this.setEnable(false);
			} else {
				// 重置提醒标志...
				db.execSQL(String.format(
						"update TBL_BUDGET set rmdflag = 0 where id = %d",
						this.getRecordId()));
				
				db.execSQL(String.format(
						"update TBL_BUDGET_SUBJECT set rmdflag = 0 " + 
						"where budgetid = %d",
						this.getRecordId()));
			}
			
			// A zero amount is the deletion marker, and delete relies on this by calling
			// setMoney(0) first.
			if (this.money == 0) {
				this.isDeleted = true;
			} else {
				this.isDeleted = false;
			}
		
			// 其他时间段的周期预算 genflag 清零...
			if (this.genflag == 1) {
				db.execSQL(String.format("update TBL_BUDGET" + 
						" set genflag = 0 where cycle = 1 and stymd" + 
						" <> %d and enymd <> %d", this.stymd, this.enymd));
			}
			
			// Existing subject rows are removed here and rewritten from this.subjects further
			// down.
			deleteSubjects();
			
			// 保存预算记录...
			String uuid = this.getUuid();
			if (exists) {
				// When the uuid is non-empty it is also written; otherwise the uuid column is left
				// unchanged. An update never changes stymd or enymd.
				String sql = uuid != null && uuid.length() > 0 ?
						String.format("update TBL_BUDGET" +
								" set money = %d," +
								" mtid = %d," +		// 币种
								" genflag = %d," +		// 生成标志
								" cycle = %d," +		// 周期
								" isdelete = %d," +		// 删除
								" tag = %d," +		// 统计
								" warnbl = %d," +		// 预警金额
								" updatestatus = %d," +		// 保存状态
		  						" uuid = '%s'" +		// uuid..
								" where id = %d ",
								this.money,
								this.moneyTypeId,
								this.genflag,
								this.isCycle?1:0,
								this.isDeleted?1:0,
								this.tag,
								this.warnbl,
								this.isEnable()?1:0,
								escapeSql(this.getUuid()),
								this.getRecordId())
						:
							String.format("update TBL_BUDGET" +
									" set money = %d," +
									" mtid = %d," +		// 币种
									" genflag = %d," +		// 生成标志
									" cycle = %d," +		// 周期
									" isdelete = %d," +		// 删除
									" tag = %d," +		// 统计
									" warnbl = %d," +		// 预警金额
									" updatestatus = %d" +		// 保存状态
									" where id = %d ",
									this.money,
									this.moneyTypeId,
									this.genflag,
									this.isCycle?1:0,
									this.isDeleted?1:0,
									this.tag,
									this.warnbl,
									this.isEnable()?1:0,
									this.getRecordId());
			
				
				db.execSQL(sql);
			} else {
				// Locally created budgets take the user's default currency, while synced ones keep
				// the id resolved from <z>.
				if (!xmlload) {
					this.moneyTypeId = UserInfo.getInstance()
						.getDefaultMoneyType();
				}
				
				String sql = String.format("insert into TBL_BUDGET(" +
					"stymd, enymd, money, mtid, genflag, cycle, " +
					"isdelete, tag, warnbl, updatestatus, uuid" +
					") values(%d, %d, %d, %d, %d, %d, %d, %d, %d, %d, " +
					"'%s'); ",
					this.stymd,
					this.enymd,
					this.money,
					this.moneyTypeId,
					this.genflag,
					this.isCycle?1:0,
					this.isDeleted?1:0,
					this.tag,
					this.warnbl,
					this.isEnable()?1:0,
					escapeSql(String.valueOf(getUuid())));
				// After the insert, the new id is read back with maxId on the table, and the
				// subjects below need this id.
				db.execSQL(sql);
				
				// 保存之后读取新记录的id...
				this.setRecordId(maxId(getTableName()));
			}
		
			// 保存子科目...
			for (BudgetSubject subject : (ArrayList<BudgetSubject>) this.subjects) {
				// Each subject is bound to this budget's id and saved inside the same transaction.
				subject.setBudgetId(this.getRecordId());
				subject.save();
			}
			
			// Success is marked only after every subject has been saved.
			db.setTransactionSuccessful();
		
		} finally {
			db.endTransaction();
		}
	}
	
	@Override
	public final void delete() {
		// A budget that was never saved has no row, so there is nothing to mark.
		if (this.getRecordId() <= 0) {	// 新生成的, 未保存...
			return;
		}
		
		// With an empty list and a zero amount, save writes isdelete 1 and warnbl 0 and writes no
		// subject rows. updatestatus becomes 0, so the deletion is exported.
		this.subjects.clear();
		setMoney(0);
		deleteSubjects();
		this.isDeleted = true;
		this.setEnable(false);
		save();
	}
	
	/**
	 * 根据uuid解释数据记录id.
	 * 
	 * @return 是否已存在指定uuid的数据项
	 */
	@Override
	protected final boolean resolveIdFromUuid() {
		// An id that is already set counts as existing without running a query.
		if (this.getRecordId() > 0) {
			return true;
		}
		
		// 通过uuid判断记录是否已存在
		if (this.getUuid() == null || this.getUuid().length() == 0) {
			// Without a uuid no lookup is made, so save inserts the budget as a new row.
			return false;
		}
		
		Cursor cursor = null;
		try {
			// A row matches either by uuid or by the same start, end and cycle value. When several
			// rows match, the first one returned supplies the id.
			String sql = String.format("select * from TBL_BUDGET" +
					" where (uuid is not null" +
					" and uuid = '%s') or (" + 
					"stymd = %d and " + 
					"enymd = %d and " + 
					"cycle = %d)",
					escapeSql(this.getUuid()),
					this.stymd,
					this.enymd,
					this.isCycle ? 1 : 0);
			cursor = FrameManager.getInstance().getDatabase().rawQuery(sql,
					null);
			if (cursor == null || !cursor.moveToFirst()) {
				return false;
			}
			
			// 通过游标对象获取查询结果...不需要关联查找了...
			long id = cursor.getLong(cursor.getColumnIndexOrThrow(
					"id"));
			this.setRecordId(id);
			return true;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
	
	
	/*---------------- instance methods ---------------*/
	
	// 删除全部子科目...
	private void deleteSubjects() {
		// This removes every subject row for the current id, so callers must resolve the id first.
		String sql = String.format("delete from TBL_BUDGET_SUBJECT" + 
				" where budgetid = %d",
				this.getRecordId());
		FrameManager.getInstance().getDatabase().execSQL(sql);
	}
	
	private void setMoney(long money) {
		this.money = money;
		
		// 预警金额为预算金额的十分之一
		// The warning amount is one tenth of the amount, truncated: 12345 gives 1234. The product
		// is computed in float.
		this.warnbl = (long)(money * (1f / 10));
	}
	
	
	/*---------------- fields ---------------*/
	
	/**
	 * 子预算科目列表
	 */
	private ArrayList subjects;
	
	/**
	 * isDeleted is recomputed from money in each save.
	 */
	private boolean isDeleted;		// 删除
	private long enymd;
	/**
	 * stymd and enymd hold the yyyymmdd-style numbers compared against the month range.
	 */
	private long stymd;
	private long moneyTypeId;
	/**
	 * money and warnbl hold the stored long unit produced by toCents.
	 */
	private long money;
	private long warnbl;
	private long tag;
	private boolean isCycle;
	/**
	 * genflag is 1 for locally created budgets; while it is 1, save clears the flag on other cycle
	 * budgets.
	 */
	private long genflag;
}
