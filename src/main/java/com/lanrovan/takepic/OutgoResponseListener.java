/*
 * Ignores successful sync results. A null or failed result posts an ErrorDialogRunnable to the
 * InputOutgo screen's UI thread.
 */
package com.lanrovan.takepic;

import com.lanrovan.sync.ResultInfo;
import com.lanrovan.sync.SyncResultListener;

final class OutgoResponseListener implements SyncResultListener {
    private InputOutgo activity;

    OutgoResponseListener(InputOutgo inputOutgo) {
        activity = inputOutgo;
    }

    @Override
    public void onResult(ResultInfo retInfo) {
        if (retInfo == null || !retInfo.success) {
            activity.runOnUiThread(new ErrorDialogRunnable(this, retInfo));
        }
    }
}
