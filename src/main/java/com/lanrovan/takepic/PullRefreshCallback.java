package com.lanrovan.takepic;

import android.view.View;

import com.lanrovan.takepic.widget.WheelStateListener;

/**
 * Arrows show only while not loading, but hiding is unconditional.
 */
final class PullRefreshCallback implements WheelStateListener {
    private MonthlyDetailTab activity;

    PullRefreshCallback(MonthlyDetailTab activity) {
        this.activity = activity;
    }

    @Override
    public final void onWheelStart() {
        activity.setWheelImageView(true);
    }

    @Override
    public final void onWheelStop() {
        activity.setWheelImageView(false);
    }

    @Override
    public final void onLeftArrowShow() {
        if (!activity.loading) {
            activity.leftArrowView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onRightArrowShow() {
        if (!activity.loading) {
            activity.rightArrowView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onArrowsHide() {
        activity.leftArrowView.setVisibility(View.INVISIBLE);
        activity.rightArrowView.setVisibility(View.INVISIBLE);
    }
}
