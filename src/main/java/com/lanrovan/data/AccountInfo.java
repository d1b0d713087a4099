/*
 * Keeps account rows of TBL_ACCOUNTINFO in step with an XML sync format, and picks which account
 * id a new entry should start with. Records arrive through fromXml, whose tag values pass through
 * setXmlField, and leave through formatInto, which appendUnsynced calls once per exported row.
 * save writes the fields back with an UPDATE when resolveIdFromUuid finds a row, and with an
 * INSERT otherwise. buildExistenceSql and replaceId cover the same referencing columns in eight
 * other tables, so a column added to one belongs in the other.
 */
package com.lanrovan.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.lanrovan.FrameManager;
import com.lanrovan.UserInfo;
import com.lanrovan.UserProfileDao;
import com.lanrovan.sync.SyncManager;
import com.lanrovan.util.PinyinUtil;

import java.util.Map;

import org.w3c.dom.Element;

public final class AccountInfo extends NamedRecord {
	/**
	 * Amount kept as a whole number: setXmlField fills it through toCents, and formatInto turns it
	 * back through toAmount with two decimals.
	 */
	private long balance = 0;
	private int type = 0;
	/**
	 * Row id in TBL_MONEYTYPE; save refuses to write while no such row exists.
	 */
	private int moneyType = 1;
	private long balanceDate = 0;
	/**
	 * formatInto emits the x amount and the y date only when this is true; setXmlField sets it as
	 * soon as a y tag is seen.
	 */
	private boolean hasBalance = false;
	private long warningBalance = 0;
	private boolean hasWarning = false;

	public AccountInfo() {
		super("TBL_ACCOUNTINFO");
	}

	public static AccountInfo fromXml(Element xml) {
		AccountInfo result;
		if (null == xml)
			result = null;
		else {
			result = new AccountInfo();
			// If importFromXml returns false, the record is filled by XmlRecord.parseInto, which
			// routes tags through setXmlField.
			if (!result.importFromXml(xml))
				result = (AccountInfo)XmlRecord.parseInto(xml, result);
		}
		return result;
	}

	public static int appendUnsynced(StringBuffer buffer) {
		int result;
		if (null == buffer)
			result = 0;
		else {
			Cursor cursor = null;
			try {
				// Only rows that carry a non-empty uuid and have updatestatus 0 are exported.
				cursor = FrameManager.getInstance().getDatabase().rawQuery("select * from TBL_ACCOUNTINFO where ( uuid IS NOT NULL AND uuid <> '' ) AND updatestatus = 0", null);
				if (null == cursor || !cursor.moveToFirst())
					result = 0;
				else {
					result = cursor.getCount();
					// One instance is reused for every row, and each pass overwrites the fields
					// read below before formatting. The return value is the row count, or 0 when
					// the buffer is null or nothing matches.
					AccountInfo record = new AccountInfo();
					for (int i = 0; i < result; ++i) {
						record.setDefault(cursor.getLong(cursor.getColumnIndexOrThrow("isdefault")) > 0);
						record.setName(cursor.getString(cursor.getColumnIndexOrThrow("name")));
						record.setUuid(cursor.getString(cursor.getColumnIndexOrThrow("uuid")));
						record.setEnabled(cursor.getLong(cursor.getColumnIndexOrThrow("enable")) > 0);
						record.setOrderNo(cursor.getLong(cursor.getColumnIndexOrThrow("orderno")));
						record.type = cursor.getInt(cursor.getColumnIndexOrThrow("type"));
						record.moneyType = cursor.getInt(cursor.getColumnIndexOrThrow("moneytype"));
						record.hasBalance = (0 != cursor.getLong(cursor.getColumnIndexOrThrow("hasbalance")));
						record.balance = cursor.getLong(cursor.getColumnIndexOrThrow("balance"));
						record.balanceDate = cursor.getLong(cursor.getColumnIndexOrThrow("balancedate"));
						record.formatInto(buffer);
						cursor.moveToNext();
					}
				}
			} finally {
				if (null != cursor)
					cursor.close();
			}
		}
		return result;
	}

