package com.lanrovan.takepic.widget;

import android.content.Context;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.Scroller;

/**
 * Turns touch events into wheel scroll callbacks. Drags are reported directly from onTouch, flings
 * are caught by a GestureDetector, and a Scroller stepped by ScrollMessageHandler animates both
 * flings and smoothScrollTo. Its package-private fields are shared with that handler and
 * WheelGestureListener. The scrolling flag pairs onScrollStart with onScrollEnd.
 */
public final class WheelScroller {

    /**
     * These values are the what codes the handler tests: 0 animates, and 1 settles and then ends
     * the scroll.
     */
    private final int scrollMessage = 0;
    private final int settleMessage = 1;

    Handler handler = new ScrollMessageHandler(this);

    private Context context;
    private GestureDetector gestureDetector;
    private GestureDetector.SimpleOnGestureListener gestureListener = new WheelGestureListener(this);

    private boolean scrolling;

    private float downX;
    private float downY;
    Scroller scroller;
    WheelTouchCallback listener;
    boolean horizontal;
    int lastX;
    int lastY;

    public WheelScroller(Context context, WheelTouchCallback listener) {
        gestureDetector = new GestureDetector(context, gestureListener);
        gestureDetector.setIsLongpressEnabled(false);
        scroller = new Scroller(context);
        this.listener = listener;
        this.context = context;
    }

    final void scheduleMessage(int message) {
        // Removing pending messages of both kinds first keeps a single frame loop running.
        cancelMessages();
        handler.sendEmptyMessage(message);
    }

    
    private void cancelMessages() {
        handler.removeMessages(scrollMessage);
        handler.removeMessages(settleMessage);
    }

    
    final void finishScroll() {
        // After onSettle, message 1 animates whatever the Scroller now holds. If the Scroller is
        // already finished, the handler calls endScroll on the first frame.
        listener.onSettle();
        scheduleMessage(settleMessage);
    }

    private void beginScroll() {
        // The flag makes onScrollStart fire once per scroll until endScroll clears it.
        if (!scrolling) {
            scrolling = true;
            listener.onScrollStart();
        }
    }

    public final void stopScroll() {
        scroller.forceFinished(true);
    }

    public final void smoothScrollTo(int pos, int duration, boolean horizontal) {
        scroller.forceFinished(true);
        lastX = 0;
        lastY = 0;
        // A duration of 0 falls back to 400 ms. The scroll starts from 0 to match the reset lastX
        // and lastY.
        if (horizontal)
            scroller.startScroll(0, 0, pos, 0, duration != 0 ? duration : 400);
        else
            scroller.startScroll(0, 0, 0, pos, duration != 0 ? duration : 400);
        scheduleMessage(scrollMessage);
        beginScroll();
    }

    public final boolean onTouch(MotionEvent event, boolean horizontal) {
        int distance;

        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // A new touch records its time, then stops any running animation and drops queued
            // frames.
            WheelView.lastTouchDownTime = System.currentTimeMillis();
            downX = event.getX();
            downY = event.getY();
            scroller.forceFinished(true);
            cancelMessages();
            break;
            
        case MotionEvent.ACTION_MOVE:
            // Stored so ScrollMessageHandler animates along the same axis.
            this.horizontal = horizontal;
            
            if (horizontal) {
                distance = (int) (event.getX() - downX);

                // horizontal moves only count beyond a small threshold
                if (Math.abs(distance) > 30) {
                    beginScroll();
                    listener.onScroll(distance);
                    downX = event.getX();
                }                
            } else {
                distance = (int) (event.getY() - downY);
                
                if (distance != 0) {
                    beginScroll();
                    listener.onScroll(distance);
                    downY = event.getY();
                }
            } 
            break;
            
        case MotionEvent.ACTION_UP:
            break;
            
        case MotionEvent.ACTION_CANCEL:
            break;
        }

        // An ACTION_UP that the detector does not consume as a fling starts the settle phase.
        if (!gestureDetector.onTouchEvent(event) && 
                event.getAction() == MotionEvent.ACTION_UP )
            finishScroll();
        
        return true;
    }

    final void endScroll() {
        // Only reports onScrollEnd if a scroll actually began, then resets the flag for the next
        // one.
        if (scrolling) {
            listener.onScrollEnd();
            scrolling = false;
        }
    }

}
