/*
 * Moves transfer records between the TBL_TRANSFERINFO table and a compact XML sync format.
 * appendSyncXml reads ordinary transfers (type 0) for one month that have a uuid and updatestatus
 * 0, and writes one q element per row. fromXml builds an object from such an element through
 * setXmlField, and save writes it back, updating the row matched by uuid or inserting a new one.
 * Loan-related transfers are keyed by a non-zero type and an owner id instead; saveLoanTransfer
 * writes them with raw SQL and deleteByOwner removes them. Amounts are held as whole cents and the
 * date as seconds since the epoch.
 */
package com.lanrovan.data;

import android.database.Cursor;
import android.util.Log;

import com.lanrovan.FrameManager;
import com.lanrovan.UserInfo;
import com.lanrovan.util.SimpleDate;

import java.util.Date;

import org.w3c.dom.Element;

/**
 * 转账信息POJO类
 * 
 */
public final class TransferInfo extends XmlEntity {
	// 转出金额
	private long transferOutMoney;
	
	// 转入金额
	private long transferInMoney;
	
	// 交易时间
	private long date;
	
	// 备注
	private String comment;
	
	// 是否删除
	private boolean isDelete;
	
	// 转出账目
	private long transferOutAccountId;
	
	// 转入账目
	private long transferInAccountId;	
	
	/**
	 * 构造方法
	 * 
	 */
	public TransferInfo() {
		// Public construction is for a transfer the user is creating, so it takes the current time
		// and default accounts.
		this(true);
	}
	
	/**
	 * isNewCreate separates a new transfer from one about to be filled from XML; the second kind
	 * skips the account lookup and the clock.
	 */
	private TransferInfo(boolean isNewCreate) {
		super("TBL_TRANSFERINFO");	
		transferOutMoney = 0;
		transferInMoney = 0;
		isDelete = false;
		transferOutAccountId = 0;
		transferInAccountId = 0;
		comment = "";
		if (isNewCreate) {
			// Both sides start on the same account, the one AccountInfo.queryFirstIdByType(false)
			// returns.
			transferOutAccountId = AccountInfo.queryFirstIdByType(false);
			transferInAccountId = AccountInfo.queryFirstIdByType(false);
			// The date is kept in seconds, so milliseconds are divided by 1000; save multiplies by
			// 1000 again before computing ymd.
			date = new Date().getTime() / 1000;
		} else {
			// Account 1 stays in place unless the as or aw element replaces it; the date stays 0
			// if no ap element arrives.
			transferInAccountId = 1;
			transferOutAccountId = 1;
		}

	}

	/**
	 * 导出同步用的转账XML
	 * 
	 * @param year
	 *            年份
	 * @param month
	 *            月份
	 * @param xmlSb
	 *            XML缓冲区
	 * @return 数目
	 */
	public static int appendSyncXml(long year, long month, StringBuffer xmlSb) {
		// For month 3 of year y the range runs from y*10000+300 up to but not including
		// y*10000+399, which takes in every day of that month. Rows without a uuid, loan transfers
		// (type not 0) and rows whose updatestatus is not 0 are left out.
		String sql = "select TBL_TRANSFERINFO.id as id, TBL_TRANSFERINFO.uuid as uuid, TBL_TRANSFERINFO.transferoutmoney as transferoutmoney, TBL_TRANSFERINFO.transferinmoney as transferinmoney, TBL_TRANSFERINFO.date as date, TBL_TRANSFERINFO.transferoutaccountid as transferoutaccountid, TBL_TRANSFERINFO.transferinaccountid as transferinaccountid, TBL_TRANSFERINFO.comment as comment, TBL_TRANSFERINFO.isdelete as isdelete from TBL_TRANSFERINFO"
				+ " where TBL_TRANSFERINFO.uuid IS NOT NULL AND TBL_TRANSFERINFO.uuid <> ''"
				+ " AND TBL_TRANSFERINFO.ymd >= " + (year * 10000 + month * 100)
				+ " AND TBL_TRANSFERINFO.ymd < " + (year * 10000 + month * 100 + 99)
				+ " AND TBL_TRANSFERINFO.type = 0 AND TBL_TRANSFERINFO.updatestatus = 0 ";
		int count = 0;
		Cursor cursor = null;
		try {
			cursor = FrameManager.getInstance().getDatabase().rawQuery(sql,
					null);
			// A null or empty cursor yields 0 and appends nothing to the buffer.
			if (null == cursor) {
				return 0;
			}
			if (!cursor.moveToFirst()) {
				return 0;
			}
			// The loop runs getCount times and steps with moveToNext after each row.
			count = cursor.getCount();

			long commonVersion = 0;
			if (count > 0) {
				// Every record of the month carries this same version value, read once for the
				// year and month.
				commonVersion = UserInfo.queryModifyTime(year, month, false);
			}

			for (int i = 0; i < count; i++) {
				// 转账记录唯一标识
				xmlSb.append("<q><r>");
				xmlSb.append(cursor.getString(cursor
						.getColumnIndexOrThrow("uuid")));
				
				// 转出账目ID
				xmlSb.append("</r><as>");
				// Accounts are sent as their uuid, not the local id. setXmlField maps them
				// back to ids through queryLongByUuid.
				xmlSb.append(DataEntity.queryStringById("TBL_ACCOUNTINFO", "uuid",
						cursor.getInt(cursor.getColumnIndexOrThrow("transferoutaccountid"))));
				
				// 转入账目ID
				xmlSb.append("</as><aw>");
				xmlSb.append(DataEntity.queryStringById("TBL_ACCOUNTINFO", "uuid",
						cursor.getInt(cursor.getColumnIndexOrThrow("transferinaccountid"))));
				
				// 转出金额
				xmlSb.append("</aw><ax>");
				// Stored amounts are whole cents. They are written with two decimals, the inverse
				// of toCents in setXmlField.
				xmlSb.append(DataEntity.formatDouble(toAmount(cursor.getLong(cursor
						.getColumnIndexOrThrow("transferoutmoney"))),2));
				
				// 转入金额
				xmlSb.append("</ax><ay>");
				xmlSb.append(DataEntity.formatDouble(toAmount(cursor.getLong(cursor
						.getColumnIndexOrThrow("transferinmoney"))),2));
				
				// 交易时间
				xmlSb.append("</ay><ap>");
				xmlSb.append(cursor.getLong(cursor
						.getColumnIndexOrThrow("date")));

				// 备注
				xmlSb.append("</ap><aq>");
				// Only the comment is escaped; the other fields are numbers or identifiers written
				// as read.
				xmlSb.append(escapeXml(cursor.getString(cursor
						.getColumnIndexOrThrow("comment"))));
				
				// 是否删除
				xmlSb.append("</aq><al>");
				// isdelete goes out as its integer value, which setXmlField reads back as true
				// when it is greater than 0.
				xmlSb.append(cursor.getInt(cursor
						.getColumnIndexOrThrow("isdelete")));

				// 版本
				xmlSb.append("</al><ar>");
				xmlSb.append(commonVersion);
				xmlSb.append("</ar></q>");

				cursor.moveToNext();
			}
		} finally {
			// Closing in finally also releases the cursor on the early returns above.
			if (cursor != null) {
				cursor.close();
			}
		}

		return count;
	}
	
