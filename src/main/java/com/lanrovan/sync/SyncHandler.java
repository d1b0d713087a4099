/*
 * Walks the response root once. Each child element becomes a record through the subclass, and that
 * record is saved at once.
 */
package com.lanrovan.sync;

import com.lanrovan.data.XmlRecord;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Base of the response parsers that carry records: each element child of wac-response goes to
 * parseRecord by its tag, and the record it gives back is saved.
 */
public abstract class SyncHandler extends XmlResponseTask {

    protected abstract XmlRecord parseRecord(String tag, Element e);

    @Override
    protected void parseBody(Element root) {
        // Only direct children are visited. Text, whitespace and comment nodes fail the Element
        // test and are skipped.
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                XmlRecord record = parseRecord(n.getNodeName(), (Element) n);
                if (record != null) {
                    record.save();
                }
            }
        }
    }
}
