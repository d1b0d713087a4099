/*
 * Moves a sync result to the feedback screen's UI thread by posting a SettingFeedbackThread
 * holding this listener and the result.
 */
package com.lanrovan.takepic;

import com.lanrovan.sync.ResultInfo;
import com.lanrovan.sync.SyncResultListener;

final class FeedbackResponseListener implements SyncResultListener {
    final SettingFeedback activity;

    FeedbackResponseListener(SettingFeedback activity) {
        this.activity = activity;
    }

    @Override
    public void onResult(ResultInfo returnInfo) {
        activity.runOnUiThread(new SettingFeedbackThread(this, returnInfo));
    }
}
