/*
 * Turns swipe gestures on MonthlyDetailTab's list into month changes and arrow hints. A right
 * swipe passes true to switchMonth and a left swipe passes false. showSwipeHint shows the left
 * arrow and updateSwipeHint the right one, each only while no load is running. hideSwipeHint hides
 * both arrows even during a load.
 */
package com.lanrovan.takepic;

import android.view.View;

import com.lanrovan.takepic.widget.TouchCallback;

final class PullRefreshCallback implements TouchCallback {
    private MonthlyDetailTab tab;

    PullRefreshCallback(MonthlyDetailTab tab) {
        this.tab = tab;
    }

    @Override
    public final void onSwipeRight() {
        MonthlyDetailTab.switchMonth(tab, true);
    }

    @Override
    public final void onSwipeLeft() {
        MonthlyDetailTab.switchMonth(tab, false);
    }

    @Override
    public final void showSwipeHint() {
        if (!tab.loading) {
            tab.leftArrowView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void updateSwipeHint() {
        if (!tab.loading) {
            tab.rightArrowView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void hideSwipeHint() {
        tab.leftArrowView.setVisibility(View.INVISIBLE);
        tab.rightArrowView.setVisibility(View.INVISIBLE);
    }
}