	@Override
	protected final String buildExistenceSql() {
		long id = getRecordId();
		// The same id fills all twelve placeholders. Any row returned is a transfer, shortcut,
		// schedule, payback, outgo, loan or income entry that points at this account as its
		// account or its debt.
		return String.format("select id from TBL_TRANSFERINFO where transferoutaccountid = %d or transferinaccountid = %d " +
				"union all select id from TBL_SHORTCUTSINFO where accountid = %d or transferinaccount = %d " +
				"union all select id from TBL_SCHEDULEOUTGOINFO where accountid = %d " +
				"union all select id from TBL_SCHEDULEINCOMEINFO where accountid = %d " +
				"union all select id from TBL_PAYBACK where accountid = %d or debtid = %d " +
				"union all select id from TBL_OUTGOINFO where accountid = %d " +
				"union all select id from TBL_LOAN where accountid = %d or debtid = %d " +
				"union all select id from TBL_INCOMEINFO where accountid = %d", 
				id, id, id, id, id, id, id, id, id, id, id, id);
	}

	@Override
	protected final void replaceId(long oldId, long newId) {
		// Repoints, one statement per column, every column that buildExistenceSql checks from
		// oldId to newId.
		SQLiteDatabase db = FrameManager.getInstance().getDatabase();
		db.execSQL(String.format("update TBL_TRANSFERINFO set transferoutaccountid = %d where transferoutaccountid = %d", newId, oldId));
		db.execSQL(String.format("update TBL_TRANSFERINFO set transferinaccountid = %d where transferinaccountid = %d", newId, oldId));

		db.execSQL(String.format("update TBL_SHORTCUTSINFO set accountid = %d where accountid = %d", newId, oldId));
		db.execSQL(String.format("update TBL_SHORTCUTSINFO set transferinaccount = %d where transferinaccount = %d", newId, oldId));

		db.execSQL(String.format("update TBL_SCHEDULEOUTGOINFO set accountid = %d where accountid = %d", newId, oldId));
		db.execSQL(String.format("update TBL_SCHEDULEINCOMEINFO set accountid = %d where accountid = %d", newId, oldId));

		db.execSQL(String.format("update TBL_PAYBACK set accountid = %d where accountid = %d", newId, oldId));
		db.execSQL(String.format("update TBL_PAYBACK set debtid = %d where debtid = %d", newId, oldId));

		db.execSQL(String.format("update TBL_OUTGOINFO set accountid = %d where accountid = %d", newId, oldId));

		db.execSQL(String.format("update TBL_LOAN set accountid = %d where accountid = %d", newId, oldId));
		db.execSQL(String.format("update TBL_LOAN set debtid = %d where debtid = %d", newId, oldId));

		db.execSQL(String.format("update TBL_INCOMEINFO set accountid = %d where accountid = %d", newId, oldId));
	}

	@Override
	protected final void setXmlField(String key, String value) {
		if (key != null && value != null) {
			// Tag names match case-insensitively and unknown tags are ignored. A non-numeric value
			// for t, w, u, v, x or y throws NumberFormatException out of the parse. The z value is
			// a money-type uuid, which is translated to its TBL_MONEYTYPE id with 1 passed as the
			// fallback.
			if (key.equalsIgnoreCase("r"))
				setUuid(value);
			else if (key.equalsIgnoreCase("s"))
				setName(value);
			else  if (key.equalsIgnoreCase("t"))
				type = Integer.parseInt(value);
			else  if (key.equalsIgnoreCase("w"))
				setOrderNo(Long.parseLong(value));
			else if (key.equalsIgnoreCase("u"))
				setEnabled(Integer.parseInt(value) > 0);
			else if (key.equalsIgnoreCase("v"))
				setDefault(Integer.parseInt(value) > 0);
			else if (key.equalsIgnoreCase("x"))
				balance = toCents(Double.parseDouble(value));
			else if (key.equalsIgnoreCase("y")) {
				hasBalance = true;
				balanceDate = Long.parseLong(value);
			} else if (key.equalsIgnoreCase("z"))
				moneyType = (int)DataRecord.queryLongByUuid("TBL_MONEYTYPE", "id", value, 1);
		}
	}

