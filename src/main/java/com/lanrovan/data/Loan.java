/*
 * Keeps loan rows of TBL_LOAN in step with sync XML and with the loan's transfer and alert
 * records. appendLoanXml reads every row that has a uuid and updatestatus 0, joined with its
 * TBL_ALERT row, and writes one element per loan with account ids replaced by account uuids.
 * fromXml fills a new Loan through parseInto and setXmlField, then rebuilds its Alert from the bg
 * and bh codes. save updates the row when resolveIdFromUuid finds it and inserts it otherwise,
 * inside one transaction, then rewrites the transfer and saves, keeps or drops the alert; delete
 * either marks the row deleted through save or removes it, then clears its transfers and alert.
 */
package com.lanrovan.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanrovan.FrameManager;
import com.lanrovan.sync.SyncManager;
import com.lanrovan.util.SimpleDate;

import org.w3c.dom.Element;

/**
 * Loan record stored in TBL_LOAN. It is written to sync XML as one <bc> element per row and read
 * back through fromXml and setXmlField.
 */
public final class Loan extends XmlEntity
{

	public Loan()
	{
		super("TBL_LOAN");
	}

	/**
	 * date is multiplied by 1000 before SimpleDate.toDateNumber when save fills the ymd column, so
	 * it is held in seconds.
	 */
	private long date;
	private long money;
	private boolean isDeleted;
	private long expectProfit;
	private long accountId;
	private long debtId;
	/**
	 * alertId is the TBL_ALERT id kept with the loan; 0 means none, and both save and
	 * removeTransfersAndAlert reset it to 0 after deleting the alert.
	 */
	private long alertId;
	private long expectDate = 0;
	/**
	 * alertType and alertDay hold the bg and bh XML codes and are read only by fromXml when it
	 * builds alert.
	 */
	private int alertType;
	private int alertDay;

	private String comment = "";

	/**
	 * alert stays null when the loan has no reminder; save then deletes any alert still stored for
	 * the loan.
	 */
	private Alert alert = null;
	private int type = 1;

	public static int appendLoanXml(StringBuffer sb)
	{
		if (null == sb)
			return 0;

		// Only rows with a non-empty uuid and updatestatus 0 are written, and the LEFT JOIN keeps
		// loans that have no alert row.
		String selSql = "select a.uuid as _uuid, a.type as _type, a.date as _date, a.money as _money, a.expectprofit as _exprofit, "
				+ "a.expectdate as _exdate, a.accountid as _accid, a.debtid as _debtid, a.comment as _comment, a.isdelete as _isdelete, "
				+ "a.alertid as _alertid, b.type as _alerttype, b.day as _alertday from TBL_LOAN a LEFT JOIN TBL_ALERT b ON a.alertid = b.id "
				+ " where ( a.uuid IS NOT NULL AND a.uuid <> '' ) AND a.updatestatus = 0";

		Cursor c = null;
		try
		{
			c = FrameManager.getInstance().getDatabase().rawQuery(selSql, null);
			if (null == c)
				return 0;

			// An empty result returns 0 before anything is appended, so the returned count matches
			// the number of elements written.
			if (!c.moveToFirst())
				return 0;

			long amount;
			int nCount = c.getCount();
			int i;
			for (i = 0; i < nCount; i++)
			{
				sb.append("<bc><r>").append(c.getString(c.getColumnIndexOrThrow("_uuid"))).append("</r>");
				sb.append("<t>").append(c.getInt(c.getColumnIndexOrThrow("_type"))).append("</t>");
				sb.append("<bd>").append(c.getLong(c.getColumnIndexOrThrow("_date"))).append("</bd>");
				amount = c.getLong(c.getColumnIndexOrThrow("_money"));
				sb.append("<ab>").append(DataRecord.formatDouble(DataRecord.toAmount(amount), 2)).append("</ab>");
				sb.append("<bf>");
				// A zero expected date is written as an empty bf element, not as 0.
				if (c.getLong(c.getColumnIndexOrThrow("_exdate")) != 0)
					sb.append(c.getLong(c.getColumnIndexOrThrow("_exdate")));
				sb.append("</bf>");
				amount = c.getLong(c.getColumnIndexOrThrow("_exprofit"));
				// A zero expected profit is written as the plain integer 0; any other value is
				// formatted with two decimals.
				Object exprofit = (0 == amount) ? Integer.valueOf(0) : DataRecord.formatDouble(DataRecord.toAmount(amount), 2);
				sb.append("<be>").append(exprofit).append("</be>");
				String text;
				// Local account ids are written as their TBL_ACCOUNTINFO uuid, and
				// setXmlField turns them back into ids.
				text = DataRecord.queryStringById("TBL_ACCOUNTINFO", "uuid", c.getInt(c
						.getColumnIndexOrThrow("_accid")));
				sb.append("<bj>").append(text).append("</bj>");
				text = DataRecord.queryStringById("TBL_ACCOUNTINFO", "uuid", c.getInt(c
						.getColumnIndexOrThrow("_debtid")));
				sb.append("<bi>").append(text).append("</bi>");
				sb.append("<aq>").append(escapeXml(c.getString(c.getColumnIndexOrThrow("_comment")))).append("</aq>");
				sb.append("<al>").append(c.getInt(c.getColumnIndexOrThrow("_isdelete"))).append("</al>");
				// 0: no alert, 1: alert type 0, 2: any other alert type
				if (c.getInt(c.getColumnIndexOrThrow("_alertid")) == 0)
				{
					text = "0";
				}
				else
				{
					if (c.getInt(c.getColumnIndexOrThrow("_alerttype")) == 0)
					{
						text = "1";
					}
					else
					{
						text = "2";
					}
				}
				// Example: a loan whose alert has type 3 is written as bg 2, and fromXml turns bg
				// 2 into an alert of type 2.
				sb.append("<bg>").append(text).append("</bg>");
				sb.append("<bh>").append(c.getInt(c.getColumnIndexOrThrow("_alertday"))).append("</bh>");

				sb.append("</bc>");
				// The loop is bounded by getCount, so the result of moveToNext is not checked.
				c.moveToNext();
			}
			return nCount;
		}
		finally
		{
			// The cursor is closed on every exit, including the early returns inside the try.
			if (null != c)
				c.close();
		}

	}

