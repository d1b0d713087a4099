/*
 * Applies a wheel's scroller events to its WheelView by writing the wheel's locked and
 * scrollOffset fields directly. It locks the wheel while a scroll runs and moves it by each
 * distance, clamping the offset to one view size. It also sets fling bounds, and on settle or end
 * brings the offset back to rest.
 */
package com.lanrovan.takepic.widget;

import android.view.MotionEvent;
import android.widget.Scroller;

final class WheelViewScrollHandler implements WheelTouchCallback
{
    private WheelView wheel;

    WheelViewScrollHandler(WheelView wheel)
    {
        this.wheel = wheel;
    }

    @Override
    public final void onScrollStart()
    {
        // locked records a started scroll, so onScrollEnd reports onScrollFinished once for it.
        this.wheel.locked = true;
        this.wheel.onScrollStarted();
    }

    @Override
    public final void onScroll(int distance)
    {
        // The wheel moves first, then the offset is clamped to one view size. Example: height 300
        // and offset 340 give 300, and the scroller is stopped.
        WheelView.doScroll(this.wheel, distance);

        if (this.wheel.horizontal)
        {
            final int viewWidth = this.wheel.getWidth();
            if (this.wheel.scrollOffset > viewWidth)
            {
                this.wheel.scrollOffset = viewWidth;
                this.wheel.scroller.stopScroll();
            }
            else if (this.wheel.scrollOffset < -viewWidth)
            {
                this.wheel.scrollOffset = -viewWidth;
                this.wheel.scroller.stopScroll();
            }
        }
        else
        {
            final int viewHeight = this.wheel.getHeight();
            if (this.wheel.scrollOffset > viewHeight)
            {
                this.wheel.scrollOffset = viewHeight;
                this.wheel.scroller.stopScroll();
            }
            else if (this.wheel.scrollOffset < -viewHeight)
            {
                this.wheel.scrollOffset = -viewHeight;
                this.wheel.scroller.stopScroll();
            }
        }
    }

    @Override
    public final void onFling(Scroller scroller, MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
    {
        // No fling runs until item sizes are known, that is, while either is zero.
        if (this.wheel.getItemWidth() == 0 || this.wheel.getItemHeight() == 0)
        {
            return;
        }

        // A vertical fling leaves y unbounded and fixes x at 0. A horizontal one fixes y and
        // limits x to item width minus the distance already dragged. Example: width 100 and a 30
        // px drag give x from -70 to 70. Velocities are negated so the scroller moves opposite to
        // the finger, starting from 0.
        int xMin = 0;
        int xMax = 0;
        int yMin = -Integer.MAX_VALUE;
        int yMax = Integer.MAX_VALUE;

        if (this.wheel.horizontal)
        {
            xMax = (int)(this.wheel.getItemWidth() - Math.abs(e2.getX() - e1.getX()));
            xMin = -xMax;
            yMin = 0;
            yMax = 0;
        }

        scroller.fling(0, 0, (int)(-velocityX), (int)(-velocityY), xMin, xMax, yMin, yMax);
    }

    @Override
    public final void onScrollEnd()
    {
        // onScrollFinished fires only after a recorded start, but the offset returns to 0 and the
        // wheel redraws either way.
        if (this.wheel.locked)
        {
            this.wheel.locked = false;
            this.wheel.onScrollFinished();
        }
        this.wheel.scrollOffset = 0;
        this.wheel.invalidate();
    }

    @Override
    public final void onSettle()
    {
        // Offsets of at most 1 pixel are left as they are; larger ones are handed to the scroller
        // to animate.
        if (Math.abs(this.wheel.scrollOffset) > 1)
        {
            this.wheel.scroller.smoothScrollTo(this.wheel.scrollOffset, 0, this.wheel.horizontal);
        }
    }
}
