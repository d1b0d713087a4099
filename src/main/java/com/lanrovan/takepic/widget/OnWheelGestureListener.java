package com.lanrovan.takepic.widget;

/**
 * Gesture lifecycle: a start, any number of flings, then an end.
 */
public interface OnWheelGestureListener
{
    void onStart();

    void onFling(float velocityX, float velocityY);

    void onEnd();
}
