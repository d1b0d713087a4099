package com.lanrovan.takepic;

import com.lanrovan.takepic.widget.OnRefreshListener;

final class RefreshTriggerListener implements OnRefreshListener {
    private MonthlyDetailTab owner;

    RefreshTriggerListener(MonthlyDetailTab monthlyDetailTab) {
        this.owner = monthlyDetailTab;
    }

    @Override
    public final void onRefresh() {
        // When a pull is released into a refresh, the detail tab reloads its data.
        this.owner.refreshData();
    }
}
