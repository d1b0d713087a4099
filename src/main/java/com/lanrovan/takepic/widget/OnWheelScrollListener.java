package com.lanrovan.takepic.widget;

/**
 * Reports the wheel's current item and the wheel the listener was attached to.
 */
public interface OnWheelScrollListener
{
    void onScroll(int currentItem);

    void onWheelAttached(WheelView wheel);
}
