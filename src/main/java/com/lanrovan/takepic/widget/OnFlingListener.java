package com.lanrovan.takepic.widget;

/**
 * Callback receiving the x and y values of a fling.
 */
public interface OnFlingListener
{
    void onFling(float x, float y);
}
