package com.lanrovan.takepic.widget;

/**
 * Touch hooks of a wheel: onFling gets the point of a touch down, onStart follows the release,
 * and onEnd follows each move.
 */
public interface OnWheelGestureListener
{
    void onStart();

    void onFling(float x, float y);

    void onEnd();
}
