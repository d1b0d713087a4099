/*
 * Collects the text of every wac-uuid element in the response into uuids. The list is handed out
 * as the payload only when result.success is true, and null otherwise. Elements are found at any
 * depth below the response root, in document order.
 */
package com.lanrovan.sync;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.lanrovan.data.XmlRecord;

public final class UuidResultParser extends XmlResponseTask {
    ArrayList uuids = new ArrayList();

    @Override
    protected final void parseBody(Element root) {
        if (root != null) {
            NodeList records = root.getElementsByTagName("wac-uuid");
            int count = records.getLength();
            for (int i = 0; i < count; i++) {
                Node n = records.item(i);
                if (n == null) {
                    continue;
                }
                uuids.add(XmlRecord.getNodeText(n));
            }
        }
    }

    @Override
    protected final Object getPayload() {
        return result.success ? uuids : null;
    }

}
