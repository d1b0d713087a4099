/*
 * Turns each wac-version element of a response into a VersionItem. The verid, description and ver
 * attributes fill its fields, and the element text becomes its content. Each item is appended to
 * the versions list, which a caller can swap for its own list.
 */
package com.lanrovan.sync;

import com.lanrovan.data.VersionItem;
import com.lanrovan.data.XmlRecord;

import java.util.ArrayList;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class VersionParser extends XmlResponseTask {
    private ArrayList versions = new ArrayList();

    /**
     * Items parsed after this call go into the given list, so a caller can read the results from
     * its own reference.
     */
    public final void setVersions(ArrayList list) {
        versions = list;
    }

    @Override
    protected final void parseBody(Element root) {
        if (root != null) {
            NodeList records = root.getElementsByTagName("wac-version");
            int count = records.getLength();
            for (int i = 0; i < count; i++) {
                VersionItem item = new VersionItem();
                Node n = records.item(i);
                NamedNodeMap attrs = n.getAttributes();
                if (attrs != null) {
                    int len = attrs.getLength();
                    for (int j = 0; j < len; j++) {
                        Attr attr = (Attr) attrs.item(j);
                        if (attr != null && attr.getName() != null) {
                            // Names match case-sensitively; other attributes are ignored, and a
                            // missing one leaves that VersionItem field at its default.
                            if (attr.getName().equals("verid")) {
                                item.verId = attr.getValue();
                            } else if (attr.getName().equals("description")) {
                                item.description = attr.getValue();
                            } else if (attr.getName().equals("ver")) {
                                item.version = attr.getValue();
                            }
                        }
                    }
                }
                // The text is taken even when the element has no attributes, so every wac-version
                // element adds one item.
                item.content = XmlRecord.getNodeText(n);
                versions.add(item);
            }
        }
    }
}
