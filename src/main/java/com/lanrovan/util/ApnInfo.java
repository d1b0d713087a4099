/*
 * Reads the device's preferred APN row from the telephony content provider and copies its columns
 * into a new ApnInfo. getPreferredApn gets the application Context through FrameManager and
 * queries the provider. It then fills only the fields whose columns exist in the returned cursor.
 * Every failure path returns null rather than throwing.
 */
package com.lanrovan.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.lanrovan.FrameManager;

/** APN信息 */
public final class ApnInfo {

    // 当前数据库的id
    private int id;
    // 显示的数据连接名称
    private String name;
    // apn接入点，简单的apn名字
    public String apn;
    // 代理，通过内网上网
    private String proxy;
    // 端口
    private String port;
    // APN拨号后所分配的用户名
    private String user;
    // APN拨号所需的密码
    private String password;
    // 首选APN的uri
    private static final Uri PREFERRED_APN_URI = Uri.parse("content://telephony/carriers/preferapn");

    public ApnInfo() {
        super();
    }

    public static ApnInfo getPreferredApn() {
        final String _ID = "_id";
        final String NAME = "name";
        final String APN = "apn";
        final String PROXY = "proxy";
        final String PORT = "port";
        final String USER = "user";
        final String PASSWORD = "password";

        Cursor cursor = null;
        // Stays null when the cursor is null or has no rows, so callers must handle a missing
        // preferred APN.
        ApnInfo apn = null;
        try {
            Context context = FrameManager.getInstance().getContext();
            cursor = context.getContentResolver()
                .query(PREFERRED_APN_URI, null, null,
                       null, null);
            if (cursor != null && cursor.moveToFirst()) {
                // getColumnIndex returns -1 for a column the provider does not expose, and the
                // checks below leave each such field at its default of 0 or null.
                int indexId = cursor.getColumnIndex(_ID);
                int indexName = cursor.getColumnIndex(NAME);
                int indexApn = cursor.getColumnIndex(APN);
                int indexProxy = cursor.getColumnIndex(PROXY);
                int indexPort = cursor.getColumnIndex(PORT);
                int indexUser = cursor.getColumnIndex(USER);
                int indexPw = cursor.getColumnIndex(PASSWORD);

                apn = new ApnInfo();
                if (indexId != -1) {
                    apn.id = cursor.getShort(indexId);
                }
                if (indexName != -1) {
                    apn.name = cursor.getString(indexName);
                }
                if (indexApn != -1) {
                    apn.apn = cursor.getString(indexApn);
                }
                if (indexProxy != -1) {
                    apn.proxy = cursor.getString(indexProxy);
                }
                if (indexPort != -1) {
                    apn.port = cursor.getString(indexPort);
                }
                if (indexUser != -1) {
                    apn.user = cursor.getString(indexUser);
                }
                if (indexPw != -1) {
                    apn.password = cursor.getString(indexPw);
                }
            }
        }
        catch (Exception ex) {
            // Any exception while getting the context, querying or reading is swallowed and
            // reported as null, even if the object was already partly filled.
            apn = null;
        }
        finally {
            // Runs on every path, so the cursor is closed even when reading fails.
            if (cursor != null) {
                cursor.close();
            }
        }
        return apn;
    }
}
