package com.lanrovan.takepic.widget;

/**
 * Reports scroll deltas and the wheel the listener was attached to.
 */
public interface OnWheelScrollListener
{
    void onScroll(int delta);

    void onWheelAttached(WheelView wheel);
}