	@Override
	public final void formatInto(StringBuffer buffer) {
		if (buffer != null) {
			buffer.append("<a><r>");
			buffer.append(getUuid());
			buffer.append("</r><s>");
			buffer.append(escapeXml(getName()));
			buffer.append("</s><w>");
			buffer.append(getOrderNo());
			buffer.append("</w><t>");
			buffer.append(type);
			buffer.append("</t><z>");
			// The money type goes out as its uuid, the reverse of the z mapping in setXmlField.
			buffer.append(queryStringById("TBL_MONEYTYPE", "uuid", moneyType));
			buffer.append("</z><u>");
			buffer.append(isEnabled() ? 1 : 0);
			buffer.append("</u>");
			if (hasBalance) {
				buffer.append("<x>");
				buffer.append(DataRecord.formatDouble(DataRecord.toAmount(balance), 2));
				buffer.append("</x><y>");
				buffer.append(balanceDate);
				buffer.append("</y>");
			} else {
				// Without a balance, an empty y element is still written and x is left out.
				buffer.append("<y>");
				buffer.append("</y>");
			}
			buffer.append("</a>");
		}
	}

	@Override
	public final Map findByName(String name) {
		Map result;
		// A null or empty name gives null without a query. Otherwise name matching ignores case
		// and stays on one side of type 3: a type-3 account is compared only with type-3 rows, and
		// any other type only with non-type-3 rows.
		if (null == name || name.length() <= 0)
			result = null;
		else
			result = queryMap((3 == type) ?
					String.format("select * from %s where LOWER(name) = LOWER('%s') and type = 3", getTableName(), escapeSql(name)) :
					String.format("select * from %s where LOWER(name) = LOWER('%s') and type <> 3", getTableName(), escapeSql(name)));
		return result;
	}

	@Override
	public final void save() {
		//账户名称必须有效
		if (null != getName() && getName().length() > 0) {
			//货币类型必须存在
			if (!existsById("TBL_MONEYTYPE", moneyType))
				Log.e("WAC_Account", "Invalide money type when save account");
			else {
				// A record not loaded from XML that already has an id is removed from SyncManager
				// by that id before the write.
				if (!isXmlLoaded() && getRecordId() > 0)
					SyncManager.removeId(SyncManager.TYPE_INCOME, getRecordId());

				if (resolveIdFromUuid()) {
					// The UPDATE leaves orderno untouched, and only the INSERT writes it. pinyin
					// is recomputed from the name on both paths.
					String sqlStr = String.format("UPDATE %s SET name = '%s', enable = %d, type = %d, isdefault = %d, uuid = '%s', updatestatus = %d, balance = %d, balancedate = %d, hasbalance = %d, warningbalance = %d, haswarning = %d, moneytype = %d, pinyin = '%s' WHERE id = %d",
							getTableName(), escapeSql(getName()), (isEnabled() ? 1 : 0), type, (isDefault() ? 1 : 0), escapeSql(getUuid()), (isEnable() ? 1 : 0),
							balance, balanceDate, (hasBalance ? 1 : 0), warningBalance, (hasWarning ? 1 : 0), moneyType, escapeSql(PinyinUtil.toPinyin(getName())),
							getRecordId());
					FrameManager.getInstance().getDatabase().execSQL(sqlStr);
				} else {
					String sqlStr = String.format("INSERT INTO %s (uuid, name, enable, type, orderno, isdefault, updatestatus, balance, balancedate, hasbalance, warningbalance, haswarning, moneytype, pinyin) " +
							"VALUES ('%s', '%s', %d, %d, %d, %d, %d, %d, %d, %d, %d, %d, %d, '%s')",
							getTableName(),
							escapeSql(getUuid()),
							escapeSql(getName()),
							(isEnabled() ? 1 : 0),
							type,
							getOrderNo(),
							(isDefault() ? 1 : 0),
							(isEnable() ? 1 : 0),
							balance, balanceDate, (hasBalance ? 1 : 0), warningBalance, (hasWarning ? 1 : 0), moneyType, escapeSql(PinyinUtil.toPinyin(getName())));
					FrameManager.getInstance().getDatabase().execSQL(sqlStr);
					// The new row's id is taken as the table's largest id after the insert.
					setRecordId(maxId(getTableName()));
				}
				UserInfo.updateHasOtherMoneyTypes();
			}
		} else
			Log.e("WAC_Account", "Invalide name when save account");
	}