	/**
	 * After parsing, bg 0 or a missing bg leaves no alert, 1 gives alert type 0, 2 gives type 2,
	 * and any other non-zero code leaves the type as new Alert sets it. Each created alert gets
	 * style 1, the style save uses to find a stored alert by loan id, and the day from bh.
	 * Example: bg 1 with bh 5 yields an alert of type 0, style 1, day 5.
	 */
	public static Loan fromXml(Element elemLoan)
	{
		if (null == elemLoan)
			return null;

		Loan loan = (Loan) parseInto(elemLoan, new Loan());
		if (loan.alertType == 0)
		{
			loan.alert = null;
		}
		else
		{
			if (loan.alert == null)
			{
				loan.alert = new Alert();
			}
			if (loan.alertType == 1)
			{
				loan.alert.setType(0);
			}
			else if (loan.alertType == 2)
			{
				loan.alert.setType(2);
			}
			loan.alert.setAlertStyle(1);
			loan.alert.setDay(loan.alertDay);
		}

		return loan;
	}

	/**
	 * Owner code 1 is the same code save passes to TransferInfo.saveLoanTransfer, so this targets
	 * the transfers written for this loan.
	 */
	private void removeTransfersAndAlert()
	{
		TransferInfo.deleteByOwner(1, getRecordId());

		if (alertId > 0)
		{
			Alert.deleteById(alertId);
			alertId = 0;
		}
	}

	@Override
	protected final void setXmlField(String identifier, String value)
	{
		if (identifier == null || value == null)
			return;

		// Names match ignoring case and unknown names are ignored; a malformed number makes the
		// parse call throw NumberFormatException.
		if (identifier.equalsIgnoreCase("r"))
			setUuid(value);
		else if (identifier.equalsIgnoreCase("ab"))
			money = DataRecord.toCents(Double.parseDouble(value));
		else if (identifier.equalsIgnoreCase("bd"))
			date = Long.parseLong(value);
		else if (identifier.equalsIgnoreCase("bj"))
			accountId = DataRecord.queryLongByUuid("TBL_ACCOUNTINFO", "id", value, 1L);
		else if (identifier.equalsIgnoreCase("bi"))
			debtId = DataRecord.queryLongByUuid("TBL_ACCOUNTINFO", "id", value, 0L);
		else if (identifier.equalsIgnoreCase("t"))
			type = Integer.parseInt(value);
		else if (identifier.equalsIgnoreCase("aq"))
		{
			comment = value;
			if (comment == null)
				comment = "";
		}
		else if (identifier.equalsIgnoreCase("al"))
			isDeleted = Long.parseLong(value) > 0;
		else if (identifier.equalsIgnoreCase("bf"))
			expectDate = Long.parseLong(value);
		else if (identifier.equalsIgnoreCase("be"))
			expectProfit = DataRecord.toCents(Double.parseDouble(value));
		else if (identifier.equalsIgnoreCase("bg"))
			alertType = Integer.parseInt(value);
		else if (identifier.equalsIgnoreCase("bh"))
			alertDay = Integer.parseInt(value);
	}

