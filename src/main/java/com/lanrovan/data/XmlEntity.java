package com.lanrovan.data;

import org.w3c.dom.Element;

/**
 * XmlRecord under the name its subclasses use.
 */
public abstract class XmlEntity extends XmlRecord {

	protected XmlEntity(String name) {
		super(name);
	}

	/**
	 * Takes over a record whose uuid the server changed. Records without that step return false,
	 * and the element is parsed field by field.
	 */
	public boolean importFromXml(Element elem) {
		return false;
	}

	protected final void setXmlField(String name, String value) {
		queryFirstString(name, value);
	}
}
