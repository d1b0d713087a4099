/*
 * Parses a response XML file that was handed in through setPayload. canRun refuses to run without
 * that file and sets code -2. doWork parses the file with DOCTYPE declarations refused, takes the
 * first wac-response element and copies its result, note and lastmodifytime into the shared
 * result. It calls parseBody, which subclasses override, only when the result marks success. Any
 * exception becomes code -9 unless the result had already failed.
 */
package com.lanrovan.sync;

import com.lanrovan.FrameManager;
import com.lanrovan.takepic.R;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

public class XmlResponseTask extends BaseTask {
    /**
     * Set only when setPayload receives a File; canRun needs it.
     */
    private File cacheFile = null;

    public XmlResponseTask() {
        this(true);
    }

    public XmlResponseTask(boolean isAsync) {
        super(isAsync);
    }

    /**
     * Parses the result, note and lastmodifytime attributes of the wac-response element.
     */
    private void parseResultAttributes(Element root) throws Exception {
        if (root == null) {
            throw new NullPointerException("parserResult root = null");
        }
        if (result == null) {
            // Without a result object the attributes are not read.
            return;
        }
        NamedNodeMap attrs = root.getAttributes(); // result="0"
        if (attrs == null) {
            throw new Exception("There's no result info in Http response");
        }
        int len = attrs.getLength();
        for (int i = 0; i < len; i++) {
            Attr attr = (Attr) attrs.item(i);
            if (attr != null && attr.getName() != null) {
                if (attr.getName().equals("result")) {
                    result.code = Integer.parseInt(attr.getValue());
                    // Codes 0, 10001, 159 and 161 count as success; any other value, such as 5,
                    // fails and keeps 5 as the code. A non-numeric value throws, and doWork turns
                    // that into code -9.
                    result.success = (result.code == 0)
                            || (result.code == 10001) ||
                            (result.code == 159) || (result.code == 161);
                } else if (attr.getName().equals("note")) {
                    result.note = attr.getValue();
                } else if (attr.getName().equals("lastmodifytime")) {
                    result.lastModifyTime = Long.parseLong(attr.getValue());
                }
            }
        }
    }

    protected void parseBody(Element root) {
    }

    @Override
    protected final boolean doWork() {
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            try {
                // refuse DOCTYPE declarations so that no external entity gets resolved
                dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException unsupported) {
                // the parser does not support this feature
            }
            DocumentBuilder db = dbf.newDocumentBuilder();
            // parser response xml
            Document doc = db.parse(cacheFile);
            NodeList rootNodes = doc.getElementsByTagName("wac-response");
            if (rootNodes == null || rootNodes.getLength() <= 0
                    || !(rootNodes.item(0) instanceof Element)) {
                // A response without wac-response throws an exception that has no message, so the
                // note gets only the localized prefix.
                throw new Exception();
            }
            Element root = (Element) rootNodes.item(0);
            // Get response result, Result element attribute
            parseResultAttributes(root);

            // If the root has no result attribute, success keeps its previous value.
            if (result.success) {
                parseBody(root);
            }
        } catch (Exception e) {
            // Only the first failure is recorded: when the response code already failed, that code
            // and note are kept.
            if (result.success) {
                result.success = false;
                result.code = -9;
                result.note = FrameManager.getInstance().getContext().getString(
                        R.string.txtExceptionOper);
                if (e.getLocalizedMessage() != null) {
                    // The note becomes the localized prefix followed by the exception text.
                    result.note += e.getLocalizedMessage();
                } else if (e.getMessage() != null) {
                    result.note += e.getMessage();
                }
            }
        }
        return result.success;
    }

    /**
     * Set payload.
     */
    @Override
    public final void setPayload(Object obj) {
        super.setPayload(obj);

        // as cache file
        if (obj instanceof File) {
            cacheFile = (File) obj;
        }
    }

    @Override
    protected final boolean canRun() {
        if (!super.canRun()) {
            return false;
        }

        // The check runs after the base checks, so a base refusal leaves result untouched here.
        if (cacheFile == null) {
            result.success = false;
            result.code = -2;
            result.note = "缓存文件不存在, 操作失败!";
            return false;
        }
        return true;
    }
}
