package com.lanrovan.takepic;

import android.view.View;

import com.lanrovan.takepic.widget.TouchCallback;

/**
 * Arrows show only while not loading, but hiding is unconditional.
 */
final class PullRefreshCallback implements TouchCallback {
    private MonthlyDetailTab activity;

    PullRefreshCallback(MonthlyDetailTab activity) {
        this.activity = activity;
    }

    @Override
    public final void onSwipeRight() {
        MonthlyDetailTab.switchMonth(activity, true);
    }

    @Override
    public final void onSwipeLeft() {
        MonthlyDetailTab.switchMonth(activity, false);
    }

    @Override
    public final void showSwipeHint() {
        if (!activity.loading) {
            activity.leftArrowView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void updateSwipeHint() {
        if (!activity.loading) {
            activity.rightArrowView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void hideSwipeHint() {
        activity.leftArrowView.setVisibility(View.INVISIBLE);
        activity.rightArrowView.setVisibility(View.INVISIBLE);
    }
}