	/**
	 * 按类型返回首个可用账户<br>
	 */
	public static long queryFirstIdByType(boolean isExpenditure) {
		// Considers enabled accounts only: type 3 when isExpenditure is true, and any other type
		// otherwise. The lowest orderno comes first, and the method returns -1 when nothing
		// matches.
		StringBuilder sql = new StringBuilder("select id from ").append("TBL_ACCOUNTINFO").append(" where enable = 1 ");
		if (isExpenditure)
			sql.append("AND type = 3");
		else
			sql.append("AND type <> 3");
		sql.append(" order by orderno ASC");

		long result;
		Cursor cursor = null;
		try {
			cursor = FrameManager.getInstance().getDatabase().rawQuery(sql.toString(), null);
			if (null == cursor || !cursor.moveToFirst())
				result = -1;
			else
				result = cursor.getLong(0);
		} finally {
			if (null != cursor)
				cursor.close();
		}
		return result;
	}

	/**
	 * 返回设置中使用的或默认账户ID<br>
	 */
	public static long selectedOrDefaultId(String srcTableName) {
		long result;
		// An accSelected of 0, which is also its default, means the account most used in
		// srcTableName. Otherwise the stored accDefault id is used, with 1 when unset. When that
		// id is not an enabled account, the first enabled non-type-3 account is used instead.
		if (0 == UserProfileDao.getLongProperty("accSelected", 0))
			result = AccountInfo.queryMostUsedId(srcTableName);
		else {
			result = UserProfileDao.getLongProperty("accDefault", 1);
			if (!existsEnabled("TBL_ACCOUNTINFO", result))
				result = AccountInfo.queryFirstIdByType(false);
		}
		return result;
	}

	/**
	 * 返回最近10条记录中最常用的账户ID
	 */
	private static long queryMostUsedId(String srcTableName) {
		Cursor cursor = null;
		try {
			StringBuilder sql = new StringBuilder();
			// The inner query takes the ten newest rows of srcTableName that are not deleted and
			// whose account is enabled, skipping rows with a non-zero scheduleoutgoid or
			// scheduleincomeid. It orders by outgodate, incomedate, or startdate for any other
			// table. The outer query ranks accounts by count: six rows on account 4 and four on
			// account 7 put 4 first.
			sql.append(String.format(
					"select _accid, count(_accid) as _freq from " +
					"(select a.accountid as _accid from %s a join TBL_ACCOUNTINFO b on b.id=a.accountid and b.enable=1 where a.isdelete=0 %s limit 0, 10) " +
					"group by _accid order by _freq DESC", srcTableName,
					(srcTableName.equals("TBL_OUTGOINFO")) ?
							" and scheduleoutgoid=0 order by outgodate DESC " :
							((srcTableName.equals("TBL_INCOMEINFO")) ?
									" and scheduleincomeid=0 order by incomedate DESC " :
									" order by startdate DESC ")));
			cursor = FrameManager.getInstance().getDatabase().rawQuery(sql.toString(), null);
			if (null != cursor && cursor.moveToFirst())
				return cursor.getLong(cursor.getColumnIndexOrThrow("_accid"));
		} catch (Exception e) {
			// A failure, like an empty result, falls through to the first enabled non-type-3
			// account.
			e.printStackTrace();
		} finally {
			if (null != cursor)
				cursor.close();
		}
		return AccountInfo.queryFirstIdByType(false);
	}
}
