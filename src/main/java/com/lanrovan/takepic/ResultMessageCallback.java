package com.lanrovan.takepic;

import android.os.Message;

import com.lanrovan.sync.ResultInfo;
import com.lanrovan.sync.SyncResultListener;

final class ResultMessageCallback implements SyncResultListener {
    private MonthlyDetailTab owner;

    ResultMessageCallback(MonthlyDetailTab monthlyDetailTab) {
        this.owner = monthlyDetailTab;
    }

    @Override
    public final void onResult(ResultInfo resultInfo) {
        // Passes the result to the tab's handler as msgRefresh, so it is processed on that
        // handler's thread.
        Message msg = Message.obtain();
        msg.what = MonthlyDetailTab.msgRefresh;
        msg.obj = resultInfo;
        this.owner.handler.sendMessage(msg);
    }
}