	/**
	 * XML格式转成POJO
	 * 
	 * @param root
	 *            根元素
	 * @return POJO
	 */
	public static TransferInfo fromXml(Element root) {
		
		if (root == null) {
			return null;
		}
		// The private constructor skips the account lookup and the clock, so the fields change
		// only as setXmlField receives elements.
		return (TransferInfo) XmlEntity.parseInto(root, 
				new TransferInfo(false));
	}

	/**
	 * 删除指定类型和所有者的转账记录
	 * 
	 * @param type
	 *            类型
	 * @param id
	 *            所有者Id
	 */
	static void deleteByOwner(int type, long id) {
		// Type 0 marks ordinary transfers, so they can never be removed here; a non-positive owner
		// id also does nothing.
		if (type == 0 || id <= 0) {
			return;
		}
		
		FrameManager.getInstance().getDatabase().execSQL(
				"DELETE FROM TBL_TRANSFERINFO WHERE type = " + type + " AND ownerid = " + id);
	}
	
	/**
	 * 保存贷款放款调入，已放款调出和回款调入，调出数据
	 */
	static boolean saveLoanTransfer(long money, long date,
				long transferOut, long transferIn, int type, long ownerId) {
		// A zero or negative amount, account or owner, or type 0, is refused with a log entry and
		// false, and nothing is written.
		if(money <=0 || transferIn <=0 || 
				transferOut <= 0 || type == 0
				|| ownerId <=0) {
			Log.e("TransferItem", "Save Loan related tranfer illegal!");
			return false;
		}
		
		String sql = null;
		// One row is kept per type and owner: an existing one is overwritten, otherwise a new one
		// is inserted. Both sides get the same amount, updatestatus 1, and ymd from the date in
		// seconds times 1000. These rows get no uuid and have a non-zero type, so appendSyncXml
		// never exports them.
		if(existsForOwner(type, ownerId)){
			sql = String.format("UPDATE %s SET transferoutmoney = %d, transferinmoney = %d, date = %d, transferoutaccountid = %d, transferinaccountid = %d, comment = '', updatestatus = 1, ymd = %d WHERE type = %d AND ownerid = %d",
					"TBL_TRANSFERINFO",
					money, money, date, transferOut, transferIn, //update
					SimpleDate.toDateNumber(date*1000),
					type, ownerId); //condition
			FrameManager.getInstance().getDatabase().execSQL(sql);
			
		}else {
			sql = String.format("INSERT INTO %s (transferoutmoney, transferinmoney, date, transferoutaccountid, transferinaccountid, updatestatus, ymd, type, ownerid) VALUES (%d, %d, %d, %d, %d, 1, %d, %d, %d)",
					"TBL_TRANSFERINFO",
					money, money, date, transferOut, transferIn,
					SimpleDate.toDateNumber(date*1000),
					type, ownerId);
		}	

		FrameManager.getInstance().getDatabase().execSQL(sql);
		
		return true;
	}
	
