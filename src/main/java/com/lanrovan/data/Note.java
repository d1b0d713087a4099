/*
 * Maps notes between TBL_MYNOTE and the sync XML. writeXmlForMonth exports one <bn> element per
 * row of a month, and fromXml builds an instance through setXmlField. save deletes, updates or
 * inserts a row depending on whether the note arrived from XML marked deleted and whether its uuid
 * resolves to an existing row. delete marks notes that have a uuid as deleted so the change can be
 * exported, and removes notes without a uuid directly.
 */
package com.lanrovan.data;

import android.database.Cursor;

import com.lanrovan.FrameManager;
import com.lanrovan.util.SimpleDate;

import org.w3c.dom.Element;

/**
 * 备注备忘录
 * 数据表: TBL_MYNOTE
 * 
 *	<bn>
 *		<r>编号</r>
 *		<ap>时间-秒</ap>
 *		<aq>备注</aq>
 *		<al>状态-(1:删除 0:未删除)</al>
 *	</bn>
 * 
 */
public final class Note extends XmlRecord
{
	
	/*--------------- constructors --------------*/
	
	public Note() {
		// A new note starts undeleted, with empty text and a createDate of 0.
		super("TBL_MYNOTE");
		this.createDate = 0;
		this.comment = "";
		this.isDeleted = false;
	}
	
	
	/*--------------- public methods --------------*/
	
	/**
	 * 导出数据到给定的字符串缓冲区.
	 * 
	 * @param year
	 * @param month
	 * @param buf 结果输出缓冲区
	 * @return 记录条数
	 */
	public static int writeXmlForMonth(long year, long month,
			StringBuffer buf)
	{
		if (buf == null) {
			throw new NullPointerException("the buffer can not be null!");
		}
		
		Cursor c = null;
		try {
			// The month range is applied to the ymd column, and the %s fills in only the table
			// name in FROM. For month 5 of year Y, ymd must lie between Y*10000+500 and
			// Y*10000+599.
			c = FrameManager.getInstance().getDatabase().rawQuery(
					String.format(
							"SELECT * FROM %s WHERE ( " + 
							"uuid IS NOT NULL AND " +
							"uuid <> '' AND " + 
							"updatestatus = 0 ) " +
							"AND TBL_MYNOTE.ymd >= " + 
							(year * 10000 + month * 100) +
							" AND TBL_MYNOTE.ymd < " + 
							(year * 10000 + month * 100 + 99),
							"TBL_MYNOTE"), null);
			if (c == null || !c.moveToFirst()) {
				return 0;
			}
		
			// One Note is reused as a holder for every row, and its fields are overwritten before
			// each row is written.
			Note item = new Note();
			do {
				item.setUuid(c.getString(c.getColumnIndexOrThrow(
						"uuid")));
				item.comment = c.getString(c.getColumnIndexOrThrow(
						"comment"));
				item.isDeleted = c.getLong(c.getColumnIndexOrThrow(
						"isdelete")) > 0;
				item.createDate = c.getLong(c.getColumnIndexOrThrow(
						"createdate"));
				
				if (buf == null) {
					throw new NullPointerException("buf can not be null !");
				}
				buf.append("<bn>");
				buf.append("<r>");
				buf.append(item.getUuid());
				buf.append("</r><aq>");
				// The comment text is XML-escaped, while the uuid is appended as stored.
				buf.append(escapeXml(item.comment));
				buf.append("</aq><al>");
				buf.append(item.isDeleted ? 1 : 0);
				buf.append("</al><ap>");
				buf.append(item.createDate);
				buf.append("</ap>");
				buf.append("</bn>");
			} while (c.moveToNext());
			// The count is read before finally closes the cursor.
			return c.getCount();
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}
	
	/**
	 * 从XML节点构造实例
	 * 
	 * @param e 节点对象
	 * @return 备忘对象实例
	 */
	public static Note fromXml(Element e) {
		if (e == null) {
			return null;
		}
		
		// parseInto fills the new Note, whose setXmlField override maps each tag.
		return (Note)XmlRecord.parseInto(e, new Note());
	}
	
	
	/*--------------- protected methods --------------*/
	
	/**
	 * 处理XML固定字符串
	 */
	@Override
	protected final void setXmlField(String tag, String value) {
		// tag must not be null here. A positive <al> means deleted, and <ap> is in seconds.
		if (tag.equalsIgnoreCase("r")) {			// uuid
			this.setUuid(value);
		} else if (tag.equalsIgnoreCase("aq")) {	// 备注内容
			this.comment = value;
		} else if (tag.equalsIgnoreCase("al")) {	// 状态
			this.isDeleted = Long.parseLong(value) > 0;
		} else if (tag.equalsIgnoreCase("ap")) {	// 时间-秒
			this.createDate = Long.parseLong(value);
		}
	}

	@Override
	public final void save() {
		boolean exists = this.resolveIdFromUuid();
		// A deletion pushed through XML removes the local row. A locally deleted note instead goes
		// through the update branch with isdelete 1.
		if (this.isDeleted && this.isXmlLoaded()) { // 通过服务端推送数据删除
			if (exists) {	// 记录已经存在
				DataRecord.deleteById("TBL_MYNOTE", this.getRecordId());
			}
		} else if (exists) { // 更新
			// ymd is derived from createDate seconds converted to milliseconds; for example, 86400
			// seconds is passed as 86400000. The update always writes updatestatus 0.
			String sql = String.format(
					"UPDATE %s SET " + 
					"createdate = %d, " + 
					"comment = '%s', " + 
					"isdelete = %d, " + 
					"updatestatus = 0, " +
					"ymd = %d " + 
					"WHERE id = %d", getTableName(), 
					this.createDate, escapeSql(this.comment),
					this.isDeleted ? 1 : 0, SimpleDate.toDateNumber(
									this.createDate * 1000),
					this.getRecordId());
			FrameManager.getInstance().getDatabase().execSQL(sql);
		} else { // 插入一条新记录
			// The insert takes updatestatus from isEnable.
			String sql = String.format(
					"INSERT INTO %s " + 
					"(createdate, " +
					"comment, " +
					"isdelete, " +
					"updatestatus, " +
					"uuid, " + 
					"ymd" + 
					") " + 
					"VALUES " + 
					"(%d, '%s', %d, %d, '%s', %d)",
					getTableName(), this.createDate,
					escapeSql(this.comment), this.isDeleted ? 1 : 0, 
					this.isEnable() ? 1 : 0, escapeSql(String.valueOf(getUuid())), 
					SimpleDate.toDateNumber(this.createDate * 1000));
			FrameManager.getInstance().getDatabase().execSQL(sql);
			// The new row's id is read back as the table's highest id.
			this.setRecordId(maxId(getTableName()));
		}
	}
	
	@Override
	public final void delete() {
		// A note with no saved row is ignored.
		if (this.getRecordId() > 0) {
			String uuid = getUuid();
			if (uuid != null && uuid.length() > 0) {
				this.isDeleted = true;
				this.setEnable(false);
				save();
			} else {
				DataRecord.deleteById("TBL_MYNOTE", getRecordId());
			}
		}
	}	
	
	/*--------------- attributes --------------*/
	
	private boolean isDeleted;
	/**
	 * createDate is stored in seconds.
	 */
	private long createDate;		// 创建日期
	private String comment;			// 备注内容
}
