/*
 * Events a wheel's touch scroller reports: scroll start, each scroll distance, a fling, scroll end
 * and a settle step.
 */
package com.lanrovan.takepic.widget;

import android.view.MotionEvent;
import android.widget.Scroller;

public interface WheelTouchCallback
{
    void onScrollStart();

    void onScroll(int distance);

    void onFling(Scroller scroller, MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);

    void onScrollEnd();

    void onSettle();
}
