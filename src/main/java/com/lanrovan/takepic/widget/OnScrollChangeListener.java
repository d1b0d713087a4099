package com.lanrovan.takepic.widget;

/**
 * Reports integer scroll offsets and float scale changes.
 */
public interface OnScrollChangeListener
{
    void onScroll(int newOffset);
    void onScale(float newOffset);
}
