/*
 * A subclass overrides importFromXml and returns true once it has taken the record over itself.
 */
package com.lanrovan.data;

import org.w3c.dom.Element;

/**
 * An XmlRecord that can take over a record whose uuid the server changed.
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
}
