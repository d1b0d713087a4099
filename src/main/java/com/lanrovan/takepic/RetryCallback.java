package com.lanrovan.takepic;

import com.lanrovan.takepic.widget.OnLoadMoreListener;

final class RetryCallback implements OnLoadMoreListener {
    private MonthlyDetailTab activity;

    RetryCallback(MonthlyDetailTab activity) {
        this.activity = activity;
    }

    @Override
    public final void onLoadMore() {
        // Cancels the thumbnail task before message 11 rebuilds the list.
        activity.cancelThumbTask();
        activity.handler.sendEmptyMessage(11);
    }
}
