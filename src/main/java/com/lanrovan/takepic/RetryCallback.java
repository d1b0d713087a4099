package com.lanrovan.takepic;

import com.lanrovan.takepic.widget.OnStartListener;

final class RetryCallback implements OnStartListener {
    private MonthlyDetailTab activity;

    RetryCallback(MonthlyDetailTab activity) {
        this.activity = activity;
    }

    @Override
    public final void onStart() {
        // Cancels the thumbnail task before message 11 rebuilds the list.
        activity.cancelThumbTask();
        activity.handler.sendEmptyMessage(11);
    }
}
