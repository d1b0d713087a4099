package com.lanrovan.takepic;

import com.lanrovan.takepic.widget.OnEndListener;

final class RefreshTriggerListener implements OnEndListener {
    private MonthlyDetailTab owner;

    RefreshTriggerListener(MonthlyDetailTab monthlyDetailTab) {
        this.owner = monthlyDetailTab;
    }

    @Override
    public final void onEnd() {
        // When the scroll ends, the detail tab reloads its data.
        this.owner.refreshData();
    }
}
