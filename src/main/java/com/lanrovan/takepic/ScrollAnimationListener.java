/*
 * Makes a detail tab's hint view and main view follow horizontal swipe drags, then animates them
 * back when a swipe ends. onScroll moves both views by each delta. onSwipeStateChanged resets
 * their scroll and applies one shared slide animation to them and to the list view, starting from
 * an edge chosen by direction.
 */
package com.lanrovan.takepic;

import android.view.View;
import android.view.animation.TranslateAnimation;

import com.lanrovan.takepic.widget.OnScrollOffsetListener;

final class ScrollAnimationListener implements OnScrollOffsetListener {
    private MonthlyDetailTab owner;
    private View mainView;

    ScrollAnimationListener(MonthlyDetailTab monthlyDetailTab) {
        this.owner = monthlyDetailTab;
        this.mainView = this.owner.contentView.findViewById(R.id.main);
    }

    @Override
    public final void onScroll(float distanceX) {
        // Scroll deltas are applied as horizontal scrolls to both the hint view and the main view.
        this.owner.hintView.scrollBy((int) distanceX, 0);
        this.mainView.scrollBy((int) distanceX, 0);
    }

    @Override
    public final void onSwipeStateChanged(int direction) {
        if (this.owner.hintView.isShown()) {
            this.owner.hintView.scrollTo(0, 0);
        }
        this.mainView.scrollTo(0, 0);
        int scrollX = -this.owner.listView.getScrollX();
        // Direction 1 slides in from the right edge and direction 2 from the left. Any other value
        // slides back from the list's current offset, so a scrollX of 50 starts at -50.
        if (direction == 1) {
            scrollX = this.owner.listView.getWidth();
        } else if (direction == 2) {
            scrollX = -this.owner.listView.getWidth();
        }
        TranslateAnimation animation = PieChartController.createSlideAnimation(scrollX, 0.0f, this.owner.listView.getWidth());
        this.owner.hintView.setAnimation(animation);
        this.mainView.setAnimation(animation);
        this.owner.listView.setAnimation(animation);
    }
}
