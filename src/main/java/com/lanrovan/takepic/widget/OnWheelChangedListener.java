package com.lanrovan.takepic.widget;

/**
 * Callback receiving the changed WheelView and an int delta.
 */
public interface OnWheelChangedListener
{
    void onChanged(WheelView wheel, int delta);
}
