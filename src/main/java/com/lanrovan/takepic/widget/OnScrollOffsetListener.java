/*
 * Two separate callbacks; onScroll carries only the horizontal distance, as a float.
 */
package com.lanrovan.takepic.widget;

/**
 * Reports the swipe state (0 released, 1 left, 2 right) and float scroll deltas.
 */
public interface OnScrollOffsetListener
{
    void onSwipeStateChanged(int state);
    void onScroll(float distanceX);
}
