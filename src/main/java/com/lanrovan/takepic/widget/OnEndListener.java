package com.lanrovan.takepic.widget;

/**
 * Called once when the tracked action ends.
 */
public interface OnEndListener
{
    void onEnd();
}
