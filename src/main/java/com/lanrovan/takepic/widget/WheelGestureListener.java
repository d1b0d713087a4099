package com.lanrovan.takepic.widget;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * A fling resets the scroll origin and lets the listener start the shared Scroller. It then
 * schedules message 0 to animate the fling. onScroll consumes drags without action, since
 * WheelScroller.onTouch reports them itself.
 */
final class WheelGestureListener extends GestureDetector.SimpleOnGestureListener {

    private WheelScroller owner;

    WheelGestureListener(WheelScroller scroller) {
        super();
        owner = scroller;
    }

    @Override
    public final boolean onFling(MotionEvent e1, MotionEvent e2, float vX, float vY) {
        // ScrollMessageHandler measures deltas from lastX and lastY, so they restart at 0 with the
        // new scroller run.
        owner.lastX = 0;
        owner.lastY = 0;
        owner.listener.onFling(owner.scroller, e1, e2, vX, vY);
        owner.scheduleMessage(0);
        return true;
    }

    @Override
    public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return true;
    }

}
