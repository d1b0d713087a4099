package com.lanrovan.takepic;

import com.lanrovan.takepic.widget.OnLoadMoreListener;

final class RetryCallback implements OnLoadMoreListener {
    private MonthlyDetailTab owner;

    RetryCallback(MonthlyDetailTab owner) {
        this.owner = owner;
    }

    @Override
    public final void onLoadMore() {
        // Cancels the thumbnail task before msgItemUpdate loads the visible thumbnails again.
        owner.cancelThumbTask();
        owner.handler.sendEmptyMessage(MonthlyDetailTab.msgItemUpdate);
    }
}
