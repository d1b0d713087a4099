/*
 * Base for records that are read from and written to XML, holding a uuid, an enable flag and
 * whether the record came from XML. parseInto walks an element's children and hands each name and
 * its text to the subclass's setXmlField, then marks the record as XML-loaded; subclasses check
 * isXmlLoaded in save. resolveIdFromUuid maps the uuid to a local row id. getNodeText and
 * escapeXml are shared helpers for reading and writing the markup.
 */
package com.lanrovan.data;

import android.database.Cursor;

import com.lanrovan.FrameManager;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * XML记录
 */
public abstract class XmlRecord extends DataEntity {
	protected XmlRecord(String name) {
		super(name);
	}

	public final void setEnable(boolean enable) {
		this.enable = enable;
	}

	/**
	 * 设置UUID
	 * @param uuid UUID
	 */
	public final void setUuid(String uuid) {
		this.uuid = uuid;
	}

	/**
	 * Returns the filled record, or null when the element has no children or any setXmlField call
	 * throws; in both null cases xmlLoaded stays false. Child elements without their own child
	 * node are skipped.
	 */
	protected static XmlRecord parseInto(Element node, XmlRecord record) {
		if (node == null || record == null) return null;

		XmlRecord item = null;
		NodeList children = node.getChildNodes();
		if (children != null && children.getLength() != 0) {
			try {
				int count = children.getLength();
				for (int i = 0; i < count; ++i) {
					Node element = children.item(i);
					if (element == null) continue;
					if (element.getNodeName() == null || !Element.class.isInstance(element)) continue;
					if (element.getFirstChild() == null) continue;

					record.setXmlField(element.getNodeName(), getNodeText(element));
				}
				record.xmlLoaded = true;
				item = record;
			} catch(Exception e) {
				item = null;
			}
		}

		return item;
	}

	/**
	 * 取节点文本信息
	 * @param node 节点
	 * @return 文本信息
	 */
	public static String getNodeText(Node node) {
		if (node == null) return "";

		// Concatenates the values of the node's direct children, so an element whose text is split
		// into several pieces reads as one string; a null node gives an empty string.
		StringBuffer textBuffer = new StringBuffer();
		NodeList textNodes = node.getChildNodes();
		if (textNodes == null) return "";

		for (int i = 0; i < textNodes.getLength(); ++i) {
			Node textNode = textNodes.item(i);
			if (textNode != null) {
				textBuffer.append(textNode.getNodeValue());
			}
		}

		return textBuffer.toString();
	}

	/**
	 * XML字符串转义
	 * @param content XML字符串
	 * @return 转义后的字符串
	 */
	public static String escapeXml(String content) {
		// & must be replaced first, or the & in entities added later would be escaped again. For
		// example, a<b becomes a&lt;b. A null input returns null.
		String chars[] = {"&", "<", ">", "\"", "'"};
		String entities[] = {"&amp;", "&lt;", "&gt;", "&quot;", "&apos;"};
		String xml = content;
		if (content != null) {
			for (int i = 0; i < chars.length; ++i) {
				String old = chars[i];
				String entity = entities[i];
				if (xml == null || old == null || entity == null) {
					xml = null;
				} else {
					String escaped = new String();
					// Each pass moves the text before the next match, plus its entity, into
					// escaped and keeps only the rest, so replaced text is never scanned again.
					while (true) {
						int index = xml.indexOf(old);
						if (index == -1) break;
						escaped += xml.substring(0, index) + entity;
						xml = xml.substring(index + old.length());
					}
					xml = escaped + xml;
				}
			}
		}

		return xml;
	}

	/**
	 * 根据XML字段设置记录属性
	 * @param name 字段名
	 * @param value 字段值
	 */
	protected abstract void setXmlField(String name, String value);

	protected final boolean isXmlLoaded() {
		return xmlLoaded;
	}

	/**
	 * 判断记录是否可用
	 * @return 是否可用
	 */
	public final boolean isEnable() {
		return enable;
	}

	/**
	 * 取记录UUID
	 * @return UUID
	 */
	public final String getUuid() {
		return uuid;
	}

	/**
	 * An id already set wins without a query, and an empty uuid returns false. Otherwise the uuid
	 * is bound as a query parameter and the first matching row's id is adopted.
	 */
	protected boolean resolveIdFromUuid() {
		if (getRecordId() > 0) {
			return true;
		} else if (uuid == null || uuid.length() == 0) {
			return false;
		}

		Cursor cursor = null;
		try {
			String sql = "select * from " + getTableName() + " where uuid = ?";
			cursor = FrameManager.getInstance().getDatabase().rawQuery(sql, new String[] { uuid });
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				setRecordId(cursor.getLong(cursor.getColumnIndexOrThrow("id")));
				return true;
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return false;
	}

	// 是否可用
	private boolean enable = true;
	// 是否从XML中加载
	private boolean xmlLoaded;
	// 记录UUID
	private String uuid = "";
}
