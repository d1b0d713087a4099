/*
 * Starts a full sync when the connection comes back and local rows are still unsynced. onReceive
 * ignores broadcasts when no user is logged in, when the action is not a connectivity change, or
 * when the intent reports no connectivity. It then counts rows with updatestatus 0 in the local
 * database. If the count is above 0, it gives the SyncManager a progress handler and a listener,
 * then starts it.
 */
package com.lanrovan.takepic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.util.Log;

import com.lanrovan.FrameManager;
import com.lanrovan.sync.SyncManager;
import com.lanrovan.util.NetworkUtil;

public class NetCheckReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (AppUtil.isLoggedIn() == false) {
            return;
        }
        String action = intent.getAction();
        if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION) == false) {
            return;
        }
        boolean noConnectivity = intent.getBooleanExtra(
                ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
        if (noConnectivity) {
            Log.i(NetCheckReceiver.class.getSimpleName(),
                    "no net connectivity!");
        }
        else {
            int cnt = 0;
            Cursor cur = null;
            try {
                String sql = null;
                // On Wi-Fi the pending outgo rows and attachment rows are added together (3 and 2
                // give 5); on other networks only outgo rows count, so pending attachments alone
                // do not start a sync there; with no network the method returns.
                if (NetworkUtil.isWifiConnected()) {
                    sql = "select sum(_count) as _sum from "
                            + "(select count(id) as _count from "
                            + "tbl_outgoinfo where updatestatus = 0 union all "
                            + "select count(id) as _count from "
                            + "tbl_attachments where updatestatus = 0)";
                }
                else if (NetworkUtil.isNetworkAvailable()) {
                    sql = "select count(id) as _sum from "
                        + "tbl_outgoinfo where updatestatus = 0";
                }
                else {
                    // This return still runs the finally block, where cur is still null.
                    return;
                }
                cur = FrameManager.getInstance().getDatabase()
                    .rawQuery(sql, null);
                // An empty result leaves cnt at 0, so no sync starts.
                if ((cur != null) && cur.moveToFirst()) {
                    cnt = cur.getInt(0);
                }
            }
            finally {
                // The cursor is closed whether or not the query or read throws.
                if (cur != null) {
                    cur.close();
                }
            }
            if (cnt > 0) { // do synchronization
                // The handler and listener are set on the manager before start is called.
                SyncManager sm = SyncManager.getInstance();
                sm.startFullSync();
                sm.setProgressHandler(AppUtil.createSyncHandler(context));
                sm.addListener(new NetCheckListener(this, context));
                sm.start();
            }
        }
    }

}