	/**
	 * A deleted loan whose uuid has no local row is skipped entirely, so such a deletion writes
	 * nothing; every other case updates or inserts.
	 */
	@Override
	public final void save()
	{
		String sql;
		boolean loaded = resolveIdFromUuid();
		if (loaded || !isDeleted)
		{
			Alert oldAlert = null;
			// The stored alert is looked up only when updating a live loan, first by alertId and
			// otherwise by this loan's id with style 1, so an unchanged alert can be left unsaved
			// below.
			if (loaded && !isDeleted)
			{
				if (alertId > 0)
				{
					oldAlert = Alert.findById(alertId);
				}
				else
				{
					oldAlert = Alert.findByDestAndStyle(getRecordId(), 1);
					if (oldAlert != null)
						alertId = oldAlert.getRecordId();
				}
			}
			// useAlertId is what the loan row stores: 0 without an alert, otherwise the known
			// alert id or, for a new alert, one above TBL_ALERT's largest id.
			long useAlertId = alertId;
			if (alert == null)
			{
				useAlertId = 0;
			}
			else
			{
				if (useAlertId <= 0)
					useAlertId = maxId("TBL_ALERT") + 1;
			}
			if (!isXmlLoaded() && getRecordId() > 0)
			{
				SyncManager.removeId(SyncManager.TYPE_ATTACHMENT, getRecordId());
			}
			SQLiteDatabase db = FrameManager.getInstance().getDatabase();
			try
			{
				db.beginTransaction();
				if (loaded)
				{
					// 更新
					String strSql = "UPDATE %s SET type = ?, money = ?, alertid = ?, date = ?, expectprofit = ?, "
							+ "expectdate = ?, accountid = ?, debtid = ?, comment = ?, updatestatus = ?, ymd = ?, isdelete = ? "
							+ "WHERE id = ?";
					sql = String.format(strSql, "TBL_LOAN");

					db.execSQL(sql, new Object[] { type, money, useAlertId, date, expectProfit, expectDate,
							accountId, debtId, comment, (isEnable() ? 1 : 0), SimpleDate.toDateNumber(date * 1000L),
							isDeleted ? 1 : 0, getRecordId() });

					if (isDeleted)
						removeTransfersAndAlert();
				}
				else
				{
					// 新增
					String strSql = "INSERT INTO %s (type, money, alertid, date, expectprofit, expectdate, accountid, debtid, "
							+ "comment, updatestatus, ymd, isdelete, uuid) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, "
							+ "?, ?, ?, ?)";
					sql = String.format(strSql, "TBL_LOAN");

					db.execSQL(sql, new Object[] { type, money, useAlertId, date, expectProfit, expectDate,
							accountId, debtId, comment, (isEnable() ? 1 : 0), SimpleDate.toDateNumber(date * 1000L),
							isDeleted ? 1 : 0, getUuid() });

					// The new row's id is taken as the largest id in TBL_LOAN, read inside the
					// same transaction.
					setRecordId(maxId("TBL_LOAN"));
				}
				if (!isDeleted)
				{

					// Type 0 passes debtId before accountId and type 1 passes them in the opposite
					// order; any other type writes no transfer.
					switch (type)
					{
					case 0:
						TransferInfo.saveLoanTransfer(money, date, debtId, accountId, 1, getRecordId());
						break;
					case 1:
						TransferInfo.saveLoanTransfer(money, date, accountId, debtId, 1, getRecordId());
						break;
					default:
						break;
					}

					// An alert stored earlier but now absent is deleted and alertId cleared.
					if (alertId > 0 && alert == null)
					{
						Alert.deleteById(alertId);
						alertId = 0;
					}
					if (alert != null)
					{
						alert.setRecordId(alertId);
						alert.setDestId(getRecordId());
						alert.computeNextDay(expectDate);
						// The alert is written only when it is new or its type, day or next day
						// computed from expectDate differs from the stored one.
						if ((oldAlert == null) || (alert.getType() != oldAlert.getType())
								|| (alert.getDay() != oldAlert.getDay()) || (alert.getNextDay() != oldAlert.getNextDay()))
						{
							alert.save();
							alertId = alert.getRecordId();
						}
					}
					// When the alert's final id differs from the useAlertId already written into
					// the row, the loan's alertid column is set to the alert's id.
					if (alert != null && useAlertId != alert.getRecordId())
					{
						if (alert != null)
						{
							String alertIdSql = String.format("UPDATE %s SET alertid = %d WHERE id = %d", "TBL_LOAN", alert.getRecordId(), getRecordId());
							FrameManager.getInstance().getDatabase().execSQL(alertIdSql);
						}
					}

				}
				db.setTransactionSuccessful();
			}
			finally
			{
				// endTransaction rolls back unless setTransactionSuccessful was reached, so an
				// exception in any step undoes the loan, transfer and alert writes together.
				db.endTransaction();
			}

		}
	}

	/**
	 * Only a stored loan is handled. With a uuid it is marked deleted and disabled and written
	 * through save, keeping the row with isdelete 1; without one the row is removed. save opens
	 * its own transaction, which nests inside this one, so all writes commit or roll back
	 * together.
	 */
	@Override
	public final void delete()
	{
		if (getRecordId() > 0)
		{
			try
			{
				FrameManager.getInstance().getDatabase().beginTransaction();
				if (getUuid() != null && getUuid().length() > 0)
				{
					isDeleted = true;
					setEnable(false);
					save();
				}
				else
				{
					deleteById("TBL_LOAN", getRecordId());
				}
				removeTransfersAndAlert();
				FrameManager.getInstance().getDatabase().setTransactionSuccessful();
			}
			finally
			{
				FrameManager.getInstance().getDatabase().endTransaction();
			}
		}
	}
}
