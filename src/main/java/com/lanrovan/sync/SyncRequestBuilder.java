package com.lanrovan.sync;

import com.lanrovan.AppConfig;
import com.lanrovan.FrameManager;
import com.lanrovan.UserInfo;
import com.lanrovan.data.UseStatistic;

/**
 * Builds sync requests.
 */
public abstract class SyncRequestBuilder {

    /**
     * Builds the request that reports usage statistics, or returns null when there is none.
     */
    public static String buildStatisticsRequest() {
        StringBuffer sb = new StringBuffer(100);
        appendEnvelopeHeader(sb);

        sb.append("<wac-command request=\"").append("12").append("\">");
        int count = UseStatistic.appendUsageXml(sb);
        sb.append("</wac-command></wac>");
        // If appendUsageXml adds no entries, the built envelope is discarded and null is returned.
        return count > 0 ? sb.toString() : null;
    }

    /**
     * Builds the count request.
     */
    public static String buildCountRequest(int count) {
        StringBuffer sb = new StringBuffer();
        appendEnvelopeHeader(sb);
        // The result looks like <wac ...><wac-command request="0" count="5"/></wac> for count 5.
        sb.append("<wac-command request=\"").append("0");
        sb.append("\" count=\"").append(count).append("\"/></wac>");
        return sb.toString();
    }

    public static String buildPreferRequest(long property) {
        // A negative value means there is nothing to send. Otherwise only bit 0 is sent, e.g. 6
        // sends 0 and 7 sends 1.
        if (property < 0) {
            return null;
        }
        StringBuffer sb = new StringBuffer(100);
        appendEnvelopeHeader(sb);
        sb.append("<wac-command request=\"").append("10").append("\">");
        sb.append("<wac-prefer key='multiPhone'>" + (property & 1) + "</wac-prefer>");
        sb.append("</wac-command></wac>");
        return sb.toString();
    }

    public static String escapeXml(String originString) {
        // "&" must come first. Otherwise the ampersands in entities added for later characters
        // would be escaped again. Example: "a<b" becomes "a&lt;b".
        String[] originChars = new String[] { "&", "<", ">", "\"", "'" };
        String[] replaceChars = new String[] { "&amp;", "&lt;", "&gt;", "&quot;", "&apos;" };
        String r = originString;

        if (originString == null) {
            return null;
        }
        for (int i = 0; i < originChars.length; i++) {
            if (r == null || originChars[i] == null || replaceChars[i] == null) {
                return null;
            }
            StringBuffer sb = new StringBuffer();
            // Each pass moves the text before the match, plus its replacement, into sb. The loop
            // stops when no match remains.
            while (true) {
                int start = r.indexOf(originChars[i]);
                if (start == -1) {
                    break;
                }
                sb.append(r.substring(0, start) + replaceChars[i]);
                r = r.substring(start + originChars[i].length());
            }
            r = sb.append(r).toString();
        }
        return r;
    }

    /**
     * Appends XML envelope header.
     * @param sb string buffer as context, which should append XML envelope header.
     */
    static void appendEnvelopeHeader(StringBuffer sb) {
        if (sb == null) {
            return;
        }
        String v = FrameManager.frameVersion;
        // envelope connector
        sb.append("<wac version=\"" + v + "\" platform=\"" + FrameManager.platform + "\" appVer=\"");
        sb.append(UserInfo.getInstance().getAppVersion());
        sb.append("\" mc=\"");
        sb.append(AppConfig.getInstance().getChannelCode());
        // The locale attribute is written only when one is configured. The last attribute's
        // closing quote comes from the line after this block.
        String locale = AppConfig.getInstance().getLocale();	
        if (locale != null) {
        	sb.append("\" locale=\"");
        	sb.append(locale);
        }
        sb.append("\">");
    }
}