	/**
	 * 检查指定类型和ID的记录是否存在
	 */
	private static boolean existsForOwner(int type, long id){
		// Invalid keys return false without a query, matching the guard in saveLoanTransfer.
		if(id <=0 || type == 0){
			return false;
		}
		
		String sql = String.format("SELECT id from TBL_TRANSFERINFO WHERE type = %d AND ownerid = %d",
				type, id);
		Cursor cursor = null; 
		try{
			cursor = FrameManager.getInstance().getDatabase().rawQuery(
					sql, null);
			// The result is true as soon as at least one row matches; the row count is not
			// checked.
			if(cursor!=null && cursor.moveToFirst()){
				return true;
			}
		} finally{
			if(cursor!=null){
				cursor.close();
			}			
		}
		return false;
	}

	@Override
	protected void setXmlField(String elmName, String data) {
		// A null name or null text is ignored, so the constructor default stays; unknown element
		// names fall through every branch and are also ignored.
		if (elmName == null || data == null) {
			return;
		}
		if (elmName.equalsIgnoreCase("r")) // 转账记录唯一标识
		{
			setUuid(data);
		} else if (elmName.equalsIgnoreCase("ax")) // 转出金额
		{
			// A malformed number makes Double.parseDouble throw NumberFormatException, which is
			// not caught here.
			transferOutMoney = DataEntity.toCents(Double.parseDouble(data));
		} else if (elmName.equalsIgnoreCase("ay")) // 转入金额
		{
			transferInMoney = DataEntity.toCents(Double.parseDouble(data));
		} else if (elmName.equalsIgnoreCase("as")) // 转出账目
		{
			// The element holds an account uuid, which is turned into the local id. 1 is passed as
			// the last argument, the same value the constructor uses as its default.
			transferOutAccountId = queryLongByUuid(
					"TBL_ACCOUNTINFO", "id", data, 1);
		} else if (elmName.equalsIgnoreCase("aw")) // 转入账目
		{
			transferInAccountId = queryLongByUuid(
					"TBL_ACCOUNTINFO", "id", data, 1);
		} else if (elmName.equalsIgnoreCase("ap")) //  交易日期
		{
			date = Long.parseLong(data);
		} else if (elmName.equalsIgnoreCase("aq")) // 备注
		{
			comment = data;
		} else if (elmName.equalsIgnoreCase("al")) // 删除标识
		{
			// Any value above 0 marks the record deleted; 0 or a negative value keeps it.
			this.isDelete = Long.parseLong(data) > 0;
		}
	}

	/**
	 * 保存转账数据到DB
	 */
	@Override
	public void save() {
		// resolveIdFromUuid decides between updating the row found for this uuid and inserting a
		// new one.
		if (resolveIdFromUuid()) {
			// The comment is bound as a ? parameter instead of formatted in, so quotes in user
			// text cannot break the statement. updatestatus follows isEnable, and appendSyncXml
			// exports only rows where it is 0.
			String sqlStr = String.format("UPDATE %s SET transferoutmoney = %d, transferinmoney = %d, date = %d, transferoutaccountid = %d, transferinaccountid = %d, comment = ?, updatestatus = %d, ymd = %d, isdelete = %d WHERE id = %d",
					getTableName(), 
					transferOutMoney, transferInMoney, date,  
					transferOutAccountId, transferInAccountId, 
					isEnable() ? 1 : 0, SimpleDate.toDateNumber(date * 1000),
					isDelete?1:0, super.getRecordId());

			FrameManager.getInstance().getDatabase().execSQL(sqlStr,
					new Object[] { comment });

		} else {
			String sqlStr = String.format("INSERT INTO %s (transferoutmoney, transferinmoney, date, transferoutaccountid, transferinaccountid, comment, isdelete, updatestatus, ymd, uuid) VALUES (%d, %d, %d, %d, %d, ?, %d, %d, %d, ?)",
					getTableName(), 
					transferOutMoney, transferInMoney, date,  
					transferOutAccountId, transferInAccountId, 
					isDelete?1:0, isEnable() ? 1 : 0,
					SimpleDate.toDateNumber(date * 1000));
			FrameManager.getInstance().getDatabase().execSQL(sqlStr,
					new Object[] { comment, String.valueOf(getUuid()) });
			// The new row's id is taken as the largest id in the table once the insert is done.
			setRecordId(maxId(getTableName()));
		}
	}
	
	/**
	 * 删除转账信息，如果该条转账必须依赖GUID合并到服务器，
	 * 记得用IS_DELETE字段标识
	 * 
	 */
	@Override
	public void delete() {
		// 设置状态为删除
		if (getRecordId() > 0) {
			// A record without a uuid is never exported by appendSyncXml, so its row is simply
			// removed. Otherwise it is flagged with isdelete 1 and saved with updatestatus 0, so
			// the next export for its month sends the deletion.
			if (getUuid() == null || getUuid().length() <= 0) {
				deleteById("TBL_TRANSFERINFO", super.getRecordId());
			} else {
				isDelete = true;
				setEnable(false);
				save();
			}
		}
	}
}
